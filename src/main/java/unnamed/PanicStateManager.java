package unnamed;

import android.content.Context;

import com.google.gson.Gson;

/**
 * Remembers the panic this user is handling, so the app knows one is open.
 */
public class PanicStateManager {

    public static void setActivePanic(Context context, PanicAlert panicAlert) {
        Prefs.putValue(context, AppPreferenceKey.PANIC_MESSAGE_JSON, new Gson().toJson(panicAlert));
    }

    public static void clearActivePanic(Context context) {
        Prefs.putValue(context, AppPreferenceKey.PANIC_MESSAGE_JSON, (String) null);
    }
}
