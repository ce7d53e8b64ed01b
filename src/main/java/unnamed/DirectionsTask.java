package unnamed;

import android.os.AsyncTask;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.json.JSONObject;

/**
 * Reads a Google Directions answer (JSON) off the main thread and shows the route's driving
 * distance ("Driving 3.4 km") in the text view. The map is not drawn on.
 */
public class DirectionsTask extends AsyncTask<String, Void, String> {
    private final TextView textView;

    public DirectionsTask(GoogleMap map, TextView textView) {
        this.textView = textView;
    }

    @Override
    protected String doInBackground(String... json) {
        try {
            return new JSONObject(json[0]).getJSONArray("routes").getJSONObject(0)
                    .getJSONArray("legs").getJSONObject(0).getJSONObject("distance").getString("text");
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String distance) {
        if (distance != null && textView != null) {
            textView.setText("Driving " + distance);
        }
    }
}
