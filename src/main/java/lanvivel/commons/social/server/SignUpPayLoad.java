package lanvivel.commons.social.server;

/**
 * The profile sent with a sign-up or profile edit. Gson writes it under the field names.
 */
public class SignUpPayLoad {
    private String name;
    private String gender;
    private String emailId;
    private String birthDate;
    private String deviceId;
    private String mobileNumber;
    private String userType;
    private String socialMediaDetails;
    private String isCloveUser;
    /** "1" when an existing user's profile is edited or taken over on this phone */
    private String editProfile;
    /** this phone's Bluetooth address */
    private String bluetoothAddress;
    /** the paired wallet's BLE address */
    private String cloveDeviceBleId;
    /** the SMS code the phone number was verified with */
    private String verificationCode;
    private String fcmRegistrationId;

    public void setName(String name) {
        this.name = name;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setSocialMediaDetails(String socialMediaDetails) {
        this.socialMediaDetails = socialMediaDetails;
    }

    public void setIsCloveUser(String isCloveUser) {
        this.isCloveUser = isCloveUser;
    }

    public void setEditProfile(String editProfile) {
        this.editProfile = editProfile;
    }

    public void setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress;
    }

    public void setCloveDeviceBleId(String cloveDeviceBleId) {
        this.cloveDeviceBleId = cloveDeviceBleId;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public void setFcmRegistrationId(String fcmRegistrationId) {
        this.fcmRegistrationId = fcmRegistrationId;
    }
}
