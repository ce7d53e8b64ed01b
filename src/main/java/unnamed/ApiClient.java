package unnamed;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The app's one Volley request queue, and the server address the requests are built on.
 * <p>
 * The Java system property {@value #BASE_URL_SETTING} moves every request this client sends onto
 * another base URL (runs and tests give the stand-in server's address on 127.0.0.1): buildUrl
 * builds on that base (so do the URLs it gives to others, the picture loader's), and a HurlStack
 * UrlRewriter puts each other URL on it, the absolute ones too. Without the setting, requests go
 * where the code says.
 */
public class ApiClient {
    public static final String BASE_URL_SETTING = "api.base.url";
    private static final String BASE_URL = "https://api.wearco.example:10675/service/";

    /**
     * One try with a 5 s timeout, for calls whose answer is only useful at once.
     */
    public static final RetryPolicy SHORT_RETRY_POLICY = new DefaultRetryPolicy(5000, 0, 0f);

    private static ApiClient instance;
    private final RequestQueue requestQueue;

    private ApiClient(Context context) {
        HurlStack stack = new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                return rewrite(originalUrl);
            }
        });
        requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")), new BasicNetwork(stack));
        requestQueue.start();
    }

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient(AppContextHolder.getInstance().getContext());
        }
        return instance;
    }

    /**
     * Drops the client and its pending requests; the next getInstance starts a fresh queue.
     */
    public static synchronized void reset() {
        if (instance != null) {
            instance.requestQueue.stop();
            instance = null;
        }
    }

    public String buildUrl(String path) {
        return rewrite(BASE_URL + path);
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    public void cancelRequests(Object tag) {
        requestQueue.cancelAll(tag);
    }

    /**
     * With the setting given, a URL on the base keeps its path below the set base, and any other
     * URL keeps its path and query below it; without the setting, or on the set base already, the
     * URL is unchanged.
     */
    static String rewrite(String url) {
        String base = System.getProperty(BASE_URL_SETTING);
        if (base == null || base.isEmpty() || url.startsWith(base)) {
            return url;
        }
        if (url.startsWith(BASE_URL)) {
            return base + url.substring(BASE_URL.length());
        }
        int hostStart = url.indexOf("://");
        int pathStart = url.indexOf('/', hostStart < 0 ? 0 : hostStart + 3);
        return base + (pathStart < 0 ? "" : url.substring(pathStart + 1));
    }
}
