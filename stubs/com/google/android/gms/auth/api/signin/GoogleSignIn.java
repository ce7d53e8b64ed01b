/*
 * Stand-in for Google sign-in's GoogleSignIn (com.google.android.gms.auth.api.signin). As with the
 * real SDK, the app starts the client's sign-in intent for a result; the screen that answers it
 * (in a run or test, the host) returns the account as string extras "id", "email", "displayName"
 * and "photoUrl". No result, or one without an account, is a cancelled sign-in (status 12501).
 * The signed-in account is kept for the process until signOut.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final int SIGN_IN_CANCELLED = 12501;
    static GoogleSignInAccount lastSignedInAccount;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = GoogleSignInAccount.fromResult(data);
        if (account == null) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "Sign in cancelled"));
        }
        lastSignedInAccount = account;
        return Tasks.forResult(account);
    }
}
