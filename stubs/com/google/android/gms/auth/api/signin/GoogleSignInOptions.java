/*
 * Stand-in for Google sign-in's GoogleSignInOptions (com.google.android.gms.auth.api.signin): what
 * the sign-in screen is asked for. The screen that answers is the host's, so nothing is kept.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /** Sign-in with the account's id and basic profile. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestEmail() {
            return this;
        }

        public Builder requestProfile() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
