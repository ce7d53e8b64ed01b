package lanvivel.commons.model.server;

import java.io.Serializable;
import java.util.List;

import unnamed.bui;

/**
 * Every nested bean is Serializable too, since serializing this object writes the whole graph. The
 * lists must also hold Serializable contents at run time.
 */
public class WhoInvitedMeModel implements Serializable
{
    
    @bui( a = "status" )
    private String status;
    @bui( a = "data" )
    private DataBean data;
    @bui( a = "message")
    private String message;
    
    
    
    public static class DataBean implements Serializable
    {
        
        @bui( a = "userId" )
        private int userId;
        @bui( a = "userName" )
        private String userName;
        @bui( a = "invitees" )
        private List< CloverBean > clovers;
        @bui( a = "nominees" )
        private List< GuardianBean > guardians;
        @bui( a = "fitness" )
        private List< FitnessBean > fitness;
        @bui( a = "thinkingAboutYou" )
        private List< ThinkingAboutYouBean > thinkingAboutYou;
        
        public static class CloverBean implements Serializable
        {
            
            @bui( a = "createdBy" )
            private int createdBy;
            @bui( a = "creatorName" )
            private String creatorName;
            @bui( a = "mobileNumber" )
            private String mobileNumber;
            @bui( a = "acceptStatus" )
            private int acceptStatus;
            /**
             * This field is annotated "isNominee" although it is named isGuardian. It is an int
             * and stays 0 until set.
             */
            @bui( a = "isNominee" )
            private int isGuardian;
            
        }
        
        public static class GuardianBean implements Serializable
        {
            
            @bui( a = "createdBy" )
            private int createdBy;
            @bui( a = "creatorName" )
            private String creatorName;
            @bui( a = "mobileNumber" )
            private String mobileNumber;
            @bui( a = "acceptStatus" )
            private int acceptStatus;
            @bui( a = "isNominee" )
            private int isGuardian;
            /**
             * This field is annotated "otherNominees" while its name says guardians, the same
             * split as in the outer bean.
             */
            @bui( a = "otherNominees" )
            private List< OtherGuardiansBean > otherGuardians;
            
            public static class OtherGuardiansBean implements Serializable
            {
                
                @bui( a = "nomineeName" )
                private String nomineeName;
                @bui( a = "nomineeCloveUserId" )
                private int nomineeCloveUserId;
                
            }
        }
        
        public static class FitnessBean implements Serializable
        {
            @bui( a = "fromUserId" )
            private int fromUserId;
            @bui( a = "fromUserName" )
            private String fromUserName;
            @bui( a = "fromUserMobileNumber" )
            private String fromUserMobileNumber;
            
        }
        
        public static class ThinkingAboutYouBean implements Serializable
        {
            @bui( a = "senderUserId" )
            private int senderUserId;
            @bui( a = "senderName" )
            private String senderName;
            @bui( a = "senderMobileNumber" )
            private String senderMobileNumber;
            
        }
    }
}
