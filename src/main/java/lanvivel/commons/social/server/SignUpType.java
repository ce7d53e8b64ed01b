package lanvivel.commons.social.server;

import android.content.Intent;

/**
 * Whether a sign-up creates a new profile or edits the stored one. Travels in intents under
 * one extra, NEW_PROFILE when absent.
 */
public enum SignUpType {
    NEW_PROFILE,
    EDIT_PROFILE;

    private static final String EXTRA_KEY = "CloveAppSignUpType";

    public void addToIntent(Intent intent) {
        intent.putExtra(EXTRA_KEY, this);
    }

    public static SignUpType fromIntent(Intent intent) {
        SignUpType type = intent == null ? null : (SignUpType) intent.getSerializableExtra(EXTRA_KEY);
        return type == null ? NEW_PROFILE : type;
    }
}
