/*
 * Pairs a RangeColumns value with a visibility flag and an order position, all held in public
 * mutable fields.
 */
package com.tellelio.appliedballistics.models;

import com.tellelio.appliedballistics.ABMobileNavigationBaseActivity;

public class RangeColumnsConfig {
    public ABMobileNavigationBaseActivity.RangeColumns column;
    public boolean visible;
    public int order;

    public RangeColumnsConfig(ABMobileNavigationBaseActivity.RangeColumns column, boolean visible, int order) {
        this.column = column;
        this.visible = visible;
        this.order = order;
    }
}
