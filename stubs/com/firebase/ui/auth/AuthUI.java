// Stand-in for FirebaseUI Auth (com.firebaseui:firebase-ui-auth): AuthUI. There is no account
// service here: the sign-in intent opens SignInActivity of this package, where the person types a
// name or email; sign-out clears the current user of the FirebaseAuth stand-in.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {

    static final String ANONYMOUS_PROVIDER = "anonymous";

    private static AuthUI sInstance;

    public static synchronized AuthUI getInstance() {
        if (sInstance == null) {
            sInstance = new AuthUI();
        }
        return sInstance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public Task<Void> signOut(Context context) {
        FirebaseApp.initializeApp(context);
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    /** A way to sign in the sign-in screen offers. */
    public static class IdpConfig {
        private final String mProviderId;

        private IdpConfig(String providerId) {
            mProviderId = providerId;
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }

        public static class AnonymousBuilder {
            public IdpConfig build() {
                return new IdpConfig(ANONYMOUS_PROVIDER);
            }
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }
    }

    public static class SignInIntentBuilder {
        private final ArrayList<String> mProviders = new ArrayList<>();
        private String mTosUrl;
        private String mPrivacyPolicyUrl;

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            mProviders.clear();
            for (IdpConfig config : providers) {
                mProviders.add(config.mProviderId);
            }
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            mTosUrl = tosUrl;
            mPrivacyPolicyUrl = privacyPolicyUrl;
            return this;
        }

        public Intent build() {
            return new Intent(FirebaseApp.getInstance().getApplicationContext(), SignInActivity.class)
                    .putStringArrayListExtra(SignInActivity.EXTRA_PROVIDERS, mProviders)
                    .putExtra(SignInActivity.EXTRA_TOS_URL, mTosUrl)
                    .putExtra(SignInActivity.EXTRA_PRIVACY_URL, mPrivacyPolicyUrl);
        }
    }
}
