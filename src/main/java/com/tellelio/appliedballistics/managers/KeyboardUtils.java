package com.tellelio.appliedballistics.managers;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Soft keyboard helpers for the editor screens.
 */
public class KeyboardUtils {

    /**
     * Asks the window insets of the given root view whether the keyboard is showing. A view not
     * attached to a window gives false.
     */
    public static boolean isKeyboardOpen(View rootView) {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(rootView);
        return insets != null && insets.isVisible(WindowInsetsCompat.Type.ime());
    }

    /**
     * Hides the keyboard from the window the given view is in.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
