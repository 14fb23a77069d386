package com.telradex.common.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.telradex.common.R;

/**
 * Plain alert dialogs. Each result is the DialogInterface button that closed the dialog
 * (BUTTON_POSITIVE, BUTTON_NEGATIVE), or for showDialog the index of the chosen item.
 */
public class DialogService {

    public interface DialogResultInterface {
        void onResult(int result);
    }

    /**
     * Two buttons, cancel on the left and confirm on the right; the dialog closes only through
     * them.
     */
    public static void showConfirmDialog(Context context, String title, String message,
                                         DialogResultInterface cancelResult, DialogResultInterface confirmResult,
                                         String cancelText, String confirmText) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(cancelText, (dialog, which) -> report(cancelResult, which))
                .setPositiveButton(confirmText, (dialog, which) -> report(confirmResult, which))
                .show();
    }

    /**
     * One OK button, which is the only way to close the dialog.
     */
    public static void showOKDialog(Context context, String title, String message, DialogResultInterface result) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ct_dialog_ok), (dialog, which) -> report(result, which))
                .show();
    }

    /**
     * A notice that back or a touch outside also closes; the result comes once, however it
     * closed: BUTTON_POSITIVE for OK, BUTTON_NEGATIVE otherwise.
     */
    public static void showDismissDialog(Context context, String title, String message, DialogResultInterface result) {
        final int[] closedWith = {DialogInterface.BUTTON_NEGATIVE};
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.ct_dialog_ok), (dialog, which) -> closedWith[0] = which)
                .setOnDismissListener(dialog -> report(result, closedWith[0]))
                .show();
    }

    /**
     * A list of options; choosing one closes the dialog and reports its index. Closing it
     * otherwise reports nothing.
     */
    public static void showDialog(Context context, String title, String[] options, DialogResultInterface result) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(options, (dialog, which) -> report(result, which))
                .show();
    }

    private static void report(DialogResultInterface result, int value) {
        if (result != null) {
            result.onResult(value);
        }
    }
}
