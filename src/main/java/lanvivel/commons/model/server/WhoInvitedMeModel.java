/*
 * Models a response with a status, a message and a data object that names one user and lists four
 * groups: invitees, nominees, fitness entries and thinking-about-you entries, each with a sender.
 * Every level implements Serializable and declares only private fields without accessors, so the
 * fields are filled and read through Gson's reflective field access. Several Java names differ
 * from their JSON keys, and the annotations, not the field names, decide the mapping.
 */
package lanvivel.commons.model.server;

import java.io.Serializable;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class WhoInvitedMeModel implements Serializable
{
    
    @SerializedName( value = "status" )
    private String status;
    @SerializedName( value = "data" )
    private DataBean data;
    @SerializedName( value = "message")
    private String message;
    
    
    
    public static class DataBean implements Serializable
    {
        
        @SerializedName( value = "userId" )
        private int userId;
        @SerializedName( value = "userName" )
        private String userName;
        /**
         * Read from the JSON key "invitees", not "clovers".
         */
        @SerializedName( value = "invitees" )
        private List< CloverBean > clovers;
        /**
         * Read from the JSON key "nominees", not "guardians".
         */
        @SerializedName( value = "nominees" )
        private List< GuardianBean > guardians;
        @SerializedName( value = "fitness" )
        private List< FitnessBean > fitness;
        @SerializedName( value = "thinkingAboutYou" )
        private List< ThinkingAboutYouBean > thinkingAboutYou;
        
        /**
         * Uses the same five keys and types as the first five fields of GuardianBean, which adds
         * only the nested otherNominees list.
         */
        public static class CloverBean implements Serializable
        {
            
            @SerializedName( value = "createdBy" )
            private int createdBy;
            @SerializedName( value = "creatorName" )
            private String creatorName;
            @SerializedName( value = "mobileNumber" )
            private String mobileNumber;
            @SerializedName( value = "acceptStatus" )
            private int acceptStatus;
            /**
             * The JSON flag "isNominee" is stored here as an int and stays 0 when the key is
             * absent.
             */
            @SerializedName( value = "isNominee" )
            private int isGuardian;
            
        }
        
        public static class GuardianBean implements Serializable
        {
            
            @SerializedName( value = "createdBy" )
            private int createdBy;
            @SerializedName( value = "creatorName" )
            private String creatorName;
            @SerializedName( value = "mobileNumber" )
            private String mobileNumber;
            @SerializedName( value = "acceptStatus" )
            private int acceptStatus;
            @SerializedName( value = "isNominee" )
            private int isGuardian;
            /**
             * Read from "otherNominees"; the field is null when the key is missing, not an empty
             * list.
             */
            @SerializedName( value = "otherNominees" )
            private List< OtherGuardiansBean > otherGuardians;
            
            public static class OtherGuardiansBean implements Serializable
            {
                
                @SerializedName( value = "nomineeName" )
                private String nomineeName;
                @SerializedName( value = "nomineeCloveUserId" )
                private int nomineeCloveUserId;
                
            }
        }
        
        public static class FitnessBean implements Serializable
        {
            @SerializedName( value = "fromUserId" )
            private int fromUserId;
            @SerializedName( value = "fromUserName" )
            private String fromUserName;
            @SerializedName( value = "fromUserMobileNumber" )
            private String fromUserMobileNumber;
            
        }
        
        /**
         * Has the same shape as FitnessBean, but its keys start with "sender" instead of
         * "fromUser".
         */
        public static class ThinkingAboutYouBean implements Serializable
        {
            @SerializedName( value = "senderUserId" )
            private int senderUserId;
            @SerializedName( value = "senderName" )
            private String senderName;
            @SerializedName( value = "senderMobileNumber" )
            private String senderMobileNumber;
            
        }
    }
}
