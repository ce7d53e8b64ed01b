/*
 * Stand-in for Google sign-in's GoogleSignInOptions (com.google.android.gms.auth.api.signin): the
 * scopes that the sign-in screen is asked for.
 */
package com.google.android.gms.auth.api.signin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {
    /** Sign-in with the account's id and basic profile. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new LinkedHashSet<>(Arrays.asList("openid", "profile")));

    private final Set<String> scopes;

    private GoogleSignInOptions(Set<String> scopes) {
        this.scopes = scopes;
    }

    ArrayList<String> getScopes() {
        return new ArrayList<>(scopes);
    }

    public static final class Builder {
        private final Set<String> scopes;

        public Builder(GoogleSignInOptions options) {
            scopes = new LinkedHashSet<>(options.scopes);
        }

        public Builder requestEmail() {
            scopes.add("email");
            return this;
        }

        public Builder requestProfile() {
            scopes.add("profile");
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes);
        }
    }
}
