/*
 * Shows the sign-on choices and returns RESULT_OK to its caller once the user has signed in or
 * chosen to continue as a guest. The caller can tell these two apart only by calling
 * Firebase.IsSignedIn(). The Google and Apple buttons start Firebase sign-in flows with
 * Firebase.DefaultRequestCode, and onActivityResult checks that code and the current sign-in
 * state: it finishes on success and shows an error dialog on failure. Dialog text is read from
 * LanguageHandler.instance, so it must be non-null before any dialog opens.
 */
package com.telradex.common.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telradex.common.R;
import com.telradex.common.model.LanguageHandler;
import com.telradex.common.model.LocaleBaseActivity;

public class SignOn extends LocaleBaseActivity {
    /**
     * Static, so it applies to every SignOn instance; when false, the guest link finishes at once
     * without asking for confirmation.
     */
    public static boolean showDismissDialog = true;
    /**
     * Public and static so a caller can change the link before this screen is shown; it is read
     * only when the link is tapped.
     */
    public static String TERMS_URL = "https://company.example/policies/";
    public static String PRIVACY_URL = "https://company.example/policies/";

    /**
     * Used as the dialog context because inside the anonymous listener classes, plain this would
     * refer to the listener.
     */
    public Activity thisActivity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_on_options);
        // The same variable is reused for the Apple button below.
        Button fbLoginButton = findViewById(R.id.logingooglebutton);

        fbLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sign-in result comes back through onActivityResult with
                // Firebase.DefaultRequestCode.
                Firebase.SignOnGoogle(SignOn.this);
            }
        });
        fbLoginButton = findViewById(R.id.loginapplebutton);
        fbLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Firebase.SignOnApple(SignOn.this);
            }
        });

        TextView skipSignIn = findViewById(R.id.signin_guest);
        skipSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both guest branches finish with RESULT_OK and an empty intent, the same result
                // as a successful sign-in.
                if (showDismissDialog) {
                    // A null negative listener only dismisses the dialog, which leaves the user on
                    // this screen.
                    new AlertDialog.Builder(thisActivity)
                            .setTitle(LanguageHandler.instance.getString("ct_skipsignin_title"))
                            .setMessage(LanguageHandler.instance.getString("ct_skipsignin_message"))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(LanguageHandler.instance.getString("ct_skipsignin_continue"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    final Intent intent = new Intent();
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                }
                            })
                            .setNegativeButton(LanguageHandler.instance.getString("ct_skipsignin_cancel"), null).show();
                } else {
                    final Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });
        findViewById(R.id.terms).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // startActivity throws ActivityNotFoundException if no app can view the URL.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TERMS_URL));
                startActivity(intent);
            }
        });

        TextView privacy = findViewById(R.id.privacy);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with any other request code are passed only to super.
        if (requestCode == Firebase.DefaultRequestCode) {
            // Success is judged from the current Firebase user, not from resultCode, so a
            // cancelled flow still counts as signed in if a session already exists.
            if (Firebase.IsSignedIn()) {
                ABFirebaseTokenService.Companion.updateToken(this);

                final Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                // The activity stays open so the user can choose another option.
                new AlertDialog.Builder(thisActivity).setTitle(LanguageHandler.instance.getString("ct_signin_error_title")).setMessage(LanguageHandler.instance.getString("ct_signin_error_message")).setIcon(android.R.drawable.ic_dialog_alert).setNegativeButton(LanguageHandler.instance.getString("ct_signin_error_ok"), null).show();
            }
        }
    }
}
