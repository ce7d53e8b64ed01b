package unnamed;

/**
 * A country of the country list: its calling code (without "+") and ISO code.
 */
public class Country {
    private final String countryCode;
    private final String isoCode;

    public Country(String countryCode, String isoCode) {
        this.countryCode = countryCode;
        this.isoCode = isoCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getIsoCode() {
        return isoCode;
    }
}
