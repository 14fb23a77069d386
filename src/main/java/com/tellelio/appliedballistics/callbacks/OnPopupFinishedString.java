/*
 * Declares one callback that receives a popup's resulting string.
 */
package com.tellelio.appliedballistics.callbacks;

public interface OnPopupFinishedString {
    void onResultChanged(String result);
}
