package unnamed;

/**
 * Names the preference file a key lives in.
 */
public enum AppName {
    CLOVE_COMMON_APP
}
