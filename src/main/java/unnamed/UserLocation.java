package unnamed;

import com.google.android.gms.maps.model.LatLng;

/**
 * A user answering a panic, where the server last saw them: their kind ("NM" a guardian the person
 * in panic named, "TN" a temporary guardian, "NR" another user near by), address and position.
 */
public class UserLocation extends Nominee {
    private String type;
    private String address;
    private double latitude;
    private double longitude;

    public String getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }
}
