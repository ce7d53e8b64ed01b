/*
 * Turns a latitude/longitude pair into a comma-joined address on a worker thread and saves the
 * locality, country and address to preferences. It then passes the string, on the UI thread, to
 * the fragment or activity that created the task. doInBackground hands the pair to reverseGeocode,
 * and onPostExecute hands the result to deliverAddress. The context is held weakly, so once it is
 * collected nothing is geocoded and nothing reaches an activity.
 */
package unnamed;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.lanvivel.trackmydevice.ui.activities.WalletBaseActivity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * Reverse geocodes a latitude and longitude to an address, stores the locality,
 * country and address in the preferences and hands the address to the
 * {@link OutOfRangeFragment}, {@link BluetoothTurnedOffFragment} or {@link WalletBaseActivity}
 * that started the task.
 */
public class GeocodeTask extends AsyncTask<Double, Void, String> {

    /**
     * Set only by the two-argument constructor and cleared after its first delivery. While it is
     * null, the address goes to the context instead.
     */
    private Fragment fragment;

    private final WeakReference<Context> contextRef;

    @Override
    protected String doInBackground(Double... coordinates) {
        return geocode(coordinates);
    }

    @Override
    protected void onPostExecute(String addressString) {
        deliverAddress(addressString);
    }

    public GeocodeTask(Fragment fragment, Context context) {
        this.fragment = fragment;
        this.contextRef = new WeakReference<>(context);
    }

    public GeocodeTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    protected String geocode(Double... coordinates) {
        // Callers must pass the latitude first and the longitude second. Passing fewer than two
        // values throws here.
        return reverseGeocode(coordinates[0], coordinates[1]);
    }

    protected void deliverAddress(String addressString) {
        // Every non-null result is delivered, including the empty string from a failed lookup and
        // the "Address not available" text.
        if (addressString != null) {
            if (this.fragment != null) {
                // The fragment must be one of these two types, because any other fragment fails
                // the cast in the else branch.
                if (this.fragment instanceof OutOfRangeFragment) {
                    ((OutOfRangeFragment) this.fragment).updateLastSeen(addressString);
                } else {
                    ((BluetoothTurnedOffFragment) this.fragment).updateVisibility(addressString);
                }
                this.fragment = null;
            } else {
                Context context = this.contextRef.get();
                if (context != null) {
                    // Without a fragment, the context must be a WalletBaseActivity.
                    WalletBaseActivity activity = (WalletBaseActivity) context;
                    activity.refreshLocation(addressString);
                }
            }
        }
    }

    private String reverseGeocode(double latitude, double longitude) {
        // Stays empty when the context has been collected or the geocoder throws.
        String addressText = "";
        Context context = this.contextRef.get();

        if (context != null) {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            try {
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    StringBuilder builder = new StringBuilder("");

                    // Each address line is followed by a comma, and the trailing comma is then
                    // stripped. For example, lines "12 Main St" and "Springfield" give "12 Main
                    // St,Springfield," and then "12 Main St,Springfield". When an address has no
                    // lines, the max index is -1, the loop is skipped and the text stays empty.
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        builder.append(address.getAddressLine(i)).append(",");
                    }

                    addressText = builder.toString();
                    addressText = addressText.replaceAll(",$", "");

                    String city = address.getLocality();
                    String country = address.getCountryName();

                    // Missing parts are stored as empty strings rather than null.
                    city = city == null ? "" : city;
                    country = country == null ? "" : country;

                    AppPreferences.setLastKnownCity(context, city);
                    AppPreferences.setLastKnownCountry(context, country);
                    AppPreferences.setLastKnownAddress(context, addressText);
                } else {
                    // This branch writes nothing to preferences, so the previously saved city,
                    // country and address remain.
                    return "Address not available";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return addressText;
    }
}
