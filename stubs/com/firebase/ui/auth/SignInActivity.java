// Stand-in for FirebaseUI Auth (com.firebaseui:firebase-ui-auth): the sign-in screen that
// AuthUI's sign-in intent opens. With no account service, the person types a name or email and
// presses OK: that becomes the current user of the FirebaseAuth stand-in (the same text gives the
// same uid again), and the result intent carries its uid and name. An empty entry signs in
// anonymously when the anonymous provider is offered. Back leaves with RESULT_CANCELED.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public class SignInActivity extends Activity {

    static final String EXTRA_PROVIDERS = "providers";
    static final String EXTRA_TOS_URL = "tos_url";
    static final String EXTRA_PRIVACY_URL = "privacy_url";
    static final String EXTRA_UID = "uid";
    static final String EXTRA_NAME = "name";

    private EditText mNameEdit;
    private boolean mAnonymousAllowed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseApp.initializeApp(this);
        setTitle("Sign in");

        ArrayList<String> providers = getIntent().getStringArrayListExtra(EXTRA_PROVIDERS);
        mAnonymousAllowed = providers != null && providers.contains(AuthUI.ANONYMOUS_PROVIDER);

        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        mNameEdit = new EditText(this);
        mNameEdit.setSingleLine(true);
        mNameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mNameEdit.setHint(mAnonymousAllowed ? "Name or email (empty: anonymous)" : "Name or email");
        layout.addView(mNameEdit);

        String tosUrl = getIntent().getStringExtra(EXTRA_TOS_URL);
        String privacyUrl = getIntent().getStringExtra(EXTRA_PRIVACY_URL);
        if (tosUrl != null || privacyUrl != null) {
            TextView policy = new TextView(this);
            policy.setText("Terms of service: " + tosUrl + "\nPrivacy policy: " + privacyUrl);
            layout.addView(policy);
        }

        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> signIn());
        layout.addView(ok);

        setContentView(layout);
    }

    private void signIn() {
        String name = mNameEdit.getText().toString().trim();
        FirebaseUser user;
        if (name.length() > 0) {
            byte[] key = name.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
            user = new FirebaseUser(UUID.nameUUIDFromBytes(key).toString(), name, name.contains("@") ? name : null);
        } else if (mAnonymousAllowed) {
            user = new FirebaseUser(UUID.randomUUID().toString(), null, null);
        } else {
            mNameEdit.setError("Enter a name or email");
            return;
        }
        FirebaseAuth.getInstance().updateCurrentUser(user);
        setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_UID, user.getUid())
                .putExtra(EXTRA_NAME, user.getDisplayName()));
        finish();
    }
}
