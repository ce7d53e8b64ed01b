package unnamed;

import java.util.Locale;

/**
 * Builds requests to the Google Directions web service.
 * <p>
 * The Java system property {@value #BASE_URL_SETTING} gives the service another base URL (runs
 * and tests give the stand-in server's address); without it, requests go where the code says.
 */
public class DirectionsParser {
    public static final String BASE_URL_SETTING = "directions.base.url";
    private static final String BASE_URL = "https://maps.googleapis.com/maps/api/";

    /**
     * The driving route from the origin to the destination, as JSON.
     */
    public static String buildDirectionsUrl(Double originLat, Double originLng, Double destLat, Double destLng) {
        return String.format(Locale.US, "%sdirections/json?origin=%f,%f&destination=%f,%f&mode=driving",
                System.getProperty(BASE_URL_SETTING, BASE_URL), originLat, originLng, destLat, destLng);
    }
}
