// Stand-in for the Play Core library (com.google.android.play:core 1.x): review.ReviewInfo, the
// permission to show the review flow that a successful request gives.
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
