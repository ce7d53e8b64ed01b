package lanvivel.commons.model.server;

import java.io.Serializable;
import java.util.ArrayList;

import unnamed.bui;

/**
 * Java serialization writes every non-transient field here, including Password and _sessionId. No
 * serialVersionUID is declared, so adding or removing a field changes the computed one, and older
 * serialized copies then fail to read.
 */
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
     * Returns the stored list itself, so changes made by the caller show up in this model. The
     * list is null until assigned.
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
    
    public void setCode( String code )
    {
        Code = code;
        
    }
    
    /**
     * Only null falls back to Code, so an empty _sessionId is still returned. The result is null
     * when both are null.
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
    
    @bui( a = "id" )
    private String Id;
    
    @bui( a = "cloveDeviceBleId" )
    private String CloveDeviceBleId;
    
    @bui( a = "emailId" )
    private String EmailId;
    
    @bui( a = "gender" )
    private String Gender;
    
    @bui( a = "mobileNumber" )
    private String MobileNumber;
    
    @bui( a = "isCloveUser" )
    private String IsCloveUser;
    
    @bui( a = "code" )
    private String Code;
    
    @bui( a = "profilePictureName" )
    private String ProfilePictureName;
    
    @bui( a = "socialMediaDetails" )
    private String SocialMediaDetails;
    
    @bui( a = "name" )
    private String Name;
    
    @bui( a = "status" )
    private String Status;
    
    @bui( a = "updateCount" )
    private String UpdateCount;
    
    @bui( a = "dateCreated" )
    private String DateCreated;
    
    @bui( a = "dateModified" )
    private String DateModified;
    
    @bui( a = "deviceID" )
    private String DeviceID;
    
    @bui( a = "bleId" )
    private String BleId;
    
    @bui( a = "password" )
    private String Password;
    
    private String _sessionId;
    
    private long lifeSavedCount;
    
    @bui( a = "dpUrl" )
    private String dpUrl;
    
    ArrayList< AngelNetworkAcceptedModel > organizationAccepted;
    
    ArrayList< AngelNetworkBelongsToModel > organizationBelongsTo;
    
    @bui( a = "birthDate" )
    private String birthDate;
    
}
