// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): DocumentReference,
// a document of the stand-in store (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore mFirestore;
    private final String mPath;

    DocumentReference(FirebaseFirestore firestore, String path) {
        mFirestore = firestore;
        mPath = path;
    }

    /** Writes the document, merged into the stored fields with SetOptions.merge(). */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        synchronized (mFirestore) {
            Map<String, Object> fields = new HashMap<>();
            Map<String, Object> old = mFirestore.read(mPath);
            if (options.mMerge && old != null) {
                fields.putAll(old);
            }
            fields.putAll(data);
            mFirestore.write(mPath, fields);
        }
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(mPath, mFirestore.read(mPath)));
    }
}
