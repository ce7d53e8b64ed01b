/*
 * Holds a user's profile as Gson maps it from the JSON keys in each @SerializedName, and
 * implements Serializable so Java serialization can write it. Getters hand back the stored
 * references, including the two organization lists, so changes made through a returned list alter
 * this object. Most fields have no setter and get their values only through Gson's reflective
 * field access. getSessionIdOrCode combines two of the fields, preferring a session id over the
 * code.
 */
package lanvivel.commons.model.server;

import java.io.Serializable;
import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public class UserDataModel implements Serializable
{
    
    public String getBirthDate()
    {
        return birthDate;
    }
    
    public void setBirthDate( String birthDate )
    {
        this.birthDate = birthDate;
    }
    
    public String getDpUrl()
    {
        return dpUrl;
    }
    
    public void setDpUrl( String dpUrl )
    {
        this.dpUrl = dpUrl;
    }
    
    /**
     * Returns the stored list itself, not a copy; this is null when the JSON had no matching key.
     */
    public ArrayList< AngelNetworkAcceptedModel > getOrganizationAccepted()
    {
        return organizationAccepted;
    }
    
    public ArrayList< AngelNetworkBelongsToModel > getOrganizationBelongsTo()
    {
        return organizationBelongsTo;
    }
    
    public String getSocialMediaDetails()
    {
        return SocialMediaDetails;
    }
    
    public void setSocialMediaDetails( String socialMediaDetails )
    {
        SocialMediaDetails = socialMediaDetails;
    }
    
    public String getProfilePictureName()
    {
        return ProfilePictureName;
    }
    
    public String getEmailId()
    {
        return EmailId;
    }
    
    public void setEmailId( String emailId )
    {
        EmailId = emailId;
    }
    
    public String getGender()
    {
        return Gender;
    }
    
    public void setGender( String gender )
    {
        Gender = gender;
    }
    
    public String getMobileNumber()
    {
        return MobileNumber;
    }
    
    public void setMobileNumber( String mobileNumber )
    {
        MobileNumber = mobileNumber;
    }
    
    public String getIsCloveUser()
    {
        return IsCloveUser;
    }
    
    public String getCloveDeviceBleId()
    {
        return CloveDeviceBleId;
    }
    
    public void setCloveDeviceBleId( String cloveDeviceBleId )
    {
        CloveDeviceBleId = cloveDeviceBleId;
    }
    
    public String getId()
    {
        return Id;
    }
    
    /**
     * Besides Gson, this is the only way to set Code, which getSessionIdOrCode returns once
     * _sessionId is null.
     */
    public void setCode( String code )
    {
        Code = code;
        
    }
    
    /**
     * Returns _sessionId whenever it is non-null, even if it is empty, and otherwise Code; with
     * _sessionId null and Code "A1" the result is "A1", and with both null it is null.
     */
    public String getSessionIdOrCode()
    {
        if( _sessionId != null )
        {
            return _sessionId;
        }
        else
        {
            return Code;
        }
    }
    
    public void setName( String name )
    {
        Name = name;
        
    }
    
    public String getName()
    {
        return Name;
    }
    
    /**
     * Each annotation fixes the JSON key Gson reads and writes, so the capitalised Java names can
     * differ from the lower-camel keys, and renaming a field alone leaves the wire format
     * unchanged.
     */
    @SerializedName( value = "id" )
    private String Id;
    
    @SerializedName( value = "cloveDeviceBleId" )
    private String CloveDeviceBleId;
    
    @SerializedName( value = "emailId" )
    private String EmailId;
    
    @SerializedName( value = "gender" )
    private String Gender;
    
    @SerializedName( value = "mobileNumber" )
    private String MobileNumber;
    
    @SerializedName( value = "isCloveUser" )
    private String IsCloveUser;
    
    @SerializedName( value = "code" )
    private String Code;
    
    @SerializedName( value = "profilePictureName" )
    private String ProfilePictureName;
    
    @SerializedName( value = "socialMediaDetails" )
    private String SocialMediaDetails;
    
    @SerializedName( value = "name" )
    private String Name;
    
    @SerializedName( value = "status" )
    private String Status;
    
    @SerializedName( value = "updateCount" )
    private String UpdateCount;
    
    @SerializedName( value = "dateCreated" )
    private String DateCreated;
    
    @SerializedName( value = "dateModified" )
    private String DateModified;
    
    @SerializedName( value = "deviceID" )
    private String DeviceID;
    
    @SerializedName( value = "bleId" )
    private String BleId;
    
    @SerializedName( value = "password" )
    private String Password;
    
    /**
     * Has no annotation and no accessor, so Gson matches it under the key "_sessionId"; otherwise
     * only getSessionIdOrCode reads it.
     */
    private String _sessionId;
    
    /**
     * An unannotated primitive that stays 0 when the JSON lacks the key "lifeSavedCount".
     */
    private long lifeSavedCount;
    
    @SerializedName( value = "dpUrl" )
    private String dpUrl;
    
    /**
     * Package-private and unannotated, so Gson uses the field name as the key; the field is left
     * null when that key is missing.
     */
    ArrayList< AngelNetworkAcceptedModel > organizationAccepted;
    
    ArrayList< AngelNetworkBelongsToModel > organizationBelongsTo;
    
    @SerializedName( value = "birthDate" )
    private String birthDate;
    
}
