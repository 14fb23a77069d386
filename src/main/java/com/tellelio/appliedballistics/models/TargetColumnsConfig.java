/*
 * Pairs a TargetColumns value with a visibility flag and an order position, all held in public
 * mutable fields.
 */
package com.tellelio.appliedballistics.models;

import com.tellelio.appliedballistics.ABMobileNavigationBaseActivity;

public class TargetColumnsConfig {
    public ABMobileNavigationBaseActivity.TargetColumns column;
    public boolean visible;
    public int order;

    public TargetColumnsConfig(ABMobileNavigationBaseActivity.TargetColumns column, boolean visible, int order) {
        this.column = column;
        this.visible = visible;
        this.order = order;
    }
}
