/*
 * Tests signed-in cloud behaviour under Robolectric against a local ProfilesServer, whose URL goes
 * into PROFILES_URL before each test. setUp clears the static profile caches, signs out and
 * registers a receiver that counts SYNC_PROFILES broadcasts. Tests sign in through the SignOn
 * activity flow and then drive LocalProfileManager, the profile and match lists, the match editor
 * and MainActivity. They check the server's stored profiles and request log, or the rows a screen
 * shows. Sync runs off the main thread, so waitFor alternates idling the main looper with short
 * sleeps and fails after about 5 s. tearDown resets sign-in, the subscription level and the
 * recorded purchases, then closes the server.
 */
package com.tellelio.appliedballistics;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestPurchases;
import com.firebase.ui.auth.StandInSignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tellelio.appliedballistics.matches.MatchEditorActivity;
import com.tellelio.appliedballistics.matches.MatchListActivity;
import com.tellelio.appliedballistics.models.ABMatch;
import com.tellelio.appliedballistics.profiles.ProfileListActivity;
import com.tellelio.appliedballistics.recyclers.MatchListRecyclerView;
import com.tellelio.appliedballistics.spotter.SpotterActivity;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.ManagerBase;
import com.telradex.common.Preferences;
import com.telradex.common.PreferencesManager;
import com.telradex.common.ProfileManager;
import com.telradex.common.auth.SignOn;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.model.GunProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.servers.ProfilesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud screens for a signed-in user against the profiles server stand-in on 127.0.0.1: profile
 * sync, the match list and editor and the spotter.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * Created fresh in each setUp and closed in each tearDown.
     */
    private ProfilesServer server;
    private ABMobile app;
    /** How many sync rounds have ended with the pulled library saved (their broadcast). */
    private final java.util.concurrent.atomic.AtomicInteger syncs = new java.util.concurrent.atomic.AtomicInteger();

    @Before
    public void setUp() throws Exception {
        server = new ProfilesServer();
        app = (ABMobile) RuntimeEnvironment.getApplication();
        // Written before any profile manager runs, so every profile request in the test goes to
        // the local server.
        PreferencesManager.getInstance().editPreferences().putString("PROFILES_URL", server.baseUrl()).commit();
        // the profile caches are static and outlive one test's application
        ProfileManager.Companion.setLocalData(null);
        LocalProfileManager.getProfiles().clear();
        LocalProfileManager.setActiveProfile(null);
        // Each test starts signed out. signedOutNothingIsSent relies on this, because it never
        // calls signIn.
        FirebaseAuth.getInstance().signOut();
        Host.bindLocalServices();
        // Each test instance gets its own counter starting at 0. The broadcast is delivered when
        // the main looper idles, so waitFor's idling is what lets the count rise.
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                syncs.incrementAndGet();
            }
        }, new android.content.IntentFilter("com.telradex.common.SYNC_PROFILES"), android.content.Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
        // subscription_level is static. Resetting it to 0 keeps the Pro level (2) reached in the
        // spotter test from leaking into later tests.
        Preferences.subscription_level = 0;
        // The recorded purchases are static as well, so a purchase added by one test would
        // otherwise make the next one Pro.
        TestPurchases.clear();
        server.close();
    }

    // ---- cloud sync ----

    @Test
    public void profileCreatedAndEditedWhileSignedInReachesServer() throws Exception {
        // The auth token that signIn returns is also the key the server files this user's profiles
        // under.
        String user = signIn();
        LocalProfileManager profiles = new LocalProfileManager(app, PreferencesManager.getInstance());
        GunProfile rifle = new GunProfile();
        rifle.pro = "Cloud Rifle";
        // adding and editing start the next sync themselves
        profiles.addProfile(rifle);
        // Waits for the first completed sync before reading the server, so the assertion does not
        // race the upload.
        waitFor(() -> syncs.get() == 1);
        assertEquals(List.of("Cloud Rifle"), serverNames(user));

        GunProfile edited = new GunProfile();
        // Reusing the guid makes this an edit of the stored profile rather than a second profile.
        edited.guid = rifle.guid;
        edited.pro = "Cloud Rifle Mk2";
        profiles.updateProfile(edited);
        // Polls the server itself, since a count of syncs alone does not show which version
        // arrived.
        waitFor(() -> serverNames(user).equals(List.of("Cloud Rifle Mk2")));
        // Expects the server to hold revision 2 after the one edit.
        assertEquals(2, server.profilesOf(user).get(0).get("Revision").getAsInt());
    }

    @Test
    public void profileOnServerArrivesAndServerDeleteRemovesIt() throws Exception {
        String user = signIn();
        GunProfile web = new GunProfile();
        web.pro = "From Web";
        // Converts the profile into the server's JSON shape using the app's own Gson and
        // toWebProfile. web.guid is used later as the key for deleting it on the server.
        JsonObject gun = JsonParser.parseString(new ProfileManager(app).getGson().toJson(app.csm.toWebProfile(web))).getAsJsonObject();
        server.create(user, gun);

        // the profile list's cloud icon syncs; the list refreshes when the sync is done
        ProfileListActivity list = Robolectric.buildActivity(ProfileListActivity.class).setup().get();
        list.findViewById(R.id.iv_cloud_sync).performClick();
        waitFor(() -> shownProfiles(list).contains("From Web"));

        // Removed only on the server. The next sync must notice that it is missing and drop the
        // local copy.
        server.delete(user, web.guid);
        list.findViewById(R.id.iv_cloud_sync).performClick();
        // Waits on the static local cache, then builds a fresh list, so the assertion checks what
        // a newly opened screen reads.
        waitFor(() -> LocalProfileManager.getProfiles().stream().noneMatch(p -> web.guid.equals(p.guid)));
        ProfileListActivity reopened = Robolectric.buildActivity(ProfileListActivity.class).setup().get();
        assertFalse(shownProfiles(reopened).contains("From Web"));
    }

    @Test
    public void profileDeletedOnPhoneGoesAwayOnServer() throws Exception {
        String user = signIn();
        LocalProfileManager profiles = new LocalProfileManager(app, PreferencesManager.getInstance());
        GunProfile rifle = new GunProfile();
        rifle.pro = "Short Lived";
        profiles.addProfile(rifle);
        waitFor(() -> syncs.get() == 1);
        assertEquals(List.of("Short Lived"), serverNames(user));

        profiles.removeProfile(rifle.guid);
        waitFor(() -> serverNames(user).isEmpty());
        // Checks the request log, so the empty server list is shown to come from a DELETE and not
        // from a profile that never arrived.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("DELETE ")));
    }

    @Test
    public void signedOutNothingIsSent() throws Exception {
        LocalProfileManager profiles = new LocalProfileManager(app, PreferencesManager.getInstance());
        GunProfile rifle = new GunProfile();
        rifle.pro = "Offline";
        profiles.addProfile(rifle);
        // Both sync entry points are called directly. Without a signed-in user, neither may reach
        // the server.
        app.syncProfiles();
        new ProfileManager(app).syncInBackground();
        // There is no condition to wait for when nothing should happen, so background threads
        // simply get about half a second.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(server.requests.isEmpty());
        // Skipping the upload must not remove the local profile.
        assertNotNull(profiles.getProfileByGUID(rifle.guid));
    }

    // ---- match list ----

    @Test
    public void matchesTabNeedsSignInThenOpensTheList() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_matches).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.matches_sign_required), ShadowToast.getTextOfLatestToast());
        // startedScreens drains the queue of started activities, so the later waitForScreen sees
        // only starts made after sign-in.
        assertFalse(startedScreens(main).contains(MatchListActivity.class.getName()));

        signIn();
        main.findViewById(R.id.nav_matches).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(waitForScreen(main, MatchListActivity.class));
    }

    @Test
    public void matchListShowsStoredMatchesAndReorders() throws Exception {
        signIn();
        ABMatch a = new ABMatch(1);
        a.name = "Spring Steel";
        ABMatch b = new ABMatch(2);
        b.name = "Autumn PRS";
        List<ABMatch> stored = new ArrayList<>(List.of(a, b));
        // Stored before the list is built, because the list reads the history during setup.
        app.matchManager.saveHistory(stored);

        ActivityController<MatchListActivity> shown = Robolectric.buildActivity(MatchListActivity.class).setup();
        MatchListActivity list = shown.get();
        // Rows follow the stored order.
        assertEquals(List.of("Spring Steel", "Autumn PRS"), rowNames(list));

        RecyclerView rv = list.findViewById(R.id.rv_matches_view);
        ((MatchListRecyclerView) rv.getAdapter()).moveItem(0, 1);
        ShadowLooper.idleMainLooper();
        // coming back to the screen keeps the dragged order
        shown.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Autumn PRS", "Spring Steel"), rowNames(list));

        // opening the list again keeps the user's matches (no defaults written over them)
        MatchListActivity again = Robolectric.buildActivity(MatchListActivity.class).setup().get();
        // A freshly built list shows the stored order, Spring Steel first.
        assertEquals(List.of("Spring Steel", "Autumn PRS"), rowNames(again));
    }

    @Test
    public void refreshBroadcastReachesTheList() throws Exception {
        signIn();
        MatchListActivity list = Robolectric.buildActivity(MatchListActivity.class).setup().get();
        android.widget.ImageView bt = list.findViewById(R.id.iv_hud_bt_connected);
        // getCreatedFromResId tells which drawable resource set the icon, which is how the
        // connection state is read.
        assertEquals(R.drawable.ic_bt_disconnected, shadowOf(bt.getDrawable()).getCreatedFromResId());
        // btConnected is static. The finally block restores it, so later tests see a disconnected
        // device.
        BluetoothLeService.btConnected = true;
        try {
            // The list reacts to this action string. Idling the looper delivers the broadcast and
            // lets the icon update.
            app.sendBroadcast(new Intent("ACTION_TRIGGER_REFRESH"));
            ShadowLooper.idleMainLooper();
            assertEquals(R.drawable.ic_bt_connected, shadowOf(bt.getDrawable()).getCreatedFromResId());
        } finally {
            BluetoothLeService.btConnected = false;
        }
    }

    // ---- match editor ----

    @Test
    public void newMatchTypedInEditorIsStoredAndShowsAfterReopening() throws Exception {
        signIn();
        MatchEditorActivity editor = Robolectric.buildActivity(MatchEditorActivity.class).setup().get();
        ((EditText) editor.findViewById(R.id.et_match_name)).setText("Club Night");
        ((EditText) editor.findViewById(R.id.et_st_location_name)).setText("North Range");
        editor.findViewById(R.id.st_save).performClick();
        ShadowLooper.idleMainLooper();

        MatchListActivity list = Robolectric.buildActivity(MatchListActivity.class).setup().get();
        assertTrue(rowNames(list).contains("Club Night"));

        // get() throws if no match named Club Night was stored, which fails the test here.
        ABMatch saved = app.matchManager.loadHistory().stream().filter(m -> "Club Night".equals(m.name)).findFirst().get();
        assertEquals("North Range", saved.location);

        // The guid extra opens the editor on the existing match instead of a new one.
        Intent edit = new Intent(app, MatchEditorActivity.class).putExtra("guid", saved.guid);
        MatchEditorActivity reopened = Robolectric.buildActivity(MatchEditorActivity.class, edit).setup().get();
        assertEquals("Club Night", ((TextView) reopened.findViewById(R.id.et_match_name)).getText().toString());
        ((EditText) reopened.findViewById(R.id.et_match_name)).setText("Club Night Final");
        reopened.findViewById(R.id.st_save).performClick();
        ShadowLooper.idleMainLooper();

        MatchListActivity after = Robolectric.buildActivity(MatchListActivity.class).setup().get();
        assertTrue(rowNames(after).contains("Club Night Final"));
        // contains compares whole strings. The missing old name shows the match was renamed, not
        // duplicated.
        assertFalse(rowNames(after).contains("Club Night"));

        // an edit outlives a pause, and the back arrow offers to save it
        ActivityController<MatchEditorActivity> again = Robolectric.buildActivity(MatchEditorActivity.class, edit).setup();
        ((EditText) again.get().findViewById(R.id.et_st_location_name)).setText("South Range");
        again.pause().resume();
        again.get().findViewById(R.id.iv_match_edit_back).performClick();
        HudTest.pick("Save");
        // Reads from matchManager, so this checks what was stored, not what the screen shows.
        assertEquals("South Range", app.matchManager.getMatchByGuid(saved.guid).location);
    }

    @Test
    public void listShowsNewMatchWhenEditorReturns() throws Exception {
        signIn();
        MatchListActivity list = Robolectric.buildActivity(MatchListActivity.class).setup().get();
        list.findViewById(R.id.iv_add_match).performClick();
        // The add button starts the editor for a result, and its intent is reused to return one.
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        MatchEditorActivity editor = Robolectric.buildActivity(MatchEditorActivity.class, open).setup().get();
        ((EditText) editor.findViewById(R.id.et_match_name)).setText("Club Night");
        editor.findViewById(R.id.st_save).performClick();
        // A cancelled result with no data still has to refresh the list with the saved match.
        shadowOf(list).receiveResult(open, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertTrue(rowNames(list).contains("Club Night"));
    }

    // ---- spotter ----

    @Test
    public void spotterLoadsPageWithTokenFromProfilesServer() throws Exception {
        String user = signIn();
        // Pro through a purchase: the billing stand-in answers paid when home resumes
        TestPurchases.purchases.add(new Purchase("{\"productId\":\"quantum_pro\",\"purchaseToken\":\"t1\",\"purchaseTime\":" + System.currentTimeMillis() + "}", ""));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Level 2 is the Pro level reached once the purchase is answered while MainActivity
        // resumes.
        assertEquals(2, Preferences.subscription_level);
        main.launchSpotter("Wind call?");
        Intent started = waitForScreen(main, SpotterActivity.class);
        // The KEY_JWT extra must match the credential the profiles server issued for this user.
        assertEquals(server.credential(user), started.getStringExtra("KEY_JWT"));

        SpotterActivity spotter = Robolectric.buildActivity(SpotterActivity.class, started).setup().get();
        android.webkit.WebView web = spotter.findViewById(R.id.wv_spotter);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://spotter.example/?token=" + server.credential(user) + "&"));
        // The question is form-encoded: the space becomes + and the question mark becomes %3F.
        assertTrue(url, url.contains("initialquestion=Wind+call%3F"));
    }

    // ---- helpers ----

    /** Signs in as the app does: the sign-on screen's Google button, the sign-in screen, its result. */
    private String signIn() {
        // The helper mirrors the app's own sign-in path.
        SignOn signOn = Robolectric.buildActivity(SignOn.class).setup().get();
        signOn.findViewById(com.telradex.common.R.id.logingooglebutton).performClick();
        // The sign-in button starts the sign-in activity for a result. That activity is set up so
        // its own startup runs, and then RESULT_OK is delivered back to SignOn.
        Intent auth = shadowOf(signOn).getNextStartedActivityForResult().intent;
        Robolectric.buildActivity(StandInSignInActivity.class, auth).setup();
        shadowOf(signOn).receiveResult(auth, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        // The token is read from ManagerBase's preferences. If sign-in did not store one, the test
        // fails here.
        String token = app.getSharedPreferences(ManagerBase.PREFS_NAME, 0).getString(ManagerBase.PREF_AUTH_TOKEN, null);
        assertNotNull(token);
        return token;
    }

    /** Waits until the activity starts the given screen and returns its intent. */
    private static Intent waitForScreen(Activity from, Class<?> screen) throws InterruptedException {
        // A one-element array, so the lambda can record the intent it finds.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each poll drains every queued start and keeps the last match. Non-matching starts
            // are consumed and are not seen again.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static List<String> startedScreens(Activity activity) {
        List<String> screens = new ArrayList<>();
        // Intents with no component are skipped. Draining also empties the queue for later checks.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) screens.add(i.getComponent().getClassName());
        }
        return screens;
    }

    private List<String> serverNames(String user) {
        List<String> names = new ArrayList<>();
        // Names are taken in the order the server holds its profiles.
        for (JsonObject gun : server.profilesOf(user)) names.add(gun.get("Name").getAsString());
        return names;
    }

    private static List<String> rowNames(Activity activity) {
        return rowTexts(activity, R.id.rv_matches_view, R.id.tv_match_name);
    }

    /** The profile names the profile list shows: the active one on top, then the rows. */
    private static List<String> shownProfiles(Activity list) {
        List<String> names = new ArrayList<>();
        names.add(((TextView) list.findViewById(R.id.active_pro_name)).getText().toString());
        names.addAll(rowTexts(list, R.id.recyclerViewInsertionPoint, R.id.tv_pro_name_card));
        return names;
    }

    private static List<String> rowTexts(Activity activity, int listId, int textId) {
        RecyclerView rv = activity.findViewById(listId);
        // measure(0, 0) passes UNSPECIFIED both ways. Only rows that fit in the 4000 px layout
        // become children, so a longer list would be cut short.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Every row must contain the text view, or this throws.
            texts.add(((TextView) rv.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Lets the app's background sync and main-thread work run until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 25 ms give about 5 s before giving up.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        // One last idle and check, so a condition met during the final sleep still passes.
        // Otherwise the test fails with the message.
        ShadowLooper.idleMainLooper();
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
