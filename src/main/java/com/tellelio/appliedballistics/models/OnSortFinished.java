package com.tellelio.appliedballistics.models;

import java.util.List;

/**
 * Hands back the items in the order the user left them in a sort dialog.
 */
public interface OnSortFinished<T> {
    void ValueChanged(List<T> items);
}
