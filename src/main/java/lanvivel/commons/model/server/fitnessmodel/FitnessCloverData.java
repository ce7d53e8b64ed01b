/*
 * Holds ids, names, mobile numbers, picture names and picture URLs for a "from" user and a "to"
 * user, along with a status, a date and other descriptive strings. Only the three ids and the
 * three URLs have getters. The other fields are package-private, and no code in this class sets
 * any of them.
 */
package lanvivel.commons.model.server.fitnessmodel;

import android.graphics.Bitmap;

public class FitnessCloverData
{
    
    public String getToUserDpUrl()
    {
        return toUserDpUrl;
    }
    
    public String getFromUserDpUrl()
    {
        return fromUserDpUrl;
    }
    
    public String getDpUrl()
    {
        return dpUrl;
    }
    
    public int getFromUserId()
    {
        return fromUserId;
    }
    
    public int getToUserId()
    {
        return toUserId;
    }
    
    public int getId()
    {
        return id;
    }
    
    int toUserId;
    String toUserName;
    String toUserProfilePictureName;
    
    int requestId;
    
    int id;
    String profilePictureName;
    
    int userId;
    
    String requestStatus;
    
    String name, mobileNumber, profilePic;
    
    String buddyId;
    
    String gender;
    
    int fromUserId;
    String fromUserName;
    String fromUserProfilePictureName;
    
    String toCloverName;
    
    String lastInvitedDate;
    String fromUserMobileNumber;
    String toUserMobileNumber;
    
    /**
     * The only public field, holding a decoded image in memory next to the string picture names
     * and URLs.
     */
    public Bitmap userProfilePicture;
    String toUserDpUrl;
    String fromUserDpUrl;
    String dpUrl;
    
}
