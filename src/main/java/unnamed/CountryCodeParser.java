/*
 * Splits comma-separated country entries such as "1,US". Field 0 is the dialling code and field 1
 * the letter code, which getCountryName turns into a country name in the default locale.
 */
package unnamed;

import java.util.Locale;

public class CountryCodeParser {
    public static String getCountryName(String countryCodeEntryString) {
        // An entry with no comma makes this index, and the same index in each sibling method,
        // throw ArrayIndexOutOfBoundsException.
        String isoCode = countryCodeEntryString.split(",")[1].trim();
        return new Locale("", isoCode).getDisplayCountry();
    }

    public static String getIsoCode(String countryCodeEntryString) {
        return countryCodeEntryString.split(",")[1].trim();
    }

    //input 1,USA
    public static String getUnCode(String countryCodeEntryString) {
        return countryCodeEntryString.split(",")[1].trim();
    }

    //input 1,US
    public static String getIsdCode(String countryCodeEntryString) {
        return countryCodeEntryString.split(",")[0].trim();
    }
}
