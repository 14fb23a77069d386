/*
 * Robolectric tests that drive the app's Learn video catalogue, its paid playback and the online
 * weather lookup against local stub servers. setUp points the app's preference URLs at those
 * servers, clears cached weather state and prepares the Picasso provider, and tearDown undoes the
 * static sign-in and subscription state. Each test starts activities by hand from the intents the
 * previous screen recorded. It then waits through idleUntil while network work on other threads
 * and main-looper callbacks catch up.
 */
package com.tellelio.appliedballistics;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.squareup.picasso.PicassoProvider;
import com.tellelio.appliedballistics.podcasts.PodcastListActivity;
import com.tellelio.appliedballistics.podcasts.PodcastWatchActivity;
import com.telradex.common.EnvironmentManager;
import com.telradex.common.Preferences;
import com.telradex.common.PreferencesManager;
import com.telradex.common.WeatherManager;
import com.telradex.common.model.WeatherSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.servers.VideoServer;
import stubs.servers.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video list, its playback and the online weather, against the servers the test starts. */
@RunWith(RobolectricTestRunner.class)
public class LearnWeatherTest {
    /**
     * Fresh stub servers for each test, created in setUp and closed in tearDown so their ports and
     * served-path logs do not leak into later tests.
     */
    private VideoServer videos;
    private WeatherServer weather;
    private ABMobile app;

    @Before
    public void setUp() throws Exception {
        // The Robolectric application is the app's own ABMobile, which gives the tests its
        // podcastManager.
        app = (ABMobile) RuntimeEnvironment.getApplication();
        videos = new VideoServer(app.podcastManager.getToken());
        weather = new WeatherServer(EnvironmentManager.Companion.getAPIKEY());
        // commit() writes synchronously, so both URLs are in place before any activity or manager
        // reads them.
        PreferencesManager.getInstance().editPreferences()
                .putString("VIDEOS_URL", videos.listUrl())
                .putString("WEATHER_URL", weather.weatherUrl()).commit();
        // Clearing the cached weather and last attempt keeps a result from an earlier test from
        // satisfying the weather test's wait straight away.
        EnvironmentManager.Companion.setLAST_WEATHER(null);
        EnvironmentManager.Companion.setLAST_WEATHER_ATTEMPT(0);
        // Registers Picasso's content provider, which Picasso relies on for its context, so
        // thumbnails can load without a real provider start-up.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Host.bindLocalServices();
    }

    @After
    public void tearDown() {
        // Preferences.subscription_level is static and outlives the test, so it is reset here;
        // otherwise the free-user test could inherit the Pro level.
        Preferences.subscription_level = 0;
        FirebaseAuth.getInstance().signOut();
        videos.close();
        weather.close();
    }

    /** Runs the main looper, letting the clock move on, until done or 10 s have passed. */
    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s; each round advances the looper clock and also
        // sleeps in real time so server and network threads can answer.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // A last idle runs whatever the final round posted, even when the loop stopped because
        // done was already true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Home screen, then the sub menu's Learn entry, once the catalogue has loaded. */
    private PodcastListActivity openLearn() throws InterruptedException {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Learn entry is clicked only after the catalogue is non-empty, so the list screen
        // opens with data.
        idleUntil(() -> !app.podcastManager.getPodcastList().isEmpty());
        home.findViewById(R.id.ll_sub_nav_learn).performClick();
        // Robolectric records the started intent instead of launching it, so the list activity is
        // built from that same intent.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(PodcastListActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PodcastListActivity.class, next).setup().get();
    }

    private static List<View> rows(PodcastListActivity list) {
        RecyclerView recycler = list.findViewById(R.id.recyclerViewInsertionPoint);
        // RecyclerView creates no child views until measured and laid out; a 1080 by 3000 exact
        // size makes it bind the rows that fit.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 3000);
        List<View> rows = new ArrayList<>();
        // Only attached children are returned, so the helpers see just the rows that fit in the
        // 3000-pixel height.
        for (int i = 0; i < recycler.getChildCount(); i++) rows.add(recycler.getChildAt(i));
        return rows;
    }

    private static List<String> titles(PodcastListActivity list) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(list)) titles.add(((TextView) row.findViewById(R.id.tv_podcast_title)).getText().toString());
        return titles;
    }

    private static ViewGroup openFilter(PodcastListActivity list) {
        list.findViewById(R.id.ll_sort_options).performClick();
        // The sort control shows a dialog, and the latest shown dialog is taken as the filter
        // sheet.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The decor view is returned so callers can find the pills and sort buttons inside the
        // dialog.
        return (ViewGroup) dialog.getWindow().getDecorView();
    }

    @Test
    public void catalogueWithThumbnailsSearchFilterAndSort() throws Exception {
        PodcastListActivity list = openLearn();
        // released videos only, newest first
        assertEquals(List.of("Reading the Wind", "Muzzle Velocity and Temperature", "Twist Rate Basics"), titles(list));
        // Thumbnails load asynchronously, so the test waits until every visible row has a drawable
        // before it checks them.
        idleUntil(() -> rows(list).stream().allMatch(r -> ((ImageView) r.findViewById(R.id.iv_podcast_image)).getDrawable() != null));
        for (View row : rows(list)) assertNotNull(((ImageView) row.findViewById(R.id.iv_podcast_image)).getDrawable());
        // Each thumbnail path must have reached the stub server, which shows the images came over
        // the network.
        assertTrue(videos.served.containsAll(List.of("/thumbs/1.png", "/thumbs/2.png", "/thumbs/3.png")));

        ((SearchView) list.findViewById(R.id.searchView)).setQuery("Wind", false);
        // setQuery with submit false still narrows the list as the text changes; the empty query
        // then restores all three rows.
        assertEquals(List.of("Reading the Wind"), titles(list));
        ((SearchView) list.findViewById(R.id.searchView)).setQuery("", false);

        ViewGroup filter = openFilter(list);
        ViewGroup pills = filter.findViewById(R.id.multi_option_holder);
        // Pill index 1 is asserted to be "Podcast" before it is clicked, so a change in pill order
        // fails here and not at the title check.
        assertEquals("Podcast", ((TextView) pills.getChildAt(1).findViewById(R.id.tv_pill_text)).getText().toString());
        pills.getChildAt(1).performClick();
        assertEquals(List.of("Muzzle Velocity and Temperature", "Twist Rate Basics"), titles(list));
        assertEquals(list.getString(R.string.sort_new, "Podcast"), ((TextView) list.findViewById(R.id.tv_sort_type)).getText().toString());

        openFilter(list).findViewById(R.id.sort_oldest).performClick();
        assertEquals(List.of("Twist Rate Basics", "Muzzle Velocity and Temperature"), titles(list));
        assertEquals(list.getString(R.string.sort_old, "Podcast"), ((TextView) list.findViewById(R.id.tv_sort_type)).getText().toString());

        // the list hears refreshes once, and only while it shows
        ActivityController<PodcastListActivity> again = Robolectric.buildActivity(PodcastListActivity.class).setup().pause().resume();
        // After setup, pause and resume the activity holds exactly one refresh receiver, so
        // resuming does not register a second one.
        assertEquals(1, Host.refreshReceivers(again.get()));
        again.pause();
        assertEquals(0, Host.refreshReceivers(again.get()));
    }

    @Test
    public void aFilterKeptFromALongerCatalogueShowsAll() throws Exception {
        // A filter index of 9 lies beyond this catalogue; the test expects all three titles, so
        // such an index does not hide rows.
        app.podcastManager.setCurrentfilter(9);
        assertEquals(3, titles(openLearn()).size());
    }

    @Test
    public void proPlaysHlsFromSavedPositionAndSavesProgress() throws Exception {
        Preferences.subscription_level = 2; // AB Pro
        FirebaseAuth.getInstance().signInWithProviderForStandIn("google.com", "shooter@example.com", "Shooter");
        // Progress is saved as 42 for video 2 and read back on the podcast as 42000, which is what
        // the wait below looks for.
        app.podcastManager.saveProgressIfNeeded(42, 2);
        PodcastListActivity list = openLearn();
        idleUntil(() -> app.podcastManager.getPodcastList().stream().anyMatch(p -> p.id == 2 && p.progress == 42000));
        // The list is refreshed after the progress arrives so the first row can show the continue
        // label.
        list.refresh();
        assertEquals(list.getString(R.string.continue_listening),
                ((TextView) rows(list).get(0).findViewById(R.id.tv_continue_listening)).getText().toString());

        // Stream links are held back so the first userLeaving happens before the player has a
        // stream address.
        videos.holdStreamLinks();
        rows(list).get(0).findViewById(R.id.ll_card).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(PodcastWatchActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<PodcastWatchActivity> controller = Robolectric.buildActivity(PodcastWatchActivity.class, next).setup();
        PodcastWatchActivity watch = controller.get();
        // Home before the stream address arrives: there is nothing to hand over yet
        controller.userLeaving();
        videos.releaseStreamLinks();
        PlayerView playerView = watch.findViewById(R.id.player_view);
        idleUntil(() -> playerView.getPlayer() != null);
        Player player = playerView.getPlayer();
        assertNotNull(player);
        // The expected HLS address is the list URL with its path swapped, so it points at the same
        // stub server host and port.
        assertEquals(videos.listUrl().replace("/api/videos", "/hls/2/index.m3u8"),
                player.getCurrentMediaItem().localConfiguration.uri.toString());
        // the player may already have played a few milliseconds
        assertEquals(42000, player.getCurrentPosition(), 500);
        // The player fetches the playlist on its own thread, so the test waits for the server to
        // log that path.
        idleUntil(() -> videos.served.contains("/hls/2/index.m3u8"));
        assertTrue(videos.served.contains("/hls/2/index.m3u8"));

        // playing on past the next 10-second mark saves the new position
        for (int i = 0; i < 40 && player.getCurrentPosition() < 51000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A one-element array lets the callback lambda write its result; -1 marks that it has not
        // answered yet.
        long[] saved = {-1};
        app.podcastManager.hasSavedProgress(2, (has, progress) -> saved[0] = progress);
        idleUntil(() -> saved[0] >= 0);
        assertTrue("saved " + saved[0], saved[0] >= 50000);

        // leaving with Home hands over to the floating player
        controller.userLeaving();
        // The floating player is found by its tag in the window's decor view.
        View floating = watch.getWindow().getDecorView().findViewWithTag("player_view_floating");
        assertEquals(View.VISIBLE, floating.getVisibility());
        ExoPlayer floatingPlayer = (ExoPlayer) ((PlayerView) floating).getPlayer();
        watch.findViewById(R.id.iv_close).performClick();
        // The close button must release both the main player and the floating one.
        assertTrue(((ExoPlayer) player).isReleased() && floatingPlayer.isReleased());
        controller.pause().stop().destroy();
        // After destroy no refresh receiver remains registered for the watch screen.
        assertEquals(0, Host.refreshReceivers(watch));
    }

    @Test
    public void freeUserGetsNoStream() throws Exception {
        PodcastListActivity list = openLearn();
        rows(list).get(0).findViewById(R.id.ll_card).performClick();
        // A fixed one second with no early exit, since the test checks that nothing happens.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Every recorded intent is drained; intents with no component pass, and none may open the
        // watch screen.
        for (Intent started; (started = shadowOf(list).getNextStartedActivity()) != null; ) {
            assertTrue(started.getComponent() == null || !started.getComponent().getClassName().equals(PodcastWatchActivity.class.getName()));
        }
        assertTrue(videos.served.stream().noneMatch(path -> path.contains("/stream") || path.startsWith("/hls/")));
    }

    /**
     * The HUD's online-temperature button (iv_tmp_wifi) calls EnvironmentManager.updateWeatherOnline
     * and reads WeatherManager's online values; the HUD screen is not ready here, so the test makes
     * the same calls from the home screen.
     */
    @Test
    public void onlineWeatherForThePositionFillsEnvironment() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Host.locate gives the home screen a fixed position that the weather request should
        // carry.
        Host.locate(home, 33.60, -111.90); // near Phoenix

        new EnvironmentManager(home).updateWeatherOnline();
        idleUntil(() -> EnvironmentManager.Companion.getLAST_WEATHER() != null);

        // Only the newest query is checked; the coordinates must be sent with three decimals,
        // followed by the key parameter.
        assertTrue(weather.queries.get(weather.queries.size() - 1).startsWith("lat=33.600&lon=-111.900&appid="));
        WeatherManager manager = new WeatherManager(home);
        assertEquals(95.0, manager.getTemperature(WeatherSource.Online), 0.1);
        assertEquals(1009 * 0.02953, manager.getPressure(WeatherSource.Online), 0.05);
        assertEquals(12.0, manager.getHumidity(WeatherSource.Online), 0.01);
        assertEquals(180.0, manager.getWindDirection(WeatherSource.Online), 0.01);
        assertEquals(2.6 * 2.23694, manager.getWindSpeed(WeatherSource.Online), 0.01);
        // The city is read only after handleWeatherResponse has processed the stored response.
        manager.handleWeatherResponse();
        assertEquals("Phoenix", manager.getCity());
    }
}
