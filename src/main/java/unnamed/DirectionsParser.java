package unnamed;

import java.util.Locale;

/**
 * Builds requests to the Google Directions web service.
 */
public class DirectionsParser {

    /**
     * The driving route from the origin to the destination, as JSON.
     */
    public static String buildDirectionsUrl(Double originLat, Double originLng, Double destLat, Double destLng) {
        return String.format(Locale.US, "https://maps.googleapis.com/maps/api/directions/json?origin=%f,%f&destination=%f,%f&mode=driving",
                originLat, originLng, destLat, destLng);
    }
}
