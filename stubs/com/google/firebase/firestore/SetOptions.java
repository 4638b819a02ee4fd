// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): SetOptions.
package com.google.firebase.firestore;

public class SetOptions {

    final boolean mMerge;

    private SetOptions(boolean merge) {
        mMerge = merge;
    }

    /** Fields given to set() replace those of the document; the other fields stay. */
    public static SetOptions merge() {
        return new SetOptions(true);
    }
}
