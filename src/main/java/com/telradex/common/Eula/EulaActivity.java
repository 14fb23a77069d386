/*
 * Shows the EULA in a WebView and unlocks the Accept button only while the agreement checkbox is
 * ticked. Accepting opens the EulaLoading screen and runs EulaTask off the UI thread, which posts
 * the device id and app name as JSON. The task then sets the session flag and, only on a
 * successful response, saves EULA_VERSION and RESULT_OK. Declining opens a confirmation dialog
 * whose quit choice sets RESULT_CANCELED and EULADeclined and ends the task. Static fields act as
 * launch-time settings and as shared state read by isEulaAccepted; a light/dark switch recreates
 * the screen.
 */
package com.telradex.common.Eula;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;

import com.telradex.common.PreferencesManager;
import com.telradex.common.R;
import com.telradex.common.Utilities;
import com.telradex.common.model.LocaleBaseActivity;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Displays the EULA and records that they have accepted it remotely using a web service if no internet all is ok but won't be recorded.
 */
public class EulaActivity extends LocaleBaseActivity {
    private static final String TAG = "Eula";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient client = HttpClientBuilder.buildBasicAuthHttpClient();
    private static final String BASE_URL = "https://appstats.example/eula/accept";

    public static String PREF_EULA_ACCEPT_DEF = "EULA-ACCEPT-2";

    /**
     * Used both to start EulaLoading and, in onPostExecute, to close it with finishActivity.
     */
    public static final int loadingRequestCode = 1004;

    /** EULA version stored in preferences once acceptance is recorded */
    public static int EULA_VERSION = 0;

    /* An Event that is used to notify the UI that the end user has declined the EULA agreement*/
    public static volatile boolean EULADeclined = false;

    /**
     * Session-only acceptance flag set by EulaTask whether or not recording succeeds;
     * isEulaAccepted treats it as accepted.
     */
    public static volatile boolean accepted = false;

    /**
     * Callers may set this before launch; when still null, onCreate fills it from
     * R.string.eula_path, and being static it keeps that value for later launches.
     */
    public static String EULA_Resource = null;

    public static final String EULA_HTML = "eula.html";
    /**
     * Preference key holding the EULA version last recorded; isEulaAccepted reads it with a
     * default of -1.
     */
    public static String PREF_EULA_KEY = "AB_EULA_ACCEPTED_VERSION";

    private  Button acceptButton;

    /** Styling Options */
    public static boolean showActionBar = true;
    public static boolean showDarkMode = false; // Only effects HTML
    public static boolean showCustomDialog = false;
    public static boolean disableDialogDimming = true;
    /**
     * When false, onBackPressed swallows the back key so the user must accept or decline.
     */
    protected static boolean allowBackButton = false;
    protected static final float ALPHA_DISABLED = 0.3f;
    protected static final float ALPHA_ENABLED = 1.0f;

    private CheckBox acceptAgreementCheckbox;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Only the first launch with no preset path reads the string resource.
        if (EULA_Resource == null)
            EULA_Resource = getString(R.string.eula_path);
        setupView();
        Button declineButton = (Button) findViewById(R.id.b_decline);
        acceptButton = (Button) findViewById(R.id.b_accept);
        acceptAgreementCheckbox = (CheckBox) findViewById(R.id.cb_accept_agreement);
        final WebView wv = (WebView) findViewById(R.id.tv_eula_text);
        wv.loadUrl(EULA_Resource);
        wv.setBackgroundColor(0x00000000); // make background transparent
        // JavaScript is enabled so the style script can run, and it is injected from
        // onPageFinished because the body must exist before its text colour can be changed.
        if (showDarkMode) {
            wv.getSettings().setJavaScriptEnabled(true);
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    wv.loadUrl("javascript:document.body.style.setProperty(\"color\", \"white\");");
                }
            });
        }

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (showCustomDialog) {
                    showCustomCancelEulaDialog();
                } else {
                    showCancelEulaDialog();
                }

            }
        });

        // The accept listener is attached only while the box is ticked; disableWidget clears it,
        // so a greyed button cannot start the task.
        acceptAgreementCheckbox.setOnClickListener((view) -> {
            if (acceptAgreementCheckbox.isChecked()) {
                View.OnClickListener accept_clickListener = view1 -> {
                    // The loading screen is started before the task so it covers the UI while the
                    // network call runs; onPostExecute closes it.
                    startActivityForResult(new Intent((EulaActivity)this, EulaLoading.class), loadingRequestCode);
                    new EulaTask().execute();
                };
                enableWidget(acceptButton, accept_clickListener);
            }
            else
                disableWidget(acceptButton);
        });

        // The checkbox starts unticked, so the button must start disabled too.
        disableWidget(acceptButton);
    }

    private void setupView() {
        setContentView(R.layout.eula);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (showActionBar) {
                actionBar.setTitle(getResources().getString(R.string.eula_actionbartitle));
                actionBar.setSubtitle(getResources().getString(R.string.eula_actionbarsubtitle));
            }
            else
                actionBar.hide();
        }
    }

    /**
     * Greys the button to 0.3 alpha, disables it and drops its listener.
     */
    protected void disableWidget(Button view){
        view.setAlpha(ALPHA_DISABLED);
        view.setEnabled(false);
        view.setOnClickListener(null);
    }

    /**
     * Restores full alpha, enables the button and installs the given listener.
     */
    protected void enableWidget(Button view, View.OnClickListener listener) {
        view.setAlpha(ALPHA_ENABLED);
        view.setEnabled(true);
        view.setOnClickListener(listener);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    /***
     * Show's a dialog to the end user when they decline the eula agreement and decides if they want to quit or not.
     */
    private void showCancelEulaDialog()
    {
        // Posted to the main looper so the builder and dialog are created on the UI thread.
        Utilities.UIHandler.post(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.eula_dialogtitle));
            builder.setMessage(getResources().getString(R.string.eula_cancelmessage));
            builder.setPositiveButton(
                    getResources().getString(R.string.eula_quit),
                    (dialog, which) -> {
                        // End the activity with RESULT_CANCELED
                        setResult(RESULT_CANCELED);
                        EulaActivity.EULADeclined = true;
                        finishAndRemoveTask();
                    });
            builder.setNegativeButton(Resources.getSystem().getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss());
            builder.setOnCancelListener(DialogInterface::dismiss);

            // Show the alert dialog
            AlertDialog theAlert = builder.create();
            // showDialog adds a finishing check and one more post before show.
            showDialog(theAlert);
        });
    }

    private void showCustomCancelEulaDialog() {
        Utilities.UIHandler.post(() -> {
            // Create the Dialog object
            final android.app.Dialog dialog = new Dialog(this);

            // Set the custom layout as the dialog's content view
            dialog.setContentView(R.layout.dialog_eula_decline);

            // An outside tap does not close this dialog; button2 dismisses it and button1 quits.
            dialog.setCanceledOnTouchOutside(false);

            // Find the dialog views
            // Button 1 (for left button)
            View button1 = dialog.findViewById(R.id.dialog_button_1);
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // End the activity with RESULT_CANCELED
                    setResult(RESULT_CANCELED);
                    EulaActivity.EULADeclined = true;
                    finishAndRemoveTask();
                }
            });

            // Button 2 (for right button)
            View button2 = dialog.findViewById(R.id.dialog_button_2);
            button2.setOnClickListener(v -> dialog.dismiss());

            // The transparent window background lets the custom layout draw its own shape; with
            // disableDialogDimming, the dim amount of 0 leaves the activity behind at full
            // brightness.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            if (disableDialogDimming) {
                dialog.getWindow().setDimAmount(0); // Disable screen dimming
            }
            // Set the layout parameters
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

            dialog.show();
        });
    }

    /**
     * A simple wrapper for dialog methods to prevent show on non-existent activity
     * @param dialog dialog to show
     */
    protected void showDialog(final android.app.Dialog dialog) {
        // A dialog is not shown when the activity is already closing.
        if (!isFinishing())
            Utilities.UIHandler.post(dialog::show);
    }

    /***
     * Listeners to change of screen preferences
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only explicit night NO or YES triggers a reload; an undefined night mode is ignored.
        switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_NO:
                onLightDarkModeHasChanged(false);
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                onLightDarkModeHasChanged(true);
                break;
        }
    }

    /**
     * Collect processes on Mode changes
     */
    protected void onLightDarkModeHasChanged(boolean isDartMode)
    {
        // The static flag is what onCreate reads, the checkbox is cleared so acceptance must be
        // redone, and recreate reruns onCreate so the WebView is set up for the new mode.
        EulaActivity.showDarkMode = isDartMode; // On mode change; reload platform webview
        if (acceptAgreementCheckbox != null)
            acceptAgreementCheckbox.setChecked(false);
        recreate();
    }

    /**
     * Has EULA been accepted in past or this session
     */
    public static boolean isEulaAccepted(Context ctx) {
        // -1 means nothing was ever recorded. With EULA_VERSION 0 and a saved 0 this returns true;
        // if EULA_VERSION is raised to 2, a saved 0 no longer matches and only the session flag
        // can return true.
        int savedVersion = PreferencesManager.getInstance().preferences().getInt(PREF_EULA_KEY, -1);
        if (accepted || (EulaActivity.EULA_VERSION == savedVersion))
            return true;
        return false;
    }

    /**
     * Getting the name of this application, used when recording the acceptance
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes 0 means the label is a literal string; otherwise it is resolved through
        // resources for the current locale.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    // Back button only works when allowed
    @Override
    public void onBackPressed() {
        if (allowBackButton)
            super.onBackPressed();
    }

    public class EulaTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // The device's ANDROID_ID is sent as the user id.
            String deviceId = Settings.Secure.getString(EulaActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
            String source = getApplicationName(EulaActivity.this);
            EulaModel eulaModel = new EulaModel(deviceId, source);

            String json = eulaModel.toJson();

            RequestBody body = RequestBody.Companion.create(json, JSON);

            // A stored EULA_URL preference overrides BASE_URL.
            Request request = new Request.Builder().url(PreferencesManager.getInstance().preferences().getString("EULA_URL", BASE_URL)).post(body).build();
            Response response = null;

            try {
                // Runs synchronously, which is allowed here because doInBackground is off the UI
                // thread; an IOException is logged and leaves response null.
                response = client.newCall(request).execute();

            } catch (IOException e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Error");
            }

            // Set before checking the response, so the user counts as accepted for this session
            // even offline; only a successful response persists it.
            accepted = true;
            if((response != null) && response.isSuccessful()) {
                Log.i("EULA", "ACCEPTED & RECORDED " + PREF_EULA_KEY);
                PreferencesManager.getInstance().editPreferences().putInt(PREF_EULA_KEY, EULA_VERSION).commit();
                // Set before finish in onPostExecute, so the caller sees RESULT_OK only when the
                // acceptance was recorded; otherwise the activity's default RESULT_CANCELED
                // stands.
                setResult(RESULT_OK);
            } else {
                Log.w("EULA", "ACCEPTED, FAILED TO RECORD");
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Closes the loading screen through its static reference and clears it, then also
            // finishes it by request code.
            if (EulaLoading.activity != null) {
                EulaLoading.activity.finish();
                EulaLoading.activity = null;
            }
            finishActivity(loadingRequestCode);
            finish();
        }
    }
}
