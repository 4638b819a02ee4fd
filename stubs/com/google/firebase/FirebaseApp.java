// Stand-in for Firebase core (com.google.firebase:firebase-common): FirebaseApp, which here only
// holds the application context for the other Firebase stand-ins (auth, Firestore, remote config).
// The stand-ins that are handed a Context (FirebaseAnalytics.getInstance, AuthUI.signOut,
// FirebaseMessagingService, the sign-in screen) and activity.Save call initializeApp.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp sInstance;

    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context;
    }

    /**
     * Keeps the application context of the given context. A later call replaces it (a new
     * application, as under a test runner, must not keep using the old one).
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new FirebaseApp(app);
        }
        return sInstance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("FirebaseApp is not initialized: call FirebaseApp.initializeApp(Context) first");
        }
        return sInstance;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
