package com.telradex.common.model;

import android.view.View;

/**
 * One row of the bullet library picker: a caliber, a vendor or a bullet, with its description
 * line. ammoID is the library bullet ID for bullet rows.
 */
public class BLAmmoData {
    private String title;
    private String description;
    public int ammoID;
    public View.OnClickListener mClickListener;

    public BLAmmoData(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public BLAmmoData(String title, String description, int ammoID) {
        this(title, description);
        this.ammoID = ammoID;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
