// Stand-in for FirebaseUI Auth (com.firebaseui:firebase-ui-auth): IdpResponse, the answer of the
// sign-in screen (SignInActivity).
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {

    private final String mUid;

    private IdpResponse(String uid) {
        mUid = uid;
    }

    /** The response carried by the sign-in result, or null when the screen was left without signing in. */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.hasExtra(SignInActivity.EXTRA_UID)) {
            return null;
        }
        return new IdpResponse(resultIntent.getStringExtra(SignInActivity.EXTRA_UID));
    }

    @Override
    public String toString() {
        return "IdpResponse{" + mUid + "}";
    }
}
