// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): FirebaseAuth.
// There is no account service here: the current user is the one the sign-in stand-in
// (com.firebase.ui.auth.SignInActivity) set, kept in the SharedPreferences file "firebase_auth".
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

public class FirebaseAuth {

    private static FirebaseAuth sInstance;

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    private static SharedPreferences store() {
        return FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("firebase_auth", Context.MODE_PRIVATE);
    }

    /** The signed-in user, or null. */
    public FirebaseUser getCurrentUser() {
        SharedPreferences store = store();
        String uid = store.getString("uid", null);
        return uid == null ? null : new FirebaseUser(uid, store.getString("name", null), store.getString("email", null));
    }

    /** Makes the user the current one. */
    public Task<Void> updateCurrentUser(FirebaseUser user) {
        store().edit().putString("uid", user.getUid()).putString("name", user.getDisplayName())
                .putString("email", user.getEmail()).commit();
        return Tasks.forResult(null);
    }

    public void signOut() {
        store().edit().clear().commit();
    }
}
