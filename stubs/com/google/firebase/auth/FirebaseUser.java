// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): FirebaseUser,
// a user signed in through the sign-in stand-in (com.firebase.ui.auth.SignInActivity).
package com.google.firebase.auth;

public class FirebaseUser {

    private final String mUid;
    private final String mDisplayName;
    private final String mEmail;

    public FirebaseUser(String uid, String displayName, String email) {
        mUid = uid;
        mDisplayName = displayName;
        mEmail = email;
    }

    public String getUid() {
        return mUid;
    }

    /** The name the person typed; null for an anonymous user. */
    public String getDisplayName() {
        return mDisplayName;
    }

    /** The typed text when it is an email address, else null. */
    public String getEmail() {
        return mEmail;
    }

    public String getProviderId() {
        return "firebase";
    }
}
