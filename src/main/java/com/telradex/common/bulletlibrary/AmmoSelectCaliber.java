/*
 * Serves the bullet picker's rows in three stages: calibers, then manufacturers within the chosen
 * caliber, then bullets of that caliber and manufacturer. Each lookup picks a BulletLibrary query
 * from the inherited stage flags and gives every row a click handler. Clicks on the first two
 * stages record the row title and move to the next stage. A click on a bullet returns its ID
 * through the inherited intent and closes the screen.
 */
package com.telradex.common.bulletlibrary;

import android.graphics.Typeface;
import android.view.View;

import com.telradex.common.BulletLibrary;
import com.telradex.common.R;
import com.telradex.common.model.BLAmmoData;

import java.util.ArrayList;

/**
 * Steps through caliber, manufacturer and bullet lists and returns
 * the selected bullet's ID in the result extras.
 **/
public class AmmoSelectCaliber extends BulletLibraryList {

    @Override
    protected ArrayList<BLAmmoData> getListItems() {
        // Uses the filter text from the launching intent, which may be null, so a click that moves
        // to the next stage ignores anything typed in the search view.
        return(getListItems(filterString));
    }

    @Override
    protected ArrayList<BLAmmoData> getListItems(String searchText) {
        BulletLibrary bulletLibrary = new BulletLibrary(getBaseContext());

        // A null search text selects the unfiltered variant of each query; if none of the three
        // flags is set, mListItems keeps its previous contents.
        if(isCaliberSearch){
            if(searchText != null){
                mListItems = bulletLibrary.getBulletsBySize(searchText);
            }else {
                mListItems = bulletLibrary.getBulletsBySize();
            }
        }else if(isBrandSearch){
            if(searchText != null){
                mListItems = bulletLibrary.getBulletsByVendor(caliberString,searchText);
            }else {
                mListItems = bulletLibrary.getBulletsByVendor(caliberString);
            }
        }else if(isBulletSearch){
            if(searchText != null){
                mListItems = bulletLibrary.getBulletsByVendorAndSize(brandString,caliberString,searchText);
            }else {
                mListItems = bulletLibrary.getBulletsByVendorAndSize(brandString,caliberString);
            }
        }

        for(final BLAmmoData ad : mListItems) {
            ad.mClickListener = new View.OnClickListener() {
                // The flags are read when the row is clicked, not when the listener is made, so
                // the stage active at click time decides the action.
                @Override
                public void onClick(View v) {
                    if(isCaliberSearch){
                        isCaliberSearch = false;
                        isBrandSearch = true;
                        isBulletSearch = false;
                        caliberString = ad.getTitle();
                        refreshList(getListItems());
                    }else if(isBrandSearch){
                        isCaliberSearch = false;
                        isBrandSearch = false;
                        isBulletSearch = true;
                        brandString = ad.getTitle();
                        refreshList(getListItems());
                    }else if(isBulletSearch){
                        // The launching intent is reused as the result, so any extras it arrived
                        // with go back to the caller alongside the bullet ID.
                        myIntent.putExtra("selectedBulletID", ad.ammoID);
                        myIntent.putExtra("bulletKind", "abe");
                        setResult(RESULT_OK, myIntent);
                        finish();
                    }
                }
            };
        }

        return mListItems;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(defaultfont == null) {
            // The bundled font asset is loaded only when no process-wide default font was set; the
            // adapter and the title both use the chosen font.
            font = Typeface.createFromAsset(getAssets(), "Industry-Book.otf");
        }else {
            font = defaultfont;
        }
        pointViewAdapter.font = font;
        refreshList(getListItems());
        findViewById(R.id.iv_close).setOnClickListener(v->finish());

    }
}
