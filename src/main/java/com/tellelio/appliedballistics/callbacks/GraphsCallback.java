/*
 * Declares graph-screen callbacks for a gun's bullet text, an upgrade prompt, and show-in-graph
 * changes.
 */
package com.tellelio.appliedballistics.callbacks;

import com.telradex.common.model.GunProfile;

public interface GraphsCallback {
    String getBulletText(GunProfile gun);

    void displayUpgradeModalFromGraphing();

    void showInGraphChanged();
}
