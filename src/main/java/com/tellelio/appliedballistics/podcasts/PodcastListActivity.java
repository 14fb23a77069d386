/*
 * Shows the podcast list held by podcastManager and lets the user search, filter, sort and open an
 * episode. onCreate sends the user back to MainActivity when there is nothing to list. Otherwise
 * it wires the adapter, the search box and the sort/filter dialog, and each of these pushes a
 * fresh list from podcastManager into the adapter. Opening an episode, for licensed users, stores
 * the podcast in PodcastWatchActivity's static fields and requests its streaming link before
 * starting that screen. A receiver registered while resumed reloads the list on
 * ACTION_TRIGGER_REFRESH.
 */
package com.tellelio.appliedballistics.podcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellelio.appliedballistics.ABMobileNavigationBaseActivity;
import com.tellelio.appliedballistics.MainActivity;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.callbacks.PodcastCallback;
import com.tellelio.appliedballistics.models.ABPodcast;
import com.tellelio.appliedballistics.models.Dialogs;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.tellelio.appliedballistics.models.OnPopupFinished;
import com.tellelio.appliedballistics.recyclers.PodcastRecycler;
import com.telradex.common.CTLicenseManager;
import com.telradex.common.Preferences;
import com.telradex.common.ProfileManager;
import com.telradex.common.Utilities;

public class PodcastListActivity extends ABMobileNavigationBaseActivity {
    private PodcastRecycler pointViewAdapter;

    public PodcastListActivity() {
        super(R.layout.activity_podcast_list);
    }

    private RecyclerView recyclerViewInsertionPoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null or empty list skips all setup. Calling finish() from onCreate makes the system go
        // straight to onDestroy, so onResume and refresh, which use pointViewAdapter, do not run.
        if (podcastManager.getPodcastList() == null || podcastManager.getPodcastList().isEmpty()) {
            updateOpenPage("PAGE_MAIN");
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            PodcastListActivity.this.finish();
            return;
        }

        setupNavigation(ABMobileNavigationBaseActivity.SCREENS.PODCAST_LIST, this);
        setSubMenu(this);

        recyclerViewInsertionPoint = findViewById(R.id.recyclerViewInsertionPoint);

        findViewById(R.id.iv_close).setOnClickListener(new HapticOnClickListener(v -> {
            updateOpenPage("PAGE_MAIN");
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            PodcastListActivity.this.finish();
        }));

        pointViewAdapter = new PodcastRecycler(this, podcastManager, new PodcastCallback() {
            @Override
            public void startStreaming(ABPodcast podcast) {
                if (CTLicenseManager.isABProOrGreater()) {
                    // These statics must be set before startActivity, because PodcastWatchActivity
                    // reads podcast and watchTitle in its onCreate.
                    PodcastWatchActivity.podcast = podcast;
                    PodcastWatchActivity.watchTitle = "Podcasts";
                    // The watch screen builds its players only when an ACTION_STREAM_URL_RECEIVED
                    // broadcast brings the url. This request is made before that screen is
                    // started.
                    podcastManager.getStreamingLink(podcast.id);
                    Intent intent = new Intent(PodcastListActivity.this, PodcastWatchActivity.class);
                    PodcastListActivity.this.startActivity(intent);
                } else {
                    displaySubscriptionModal();
                }
            }
        });
        recyclerViewInsertionPoint.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewInsertionPoint.setAdapter(pointViewAdapter);

        SearchView searchView = findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering runs on submit and on every text change, using the lowercased query.
                // Returning false keeps SearchView's default handling.
                pointViewAdapter.setPodcastList(podcastManager.getPodcastList(query.toLowerCase()));
                pointViewAdapter.notifyDataSetChanged();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                pointViewAdapter.setPodcastList(podcastManager.getPodcastList(newText.toLowerCase()));
                pointViewAdapter.notifyDataSetChanged();
                return false;
            }
        });

        // Only users with subscription_level 1 or higher are asked for a review.
        if (Preferences.subscription_level >= 1) {
            app().reviewManager.askForReview(this);
        }

        if (shouldDisplaySubscriptionPromo()) {
            displaySubscriptionPromo();
        }

        findViewById(R.id.ll_sort_options).setOnClickListener(new HapticOnClickListener(view -> {
            // The dialog takes two callbacks: the first stores a new filter and the second a new
            // sort order. Each then calls refresh, so the sort label and the list reflect the
            // change.
            Dialogs.create_learn_filtering_dialog(this, podcastManager.getCategories(), podcastManager.getCurrentFilter(), podcastManager.getSortBy(), new OnPopupFinished() {
                @Override
                public void ValueChanged(int newValue) {
                    podcastManager.setCurrentfilter(newValue);
                    refresh();
                }
            }, new OnPopupFinished() {
                @Override
                public void ValueChanged(int newValue) {
                    podcastManager.setSortBy(newValue);
                    refresh();
                }
            });
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();

        final String PAGE = "PAGE_LEARN";

        updateOpenPage(PAGE);

        IntentFilter filters = new IntentFilter();
        filters.addAction("ACTION_TRIGGER_REFRESH");
        filters.addAction("ACTION_STREAM_URL_RECEIVED");
        // Registered on every resume and unregistered in onPause. RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app.
        registerReceiver(receiver, filters, Context.RECEIVER_NOT_EXPORTED);

        // Refreshing on every resume picks up filter, sort or data changes made while another
        // screen was in front.
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so broadcasts are handled only between onResume
        // and onPause.
        unregisterReceiver(receiver);
    }

    @Override
    public void refresh() {
        super.refresh();
        ((TextView)findViewById(R.id.tv_sort_type)).setText(podcastManager.getOrderText());
        // Loads the unfiltered getPodcastList(), so a list narrowed by the search box is replaced
        // whenever refresh runs.
        pointViewAdapter.setPodcastList(podcastManager.getPodcastList());
        pointViewAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        refresh();
    }

    @Override
    public void setSubMenu(ABMobileNavigationBaseActivity mActivityObj) {
        super.setSubMenu(mActivityObj);
    }

    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action is ignored before equals is called on it. ACTION_STREAM_URL_RECEIVED
            // is also in the filter, but only the refresh action is acted on here.
            if (intent.getAction() == null)
                return;
            new ProfileManager(context);
            if (intent.getAction().equals("ACTION_TRIGGER_REFRESH")) {
                refresh();
            }
        }
    };

    public void refreshDisplayExternal() {
        // Posts refresh to Utilities.UIHandler rather than running it on the caller's thread.
        Utilities.UIHandler.post(this::refresh);
    }
}
