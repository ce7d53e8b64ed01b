package unnamed;

/**
 * A stored preference: the app whose preference file holds it, and its entry name there.
 */
public interface PreferenceKey {
    AppName getAppName();

    String getKey();
}
