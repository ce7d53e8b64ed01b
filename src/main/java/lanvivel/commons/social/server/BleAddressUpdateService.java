/*
 * Sends one authenticated request for the stored user and reports the outcome through the
 * callback. The constructor only keeps its inputs. send parses the JSON text, builds the request
 * with the auth header and queues it on the shared ApiClient. The answer arrives later on one of
 * Volley's two listeners, and each calls exactly one callback method.
 */
package lanvivel.commons.social.server;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import unnamed.ApiClient;
import unnamed.AppPreferences;
import unnamed.HeaderJsonRequest;

/**
 * Registers the paired wallet with the server (POST users/{id}/device, the payload as body, with
 * the phone's auth token) for the stored user; a status "OK" answer is a success, anything else a
 * failure.
 */
public class BleAddressUpdateService {
    private final Context context;
    private final String payLoad;
    private final IBleAddressUpdateCallback callback;

    public BleAddressUpdateService(Context context, String payLoad, IBleAddressUpdateCallback callback) {
        this.context = context;
        this.payLoad = payLoad;
        this.callback = callback;
    }

    /**
     * Throws JSONException before anything is queued when payLoad is not JSON object text; the
     * callback is not told in that case.
     */
    public void send() throws JSONException {
        HashMap<String, String> headers = new HashMap<String, String>();
        // The token and user id are read at send time, not at construction, so values saved in
        // between are the ones used.
        headers.put("x-clove-auth-token", AppPreferences.getAuthToken(context));
        HeaderJsonRequest request = new HeaderJsonRequest(Request.Method.POST,
                ApiClient.getInstance().buildUrl("users/" + AppPreferences.getUserId(context) + "/device"),
                new JSONObject(payLoad),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // optString gives "" for a missing key, so a reply with no status, or with
                        // "ERROR", counts as a failure.
                        if ("OK".equals(response.optString("status"))) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Timeouts, lost connections and HTTP error codes end up here and are
                        // reported the same way as a non-OK status.
                        callback.onFailure();
                    }
                }, headers);
        ApiClient.getInstance().addToRequestQueue(request);
    }
}
