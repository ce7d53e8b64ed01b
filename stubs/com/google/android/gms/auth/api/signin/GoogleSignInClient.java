/*
 * Stand-in for Google sign-in's GoogleSignInClient (com.google.android.gms.auth.api.signin): makes
 * the sign-in intent (action com.google.android.gms.auth.GOOGLE_SIGN_IN) and signs the kept
 * account out. See GoogleSignIn for the result.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public Task<Void> signOut() {
        GoogleSignIn.lastSignedInAccount = null;
        return Tasks.forResult(null);
    }
}
