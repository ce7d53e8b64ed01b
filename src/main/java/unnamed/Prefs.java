/*
 * Routes every key to a private SharedPreferences file named after its AppName constant, then
 * reads or writes the key's entry in that file.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes preference keys, each in the preference file of its app.
 */
public class Prefs {

    private static SharedPreferences get(Context context, PreferenceKey key) {
        return context.getSharedPreferences(key.getAppName().name(), Context.MODE_PRIVATE);
    }

    public static String getString(Context context, PreferenceKey key, String defaultValue) {
        // A missing entry returns defaultValue.
        return get(context, key).getString(key.getKey(), defaultValue);
    }

    public static boolean getBoolean(Context context, PreferenceKey key, boolean defaultValue) {
        return get(context, key).getBoolean(key.getKey(), defaultValue);
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background; a null
     * value removes the entry.
     */
    public static void putValue(Context context, PreferenceKey key, String value) {
        get(context, key).edit().putString(key.getKey(), value).apply();
    }

    public static void putValue(Context context, PreferenceKey key, boolean value) {
        get(context, key).edit().putBoolean(key.getKey(), value).apply();
    }
}
