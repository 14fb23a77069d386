/*
 * Base screen for a three-stage drill-down list of bullet data, in which exactly one of the
 * caliber, brand and bullet flags marks the current stage and subclasses supply that stage's rows
 * through getListItems. The back button and the breadcrumb labels change the flags and redraw
 * through refreshList. Search text is looked up on a background thread, and the result is posted
 * back only if no newer redraw has happened. The initial caliber, vendor and filter strings come
 * from the launching intent, and results from child screens started with known request codes are
 * passed straight back.
 */
package com.telradex.common.bulletlibrary;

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
import com.telradex.common.model.BLAmmoData;
import com.telradex.common.model.LocaleBaseActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class BulletLibraryList extends LocaleBaseActivity {

    public static final int SELECT_VENDOR = 1;
    public static final int SELECT_TYPE = 2;
    public static final int SELECT_ABX = 4;
	public static final int SELECT_AMMO = 3;

    /**
     * Process-wide settings read when a screen is created, resumed or redrawn; changing them
     * affects every later instance.
     */
    public static int listLayout = R.layout.list_bullet_library;
    public static Typeface defaultfont = null;
    public static int defaulttitlesize = 15;
    public static int defaultsubtitlesize = 12;
    public static int rowlayout = R.layout.list_bullet_library_row;

    public Intent myIntent;
    public String filterString = "";
    public String caliberString = "";
    public String brandString = "";

    public BulletInsertionPointViewAdapter pointViewAdapter;
    public ArrayList<BLAmmoData> mListItems;
    public RecyclerView recyclerViewInsertionPoint;
    private LinearLayoutManager llm;

    private LayoutInflater layoutInflater;
    private LinearLayout linearLayout;
    private List<LinearLayout> layoutList;

    public SearchView searchView;
    public Typeface font;

    /**
     * Exactly one of these is true at a time, and every handler that changes the stage sets all
     * three together.
     */
    public boolean isCaliberSearch = true;
    public boolean isBrandSearch = false;
    public boolean isBulletSearch = false;

    // Touched only on the main thread. A filter result is shown only if nothing was shown since.
    private int filterGeneration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(listLayout);

        recyclerViewInsertionPoint = (RecyclerView)findViewById(R.id.recyclerViewInsertionPoint);
        pointViewAdapter = new BulletInsertionPointViewAdapter(this);

        llm=new LinearLayoutManager(this);
        recyclerViewInsertionPoint.setLayoutManager(llm);
        recyclerViewInsertionPoint.setAdapter(pointViewAdapter);

        searchView = (SearchView) findViewById(R.id.searchView);
        // Every keystroke and every submit starts a separate lookup; returning false leaves the
        // SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String text) {
                filterResults(text);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                filterResults(text);

                return false;
            }
        });
        ((ImageView) findViewById(R.id.iv_back)).setOnClickListener((v) -> {
            // Back steps one stage up and keeps the stored caliber and brand strings; from the
            // caliber stage it closes the screen.
            if(isCaliberSearch){
                finish();
            }else if(isBrandSearch){
                isCaliberSearch = true;
                isBrandSearch = false;
                isBulletSearch = false;
                refreshList(getListItems());
            }else if(isBulletSearch){
                isCaliberSearch = false;
                isBrandSearch = true;
                isBulletSearch = false;
                refreshList(getListItems());
            }
        });
        findViewById(R.id.tv_breadcrumbs2_caliber).setOnClickListener((v) -> {
            isCaliberSearch = true;
            isBrandSearch = false;
            isBulletSearch = false;
            refreshList(getListItems());
        });
        findViewById(R.id.tv_breadcrumbs3_caliber).setOnClickListener((v) -> {
            isCaliberSearch = true;
            isBrandSearch = false;
            isBulletSearch = false;
            refreshList(getListItems());
        });
        findViewById(R.id.tv_breadcrumbs3_brand).setOnClickListener((v) -> {
            isCaliberSearch = false;
            isBrandSearch = true;
            isBulletSearch = false;
            refreshList(getListItems());
        });
        // These extras overwrite the field defaults, and getStringExtra yields null for a missing
        // key, so filterString can be null.
        myIntent = getIntent();
        filterString = myIntent.getStringExtra("filter");
        caliberString = myIntent.getStringExtra("type");
        brandString = myIntent.getStringExtra("vendor-name");
    }

    protected abstract ArrayList<BLAmmoData> getListItems();
    protected abstract ArrayList<BLAmmoData> getListItems(String searchText);

    @Override
    public void onResume(){
        super.onResume();
    }
    private void filterResults(final String searchText) {

        // Example: starting from 0, typing '3' and then '30' takes generations 1 and 2. When the
        // lookup for '3' finishes, filterGeneration is already 2, so its rows are dropped and only
        // the '30' rows are shown.
        final int generation = ++filterGeneration;
        new Thread(new Runnable() {
            public void run() {
                final ArrayList<BLAmmoData> listItems;
                // Locking on the activity makes background lookups run one at a time, since each
                // one rewrites the shared mListItems field.
                synchronized (BulletLibraryList.this) {
                    listItems = getListItems(searchText);
                }
                // Views may only be touched on the main thread, which is also where
                // filterGeneration is read and written.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (generation == filterGeneration) {
                            refreshList(listItems);
                        }
                    }
                });
            }
        }).start();
    }

    public void refreshList(ArrayList<BLAmmoData> listItems) {
        // Bumping the counter here makes any lookup still running for earlier search text discard
        // its result, including one overtaken by a click or breadcrumb redraw.
        filterGeneration++;
        // Both breadcrumb rows are hidden first, and only the one for the current stage is shown
        // again; the caliber stage shows none.
        findViewById(R.id.ll_breadcrumbs2).setVisibility(View.GONE);
        findViewById(R.id.ll_breadcrumbs3).setVisibility(View.GONE);
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setTypeface(font);
        tv_title.setTextSize(defaulttitlesize);

        if(isCaliberSearch){
            tv_title.setText(getResources().getString(R.string.library_selectcaliber));
        }else if(isBrandSearch){
            tv_title.setText(getResources().getString(R.string.library_selectmanufacturer));
            findViewById(R.id.ll_breadcrumbs2).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_breadcrumbs2_caliber)).setText(caliberString + " /");

        }else if(isBulletSearch){
            findViewById(R.id.ll_breadcrumbs3).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_breadcrumbs3_caliber)).setText(caliberString + " /");
            ((TextView) findViewById(R.id.tv_breadcrumbs3_brand)).setText(brandString + " /");
            tv_title.setText(getResources().getString(R.string.library_selectbullet));
        }

        // The adapter keeps a reference to the given list, and the view goes back to the top so a
        // new stage never opens mid-scroll.
        pointViewAdapter.ammoData = listItems;
        pointViewAdapter.notifyDataSetChanged();
        llm.scrollToPositionWithOffset(0,0);
    }

    public List<LinearLayout> getLayoutList() {
        // Created on the first call and reused afterwards.
        if (layoutList == null) {
            layoutList = new ArrayList<LinearLayout>();
        }
        return layoutList;
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        // Built on first use from the base context's system service and cached.
        if (layoutInflater == null) {
            layoutInflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return layoutInflater;
    }

    public LinearLayout getLinearLayout() {
        return linearLayout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from child screens started with codes 1, 2 or 3 are passed back unchanged and
        // close this screen; a cancelled child leaves this screen open.
        if (requestCode == SELECT_VENDOR || requestCode == SELECT_TYPE || requestCode == SELECT_AMMO) {
            if (resultCode != RESULT_CANCELED) {

                setResult(RESULT_OK, data);
                finish();
            }
        }
    }


}
