package com.telradex.common.model;

import android.view.View;

/**
 * One row of the reticle library picker: a brand, scope or reticle title with its description
 * line. reticleID is the reticle whose preview the row shows, or the one it selects.
 */
public class RLReticleData {
    private String title;
    private String description;
    public int reticleID;
    public View.OnClickListener mClickListener;

    public RLReticleData(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
