package com.telradex.common.model;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.telradex.common.R;
import com.telradex.common.Utilities;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Base for activities that show alerts, a loading indicator and toasts, from any thread: each
 * of these runs on the UI thread.
 */
public class DialogBaseActivity extends LocaleBaseActivity {
    /**
     * Bound to the main looper; anything posted here runs on the UI thread.
     */
    public static Handler UIHandler = new Handler(Looper.getMainLooper());

    private Dialog loadingDialog;

    public DialogBaseActivity() {
        super();
    }

    public DialogBaseActivity(@LayoutRes int contentLayoutId) {
        super(contentLayoutId);
    }

    /**
     * Runs at once when called on the UI thread, otherwise it is posted there.
     */
    public void runExternal(Runnable runnable) {
        runOnUiThread(runnable);
    }

    public void showExternalToast(String message) {
        Utilities.showExternalToast(this, message);
    }

    public void showAlertDialog(String title, String message) {
        showAlertDialog(title, message, null);
    }

    /**
     * An alert with one OK button, the only way to close it; onOK, when given, runs after OK.
     * Nothing shows once the activity is finishing.
     */
    public void showAlertDialog(String title, String message, Function0<Unit> onOK) {
        runExternal(() -> {
            if (isFinishing()) return;
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ct_dialog_ok), (dialog, which) -> {
                        if (onOK != null) onOK.invoke();
                    })
                    .show();
        });
    }

    public void showLoadingActivity() {
        showLoadingActivity(getString(R.string.loading_text));
    }

    /**
     * Shows the loading indicator with the given text over this activity; the user cannot
     * dismiss it. Called again while it shows, only the text changes.
     */
    public void showLoadingActivity(String message) {
        runExternal(() -> {
            if (isFinishing()) return;
            if (loadingDialog == null) {
                loadingDialog = new Dialog(this);
                loadingDialog.setContentView(R.layout.dialog_loading);
                loadingDialog.setCancelable(false);
                loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            ((TextView) loadingDialog.findViewById(R.id.tv_loadingText)).setText(message);
            loadingDialog.show();
        });
    }

    public void hideLoadingActivity() {
        runExternal(() -> {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        });
    }
}
