// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): FirebaseFirestoreSettings
// and its Builder. The stand-in store always keeps its documents on the device.
package com.google.firebase.firestore;

public class FirebaseFirestoreSettings {

    private final boolean mPersistenceEnabled;

    private FirebaseFirestoreSettings(Builder builder) {
        mPersistenceEnabled = builder.mPersistenceEnabled;
    }

    public static class Builder {
        private boolean mPersistenceEnabled = true;

        public Builder setPersistenceEnabled(boolean enabled) {
            mPersistenceEnabled = enabled;
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings(this);
        }
    }
}
