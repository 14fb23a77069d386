/*
 * Robolectric tests that open the HUD the way a user does, from the home screen's HUD card, and
 * check what it shows and stores: the firing solution, typed and stepped entry, the environment
 * and wind dial, the range card with CSV export, velocity truing, device broadcasts, the WEZ,
 * graphs, reticle, sectors and the review prompt. Expected values come from the same solver and
 * formatter the app uses, through solve() and shown(), so the tests check wiring and not fixed
 * numbers. freshInstall rebuilds a fresh install's state held in static fields before each test,
 * and tearDown clears the statics tests change. HudTargetsTest reuses freshInstall, openHud and
 * layout from here.
 */
package com.tellelio.appliedballistics;

import android.content.Intent;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.graphics.Bitmap;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Environment;
import com.telradex.common.model.Solution;
import com.telradex.common.core.SolverService;
import com.telradex.common.units.FieldFormatter;
import com.telradex.common.units.FieldGrabber;
import com.telradex.common.units.Convert;
import com.telradex.common.units.Units;
import com.telradex.common.Preferences;
import com.telradex.common.PreferencesManager;
import com.telradex.common.LocalProfileManager;
import com.tellelio.appliedballistics.recyclers.SectorSelecterInsertionPointViewAdapter;
import com.tellelio.appliedballistics.speedtracker.models.STShot;
import com.tellelio.appliedballistics.speedtracker.models.STStage;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.Reticle.ABReticle;
import com.telradex.common.Reticle.ReticleView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The HUD (shoot screen), opened from the home screen's HUD card. */
@RunWith(RobolectricTestRunner.class)
public class HudTest {

    /** The settings as a fresh install stores them; the app keeps them in static fields. */
    private static String freshSettings;

    /**
     * Each test here begins from a fresh install with the default profile active.
     */
    @Before
    public void setUp() {
        freshInstall();
    }

    /** A fresh install past the splash (default profile active). */
    static void freshInstall() {
        // Local services are bound first; the stored settings and the splash read after this
        // depend on them.
        Host.bindLocalServices();
        // every test starts from a fresh install's settings
        if (freshSettings == null) {
            // The first call records the settings string as a fresh install stores it; every later
            // call writes that string back and reloads it, since the app keeps settings in static
            // fields.
            freshSettings = Preferences.instance.preferences().getString("PREFS-101", "");
        } else {
            Preferences.instance.editPreferences().putString("PREFS-101", freshSettings).commit();
            Preferences.instance.loadSettings();
        }
        // the profile list is static too: start without profiles, as a fresh install does
        LocalProfileManager.setProfiles(new ArrayList<>());
        // With no profiles and none active, the splash below behaves as on first launch and makes
        // its default profile.
        LocalProfileManager.setActiveProfile(null);
        // the splash creates the default profile and makes it active
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
    }

    @After
    public void tearDown() {
        // the app keeps these settings in static fields, which outlive one test
        Preferences.subscription_level = 0;
        Preferences.stream_wind = false;
        Preferences.targetSpeed = 0;
    }

    /** Opens the HUD the way a user does: home screen, HUD card. */
    static HUDActivity openHud() {
        // The home screen's card only asks for the HUD, so its started intent is captured and used
        // to build the HUD, keeping whatever extras the home screen put in.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.ll_hud_card).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(HUDActivity.class.getName(), next.getComponent().getClassName());
        HUDActivity hud = Robolectric.buildActivity(HUDActivity.class, next).setup().get();
        // The HUD posts part of its first fill to the main looper; idling runs it before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return hud;
    }

    static String text(HUDActivity hud, int id) {
        return ((TextView) hud.findViewById(id)).getText().toString();
    }

    /** What the HUD shows for a value: the project's own formatter on a fresh field. */
    static String shown(HUDActivity hud, double value, int type) {
        // A throwaway field formatted with the range in Preferences gives the exact text the HUD
        // should show, so assertions never hardcode rounding or units.
        TextView tv = new TextView(hud);
        FieldFormatter.Update(tv, value, type, false, true, Preferences.range);
        return tv.getText().toString();
    }

    static Solution solve(GunProfile gp, double range, double windspeed) {
        // The environment is read from the current Preferences, and only the wind speed is
        // overridden; that is why the tests save their settings before opening the HUD.
        Environment env = new Environment();
        env.loadPreferences();
        env.windspeed = windspeed;
        return SolverService.CalculateBallistics(gp, range, env);
    }

    @Test
    public void menuHelpShowsOnFirstOpenOnly() {
        HUDActivity hud = openHud();
        // On the first open of a fresh install, the latest dialog is the menu helper.
        Dialog help = ShadowDialog.getLatestDialog();
        help.findViewById(R.id.ll_dismiss_menu_helper).performClick();
        assertFalse(help.isShowing());
        assertEquals(View.VISIBLE, hud.findViewById(R.id.sub_menu).getVisibility());
        // Clearing the dialog record makes null on the second open mean that no helper was shown.
        ShadowDialog.reset();
        openHud();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void firingSolutionForActiveProfile() {
        // Two wind speeds feed the two windage values: the first is solved at 5 and the second at
        // 15, so the two must differ.
        Preferences.ws = 5;
        Preferences.ws2 = 15;
        Preferences.wd = 90;
        Preferences.range = 300;
        Preferences.instance.saveSettings();
        HUDActivity hud = openHud();
        GunProfile gp = (GunProfile) ABMobile.profileManager.getActive();
        assertEquals(gp.pro, text(hud, R.id.tv_hud_profile_name));

        Solution near = solve(gp, 300, 5);
        assertEquals(shown(hud, near.elevation, 5), text(hud, R.id.tv_elevation_value));
        assertEquals(shown(hud, near.windage, 5), text(hud, R.id.tv_windage1_value));
        assertEquals(shown(hud, solve(gp, 300, 15).windage, 5), text(hud, R.id.tv_windage2_value));
        assertNotEquals(text(hud, R.id.tv_windage1_value), text(hud, R.id.tv_windage2_value));
        assertNotEquals("", text(hud, R.id.tv_lead_value));
        assertTrue(text(hud, R.id.tv_velocity).length() > 0);
        assertTrue(text(hud, R.id.tv_tof).length() > 0);

        Preferences.range = 800;
        // The range is changed in the static field and refresh(true) recomputes from it; the far
        // elevation must be larger in size than the near one.
        hud.refresh(true);
        Solution far = solve(gp, 800, 5);
        assertTrue(Math.abs(far.elevation) > Math.abs(near.elevation));
        assertEquals(shown(hud, far.elevation, 5), text(hud, R.id.tv_elevation_value));

        // a moving target: the lead follows the typed target speed
        type(hud, R.id.ll_moving_target, R.id.et_moving_target_speed, "10");
        // The typed 10 is stored in the app's internal unit, so it is converted back for display
        // before comparing.
        assertEquals(10, FieldFormatter.Convert(Preferences.targetSpeed, 6), 0.05);
        Solution moving = solve(gp, 800, 5);
        double mils = Convert.INSTANCE.inches2mils(moving.lead, moving.range);
        assertNotEquals(0, mils, 1e-6);
        String lead = text(hud, R.id.tv_lead_value);
        // Either sign of the lead is accepted, since the shown sign depends on the target's
        // direction.
        assertTrue(lead, lead.equals(shown(hud, mils, 5)) || lead.equals(shown(hud, -mils, 5)));
        Preferences.targetSpeed = 0;
    }

    @Test
    public void hitProbabilityInTheMoreDataForProOnly() {
        HUDActivity hud = openHud();
        // isShown checks the view and all its parents, so a hidden more-data panel fails it too.
        assertFalse(hud.findViewById(R.id.tv_more_phit).isShown());

        Preferences.subscription_level = 2;
        hud.refresh(true);
        assertTrue(hud.findViewById(R.id.tv_more_phit).isShown());
        String more = text(hud, R.id.tv_more_phit);
        // the same solution's hit probability as the WEZ shows it
        hud.findViewById(R.id.ll_controls_wez).performClick();
        // Opening the WEZ panel must show the same hit probability as the more-data line.
        assertEquals(text(hud, R.id.wez_tv_phit), more);
    }

    /** Types a value into a HUD field the way a user does: tap the row, type, press Done. */
    static void type(HUDActivity hud, int row, int field, String value) {
        // Tapping the row must put focus in its field, as asserted below; the Done action is what
        // makes the HUD take the value and re-solve.
        hud.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText et = hud.findViewById(field);
        assertTrue(et.hasFocus());
        et.setText(value);
        et.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void touch(View v, int action, float x, float y) {
        // Down time and event time are 0 and the meta state is 0; only the action and the position
        // matter to the views touched here.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void rangeTypedAndSteppers() {
        HUDActivity hud = openHud();
        GunProfile gp = (GunProfile) ABMobile.profileManager.getActive();
        type(hud, R.id.ll_hud_range, R.id.et_range_value, "500");
        // The stored range is in the internal unit; converting it for display gives back the typed
        // 500.
        assertEquals(500, FieldFormatter.Convert(Preferences.range, 7), 0.5);
        assertEquals(shown(hud, solve(gp, Preferences.range, Preferences.ws).elevation, 5), text(hud, R.id.tv_elevation_value));

        double before = Preferences.range;
        View up = hud.findViewById(R.id.iv_range_increase);
        touch(up, MotionEvent.ACTION_DOWN, 1, 1);
        touch(up, MotionEvent.ACTION_UP, 1, 1);
        // The steppers act through the main looper on press and release; idling a second of looper
        // time lets one step run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Preferences.range > before);
        assertEquals(shown(hud, solve(gp, Preferences.range, Preferences.ws).elevation, 5), text(hud, R.id.tv_elevation_value));

        View down = hud.findViewById(R.id.iv_range_decrease);
        touch(down, MotionEvent.ACTION_DOWN, 1, 1);
        touch(down, MotionEvent.ACTION_UP, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One step up and one step down end at the start, so the step is the same size both ways.
        assertEquals(before, Preferences.range, 1e-6);
    }

    @Test
    public void environmentEntry() {
        HUDActivity hud = openHud();
        type(hud, R.id.ll_hud_temp, R.id.et_hud_temp, "20");
        assertEquals(20, FieldFormatter.Convert(Preferences.temperature, 3), 0.05);
        type(hud, R.id.ll_hud_pres, R.id.et_hud_pres, "25");
        assertEquals(25, FieldFormatter.Convert(Preferences.pressure, 10), 0.05);
        // humidity is a percentage whatever unit angles are shown in
        PreferencesManager.getInstance().setAngleUnits(Units.ANGLE_MIL);
        type(hud, R.id.ll_hud_hum, R.id.et_hud_hum, "40");
        assertEquals(40, Preferences.humidity, 0.05);
        hud.refresh(true);
        assertEquals(40, FieldGrabber.GetValue((TextView) hud.findViewById(R.id.et_hud_hum), 11), 0.05);
        PreferencesManager.getInstance().setAngleUnits(Units.ANGLE_DEG);

        // wind dial: a tap right of the centre and a little above it
        View dial = hud.findViewById(R.id.hud_wind_picker);
        float cx = dial.getWidth() / 2, cy = dial.getHeight() / 2;
        touch(dial, MotionEvent.ACTION_DOWN, cx + 100, cy - 30);
        touch(dial, MotionEvent.ACTION_UP, cx + 100, cy - 30);
        // The tap position is read relative to the dial's centre, and this tap is expected to give
        // a wind direction of 75.
        assertEquals(75, Preferences.wd, 1e-6);
        TextView angle = new TextView(hud);
        FieldFormatter.Update(angle, 75, 25);
        assertEquals(angle.getText().toString(), text(hud, R.id.hud_wd_angle));

        // density altitude dialog: a typed DA gives the pressure that the HUD then uses
        double pressureBefore = Preferences.pressure;
        hud.findViewById(R.id.ll_calc_da).performClick();
        Dialog da = ShadowDialog.getLatestDialog();
        EditText value = da.findViewById(R.id.calc_da_value);
        value.requestFocus();
        value.setText("6000");
        da.findViewById(R.id.apply).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the pressure is kept at the shown precision, so the DA worked back from it is within a few feet
        assertEquals(6000, FieldFormatter.Convert(Preferences.densityAltitude, 4), 10);
        assertTrue(Preferences.pressure < pressureBefore);
        TextView pres = new TextView(hud);
        FieldFormatter.Update(pres, Preferences.pressure, 10);
        assertEquals(pres.getText().toString(), text(hud, R.id.et_hud_pres));
    }

    @Test
    public void doneShowsTheNewSolution() {
        HUDActivity hud = openHud();
        GunProfile gp = (GunProfile) ABMobile.profileManager.getActive();
        // Range is set to 800 first so a temperature of -20 changes the elevation enough to show.
        type(hud, R.id.ll_hud_range, R.id.et_range_value, "800");
        String before = text(hud, R.id.tv_elevation_value);
        type(hud, R.id.ll_hud_temp, R.id.et_hud_temp, "-20");
        assertNotEquals(before, text(hud, R.id.tv_elevation_value));
        assertEquals(shown(hud, solve(gp, Preferences.range, Preferences.ws).elevation, 5), text(hud, R.id.tv_elevation_value));
    }

    @Test
    public void rangeCardSettingsAndCsvExport() throws Exception {
        // the device's public Documents folder lies on its external storage, as on a phone
        Path storage = Files.createTempDirectory("storage");
        // Both the external storage root and the public folder point at the temp folder, so the
        // export is written there and can be read back.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        HUDActivity hud = openHud();
        hud.findViewById(R.id.sub_nav_range).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, hud.findViewById(R.id.control_row_table).getVisibility());

        // settings: start 100, step 50, stop 500
        hud.findViewById(R.id.iv_rc_settings).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((TextView) settings.findViewById(R.id.et_rc_setting_start)).setText("100");
        ((TextView) settings.findViewById(R.id.et_rc_setting_step)).setText("50");
        ((TextView) settings.findViewById(R.id.et_rc_setting_stop)).setText("500");
        settings.findViewById(R.id.apply).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView table = hud.findViewById(R.id.range_card_right_side_holder);
        // Start 100, step 50 and stop 500 give (500 - 100) / 50 + 1 = 9 rows.
        assertEquals(9, table.getAdapter().getItemCount());

        // export: the CSV is shared through the app's FileProvider
        while (shadowOf(hud).getNextStartedActivity() != null) ;
        hud.findViewById(R.id.iv_export_table).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent send = shadowOf(hud).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through the app's FileProvider authority, not as a raw file path.
        assertEquals("com.tellelio.appliedballistics.provider", uri.getAuthority());
        // the provider's "external" root is the external storage
        assertTrue(uri.getPath().startsWith("/external/"));
        // The part of the path after the provider's root name maps onto the temp storage folder;
        // the file is decoded as windows-1252.
        String csv = new String(Files.readAllBytes(storage.resolve(uri.getPath().substring("/external/".length()))), "windows-1252");
        assertTrue(csv.contains("Elevation"));
        // one line per row of the card
        int rows = 0;
        // A data line is one that starts with a number, optionally with decimals, followed by a
        // comma, so the header and blank lines are not counted.
        for (String line : csv.split("\n")) if (line.matches("^\\s*\\d+(\\.\\d+)?\\s*,.*")) rows++;
        assertEquals(9, rows);

        // a second export at once writes a file of its own
        hud.findViewById(R.id.iv_export_table).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Two exports in a row must give two different share URIs, so the first file is not
        // overwritten.
        assertNotEquals(uri, shadowOf(hud).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void muzzleVelocityCalibrationApplied() {
        // Calibration type 0 and the saved controller tab make the HUD open with the velocity
        // calibration panel showing.
        Preferences.calibration_type = 0;
        // the calibration controller was the last one used under the solution
        PreferencesManager.getInstance().editPreferences().putInt("SHOOT_CONTROLLER_TAB", 4).commit();
        HUDActivity hud = openHud();
        GunProfile gp = (GunProfile) ABMobile.profileManager.getActive();
        double mvBefore = gp.mv;
        assertEquals(View.VISIBLE, hud.findViewById(R.id.hud_control_mv_calibration).getVisibility());

        type(hud, R.id.ll_mv_range, R.id.et_mv_range, "800");
        // The predicted drop is read from the field, with a comma turned into a dot so
        // decimal-comma locales still parse.
        double predicted = Double.parseDouble(text(hud, R.id.et_mv_drop).replace(",", "."));
        // the bullet dropped more than predicted: the trued velocity is lower
        type(hud, R.id.ll_mv_drop_range, R.id.et_mv_drop, String.format(java.util.Locale.US, "%.1f", predicted * 1.1));
        double trued = FieldGrabber.GetValue((TextView) hud.findViewById(R.id.tv_calced_mv), 9);
        assertTrue(trued < mvBefore);

        hud.findViewById(R.id.b_apply_mv).performClick();
        // The trued velocity is written to the profile only after the confirm dialog's action.
        ShadowDialog.getLatestDialog().findViewById(R.id.dlgConfirmAction).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GunProfile saved = (GunProfile) ABMobile.profileManager.getActive();
        // The profile is read again from the manager, so the check is on what was stored and not
        // on the local object.
        assertEquals(trued, saved.mv, 0.5);
        assertNotEquals(mvBefore, saved.mv, 0.5);
    }

    @Test
    public void reviewAskedOnceUsageThresholdsAreMet() {
        ABMobile app = (ABMobile) RuntimeEnvironment.getApplication();
        Preferences.subscription_level = 1;
        Preferences.instance.saveSettings();
        openHud();
        // Just after install, no review request time is stored; 0 means never asked.
        assertEquals(0, app.reviewManager.preferences().getLong("ABLASTREVIEWREQUEST", 0));

        // enough events and more than five minutes in the foreground
        for (int i = 0; i < 10; i++) app.statsManager.LogAppEvent("test");
        // Ten logged events, a foreground start and six minutes of clock time meet the thresholds
        // the test gives, so the next open asks and stores a time.
        app.onAppForegrounded();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        openHud();
        long asked = app.reviewManager.preferences().getLong("ABLASTREVIEWREQUEST", 0);
        assertTrue(asked > 0);

        // not again within 30 days
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        openHud();
        // A day later falls within the 30-day wait, so the stored time stays as it was.
        assertEquals(asked, app.reviewManager.preferences().getLong("ABLASTREVIEWREQUEST", 0));
    }

    @Test
    public void deviceBroadcastsUpdateRangeAndWind() {
        HUDActivity hud = openHud();
        GunProfile gp = (GunProfile) ABMobile.profileManager.getActive();

        // a rangefinder's ballistics dump sets the range
        DeviceData.rng = 650;
        // setPackage limits the broadcast to this app's receivers; the range comes from the static
        // device data set just before.
        hud.sendBroadcast(new Intent("ACTION_BALLISTICS_DUMP").setPackage(hud.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(650, Preferences.range, 1e-6);
        assertEquals(shown(hud, solve(gp, 650, Preferences.ws).elevation, 5), text(hud, R.id.tv_elevation_value));

        // a weather meter's streamed wind replaces the wind speeds
        Preferences.stream_wind = true;
        DeviceData.ws1 = 7;
        DeviceData.ws2 = 11;
        DeviceData.wd = 90;
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        hud.sendBroadcast(new Intent("KESTREL_WIND_RECEIVED").setPackage(hud.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, Preferences.ws, 1e-6);
        assertEquals(11, Preferences.ws2, 1e-6);
        // The first windage is solved again at the streamed 7, at the range the dump set.
        assertEquals(shown(hud, solve(gp, 650, 7).windage, 5), text(hud, R.id.tv_windage1_value));
        Preferences.stream_wind = false;
    }

    @Test
    public void targetCardAddTargets() {
        HUDActivity hud = openHud();
        hud.findViewById(R.id.sub_nav_target).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView card = hud.findViewById(R.id.range_card_right_side_holder);
        int before = card.getAdapter().getItemCount();

        hud.findViewById(R.id.iv_add_target).performClick();
        hud.findViewById(R.id.iv_add_target).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Each click adds one row to the target card.
        assertEquals(before + 2, card.getAdapter().getItemCount());
        // each new target lies 100 beyond the last one
        RecyclerView left = hud.findViewById(R.id.range_card_left_side_holder);
        // The left column holds the ranges; laying it out makes its rows exist so the last two can
        // be read.
        left.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        left.layout(0, 0, 1080, 1920);
        TextView last = left.getChildAt(left.getChildCount() - 1).findViewById(R.id.rc_range);
        TextView prev = left.getChildAt(left.getChildCount() - 2).findViewById(R.id.rc_range);
        // Everything but digits and dots is stripped before parsing; the 1.5 tolerance allows for
        // display rounding in the shown ranges.
        assertEquals(100, Double.parseDouble(last.getText().toString().replaceAll("[^0-9.]", "")) - Double.parseDouble(prev.getText().toString().replaceAll("[^0-9.]", "")), 1.5);

        // a long press on a target asks, then deletes it
        layout(card);
        // A long press asks first; the row is gone only after the confirm action, leaving one of
        // the two new targets.
        card.getChildAt(card.getChildCount() - 1).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dlgConfirmAction).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, card.getAdapter().getItemCount());
    }

    static double percent(HUDActivity hud, int id) {
        // Keeps digits and dots only, so a text such as 87.5 % reads as 87.5.
        return Double.parseDouble(text(hud, id).replaceAll("[^0-9.]", ""));
    }

    @Test
    public void wezHitProbabilityForPro() {
        HUDActivity hud = openHud();
        hud.findViewById(R.id.ll_controls_wez).performClick();
        assertEquals(View.VISIBLE, hud.findViewById(R.id.hud_control_wez).getVisibility());
        // without Pro the WEZ offers the upgrade
        assertEquals(View.VISIBLE, hud.findViewById(R.id.ll_upgrade_wez).getVisibility());
        // Without Pro the extras stay hidden and the upgrade offer shows.
        assertEquals(View.GONE, hud.findViewById(R.id.wez_extras).getVisibility());

        // Pro: the level the licence check reads
        Preferences.subscription_level = 2;
        Preferences.range = 300;
        hud.refresh(true);
        assertEquals(View.GONE, hud.findViewById(R.id.ll_upgrade_wez).getVisibility());
        double near = percent(hud, R.id.wez_tv_phit);
        assertTrue(near > 0 && near <= 100);
        Preferences.range = 800;
        hud.refresh(true);
        // The same setup at 800 must give a lower hit probability than at 300.
        assertTrue(percent(hud, R.id.wez_tv_phit) < near);
    }

    @Test
    public void trajectoryPathGraph() {
        HUDActivity hud = openHud();
        hud.findViewById(R.id.sub_nav_graphs).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, hud.findViewById(R.id.hud_control_graphs).getVisibility());
        LineChart path = hud.findViewById(R.id.control_profile_chart);
        LineData data = path.getData();
        assertNotNull(data);
        ILineDataSet drop = null, velocity = null;
        for (ILineDataSet set : data.getDataSets()) {
            // Data sets are found by label, so the test does not depend on their order in the
            // chart.
            if (set.getLabel().equals("Drop")) drop = set;
            if (set.getLabel().equals("Velocity")) velocity = set;
        }
        // More than two points shows a real path and not just start and end.
        assertTrue(drop.getEntryCount() > 2);
        // the bullet slows down along the path
        assertTrue(velocity.getEntryForIndex(velocity.getEntryCount() - 1).getY() < velocity.getEntryForIndex(0).getY());

        // custom graph: the series picked in the spinner
        hud.findViewById(R.id.ll_controls_graphs_custom).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner series = hud.findViewById(R.id.chart_spinner);
        assertEquals(View.VISIBLE, series.getVisibility());
        series.setSelection(2); // velocity
        shadowOf(Looper.getMainLooper()).idle();
        LineChart custom = hud.findViewById(R.id.control_custom_chart);
        ILineDataSet picked = custom.getData().getDataSetByIndex(0);
        assertTrue(picked.getEntryCount() > 2);
        // The chart draws the first data set for the chosen series, and velocity falls along the
        // path as in the path graph.
        assertTrue(picked.getEntryForIndex(picked.getEntryCount() - 1).getY() < picked.getEntryForIndex(0).getY());
    }

    @Test
    public void chronographPanelShowsTheActiveStringsLastShot() {
        ABMobile app = (ABMobile) RuntimeEnvironment.getApplication();
        HUDActivity hud = openHud();
        GunProfile gp = (GunProfile) ABMobile.profileManager.getActive();
        hud.findViewById(R.id.sub_nav_graphs).performClick();
        hud.findViewById(R.id.ll_controls_chrono).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, hud.findViewById(R.id.hud_control_speedtracker_graph).getVisibility());
        // With no shot in the active string, the label shows its placeholder.
        assertEquals("----", text(hud, R.id.hud_control_speedtracker_graph_last_shot_label));

        // a chronograph measurement arrives
        STStage stage = app.speedtrackerManager.getActiveStage(gp);
        // The shot is added to the profile's active string before the broadcast, so the HUD reads
        // it when the broadcast arrives.
        app.speedtrackerManager.addShotToActiveStage(new STShot(2710, 2700, 2720, 20, 6, 0, 0, 0), stage, gp);
        hud.sendBroadcast(new Intent("ST_MEASUREMENT_RECEIVED").setPackage(hud.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        TextView expected = new TextView(hud);
        // The expected label is the shot's 2710 formatted as the HUD formats it.
        FieldFormatter.Update(expected, 2710, 9);
        assertEquals(expected.getText().toString(), text(hud, R.id.hud_control_speedtracker_graph_last_shot_label));
    }

    static void layout(View v) {
        // 1080 wide exactly and at most 5000 tall, then laid out at the measured height, so a
        // RecyclerView binds its rows and children can be read.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, 1080, v.getMeasuredHeight());
    }

    @Test
    public void rangeCardLeadKeepsItsValueOnRedraw() {
        // The target speed is set before the HUD opens, so the range card's lead is not zero from
        // its first draw.
        Preferences.targetSpeed = 10;
        HUDActivity hud = openHud();
        hud.findViewById(R.id.sub_nav_range).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String lead = HudTargetsTest.leadCell(hud);
        assertTrue(lead, lead.matches(".*[1-9].*"));
        ((RecyclerView) hud.findViewById(R.id.range_card_right_side_holder)).getAdapter().notifyItemChanged(0);
        // Rebinding row 0 must show the same lead, so the cell is filled from the solution and not
        // just from what was drawn last.
        assertEquals(lead, HudTargetsTest.leadCell(hud));
    }

    @Test
    public void rangeCardCellsAreCentred() {
        HUDActivity hud = openHud();
        hud.findViewById(R.id.sub_nav_range).performClick();
        RecyclerView table = hud.findViewById(R.id.range_card_right_side_holder);
        layout(table);
        // A cell is a group whose first child is its text.
        TextView cell = (TextView) ((android.view.ViewGroup) table.getChildAt(0).findViewById(R.id.rc_1)).getChildAt(0);
        assertEquals(android.view.Gravity.CENTER, cell.getGravity());
    }

    @Test
    public void customColumnsForPro() {
        Preferences.subscription_level = 2;
        HUDActivity hud = openHud();
        hud.findViewById(R.id.sub_nav_range).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        hud.findViewById(R.id.iv_rc_settings).performClick();
        // The custom-columns control reacts to a touch down and not to a click, so a raw touch
        // event opens the picker.
        touch(ShadowDialog.getLatestDialog().findViewById(R.id.customCols), MotionEvent.ACTION_DOWN, 1, 1);
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView columns = picker.findViewById(R.id.column_recycler_view);
        layout(columns);
        int hidden = -1;
        // Unchecks the first ticked column only; its adapter position gives its header, rc_1 being
        // position 0.
        for (int i = 0; i < columns.getChildCount() && hidden < 0; i++) {
            CheckBox box = columns.getChildAt(i).findViewById(R.id.chk_active_column);
            if (box.isChecked()) {
                box.setChecked(false);
                hidden = columns.getChildAdapterPosition(columns.getChildAt(i));
            }
        }
        assertTrue(hidden >= 0);
        int header = hud.getResources().getIdentifier("rc_" + (hidden + 1), "id", hud.getPackageName());
        // The header still shows before save, so unticking alone changes nothing on screen.
        assertEquals(View.VISIBLE, hud.findViewById(header).getVisibility());
        picker.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, hud.findViewById(header).getVisibility());
    }

    @Test
    public void reticleHoldViewForTheProfilesReticle() throws Exception {
        ABMobile app = (ABMobile) RuntimeEnvironment.getApplication();
        // a reticle in the local library, with its image in the app's reticle folder
        ABReticle reticle = new ABReticle();
        reticle.setId(7);
        reticle.setCenterx(100);
        reticle.setCentery(100);
        reticle.setPpm(10);
        reticle.setMin_zoom(4.0);
        reticle.setMax_zoom(16.0);
        reticle.setBase_zoom(10.0);
        reticle.getDropData().addAll(java.util.List.of(1.0, 2.0, 3.0, 4.0, 5.0));
        // The reticle goes into the local library under id 7; its image is a blank 200 x 200 PNG
        // named for that id in the app's Reticles folder.
        app.rm.save(java.util.List.of(reticle), 1);
        File folder = new File(app.getFilesDir(), "Reticles");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "reticle_7.png"))) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // a profile without a reticle shows the placeholder
        GunProfile gp = (GunProfile) ABMobile.profileManager.getActive();
        gp.reticleID = 0;
        // The profile is saved with no reticle, and the HUD is opened after the change, so it
        // reads the saved profile.
        ABMobile.profileManager.updateProfile(gp);
        HUDActivity hud = openHud();
        hud.findViewById(R.id.ll_controls_reticle).performClick();
        assertEquals(View.VISIBLE, hud.findViewById(R.id.hud_control_reticle).getVisibility());
        assertEquals(View.VISIBLE, hud.findViewById(R.id.ret_no_ret).getVisibility());
        assertEquals(View.GONE, hud.findViewById(R.id.rv_reticle).getVisibility());

        gp.reticleID = 7;
        ABMobile.profileManager.updateProfile(gp);
        // A new HUD is opened after the profile points at reticle 7, so the panel is built again
        // from the saved profile.
        hud = openHud();
        hud.findViewById(R.id.ll_controls_reticle).performClick();
        assertEquals(View.VISIBLE, hud.findViewById(R.id.rv_reticle).getVisibility());
        assertEquals(View.GONE, hud.findViewById(R.id.ret_no_ret).getVisibility());
        ReticleView view = hud.findViewById(R.id.rv_reticle);
        assertNotNull(view.getImageView().getDrawable());
    }

    @Test
    public void sectorSwitchForPro() {
        Preferences.subscription_level = 2;
        ABMobile app = (ABMobile) RuntimeEnvironment.getApplication();
        // a second sector at the top level; a new sector starts with one target
        app.abSectorSelectorManager.createSector("North", SectorSelecterInsertionPointViewAdapter.getPath());
        HUDActivity hud = openHud();
        hud.findViewById(R.id.sub_nav_target).performClick();
        hud.findViewById(R.id.iv_add_target).performClick();
        hud.findViewById(R.id.iv_add_target).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView card = hud.findViewById(R.id.range_card_right_side_holder);
        // The first sector holds its starting target plus the two added, so at least two rows.
        int inFirst = card.getAdapter().getItemCount();
        assertTrue(inFirst >= 2);

        hud.findViewById(R.id.btn_current_sector).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView sectors = picker.findViewById(R.id.ab_Sector_insertion_point);
        layout(sectors);
        View north = null;
        for (int i = 0; i < sectors.getChildCount(); i++) {
            TextView name = sectors.getChildAt(i).findViewById(R.id.tv_proname);
            if (name != null && name.getText().toString().equals("North")) north = sectors.getChildAt(i);
        }
        assertNotNull(north);
        // Tapping the row's body makes the sector active, and the card then shows only North's one
        // starting target.
        north.findViewById(R.id.ll_graph_profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("North", app.abSectorSelectorManager.getActiveSector().name);
        assertEquals(1, card.getAdapter().getItemCount());
        assertEquals("North", text(hud, R.id.btn_current_sector));
    }

    /** Picks the option with this title in the app's single-choice popup. */
    static void pick(String title) {
        Dialog popup = ShadowDialog.getLatestDialog();
        // Options are searched by title in the popup's holder; a missing title fails the test with
        // its name.
        android.widget.LinearLayout holder = popup.findViewById(R.id.multi_option_holder);
        for (int i = 0; i < holder.getChildCount(); i++) {
            TextView option = holder.getChildAt(i).findViewById(R.id.optionTitle);
            if (option != null && option.getText().toString().equals(title)) {
                holder.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no option " + title);
    }

    @Test
    public void wezConfidencePresets() {
        Preferences.range = 600;
        // the WEZ controller under the solution, and the WEZ panel
        PreferencesManager.getInstance().editPreferences().putInt("SHOOT_CONTROLLER_TAB", 2).commit();
        HUDActivity hud = openHud();
        // The level is raised after the HUD opens but before the WEZ panel is opened, so the panel
        // comes up with Pro features.
        Preferences.subscription_level = 2;
        hud.findViewById(R.id.ll_controls_wez).performClick();
        assertEquals(View.VISIBLE, hud.findViewById(R.id.hud_control_wez_options).getVisibility());

        hud.findViewById(R.id.ll_confidence_level_picker).performClick();
        // Each preset is picked through the popup by its localized title, then the looper runs the
        // recompute before the value is read.
        pick(hud.getString(com.telradex.common.R.string.wezsettings_confidencelevel_low));

        shadowOf(Looper.getMainLooper()).idle();
        double low = percent(hud, R.id.wez_tv_phit);
        hud.findViewById(R.id.ll_confidence_level_picker).performClick();
        pick(hud.getString(com.telradex.common.R.string.wezsettings_confidencelevel_high));
        shadowOf(Looper.getMainLooper()).idle();
        double high = percent(hud, R.id.wez_tv_phit);
        // smaller uncertainties give a higher hit probability
        assertTrue(low + " < " + high, low < high);
    }
}
