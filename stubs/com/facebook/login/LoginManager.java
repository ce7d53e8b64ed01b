/*
 * Stand-in for the Facebook SDK's LoginManager (com.facebook.login). As with the real SDK, login
 * starts the Facebook login screen for a result (action com.facebook.LOGIN, request code 64206)
 * and the result reaches the registered callback through the CallbackManager. The screen that
 * answers (in a run or test, the host) returns RESULT_OK with "access_token" and "graph_me" (the
 * user's Graph object as JSON), or "error_message" for a failed login. RESULT_OK without a token
 * is an error too; any other result, or one without data, is a cancelled login. No token is kept
 * between logins, so logging out has nothing to clear.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {
    static final int LOGIN_REQUEST_CODE = 0xface;
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                deliver(resultCode, data, callback);
                return true;
            }
        });
    }

    public void logOut() {
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(new Intent("com.facebook.LOGIN"), LOGIN_REQUEST_CODE);
    }

    private void deliver(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onCancel();
            return;
        }
        String error = data.getStringExtra("error_message");
        String token = data.getStringExtra("access_token");
        if (error == null && token == null) {
            error = "Login returned no access token";
        }
        if (error != null) {
            callback.onError(new FacebookException(error));
            return;
        }
        JSONObject graphUser = null;
        try {
            String me = data.getStringExtra("graph_me");
            if (me != null) {
                graphUser = new JSONObject(me);
            }
        } catch (JSONException e) {
            callback.onError(new FacebookException(e.getMessage()));
            return;
        }
        callback.onSuccess(new LoginResult(new AccessToken(graphUser)));
    }
}
