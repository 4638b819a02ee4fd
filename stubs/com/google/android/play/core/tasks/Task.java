// Stand-in for the Play Core library (com.google.android.play:core 1.x): tasks.Task, here always
// created complete, with a result or an exception. Listeners run on the main thread.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<ResultT> {

    private final ResultT mResult;
    private final Exception mException;

    private Task(ResultT result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public static <ResultT> Task<ResultT> forResult(ResultT result) {
        return new Task<>(result, null);
    }

    public static <ResultT> Task<ResultT> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    public boolean isSuccessful() {
        return mException == null;
    }

    /** The result; throws if the task failed. */
    public ResultT getResult() {
        if (mException != null) {
            throw new RuntimeException(mException);
        }
        return mResult;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    @Override
    public String toString() {
        return "Task{" + (isSuccessful() ? "result=" + mResult : "exception=" + mException) + "}";
    }
}
