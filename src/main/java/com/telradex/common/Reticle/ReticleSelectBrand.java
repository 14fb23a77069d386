/*
 * Picker that walks all three steps within one activity. getListItems chooses a ReticleManager
 * query from the current step flag and whether a filter is given, then gives each item a click
 * listener. Clicking a brand or scope stores its title and moves to the next step; clicking a
 * reticle returns its reticleID in the launching intent with RESULT_OK and closes. onResume
 * rebuilds the list each time the activity comes to the front.
 */
package com.telradex.common.Reticle;

import android.view.View;

import com.telradex.common.ReticleManager;
import com.telradex.common.model.RLReticleData;

import java.util.ArrayList;

public class ReticleSelectBrand extends ReticleLibraryList {
    @Override
    protected ArrayList<RLReticleData> getListItems() {
        // Uses the filter from the launching intent, so a null extra selects the unfiltered
        // queries.
        return getListItems(filterString);
    }

    @Override
    protected ArrayList<RLReticleData> getListItems(String filterString) {
        // Reads the shared singleton each call; this method can run on the filter background
        // thread.
        reticleManager = ReticleManager.instance;
        ArrayList<RLReticleData> items = mListItems;
        if (isSelectingBrand) {
            if (filterString != null) {
                items = reticleManager.getReticleBrands(filterString);
            } else {
                items = reticleManager.getReticleBrands();
            }

        } else if (isSelectingScope) {
            if (filterString != null) {
                items = reticleManager.getScopesByBrand(brandString, filterString);
            } else {
                items = reticleManager.getScopesByBrand(brandString);
            }
        } else if (isSelectingReticle) {

            if (filterString != null) {
                items = reticleManager.getScopesByBrandAndScope(brandString, scopeString, filterString);
            } else {
                items = reticleManager.getScopesByBrandAndScope(brandString, scopeString);
            }
        }

        // If no step flag is set, the list mListItems held before is used.
        for (final RLReticleData item : items) {

            item.getTitle();
            // The listener checks the static flags when clicked, not when built, so it follows
            // whatever step is current at that moment.
            item.mClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isSelectingBrand) {
                        isSelectingBrand = false;
                        isSelectingScope = true;
                        isSelectingReticle = false;
                        brandString = item.getTitle();
                        refreshList(getListItems());
                    } else if (isSelectingScope) {
                        isSelectingBrand = false;
                        isSelectingScope = false;
                        isSelectingReticle = true;
                        scopeString = item.getTitle();
                        refreshList(getListItems());
                    } else if (isSelectingReticle) {
                        // The chosen id rides on the launching intent itself, and the zero
                        // transition removes the closing animation.
                        myIntent.putExtra("selectedReticleID", item.reticleID);
                        ReticleSelectBrand.this.setResult(RESULT_OK, myIntent);
                        ReticleSelectBrand.this.finish();
                        ReticleSelectBrand.this.overridePendingTransition(0, 0);
                    }
                }
            };
        }

        return items;
    }

    public void onResume() {
        super.onResume();
        // Reloads from the current flags and the intent filter every time the activity resumes.
        refreshList(getListItems());

    }
}
