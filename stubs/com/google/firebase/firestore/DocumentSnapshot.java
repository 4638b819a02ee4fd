// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): DocumentSnapshot,
// the fields of a document as they were read.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    private final String mPath;
    private final Map<String, Object> mData;

    DocumentSnapshot(String path, Map<String, Object> data) {
        mPath = path;
        mData = data;
    }

    public boolean exists() {
        return mData != null;
    }

    /** The fields, or null if the document does not exist. */
    public Map<String, Object> getData() {
        return mData;
    }

    @Override
    public String toString() {
        return "DocumentSnapshot{" + mPath + ", " + mData + "}";
    }
}
