/*
 * Stand-in for the Facebook SDK's GraphRequest (com.facebook): the "me" request. It answers on the
 * main thread from the Graph user that the access token carries (see AccessToken), with the id and
 * only the fields asked for in the "fields" parameter (id and name when none are asked). A token
 * without a user makes a failed request: a null object.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = accessToken == null ? null : accessToken.getGraphUser();
                if (me == null) {
                    callback.onCompleted(null, new GraphResponse());
                    return;
                }
                JSONObject object = select(me, parameters.getString("fields", "id,name"));
                callback.onCompleted(object, new GraphResponse());
            }
        });
    }

    private static JSONObject select(JSONObject me, String fields) {
        JSONObject object = new JSONObject();
        try {
            object.putOpt("id", me.opt("id"));
            for (String field : fields.split(",")) {
                String name = field.trim();
                object.putOpt(name, me.opt(name));
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        return object;
    }
}
