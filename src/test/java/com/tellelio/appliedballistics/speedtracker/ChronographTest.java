/*
 * Drives the speed-tracking screens end to end under Robolectric. Each test seeds shot strings on
 * the active gun profile through SpeedtrackerManager, opens the list, editor, capture, shot-viewer
 * or settings activity with the guid extras those screens read, acts on their views, then checks
 * both the widgets and what the manager stored. Tests that record shots connect a Chronograph
 * through BluetoothLeService and feed it status and shot frames, and build expected speeds with
 * fps. Work posted to the main looper runs only when a test drains it with idle, idleFor or
 * awaitShot, so each action whose effect is posted is followed by one of them.
 */
package com.tellelio.appliedballistics.speedtracker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellelio.appliedballistics.ABMobile;
import com.tellelio.appliedballistics.Host;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.SplashScreenActivity;
import com.tellelio.appliedballistics.devices.BluetoothTestBase;
import com.tellelio.appliedballistics.devices.DeviceListActivity;
import com.tellelio.appliedballistics.speedtracker.models.STShot;
import com.tellelio.appliedballistics.speedtracker.models.STStage;
import com.telradex.common.Convert;
import com.telradex.common.EnvironmentManager;
import com.telradex.common.PreferencesManager;
import com.telradex.common.bluetooth.BTDevice;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.core.SolverService;
import com.telradex.common.model.GunProfile;
import com.telradex.common.units.FieldFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stubs.devices.Chronograph;
import stubs.servers.WeatherServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chronograph's screens, opened with the extras the profile editor and the
 * screens pass; the chronograph stand-in talks to the app over Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChronographTest extends BluetoothTestBase {
    /**
     * The Robolectric application, cast to the app's class so its speedtrackerManager can be read.
     */
    private ABMobile app;
    /**
     * Manager the tests assert against directly, in addition to what the screens show.
     */
    private SpeedtrackerManager st;
    /**
     * Active profile from the profile manager; every string here is saved under it, and its guid
     * is the extra the screens are opened with.
     */
    private GunProfile profile;

    @Before
    public void setUp() {
        // A static field, so it would otherwise keep the value a previous test left in this JVM.
        BluetoothLeService.isSpeedtrackerConnected = false;
        // Also static, cleared for the same reason.
        SpeedtrackerManager.stageProfile = null;
        app = (ABMobile) RuntimeEnvironment.getApplication();
        // Runs the splash screen through the full create, start and resume cycle before the
        // manager or the active profile is read below.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Written with commit rather than apply, so the flag is stored before any activity below
        // reads it.
        PreferencesManager.getInstance().editPreferences().putBoolean("KEY_DID_SHOW_MENU_DIALOG", true).commit();
        st = app.speedtrackerManager;
        profile = (GunProfile) ABMobile.profileManager.getActive();
        // a fresh profile: no strings left from an earlier test in this JVM
        profile.meta.remove(SpeedtrackerManager.METAKEY_SPEEDTRACKER);
        profile.meta.remove(SpeedtrackerManager.METAKEY_SPEEDTRACKER_ACTIVE);
    }

    /**
     * Runs every task already due on the main looper, including work posted by clicks and
     * broadcasts; delayed tasks whose time has not come stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Measures and lays out the window at a fixed 1080 by 1920 pixels, so RecyclerView rows exist
     * for getChildAt and views such as the viewer's parent layout have a width to drag across.
     */
    private static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /**
     * Reads a TextView's text by id under any view; an absent id throws on the null result, and an
     * id naming another view type fails the cast.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Formats a value through FieldFormatter on a throwaway TextView, the way the screens fill
     * their fields, so assertions compare against the app's own rounding and units; type is passed
     * through unchanged.
     */
    private static String shown(Activity a, double value, int type) {
        TextView tv = new TextView(a);
        FieldFormatter.Update(tv, value, type);
        return tv.getText().toString();
    }

    /**
     * Creates a named string and saves it under the test profile; tests later compare its guid
     * with what the manager and the screens return.
     */
    private STStage saved(String name) {
        STStage s = new STStage();
        s.name = name;
        st.saveStage(profile, s);
        return s;
    }

    /**
     * Builds the activity with the given intent through create, start and resume, then drains the
     * looper so work posted during start-up has run before the test reads views.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return a;
    }

    /** Picks a popup item by title, as a tap on it does. */
    private static void choose(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup);
        Menu menu = popup.getMenu();
        // Scans items in order and fires the popup's click listener on the first whose title
        // matches exactly.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                idle();
                return;
            }
        }
        // Reached only when no item matched, so a renamed or missing option fails here rather than
        // doing nothing.
        throw new AssertionError("no menu item " + title);
    }

    /** The stand-in powers on and the app connects to it through its service, named as the Devices screen's pick names it. */
    private Chronograph connectChronograph() {
        Chronograph c = new Chronograph("B-SEEKER 0042", "AA:BB:CC:DD:EE:42");
        c.powerOn();
        BluetoothLeService.rangefinderName = c.name;
        BluetoothLeService.rangefinderAddress = c.address;
        // The assertion fails at once if the service refuses the connection, instead of later when
        // no frames arrive.
        assertTrue(BluetoothLeService.mBluetoothLeService.connect(new BTDevice(c.name, c.address)));
        idle();
        return c;
    }

    /** Waits for the receive handler's 750 ms batching, then lets the broadcast land. */
    private static void awaitShot() throws InterruptedException {
        // Real wall-clock time, twice the batching window, because the batching runs off the main
        // looper and looper time alone does not advance it; the 100 ms of looper time then
        // releases delayed posts and idle runs what they queued.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        idle();
    }

    /**
     * Builds the speed the app stores for a raw device value, via Convert.meters2feet after a
     * fixed offset; for example fps(850) is meters2feet(850.762). Every expected speed below is
     * built from it.
     */
    private static double fps(int deviceValue) {
        return Convert.meters2feet(deviceValue + 0.762);
    }

    /**
     * Each popup action is taken on the row at index 0, which after the switch holds the first
     * string, so the edit and delete steps act on Match load, not Test load.
     */
    @Test
    public void shotStringsListSetActiveEditDelete() {
        STStage first = saved("Match load");
        STStage second = saved("Test load");
        Intent intent = new Intent(app, SpeedtrackerListActivity.class).putExtra("guid", profile.guid);
        SpeedtrackerListActivity list = open(SpeedtrackerListActivity.class, intent);
        layout(list);
        // the first string saved is the active one, the other is listed below it
        assertEquals("Match load", text(list.getWindow().getDecorView(), R.id.st_active_name));
        assertEquals("0", text(list.getWindow().getDecorView(), R.id.st_active_shots));
        RecyclerView rv = list.findViewById(R.id.recyclerViewInsertionPoint);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Test load", text(rv.getChildAt(0), R.id.tv_string_name));

        // set the other string active
        rv.getChildAt(0).findViewById(R.id.iv_options_active).performClick();
        choose(list.getString(R.string.menu_set_active_profile));
        layout(list);
        assertEquals(second.guid, st.getActiveStage(profile).guid);
        assertEquals("Test load", text(list.getWindow().getDecorView(), R.id.st_active_name));
        assertEquals("Match load", text(rv.getChildAt(0), R.id.tv_string_name));

        // edit opens the editor on that string
        rv.getChildAt(0).findViewById(R.id.iv_options_active).performClick();
        choose(list.getString(R.string.menu_view_profile));
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(SpeedtrackerEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(first.guid, edit.getStringExtra("guid"));
        assertEquals(profile.guid, edit.getStringExtra("pro"));

        // delete removes it from the profile and the list
        rv.getChildAt(0).findViewById(R.id.iv_options_active).performClick();
        choose(list.getString(R.string.menu_delete_profile));
        List<STStage> left = st.getStages(profile);
        assertEquals(1, left.size());
        assertEquals(second.guid, left.get(0).guid);
        // Once only the active string is left the list has no rows, so its holder is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.ll_st_list_holder).getVisibility());
    }

    @Test
    public void newStringValidatesAndSavesThenEdits() {
        SpeedtrackerListActivity list = open(SpeedtrackerListActivity.class,
                new Intent(app, SpeedtrackerListActivity.class).putExtra("guid", profile.guid));
        // A profile with no strings shows the empty view.
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_strings).getVisibility());
        list.findViewById(R.id.iv_st_add_string).performClick();
        // Robolectric records the started intent without launching it, so the test opens the
        // editor itself from that intent.
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(SpeedtrackerEditActivity.class.getName(), next.getComponent().getClassName());
        SpeedtrackerEditActivity editor = open(SpeedtrackerEditActivity.class, next);

        // no name and a temperature out of range: refused with its message, nothing stored
        ((EditText) editor.findViewById(R.id.et_profile_name)).setText("");
        ((EditText) editor.findViewById(R.id.et_st_weather_temp)).setText("300");
        editor.findViewById(R.id.st_save).performClick();
        idle();
        Dialog error = ShadowDialog.getLatestDialog();
        assertNotNull(error);
        assertEquals("String contains errors and could not be saved.", text(error.getWindow().getDecorView(), R.id.tv_errors));
        String errors = text(error.getWindow().getDecorView(), R.id.tv_errors_list);
        // Only the presence of 180 in the list is checked, so the wording around it can change.
        assertTrue(errors, errors.contains("180"));
        // A refused save stores nothing, not even a partial string.
        assertTrue(st.getStages(profile).isEmpty());

        ((EditText) editor.findViewById(R.id.et_profile_name)).setText("Subsonic 300BLK");
        ((EditText) editor.findViewById(R.id.et_st_weather_temp)).setText("59");
        ((EditText) editor.findViewById(R.id.et_st_weather_pressure)).setText("29.92");
        ((EditText) editor.findViewById(R.id.et_st_weather_humidity)).setText("40");
        ((EditText) editor.findViewById(R.id.et_st_location_name)).setText("North range");
        ((EditText) editor.findViewById(R.id.et_st_location_lat)).setText("45.5000");
        ((EditText) editor.findViewById(R.id.et_st_location_long)).setText("-122.6000");
        ((EditText) editor.findViewById(R.id.et_profile_notes)).setText("new brass");
        // Clicking the last-shot mode row is what gives the saved string mode 1 below.
        editor.findViewById(R.id.ll_st_mode_last_shot).performClick();
        editor.findViewById(R.id.st_save).performClick();
        idle();
        List<STStage> stages = st.getStages(profile);
        assertEquals(1, stages.size());
        STStage s = stages.get(0);
        assertEquals("Subsonic 300BLK", s.name);
        assertEquals("North range", s.location);
        assertEquals("new brass", s.notes);
        assertEquals(1, s.mode);
        // Weather values are compared within a tolerance rather than as typed, while latitude and
        // longitude must hold four decimals.
        assertEquals(59, s.tempF, 0.6);
        assertEquals(29.92, s.pressINHG, 0.02);
        assertEquals(40, s.humidity, 0.6);
        assertEquals(45.5, s.latitude, 1e-4);
        assertEquals(-122.6, s.longitude, 1e-4);

        // edit the stored string: the change replaces it
        Intent edit = new Intent(app, SpeedtrackerEditActivity.class).putExtra("guid", s.guid).putExtra("pro", profile.guid);
        SpeedtrackerEditActivity editor2 = open(SpeedtrackerEditActivity.class, edit);
        assertEquals("Subsonic 300BLK", text(editor2.getWindow().getDecorView(), R.id.et_profile_name));
        ((EditText) editor2.findViewById(R.id.et_profile_name)).setText("Supersonic");
        editor2.findViewById(R.id.st_save).performClick();
        idle();
        stages = st.getStages(profile);
        assertEquals(1, stages.size());
        assertEquals("Supersonic", stages.get(0).name);
        assertEquals(1, stages.get(0).mode);
    }

    @Test
    public void onlineWeatherFillsTheLocationName() throws Exception {
        // try-with-resources closes the local weather server even when an assertion fails.
        try (WeatherServer weather = new WeatherServer(EnvironmentManager.Companion.getAPIKEY())) {
            // Committed before the editor opens, so the request goes to this server.
            PreferencesManager.getInstance().editPreferences().putString("WEATHER_URL", weather.weatherUrl()).commit();
            SpeedtrackerEditActivity editor = open(SpeedtrackerEditActivity.class,
                    new Intent(app, SpeedtrackerEditActivity.class).putExtra("newString", true).putExtra("pro", profile.guid));
            Host.locate(editor, 33.60, -111.90); // near Phoenix
            EnvironmentManager.Companion.setLAST_WEATHER(null); // an earlier test's weather would end the wait
            editor.findViewById(R.id.st_get_weather_data).performClick();
            // Polls up to 100 times at 50 ms, about 5 s, for the request to store its result; the
            // loop ends as soon as LAST_WEATHER is set, and a timeout falls through to the
            // assertion.
            for (int i = 0; i < 100 && EnvironmentManager.Companion.getLAST_WEATHER() == null; i++) Thread.sleep(50);
            Thread.sleep(100);
            // the editor fills its fields 2 s after the request
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals("PHOENIX", text(editor.getWindow().getDecorView(), R.id.et_st_location_name));
        }
    }

    @Test
    public void recordingShotsFromTheChronograph() throws Exception {
        STStage stage = saved("Chrono");
        Intent intent = new Intent(app, SpeedtrackerCaptureActivity.class).putExtra("pro", profile.guid).putExtra("stage", stage.guid);
        SpeedtrackerCaptureActivity capture = open(SpeedtrackerCaptureActivity.class, intent);
        Chronograph chrono = connectChronograph();

        // status frame: shown, and the saved power-off time is sent back
        chrono.sendStatus(87, false, 'N', 1, 4);
        idle();
        assertEquals("Battery: 87%", text(capture.getWindow().getDecorView(), R.id.tv_st_battery));
        // Only the last power command is checked, since others may be sent while connecting; 180
        // matches the switch-off value the settings screen shows in a fresh test.
        assertArrayEquals(new int[]{180, 10}, chrono.powerCommands().get(chrono.powerCommands().size() - 1));

        // Each sendShot is one shot whose values are its detections; awaitShot between the calls
        // keeps the two from batching into a single shot.
        chrono.sendShot(850, 852, 848);
        awaitShot();
        chrono.sendShot(860, 862);
        awaitShot();
        STStage stored = st.getStage(profile, stage.guid);
        assertEquals(2, stored.shots.size());
        STShot s1 = stored.shots.stream().filter(s -> s.number == 1).findFirst().get();
        STShot s2 = stored.shots.stream().filter(s -> s.number == 2).findFirst().get();
        assertEquals(3, s1.detections.size());
        // Shot average is the mean of the converted detections, and spread is the fastest minus
        // the slowest, here from 852 and 848.
        assertEquals((fps(850) + fps(852) + fps(848)) / 3, s1.average, 1e-6);
        assertEquals(fps(852) - fps(848), s1.spread, 1e-6);
        double m1 = s1.average;
        // Deviation divides by the count, 3, so it is the population standard deviation.
        assertEquals(Math.sqrt((Math.pow(fps(850) - m1, 2) + Math.pow(fps(852) - m1, 2) + Math.pow(fps(848) - m1, 2)) / 3), s1.deviation, 1e-6);
        assertEquals((fps(860) + fps(862)) / 2, s2.average, 1e-6);
        double mean = (s1.average + s2.average) / 2;
        assertEquals(mean, stored.averageSpeed, 1e-6);
        // The string's deviation over its two shot averages is also a population one, and with two
        // values it reduces to half their difference.
        assertEquals(Math.abs(s1.average - s2.average) / 2, stored.sdSpeed, 1e-6);
        // Shot 1 is the minimum because 850 to 852 convert below 860 to 862.
        assertEquals(s1.average, stored.minSpeed, 1e-6);
        assertEquals(s2.average, stored.maxSpeed, 1e-6);
        // Energy comes from each shot's average speed and the profile's bw through SolverService.
        assertEquals(SolverService.getEnergy(s2.average, profile.bw), s2.averageEnergy, 1e-6);
        assertEquals((s1.averageEnergy + s2.averageEnergy) / 2, stored.averageEnergy, 1e-6);

        // the screen: newest shot on top, list and chart hold both
        layout(capture);
        // The top speed field shows the newest shot, formatted with the same field type the helper
        // is given.
        assertEquals(shown(capture, s2.average, 9), text(capture.getWindow().getDecorView(), R.id.tv_last_shot_speed));
        assertEquals("Detections: 2", text(capture.getWindow().getDecorView(), R.id.tv_detections));
        RecyclerView rv = capture.findViewById(R.id.recyclerViewInsertionPoint);
        assertEquals(2, rv.getAdapter().getItemCount());
        // Row 0 is shot 2, since the list puts the newest first.
        assertEquals("2", text(rv.getChildAt(0), R.id.tv_shot_number));
        capture.findViewById(R.id.iv_chart_view).performClick();
        assertEquals(View.VISIBLE, capture.findViewById(R.id.shot_chart_holder).getVisibility());
        com.github.mikephil.charting.charts.LineChart chart = capture.findViewById(R.id.shot_chart);
        // Data set 0 holds one entry per shot.
        assertEquals(2, chart.getData().getDataSetByIndex(0).getEntryCount());

        // the test-measurement view adds a shot the same way
        capture.findViewById(R.id.view_type).performClick();
        idle();
        stored = st.getStage(profile, stage.guid);
        // The extra shot is stored and listed, and the string average now spans all three.
        assertEquals(3, stored.shots.size());
        assertEquals(3, rv.getAdapter().getItemCount());
        STShot s3 = stored.shots.stream().filter(s -> s.number == 3).findFirst().get();
        assertEquals(shown(capture, s3.average, 9), text(capture.getWindow().getDecorView(), R.id.tv_last_shot_speed));
        assertEquals((s1.average + s2.average + s3.average) / 3, stored.averageSpeed, 1e-6);

        // with another string active, the recorded string's card in the list keeps its count
        st.setActiveStage(saved("Other"), profile);
        SpeedtrackerListActivity list = open(SpeedtrackerListActivity.class,
                new Intent(app, SpeedtrackerListActivity.class).putExtra("guid", profile.guid));
        layout(list);
        RecyclerView strings = list.findViewById(R.id.recyclerViewInsertionPoint);
        // Chrono is no longer active, so it appears as a row, and its card still shows the three
        // recorded shots.
        assertEquals("Chrono", text(strings.getChildAt(0), R.id.tv_string_name));
        assertEquals("3", text(strings.getChildAt(0), R.id.st_active_shots));
    }

    /** Recording as a user reaches it: the Devices screen's scan lists the chronograph, a tap connects it and its shots are recorded. */
    @Test
    public void pickedFromTheDevicesListItConnectsAndRecords() throws Exception {
        STStage stage = saved("Picked");
        Chronograph chrono = new Chronograph("B-SEEKER 0042", "AA:BB:CC:DD:EE:42");
        // The no-argument open is inherited and returns the Devices screen.
        DeviceListActivity screen = open();
        chrono.advertise();
        // the set-up's splash screen scans too and hears it first: the list shows it at its next refresh
        await("the chronograph in the list", () -> row(screen, chrono.name) != null);
        afterBluetoothThreadPolls();
        row(screen, chrono.name).findViewById(R.id.ll_active_card).performClick();
        await("the chronograph link", () -> BluetoothLeService.mBluetoothLeService.isReady());
        // Opened only after the link reports ready, and without connectChronograph, so the shot
        // arrives over the connection the tap made.
        open(SpeedtrackerCaptureActivity.class, new Intent(app, SpeedtrackerCaptureActivity.class).putExtra("pro", profile.guid).putExtra("stage", stage.guid));
        chrono.sendShot(850, 852);
        awaitShot();
        // get(0) is the only shot in this string.
        assertEquals((fps(850) + fps(852)) / 2, st.getStage(profile, stage.guid).shots.get(0).average, 1e-6);
    }

    /**
     * Builds a string with known speeds so the viewer test can check exact numbers: shot 1 holds
     * 2700 to 3100 in steps of 100 with its stop index on the last, shot 2 holds two 2500s. Each
     * shot's statistics are computed against the profile, then the string's, before it is saved.
     */
    private STStage stageWithShots() {
        STStage stage = new STStage();
        stage.name = "Viewer";
        // Wrapped in an ArrayList so the shot gets a resizable list rather than the fixed-size
        // view Arrays.asList returns.
        STShot a = new STShot(new java.util.ArrayList<>(Arrays.asList(2700.0, 2800.0, 2900.0, 3000.0, 3100.0)));
        a.stopDetectionIndex = 4;
        a.number = 1;
        a.updateStatistics(profile);
        STShot b = new STShot(new java.util.ArrayList<>(Arrays.asList(2500.0, 2500.0)));
        b.stopDetectionIndex = 1;
        b.number = 2;
        b.updateStatistics(profile);
        stage.shots.add(a);
        stage.shots.add(b);
        stage.updateStatistics();
        st.saveStage(profile, stage);
        return stage;
    }

    /**
     * Reaches the viewer as a user does: opens the capture screen, clicks the row whose number
     * text matches, then opens the intent that click started. If no row matches, nothing is
     * started and the test fails on the missing intent.
     */
    private SpeedtrackerShotViewerActivity openViewer(STStage stage, int shotNumber) {
        Intent intent = new Intent(app, SpeedtrackerCaptureActivity.class).putExtra("pro", profile.guid).putExtra("stage", stage.guid);
        SpeedtrackerCaptureActivity capture = open(SpeedtrackerCaptureActivity.class, intent);
        layout(capture);
        RecyclerView rv = capture.findViewById(R.id.recyclerViewInsertionPoint);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (text(rv.getChildAt(i), R.id.tv_shot_number).equals(String.valueOf(shotNumber))) {
                rv.getChildAt(i).findViewById(R.id.ll_row).performClick();
            }
        }
        Intent next = shadowOf(capture).getNextStartedActivity();
        assertEquals(SpeedtrackerShotViewerActivity.class.getName(), next.getComponent().getClassName());
        SpeedtrackerShotViewerActivity viewer = open(SpeedtrackerShotViewerActivity.class, next);
        // Gives delayed work posted while the viewer starts 100 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return viewer;
    }

    /**
     * Sends a down at the bar's current x, a move to toX and an up there, with 50 ms of looper
     * time between move and up so work the move posts has run before the release.
     */
    private static void drag(View bar, float toX) {
        long t = SystemClock.uptimeMillis();
        float from = bar.getX();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 10, 0));
        idle();
    }

    @Test
    public void shotViewerTrimExcludeDeleteSave() {
        STStage stage = stageWithShots();
        SpeedtrackerShotViewerActivity viewer = openViewer(stage, 1);
        assertEquals("Shot 1", text(viewer.getWindow().getDecorView(), R.id.tv_current_shot_number));
        assertEquals("Detections: 5", text(viewer.getWindow().getDecorView(), R.id.tv_detections));

        // move the left bar past the first two detections: the detections between the bars
        // (the right bar rests just left of the last one) are the shot's
        View parent = viewer.findViewById(R.id.parent_layout);
        View bar1 = viewer.findViewById(R.id.verticalBar1);
        // At 45% of the width the left bar passes the detections at indices 0 and 1, leaving 2900
        // and 3000 between the bars: average 2950, spread 100, and the string average becomes
        // (2950 + 2500) / 2 = 2725.
        drag(bar1, parent.getWidth() * 0.45f);
        viewer.findViewById(R.id.ll_save_shot).performClick();
        idle();
        STStage stored = st.getStage(profile, stage.guid);
        STShot trimmed = stored.shots.stream().filter(s -> s.number == 1).findFirst().get();
        assertEquals(2, trimmed.startDetectionIndex);
        assertEquals(3, trimmed.stopDetectionIndex);
        assertEquals(2950.0, trimmed.average, 1e-6);
        assertEquals(100.0, trimmed.spread, 1e-6);
        assertEquals((2950.0 + 2500.0) / 2, stored.averageSpeed, 1e-6);

        // exclude the shot: it leaves the string's statistics
        viewer = openViewer(stage, 2);
        // Excluding shot 2 leaves only shot 1 in the string's figures, so the average falls from
        // 2725 to 2950.
        viewer.findViewById(R.id.switch_exclude).performClick();
        viewer.findViewById(R.id.ll_save_shot).performClick();
        idle();
        stored = st.getStage(profile, stage.guid);
        assertTrue(stored.shots.stream().filter(s -> s.number == 2).findFirst().get().excluded);
        assertEquals(2950.0, stored.averageSpeed, 1e-6);

        // delete the shot
        viewer = openViewer(stage, 2);
        // Delete needs no save click: the shot is removed at once, shot 1 keeps its number and the
        // viewer closes.
        viewer.findViewById(R.id.iv_current_shot_delete).performClick();
        idle();
        stored = st.getStage(profile, stage.guid);
        assertEquals(1, stored.shots.size());
        assertEquals(1, stored.shots.get(0).number);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void settingsStoredAndSentToTheChronograph() {
        SpeedtrackerSettings settings = open(SpeedtrackerSettings.class, new Intent(app, SpeedtrackerSettings.class));
        Chronograph chrono = connectChronograph();
        chrono.sendStatus(64, false, 'N', 2, 7);
        idle();
        View root = settings.getWindow().getDecorView();
        // The status frame 64, N, 2, 7 shows as 64%, status N and firmware 2.7, the last two
        // numbers joined by a dot.
        assertEquals("64%", text(root, R.id.tv_battery_value));
        assertEquals("2.7", text(root, R.id.tv_firmware_value));
        assertEquals("N", text(root, R.id.tv_status_value));
        assertEquals("180", text(root, R.id.et_switchoff));

        // The voice choice is stored as soon as it is clicked, before the screen is left.
        settings.findViewById(R.id.st_voice_off).performClick();
        assertFalse(PreferencesManager.getInstance().getBoolean("KEY_ST_VOICE", true));
        ((EditText) settings.findViewById(R.id.et_switchoff)).setText("300");
        ((EditText) settings.findViewById(R.id.et_mag)).setText("80");
        // Clearing the recorded commands makes the count below measure only what leaving the
        // screen sends.
        chrono.commands.clear();
        // Back both stores the typed values and sends exactly one power command carrying the new
        // switch-off time.
        settings.findViewById(R.id.iv_back).performClick();
        idle();
        assertEquals(300, st.getSpeedtrackerSwitchoff());
        assertEquals(80, st.getSpeedtrackerMag());
        assertEquals(1, chrono.powerCommands().size());
        assertArrayEquals(new int[]{300, 10}, chrono.powerCommands().get(0));
        // the next status frame makes the app send the stored time again
        chrono.sendStatus(64, false, 'N', 2, 7);
        assertArrayEquals(new int[]{300, 10}, chrono.powerCommands().get(chrono.powerCommands().size() - 1));
        // Back also finishes the screen.
        assertTrue(settings.isFinishing());
    }

    /** Detections outside 300..8000 ft/s (131 and 8533 here) and empty slots never reach the shot. */
    @Test
    public void detectionsOutsideTheVelocityWindowAreDropped() throws Exception {
        STStage stage = saved("Window");
        Intent intent = new Intent(app, SpeedtrackerCaptureActivity.class).putExtra("pro", profile.guid).putExtra("stage", stage.guid);
        open(SpeedtrackerCaptureActivity.class, intent);
        Chronograph chrono = connectChronograph();
        chrono.sendStatus(90, false, 'N', 1, 4);
        // Four values in one shot: only 820 and 824 survive, in the order sent, and the average
        // covers just those two.
        chrono.sendShot(40, 820, 2600, 824);
        awaitShot();
        STStage stored = st.getStage(profile, stage.guid);
        assertEquals(1, stored.shots.size());
        STShot shot = stored.shots.get(0);
        assertEquals(Arrays.asList(fps(820), fps(824)), shot.detections);
        assertEquals((fps(820) + fps(824)) / 2, shot.average, 1e-6);
        // The dropped values make no shot of their own, so the one shot is number 1.
        assertEquals(1, shot.number);
    }

    /** Deleting the active string from its card hands the active role to a remaining string. */
    @Test
    public void deletingTheActiveStringActivatesAnother() {
        STStage first = saved("One");
        STStage second = saved("Two");
        saved("Three");
        SpeedtrackerListActivity list = open(SpeedtrackerListActivity.class,
                new Intent(app, SpeedtrackerListActivity.class).putExtra("guid", profile.guid));
        // Without a layout call this finds the first view with that id in the tree, the active
        // card's options button, so the active string One is the one deleted.
        list.findViewById(R.id.iv_options_active).performClick();
        choose(list.getString(R.string.menu_delete_profile));
        assertEquals(2, st.getStages(profile).size());
        // The active role passes to Two, the next string saved, not to Three.
        assertEquals(second.guid, st.getActiveStage(profile).guid);
        assertEquals("Two", text(list.getWindow().getDecorView(), R.id.st_active_name));
        assertFalse(st.getStages(profile).stream().anyMatch(s -> s.guid.equals(first.guid)));
    }
}
