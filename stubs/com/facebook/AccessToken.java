/*
 * Stand-in for the Facebook SDK's AccessToken (com.facebook): the token a login returns. There is
 * no Graph server here, so the token keeps the user's Graph "me" object that the login screen
 * returned with it (see LoginManager); GraphRequest answers from it.
 */
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    private final JSONObject graphUser;

    public AccessToken(JSONObject graphUser) {
        this.graphUser = graphUser;
    }

    JSONObject getGraphUser() {
        return graphUser;
    }
}
