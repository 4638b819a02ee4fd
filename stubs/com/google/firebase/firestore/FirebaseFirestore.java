// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): FirebaseFirestore.
// There is no database service here: documents are kept in this process and on the device, in the
// SharedPreferences file "firestore", one JSON object per document path, apart from the
// app's own stores. Operations complete at once.
package com.google.firebase.firestore;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseFirestore {

    private static FirebaseFirestore sInstance;

    private FirebaseFirestoreSettings mSettings = new FirebaseFirestoreSettings.Builder().build();

    public static synchronized FirebaseFirestore getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseFirestore();
        }
        return sInstance;
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        mSettings = settings;
    }

    /** The document at a slash-separated path such as "users/abc". */
    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, documentPath);
    }

    private static SharedPreferences store() {
        return FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("firestore", Context.MODE_PRIVATE);
    }

    /** The fields of the document, or null if it does not exist. */
    synchronized Map<String, Object> read(String path) {
        String json = store().getString(path, null);
        if (json == null) {
            return null;
        }
        Map<String, Object> data = new HashMap<>();
        try {
            JSONObject obj = new JSONObject(json);
            for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.put(key, obj.get(key));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Damaged document " + path, e);
        }
        return data;
    }

    synchronized void write(String path, Map<String, Object> data) {
        store().edit().putString(path, new JSONObject(data).toString()).commit();
    }
}
