package com.obnevo.puzzlefeedblind.activity;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.obnevo.puzzlefeedblind.Game;
import com.obnevo.puzzlefeedblind.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Saved state of each puzzle page, keyed by the page element id. It is kept on the device in the
 * "save" preferences and, while a user is signed in, mirrored to that user's Firestore document
 * "users/<uid>" (mDocRef).
 */
public class Save {

    public static DocumentReference mDocRef;

    private static SharedPreferences prefs(Context context) {
        FirebaseApp.initializeApp(context);
        return context.getSharedPreferences("save", Context.MODE_PRIVATE);
    }

    /** Stores the data of a page, on the device and in the signed-in user's document. */
    public static void save(Context context, String id, String data) {
        prefs(context).edit().putString(id, data).apply();
        DocumentReference doc = mDocRef;
        if (doc != null) {
            doc.set(Collections.<String, Object>singletonMap(id, data), SetOptions.merge());
        }
    }

    /** The stored data of a page, or "" when there is none. */
    public static String load(Context context, String id) {
        return prefs(context).getString(id, "");
    }

    public static FirebaseAuth firebaseAuth() {
        return FirebaseAuth.getInstance();
    }

    /** Points mDocRef at the user's document, or at nothing for null. */
    public static void setFireBaseUser(FirebaseUser user) {
        mDocRef = user == null ? null
                : FirebaseFirestore.getInstance().document("users/" + user.getUid());
    }

    /** Binds the current user's document and copies every page stored on the device into it. */
    public static void signedIn(PuzzleFeedActivity activity) {
        SharedPreferences prefs = prefs(activity);
        setFireBaseUser(firebaseAuth().getCurrentUser());
        if (mDocRef != null) {
            mDocRef.set(new HashMap<String, Object>(prefs.getAll()), SetOptions.merge());
        }
    }

    /** Copies the pages of the user's document into the device store. */
    public static void loadDataSnapshot(PuzzleFeedActivity activity) {
        final SharedPreferences prefs = prefs(activity);
        if (mDocRef == null) {
            return;
        }
        mDocRef.get().addOnSuccessListener(activity, (DocumentSnapshot snapshot) -> {
            if (!snapshot.exists()) {
                return;
            }
            SharedPreferences.Editor edit = prefs.edit();
            for (Map.Entry<String, Object> e : snapshot.getData().entrySet()) {
                if (e.getValue() instanceof String) {
                    edit.putString(e.getKey(), (String) e.getValue());
                }
            }
            edit.apply();
            Log.v(Game.TAG, "Loaded " + snapshot.getData().size() + " saved pages");
        });
    }
}
