/* Stand-in sign-in screen for FirebaseUI Auth (not served here), opened by AuthUI's sign-in intent. */
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;

/**
 * Signs a local user in to the stand-in FirebaseAuth with the first provider offered, then
 * finishes with RESULT_OK; with no provider it finishes with RESULT_CANCELED. To be started on a
 * device it needs an activity entry in the manifest.
 */
public class StandInSignInActivity extends Activity {
    static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.standin.PROVIDERS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> providers = getIntent().getStringArrayListExtra(EXTRA_PROVIDERS);
        if (providers == null || providers.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            FirebaseAuth.getInstance().signInWithProviderForStandIn(providers.get(0),
                    "user@example.com", "Stand-in User");
            setResult(RESULT_OK);
        }
        finish();
    }
}
