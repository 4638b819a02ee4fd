// Stand-in for the Play Core library (com.google.android.play:core 1.x): review.ReviewManager.
// There is no store here to host an in-app review: requestReviewFlow fails, so no ReviewInfo is
// ever given, and launchReviewFlow completes at once without showing anything.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {

    private final Context mContext;

    ReviewManager(Context context) {
        mContext = context;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Task.forException(new IllegalStateException(
                "No store to review " + mContext.getPackageName() + " in"));
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return Task.forResult(null);
    }
}
