package unnamed;

import java.io.Serializable;

/**
 * A phone number as the user entered it: the country code (with "+"), the local number and the
 * country's ISO code.
 */
public class PhoneNumberInfo implements Serializable {
    private final String countryCode;
    private final String phoneNumber;
    private final String isoCode;

    public PhoneNumberInfo(String countryCode, String phoneNumber, String isoCode) {
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
        this.isoCode = isoCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getIsoCode() {
        return isoCode;
    }
}
