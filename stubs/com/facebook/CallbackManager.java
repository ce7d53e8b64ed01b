/*
 * Stand-in for the Facebook SDK's CallbackManager (com.facebook): hands the activity results of
 * Facebook screens to the callbacks registered for their request codes.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    /** True when a callback took the result. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
