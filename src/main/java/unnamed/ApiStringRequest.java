package unnamed;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * A request to a path on the app's server whose answer is read as plain text.
 */
public class ApiStringRequest extends StringRequest {

    public ApiStringRequest(int method, String path,
                            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, ApiClient.getInstance().buildUrl(path), listener, errorListener);
    }
}
