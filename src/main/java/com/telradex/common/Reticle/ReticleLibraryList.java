/*
 * Base activity for a three-step picker that goes from brand to scope to reticle, with subclasses
 * supplying the lists through getListItems. The current step lives in three static flags shared by
 * every instance; the back button, breadcrumbs and subclass click listeners change them and then
 * call refreshList(getListItems()), which redraws the title, breadcrumbs and RecyclerView for that
 * step. Search text is filtered on a new background thread and the result is posted back to the UI
 * thread. Brand, scope and filter text start out from the launching intent's extras. A result from
 * any child picker that is not cancelled is returned as OK and closes this activity as well.
 */
package com.telradex.common.Reticle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telradex.common.R;
import com.telradex.common.ReticleManager;
import com.telradex.common.model.RLReticleData;

import java.util.ArrayList;
import java.util.List;

public abstract class ReticleLibraryList extends Activity {
    /**
     * Request codes that onActivityResult accepts; the numbers do not follow step order, since
     * scope is 2 and reticle is 3.
     */
    public static final int SELECT_BRAND = 1;
    public static final int SELECT_RETICLE = 3;
    public static final int SELECT_SCOPE = 2;
    public Intent myIntent;
    public SearchView searchView;
    private LinearLayoutManager llm;
    public RecyclerView recyclerViewInsertionPoint;
    public ReticleInsertionPointViewAdapter pointViewAdapter;
    /**
     * Static so the asset font is loaded once, on the first refreshList, and shared by every
     * instance.
     */
    public static Typeface font = null;
    public ArrayList<RLReticleData> mListItems;
    public String filterString = "";
    public String brandString = "";
    public String scopeString = "";
    /**
     * Static and read in onCreate, so it must be set before the activity starts to change the
     * layout.
     */
    public static int listLayout = R.layout.list_reticle_library;
    /**
     * These step flags are static, so they outlive a finished activity and are shared with every
     * other picker instance; each handler here sets exactly one of them true.
     */
    public static boolean isSelectingBrand = true;
    public static boolean isSelectingScope = false;
    public static boolean isSelectingReticle = false;
    private LayoutInflater layoutInflater;
    private List<LinearLayout> layoutList;
    private LinearLayout linearLayout;
    ReticleManager reticleManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setAdapter and the findViewById calls below, which would
        // otherwise find no views.
        setContentView(listLayout);
        // Must run before any refreshList, which uses pointViewAdapter and llm.
        setAdapter();
        searchView = findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                ReticleLibraryList.this.filterResults(query);
                // Returning false lets SearchView carry out its own default submit handling as
                // well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                ReticleLibraryList.this.filterResults(newText);
                return false;
            }
        });
        ((ImageView) findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back goes up one step and refreshes in place; only at the brand step does it
                // close the activity, and if no flag is set it does nothing.
                if (ReticleLibraryList.isSelectingBrand) {
                    ReticleLibraryList.this.finish();
                } else if (ReticleLibraryList.isSelectingScope) {
                    ReticleLibraryList.isSelectingBrand = true;
                    ReticleLibraryList.isSelectingScope = false;
                    ReticleLibraryList.isSelectingReticle = false;
                    refreshList(getListItems());
                } else if (ReticleLibraryList.isSelectingReticle) {
                    ReticleLibraryList.isSelectingBrand = false;
                    ReticleLibraryList.isSelectingScope = true;
                    ReticleLibraryList.isSelectingReticle = false;
                    refreshList(getListItems());
                }
            }
        });
        ((ImageView) findViewById(R.id.iv_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReticleLibraryList.this.finish();
            }
        });
        // Both brand breadcrumbs jump straight to the brand step, keeping brandString until a new
        // brand is picked.
        findViewById(R.id.tv_breadcrumbs1_brand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReticleLibraryList.isSelectingBrand = true;
                ReticleLibraryList.isSelectingScope = false;
                ReticleLibraryList.isSelectingReticle = false;
                refreshList(getListItems());
            }
        });
        findViewById(R.id.tv_breadcrumbs2_brand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReticleLibraryList.isSelectingBrand = true;
                ReticleLibraryList.isSelectingScope = false;
                ReticleLibraryList.isSelectingReticle = false;
                refreshList(getListItems());
            }
        });
        // Returns to the scope step while keeping the chosen brand, so the scope list is built for
        // brandString again.
        findViewById(R.id.tv_breadcrumbs2_scope).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReticleLibraryList.isSelectingBrand = false;
                ReticleLibraryList.isSelectingScope = true;
                ReticleLibraryList.isSelectingReticle = false;
                refreshList(getListItems());
            }
        });
        this.myIntent = getIntent();
        // getStringExtra returns null for a missing extra, so these fields can become null and
        // override their empty-string defaults; subclasses treat a null filter as no filter.
        this.filterString = this.myIntent.getStringExtra("filter");
        this.brandString = this.myIntent.getStringExtra("brand");
        this.scopeString = this.myIntent.getStringExtra("scope");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The one-argument form is called from a background thread in filterResults, so
     * implementations must not touch views.
     */
    protected abstract ArrayList<RLReticleData> getListItems();

    protected abstract ArrayList<RLReticleData> getListItems(String filter);

    /**
     * Lazily creates the list on the first call and returns that same list after that.
     */
    public List<LinearLayout> getLayoutList() {
        if (this.layoutList == null) {
            this.layoutList = new ArrayList();
        }
        return this.layoutList;
    }

    // Filters on a background thread, then updates the list on the UI thread.
    private void filterResults(final String newText) {
        // A new thread is started for every query change, with none cancelled; the check on the UI
        // thread discards results whose text is stale.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<RLReticleData> results = ReticleLibraryList.this.getListItems(newText);
                ReticleLibraryList.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Results for text that is no longer in the search box are dropped.
                        if (!newText.equals(ReticleLibraryList.this.searchView.getQuery().toString())) {
                            return;
                        }
                        ReticleLibraryList.this.refreshList(results);
                    }
                });
            }
        }).start();
    }

    /**
     * Touches views, so it must run on the UI thread; each caller here either is a click handler
     * or posts through runOnUiThread.
     */
    public void refreshList(ArrayList<RLReticleData> results) {
        // Both breadcrumb rows are hidden first, and only the row for the current step is shown
        // again.
        findViewById(R.id.ll_breadcrumbs1).setVisibility(View.GONE);
        findViewById(R.id.ll_breadcrumbs2).setVisibility(View.GONE);
        TextView textView = (TextView) findViewById(R.id.tv_title);
        if (font == null) {
            font = Typeface.createFromAsset(getAssets(), "Industry-Book.otf");
        }
        textView.setTypeface(font);
        textView.setTextSize(15.0f);
        if (isSelectingBrand) {
            textView.setText(getResources().getString(R.string.library_selectbrand));
        } else if (isSelectingScope) {
            textView.setText(getResources().getString(R.string.library_selectscope));
            findViewById(R.id.ll_breadcrumbs1).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_breadcrumbs1_brand)).setText(this.brandString + " /");
        } else if (isSelectingReticle) {
            textView.setText(getResources().getString(R.string.library_selectreticle));
            findViewById(R.id.ll_breadcrumbs2).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_breadcrumbs2_brand)).setText(this.brandString + " /");
            ((TextView) findViewById(R.id.tv_breadcrumbs2_scope)).setText(this.scopeString + " /");
        }
        // The adapter gets its own copy of the step flags so rows are bound for the step being
        // shown.
        this.pointViewAdapter.isSelectingBrand = isSelectingBrand;
        this.pointViewAdapter.isSelectingScope = isSelectingScope;
        this.pointViewAdapter.isSelectingReticle = isSelectingReticle;
        // When the adapter already holds a list it is attached to the RecyclerView again before
        // the new list is assigned.
        if (this.pointViewAdapter.reticleData != null) {
            this.recyclerViewInsertionPoint.setAdapter(this.pointViewAdapter);
        }
        this.pointViewAdapter.reticleData = results;
        this.pointViewAdapter.notifyDataSetChanged();
        // Jumps back to the first row so a new step or filter does not keep the old scroll
        // position.
        this.llm.scrollToPositionWithOffset(0, 0);
    }


    @Override
    public LayoutInflater getLayoutInflater() {
        // Built once from the base context's system service and reused, instead of the activity's
        // usual inflater.
        if (this.layoutInflater == null) {
            this.layoutInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return this.layoutInflater;
    }

    public LinearLayout getLinearLayout() {
        return this.linearLayout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result a child picker did not cancel is passed on as OK, and this activity closes
        // too.
        if ((requestCode == SELECT_BRAND || requestCode == SELECT_SCOPE || requestCode == SELECT_RETICLE) && resultCode != RESULT_CANCELED) {
            // The child's data intent is passed on unchanged, so the caller above gets the child's
            // extras directly.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Must run after setContentView, since it looks up the RecyclerView in the inflated layout.
     */
    private void setAdapter() {
        this.recyclerViewInsertionPoint = findViewById(R.id.recyclerViewInsertionPoint);
        this.pointViewAdapter = new ReticleInsertionPointViewAdapter(this);
        this.llm = new LinearLayoutManager(this);
        this.recyclerViewInsertionPoint.setLayoutManager(this.llm);
        this.recyclerViewInsertionPoint.setAdapter(this.pointViewAdapter);
    }
}
