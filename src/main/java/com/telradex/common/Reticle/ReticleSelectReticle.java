/*
 * Picker fixed to the reticle step for one brand and scope, both read from the launching intent.
 * The unfiltered list is fetched once and cached in mListItems, while each non-empty filter
 * queries ReticleManager again and is not cached. Every item gets a listener that returns its
 * reticleID in the intent with RESULT_OK and closes without animation. onResume forces the flags
 * to the reticle step, applies any intent filter once and then clears it.
 */
package com.telradex.common.Reticle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.telradex.common.R;
import com.telradex.common.ReticleManager;
import com.telradex.common.model.RLReticleData;

import java.util.ArrayList;

public class ReticleSelectReticle extends ReticleLibraryList {
    @Override
    protected ArrayList<RLReticleData> getListItems() {
        // A null filter always takes the cached, unfiltered path below.
        return getListItems(null);
    }

    @Override
    protected ArrayList<RLReticleData> getListItems(String filterString) {

        // An empty string counts the same as null, so clearing the search box brings back the
        // cached full list.
        if (filterString != null && !filterString.equals("")) {
            Intent myIntent = getIntent();
            // Brand and scope are read again from the intent, the same extras onCreate copied into
            // brandString and scopeString.
            String scopeName = myIntent.getStringExtra("scope");
            String brandName = myIntent.getStringExtra("brand");
            ArrayList<RLReticleData> filteredItems = ReticleManager.instance.getScopesByBrandAndScope(brandName, scopeName, filterString);


            for (final RLReticleData item : filteredItems) {
                item.getTitle();
                item.mClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myIntent.putExtra("selectedReticleID", item.reticleID);
                        ReticleSelectReticle.this.setResult(RESULT_OK, myIntent);
                        ReticleSelectReticle.this.finish();
                        ReticleSelectReticle.this.overridePendingTransition(0, 0);
                    }
                };
            }
            return filteredItems;
        }

        // Filled only on the first unfiltered call; later calls return the same list and listeners
        // unchanged.
        if (mListItems == null) {
            Intent myIntent = getIntent();
            String scopeName = myIntent.getStringExtra("scope");
            String brandName = myIntent.getStringExtra("brand");
            mListItems = ReticleManager.instance.getScopesByBrandAndScope(brandName, scopeName);


            for (final RLReticleData item : mListItems) {
                item.getTitle();
                item.mClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myIntent.putExtra("selectedReticleID", item.reticleID);
                        ReticleSelectReticle.this.setResult(RESULT_OK, myIntent);
                        ReticleSelectReticle.this.finish();
                        ReticleSelectReticle.this.overridePendingTransition(0, 0);
                    }
                };
            }

        }
        return mListItems;
    }

    public void onResume() {
        super.onResume();
        // Sets the shared static flags so refreshList shows the reticle title and the adapter
        // binds reticle rows.
        isSelectingBrand = false;
        isSelectingScope = false;
        isSelectingReticle = true;
        ((TextView) findViewById(R.id.tv_title)).setText(getResources().getString(R.string.library_selectreticle));

        if (filterString != null && !filterString.equals("")) {
            // Passing false does not submit, but the text change still reaches onQueryTextChange,
            // which starts a background filter for the same text.
            searchView.setQuery(filterString, false);
            refreshList(getListItems(filterString));
        } else {
            refreshList(getListItems());
        }
        // Cleared so a later resume shows the cached full list instead of applying the intent
        // filter again.
        filterString = null;
    }

    /**
     * Returns the bitmap it is given, unchanged.
     */
    public Bitmap reticleImageCleanUp(Bitmap source) {
        return source;
    }
}
