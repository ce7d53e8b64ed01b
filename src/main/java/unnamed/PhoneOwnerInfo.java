/*
 * Holds a phone owner's contact details and can strip a +91 prefix from the number.
 */
package unnamed;

import android.net.Uri;

public class PhoneOwnerInfo {

    /**
     * These are instance fields, not static, so each object carries its own copy.
     */
    public final String countryCode = "+91";
    public final long phoneLength = 10;
    String name;
    String phoneNumber;
    String emailAddress;
    Uri photoUri;

    public PhoneOwnerInfo(String name, String phoneNumber, String emailAddress, Uri photoUri) {
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.emailAddress = emailAddress;
        this.photoUri = photoUri;
    }

    /**
     * Strips the prefix only when the number is longer than 10 characters and starts with +91. For
     * example, "+911234567890" becomes "1234567890", while "1234567890" and null are returned
     * unchanged.
     */
    public String getLocalPhoneNumber(){
        String phoneNumber = this.phoneNumber;
        if (this.phoneNumber != null &&
                this.phoneNumber.length() > phoneLength && this.phoneNumber.startsWith(countryCode)) {
            phoneNumber = this.phoneNumber.substring(countryCode.length());
        }
        return phoneNumber;
    }

    @Override
    public String toString() {
        return "PhoneOwnerInfo{" +
                "name='" + name + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", emailAddress='" + emailAddress + '\'' +
                ", photoUri=" + photoUri +
                '}';
    }
}
