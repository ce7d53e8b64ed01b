/*
 * Turns a profile payload and an optional picture into one authenticated request. execute builds
 * the body, then uses type to choose between POST signup and PUT users/{userId}, and queues the
 * request on the shared ApiClient. The answer arrives on Volley's listeners. On success the
 * returned user is saved before onSignUpSuccess; on failure progress is hidden before
 * onSignUpError. This class only ever calls showProgress(false), so the caller is the one that
 * shows progress.
 */
package lanvivel.commons.social.server;

import android.content.Context;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import unnamed.ApiClient;
import unnamed.AppPreferences;
import unnamed.HeaderJsonRequest;

/**
 * Sends a new profile (POST signup) or an edit of a stored one (PUT users/{id}) to the server,
 * as {"data": the payload, "image": the picture as Base64 JPEG when the file exists}, with the
 * phone's auth token. On success the server's copy of the user is saved and the callbacks get
 * the answer; otherwise the progress is turned off and they get the server's message, or "".
 */
public class SignUpService {
    private final Context context;
    private final SignUpType type;
    private final String payLoad;
    private final String userId;
    /**
     * May be null; only an existing regular file is attached, and otherwise the body has no
     * "image" key.
     */
    private final File picture;
    private final SignUpValidationCallBacks callBacks;

    public SignUpService(Context context, SignUpType type, String payLoad, String userId, File picture,
                         SignUpValidationCallBacks callBacks) {
        this.context = context;
        this.type = type;
        this.payLoad = payLoad;
        this.userId = userId;
        this.picture = picture;
        this.callBacks = callBacks;
    }

    public void execute() {
        JSONObject body = new JSONObject();
        try {
            // A payLoad that is not JSON object text, or a picture that cannot be read, throws
            // into the catch below.
            body.put("data", new JSONObject(payLoad));
            if (picture != null && picture.isFile()) {
                // NO_WRAP keeps the Base64 text on one line with no line breaks inside the JSON
                // string.
                body.put("image", Base64.encodeToString(read(picture), Base64.NO_WRAP));
            }
        } catch (Exception e) {
            callBacks.showProgress(false);
            callBacks.onSignUpError(type, "");
            return;
        }
        boolean newProfile = type == SignUpType.NEW_PROFILE;
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("x-clove-auth-token", AppPreferences.getAuthToken(context));
        // userId is used only in the edit URL and is ignored for NEW_PROFILE.
        HeaderJsonRequest request = new HeaderJsonRequest(newProfile ? Request.Method.POST : Request.Method.PUT,
                ApiClient.getInstance().buildUrl(newProfile ? "signup" : "users/" + userId), body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if ("OK".equals(response.optString("status"))) {
                            // Gson maps the whole answer, so userData and address are read from
                            // top-level keys of the response.
                            SignUpResponse signUpResponse = new Gson().fromJson(response.toString(), SignUpResponse.class);
                            // This also stores the user's id under USER_ID, which
                            // BleAddressUpdateService later reads to build its URL.
                            AppPreferences.saveUserData(context, signUpResponse.getUserData());
                            callBacks.onSignUpSuccess(type, signUpResponse);
                        } else {
                            callBacks.showProgress(false);
                            callBacks.onSignUpError(type, response.optString("message"));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String message = "";
                        try {
                            // networkResponse is null when no answer came, and the exception is
                            // caught, so the message stays "". For example, an error body
                            // {"status":"ERROR","message":"Name missing"} gives "Name missing".
                            message = new JSONObject(new String(error.networkResponse.data, "UTF-8")).optString("message");
                        } catch (Exception e) {
                            // no answer from the server, or not JSON
                        }
                        callBacks.showProgress(false);
                        callBacks.onSignUpError(type, message);
                    }
                }, headers);
        ApiClient.getInstance().addToRequestQueue(request);
    }

    private static byte[] read(File file) throws IOException {
        // The array is sized from the file's length when read is called.
        byte[] bytes = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int offset = 0;
            // A single read may return fewer bytes than asked, hence the offset. For example, a
            // 10000-byte file may arrive as 8192 bytes and then 1808. The loop stops once the
            // array is full or read returns -1.
            for (int n; offset < bytes.length && (n = in.read(bytes, offset, bytes.length - offset)) > 0; ) {
                offset += n;
            }
        } finally {
            // Closing in finally releases the stream even when a read throws.
            in.close();
        }
        return bytes;
    }
}
