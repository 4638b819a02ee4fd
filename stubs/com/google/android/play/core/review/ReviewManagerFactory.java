// Stand-in for the Play Core library (com.google.android.play:core 1.x):
// review.ReviewManagerFactory.
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {

    public static ReviewManager create(Context context) {
        Context app = context.getApplicationContext();
        return new ReviewManager(app != null ? app : context);
    }
}
