// Stand-in for Firebase Performance Monitoring (com.google.firebase:firebase-perf): Trace.
// There is no monitoring service here: a stopped trace writes its duration to logcat
// (tag "FirebasePerformance").
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace {

    private final String mName;
    private long mStartTime = -1;

    public Trace(String name) {
        mName = name;
    }

    public void start() {
        mStartTime = SystemClock.elapsedRealtime();
    }

    public void stop() {
        if (mStartTime < 0) {
            Log.w("FirebasePerformance", "Trace " + mName + " stopped without being started");
            return;
        }
        Log.i("FirebasePerformance", "Trace " + mName + ": " + (SystemClock.elapsedRealtime() - mStartTime) + " ms");
        mStartTime = -1;
    }
}
