/*
 * Holds six notification fields with no accessors and formats them into one line in toString.
 */
package lanvivel.commons.model.server.fitnessmodel;

public class FitnessNotificationData
{
    private int notificationId;
    private String senderUserId;
    private String senderUserName;
    private String type;
    private String mMessage;
    private String mDate;
    
    /**
     * String fields are wrapped in single quotes and the int id is not, so a null type prints as
     * type='null', and id 3 gives output starting with FitnessNotificationData{notificationId=3.
     */
    @Override
    public String toString()
    {
        return "FitnessNotificationData{" +
                "notificationId=" + notificationId +
                ", senderUserId='" + senderUserId + '\'' +
                ", senderUserName='" + senderUserName + '\'' +
                ", type='" + type + '\'' +
                ", mMessage='" + mMessage + '\'' +
                ", mDate='" + mDate + '\'' +
                '}';
    }
}
