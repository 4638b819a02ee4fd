// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config):
// FirebaseRemoteConfigSettings and its Builder, as the app builds them.
package com.google.firebase.remoteconfig;

/**
 * The builder's unset fetch interval is 0 here; the real default is 12 hours.
 */
public class FirebaseRemoteConfigSettings {

    private final long mMinimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(Builder builder) {
        mMinimumFetchIntervalInSeconds = builder.mMinimumFetchIntervalInSeconds;
    }

    public long getMinimumFetchIntervalInSeconds() {
        return mMinimumFetchIntervalInSeconds;
    }

    public static class Builder {
        private long mMinimumFetchIntervalInSeconds;

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            mMinimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
