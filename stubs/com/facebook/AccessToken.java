/*
 * Stand-in for the Facebook SDK's AccessToken (com.facebook): the token a login returns, with the
 * granted permissions. There is no Graph server here, so the token also keeps the user's Graph
 * "me" object that the login screen returned with it (see LoginManager); GraphRequest answers
 * from it.
 */
package com.facebook;

import org.json.JSONObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final JSONObject graphUser;

    public AccessToken(String token, String userId, Collection<String> permissions, JSONObject graphUser) {
        this.token = token;
        this.userId = userId;
        this.permissions = new HashSet<>(permissions);
        this.graphUser = graphUser;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    JSONObject getGraphUser() {
        return graphUser;
    }
}
