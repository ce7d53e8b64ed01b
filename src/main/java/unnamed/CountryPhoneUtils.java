/*
 * Looks up country entries by dialling code in resource string arrays and joins a dialling code
 * and a number into one string. getValidPhoneNumber rejects empty input, runs the ISO-code lookup,
 * which fills the shared static cachedIsoCodes on first use, and then joins the
 * whitespace-stripped parts. getCountryNamesForIsd shares that cache, while
 * getCountryNamesForUnCode and getCountryList read their arrays on every call. getFlagDrawable
 * resolves a drawable by name and falls back to a white ColorDrawable.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import lanvivel.commons.R;

import java.util.ArrayList;

public class CountryPhoneUtils {
    private static final String TAG = "CountryPhoneUtils";

    public static String getValidPhoneNumber(Context context, String isdCode, String phoneNumber) throws InvalidPhoneException {
        // Screening null and empty here keeps normalizePhone from ever receiving null on this
        // path.
        if (AppUtils.isNullOrEmpty(phoneNumber) || AppUtils.isNullOrEmpty(isdCode)) {
            throw new InvalidPhoneException(PhoneValidationError.INVALID_PHONE_NO);
        }

        ArrayList<String> isoCodeList = getIsoCodesForIsd(context, isdCode);
        try {
            String validPhoneNumber = buildFullNumber(isoCodeList, isdCode, phoneNumber);
            if (validPhoneNumber == null) {
                throw new InvalidPhoneException(PhoneValidationError.INVALID_PHONE_NO);
            }
            return validPhoneNumber;
        } catch (Exception ex) {
            throw new InvalidPhoneException(PhoneValidationError.INVALID_PHONE_NO);
        }
    }

    /**
     * No "+" is added. Isd "+91" with number "98765 43210" gives "+919876543210", but isd "91"
     * gives "919876543210".
     */
    public static String buildFullNumber(ArrayList<String> countryIsoCodes, String isd, String number){
        return CountryPhoneUtils.normalizePhone(isd) + CountryPhoneUtils.normalizePhone(number);
    }

    public static String normalizePhone(String phone) {
        // The pattern removes every run of whitespace anywhere in the string, including between
        // digits, not just at the ends.
        phone = phone.replaceAll("\\s+", "");
        return phone.trim();
    }

    public static ArrayList<String> getCountryNamesForIsd(Context context, String isdCode) {
        ArrayList<String> countryNameList = new ArrayList<String>();
        Resources resources = context.getResources();

        // Filled on the first call from any Context; later calls reuse the array whatever context
        // they pass.
        if (cachedIsoCodes == null) {
            cachedIsoCodes = resources.getStringArray(R.array.country_isd_iso_code);
        }

        for (int i = 0; i < cachedIsoCodes.length; i++) {
            // The match is an exact string comparison, so "+1" and "1" are different codes. One
            // code can match several entries, which yields several names in array order.
            if (isdCode.equals(CountryCodeParser.getIsdCode(cachedIsoCodes[i]))) {
                countryNameList.add(CountryCodeParser.getCountryName(cachedIsoCodes[i]));
            }
        }

        return countryNameList;
    }

    public static ArrayList<String> getCountryNamesForUnCode(Context context, String isdCode) {
        ArrayList<String> countryNameList = new ArrayList<String>();
        Resources resources = context.getResources();


        String []unCodes = resources.getStringArray(R.array.country_isd_un_code);

        // Code "1" skips the array and always returns the single value "USA" taken from the
        // literal entry. Every other code scans country_isd_un_code.
        if (isdCode.equals("1")) {
            countryNameList.add(CountryCodeParser.getUnCode("1,USA"));
        }
        else {
            for (int i = 0; i < unCodes.length; i++) {
                if (isdCode.equals(CountryCodeParser.getIsdCode(unCodes[i]))) {
                    countryNameList.add(CountryCodeParser.getUnCode(unCodes[i]));
                }
            }
        }

        return countryNameList;
    }

    /**
     * Null until the first lookup, then holds country_isd_iso_code for the life of the process; it
     * is shared by the ISD and ISO lookups.
     */
    private static String[] cachedIsoCodes = null;

    public static ArrayList<String> getIsoCodesForIsd(Context context, String isdCode) {
        ArrayList<String> isoCodeList = new ArrayList<String>();
        Resources resources = context.getResources();

        if (cachedIsoCodes == null) {
            cachedIsoCodes = resources.getStringArray(R.array.country_isd_iso_code);
        }

        for (int i = 0; i < cachedIsoCodes.length; i++) {
            if (isdCode.equals(CountryCodeParser.getIsdCode(cachedIsoCodes[i]))) {
                isoCodeList.add(CountryCodeParser.getIsoCode(cachedIsoCodes[i]));
            }
        }

        return isoCodeList;
    }

    public static Drawable getFlagDrawable(Context context, String flagName)
    {
        Resources resources = context.getResources();

        try {
            // getIdentifier returns 0 when no drawable has that name. Fetching id 0 then throws
            // Resources.NotFoundException, which falls through to the white placeholder.
            int flagResourceId = resources.getIdentifier(flagName, "drawable", context.getPackageName());
            return ContextCompat.getDrawable(context, flagResourceId);
        }
        catch(Resources.NotFoundException ex){
        }
        return new ColorDrawable(Color.WHITE);
    }

    public static ArrayList<Country> getCountryList(Context context) {
        ArrayList<Country> countries = new ArrayList<>();
        Resources resources = context.getResources();
        // Reads the array directly rather than cachedIsoCodes and builds one Country per entry, in
        // array order.
        String[] isoCodeList = resources.getStringArray(R.array.country_isd_iso_code);

        for (int i = 0; i < isoCodeList.length; i++) {
            String isdCode = CountryCodeParser.getIsdCode(isoCodeList[i]);
            String isoCode = CountryCodeParser.getIsoCode(isoCodeList[i]);
            countries.add(new Country(isdCode, isoCode));
        }

        return countries;
    }
}
