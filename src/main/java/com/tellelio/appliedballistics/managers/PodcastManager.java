/*
 * Fetches a JSON list of released podcast videos on a background thread, groups them into
 * categories, and serves filtered, date-sorted and searched views of that list. loadPodcastList
 * fills podcastList, then createCategories builds categories, and checkVideosForProgress attaches
 * each user's Firestore playback progress to the items. getPodcastList reads those shared fields
 * and stores its result in displayList, which the term search then filters. The chosen category
 * index and sort order persist in PreferencesManager and are mirrored in activeCategory and
 * activeSort. Separate calls fetch a stream link, which arrives as a broadcast Intent, and save or
 * read per-user progress under users/{uid}/videoProgress/{id}.
 */
package com.tellelio.appliedballistics.managers;

import android.content.Context;
import android.content.Intent;

import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.callbacks.ABBooleanCallback;
import com.tellelio.appliedballistics.models.ABPodcast;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telradex.common.Log;
import com.telradex.common.PreferencesManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class PodcastManager {
    /**
     * saveProgressIfNeeded does not write progress at or below this value, so 5 is dropped and 6
     * is written.
     */
    private final int minimumSeconds = 5;
    /**
     * Reset to 0 at the start of each hasSavedProgress call.
     */
    public long savedProgress = 0;
    FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Null until createCategories runs; index 0 is always "All", and activeCategory indexes into
     * this list.
     */
    List<String> categories;

    private final String listUrl = "https://videos.example/api/videos";
    private final String streamUrl = "https://videos.example/api/videos/%d/stream";
    private final String superSecretToken = "YOUR_APP_TOKEN";
    List<ABPodcast> podcastList;
    /**
     * Holds the last result of getPodcastList(); the term search filters this list rather than
     * podcastList.
     */
    List<ABPodcast> displayList;
    Context context;
    PreferencesManager prefs;
    private final String ACTIVE_SORT_PODCAST = "ACTIVE_SORT_PODCAST";
    private int activeCategory = 0;
    private int activeSort = 0;
    public static final int SORT_NEW = 0;
    public static final int SORT_OLD = 1;
    private final String SORT_NEW_PODCAST = "SORT_NEW_PODCAST";

    public PodcastManager (Context context, PreferencesManager prefs){
        this.context = context;
        this.prefs = prefs;
        // Both settings are restored from preferences, so a new manager starts with the last
        // chosen category and sort.
        activeCategory = getCurrentFilter();
        activeSort = getSortBy();
    }

    /**
     * The category index is stored under the key ACTIVE_SORT_PODCAST, while the sort order uses
     * SORT_NEW_PODCAST.
     */
    public int getCurrentFilter() {
        return prefs.getInt(ACTIVE_SORT_PODCAST, 0);
    }

    /**
     * Writes the preference and the in-memory index together, so getPodcastList and getOrderText
     * see the change at once. No range check is made, so the value must be a valid index into
     * categories.
     */
    public void setCurrentfilter(int value) {
        prefs.putInt(ACTIVE_SORT_PODCAST, value);
        activeCategory = value;
    }

    public int getSortBy() {
        return prefs.getInt(SORT_NEW_PODCAST, 0);
    }

    public void setSortBy(int value) {
        prefs.putInt(SORT_NEW_PODCAST, value);
        activeSort = value;
    }

    /**
     * Picks the sort_new or sort_old format by activeSort and inserts the current category name,
     * for example "All" at index 0. Returns "" until createCategories has run.
     */
    public String getOrderText() {
        if (categories != null && !categories.isEmpty()) {
            return (activeSort == SORT_NEW ?
                    String.format(Locale.US, context.getString(R.string.sort_new),categories.get(activeCategory)) :
                    String.format(Locale.US, context.getString(R.string.sort_old),categories.get(activeCategory)));

        } else {
            return "";
        }
    }

    public void loadPodcastList() {
        // All network work and parsing run on a new thread. Any failure, including a non-200
        // status, is caught here and leaves podcastList and categories as they were.
        new Thread(() -> {
            try {
                // A "VIDEOS_URL" preference overrides the built-in list address.
                URL url = new URL(prefs.preferences().getString("VIDEOS_URL", listUrl));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                StringBuilder response = new StringBuilder();
                try {
                    conn.setRequestMethod("GET");

                    if (conn.getResponseCode() != 200) {
                        throw new RuntimeException("HTTP error code : " + conn.getResponseCode());
                    }

                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                    }
                } finally {
                    conn.disconnect();
                }

                Gson gson = new Gson();
                // TypeToken keeps the generic element type, so Gson builds ABPodcast objects
                // instead of maps.
                Type listType = new TypeToken<List<ABPodcast>>() {}.getType();
                List<ABPodcast> fullList = gson.fromJson(response.toString(), listType);

                // Filter podcasts with isReleased == 1
                podcastList = fullList.stream()
                        .filter(pod -> pod.isReleased == 1)
                        .collect(Collectors.toList());

                // Categories are rebuilt from the new list before the progress lookups start.
                // Those lookups complete later and update the items in place.
                createCategories();
                checkVideosForProgress();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Builds "All" followed by each distinct category in first-seen order; for example, podcasts
     * in A, B, A give ["All", "A", "B"].
     */
    public void createCategories() {
        List<String> newCategories = new ArrayList<>();
        newCategories.add("All");
        for (ABPodcast podcast : podcastList) {
            if (!newCategories.contains(podcast.category)) {
                newCategories.add(podcast.category);
            }
        }
        // A restored index beyond the new list falls back to "All", while the stored preference
        // keeps its old value.
        if (activeCategory >= newCategories.size()) {
            activeCategory = 0;
        }
        categories = newCategories;
    }

    /**
     * displayList is always a separate list, so the sorts never reorder podcastList.
     * released_at must match yyyy-MM-dd HH:mm:ss or parsing throws.
     */
    public List<ABPodcast> getPodcastList() {

        // Returns an empty result until loadPodcastList has finished both its fetch and
        // createCategories.
        if (podcastList == null || podcastList.isEmpty() || categories == null) {
            return new ArrayList<>();
        }

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        displayList = new ArrayList<>(podcastList);
        // Category 0 ("All") keeps every item; any other index keeps only items whose category
        // equals that name exactly.
        if (activeCategory != 0) {
            displayList =
                    podcastList.stream()
                            .filter(podcast -> podcast.category.equals(categories.get(activeCategory)))
                            .collect(Collectors.toList());
        }

        // Always sorts oldest first; for SORT_NEW the reverse sort below replaces this order.
        displayList.sort(Comparator.comparing(podcast -> LocalDateTime.parse(podcast.released_at, formatter)
        ));

        // If sorting NEW first (descending)
        if (activeSort == SORT_NEW) {
            displayList.sort(Comparator.comparing(
                    (ABPodcast podcast) -> LocalDateTime.parse(podcast.released_at, formatter),
                    Comparator.reverseOrder()
            ));
        }
        return displayList;
    }

    /**
     * An empty term rebuilds the full view. Otherwise the search runs within the last displayList,
     * so the category and sort already apply. Title and description are lowercased but term is
     * not, so the term is expected in lowercase; for example, "wind" matches "Wind Drift".
     */
    public List<ABPodcast> getPodcastList(String term) {
        if(term.isEmpty()) {
            return getPodcastList();
        }
        List<ABPodcast> tempList = new ArrayList<>();
        // displayList stays null until getPodcastList() has built a view at least once.
        if (displayList == null) {
            return tempList;
        }
        for (ABPodcast podcast : displayList) {
            if (podcast.title.toLowerCase().contains(term) ||
                    podcast.description.toLowerCase().contains(term)) {
                tempList.add(podcast);
            }
        }
        return tempList;

    }

    public List<String> getCategories() {
        return categories;
    }

    public void getStreamingLink(int id) {
        OkHttpClient client = new OkHttpClient();
        // streamUrl starts with listUrl, so replace swaps that prefix for the configured base
        // before %d takes the id. With the default base, id 7 yields the list address followed by
        // "/7/stream".
        String url = String.format(Locale.US, streamUrl.replace(listUrl, prefs.preferences().getString("VIDEOS_URL", listUrl)), id);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("X-APP-TOKEN", superSecretToken)
                .build();

        new Thread(() -> {
            try (Response response = client.newCall(request).execute()) {
                // Unsuccessful responses and parse errors send no broadcast, so receivers hear
                // nothing on failure.
                if (response.isSuccessful() && response.body() != null) {
                    String responseBody = response.body().string();
                    // Response is JSON like {"url": "streaming link"}
                    JSONObject jsonObject = new JSONObject(responseBody);
                    String streamingUrl = jsonObject.getString("url");
                    // Receivers registered for ACTION_STREAM_URL_RECEIVED read the link from the
                    // "url" extra.
                    Intent intent = new Intent("ACTION_STREAM_URL_RECEIVED");
                    intent.putExtra("url", streamingUrl);
                    context.sendBroadcast(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    public String getToken() {
        return superSecretToken;
    }

    /**
     * Joins duration and date with " - "; for example, 125 seconds and a parsable date give the
     * podcast_length text for 2, then the short locale date.
     */
    public String getLengthAndDateString(int length, String dateCreated) {
        String result = String.format(Locale.US, "%s - %s", durationToDisplayString(length), dateFormatted(dateCreated));
        return result;
    }

    /**
     * Returns "" when the string does not match yyyy-MM-dd HH:mm:ss, so the combined text then
     * ends in "- ".
     */
    private String dateFormatted(String dateCreated) {
        String formattedDate = "";
        try {
            // Define the input format used in the raw date string
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // Define the output format derived from preferred locale
            DateFormat outputFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

            Date date = inputFormat.parse(dateCreated);
            if (date != null) {
                formattedDate = outputFormat.format(date);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    private String durationToDisplayString(int lengthInSeconds) {
        // Integer division drops the leftover seconds: 125 gives 2 and 59 gives 0.
        String lengthText = String.format(Locale.US, context.getString(R.string.podcast_length), lengthInSeconds/60);

        return lengthText;
    }

    public void saveProgressIfNeeded(long progress, int id) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        // Signed-out users and short progress values are skipped silently. The write is not
        // awaited and its result is not checked.
        if (user == null) return;
        String uid = user.getUid();

        if (progress <= minimumSeconds) {
            return;
        }

        Map<String, Object> progressMap = new HashMap<>();
        progressMap.put("progress", progress);
        Log.d("debug", String.format(Locale.US, "saving - %d", progress));

        db.collection("users")
                .document(uid)
                .collection("videoProgress")
                .document(String.valueOf(id))
                .set(progressMap, SetOptions.merge());
    }

    /**
     * The callback runs only when a user is signed in and the read succeeds; otherwise it is never
     * called.
     */
    public void hasSavedProgress(int id,  ABBooleanCallback callback) {
        savedProgress = 0;
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            return;}
        String uid = user.getUid();

        db.collection("users").document(uid)
                .collection("videoProgress").document(String.valueOf(id))
                .get()
                .addOnSuccessListener(snapshot -> {
                    long progress = 0;
                    if (snapshot.exists()) {
                        // Safely cast Double to long
                        Double progressDouble = snapshot.getDouble("progress");
                        if (progressDouble != null) {
                            // The stored value is scaled by 1000, so 42 becomes 42000. A missing
                            // document or field gives 0 and hasProgress false.
                            progress = (long) (progressDouble * 1000);
                        }
                    }
                    boolean hasProgress = progress > 0;
                    callback.onCheckComplete(hasProgress, progress);
                });
    }

    /**
     * Makes one Firestore read per podcast, and each hit writes progress into the shared ABPodcast
     * object. displayList holds the same objects, because getPodcastList copies references rather
     * than items. Results arrive asynchronously, after the loading thread has moved on.
     */
    private void checkVideosForProgress() {
        for (ABPodcast pod : podcastList) {
            hasSavedProgress(pod.id, new ABBooleanCallback() {
                @Override
                public void onCheckComplete(boolean hasSavedVideo, long progress) {
                    if (hasSavedVideo) {
                        pod.progress = progress;
                    }
                }
            });
        }
    }
}
