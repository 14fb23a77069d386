/*
 * Robolectric tests of the HUD's Graphs tab profile comparison and its WEZ charts, driven by
 * clicks and popup picks. Each test starts from HudTest's fresh install with the subscription
 * level raised, and the level is reset afterwards. State is shared through static Preferences
 * fields and ABMobile.profileManager, so anything a test sets before openHud, such as an extra
 * profile, the stored controller tab or the range, shapes what the HUD first shows. openWez puts
 * the range at 600, opens the WEZ controller and picks the graph type that each WEZ test then
 * checks.
 */
package com.tellelio.appliedballistics;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.tellelio.appliedballistics.wez.ScatterChartView;
import com.telradex.common.Preferences;
import com.telradex.common.PreferencesManager;
import com.telradex.common.model.GunProfile;
import com.telradex.common.units.FieldFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

import static com.tellelio.appliedballistics.HudTest.layout;
import static com.tellelio.appliedballistics.HudTest.openHud;
import static com.tellelio.appliedballistics.HudTest.percent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile comparison on the Graphs tab and the WEZ charts (target shape, scatter, uncertainty, hit probability by range). */
@RunWith(RobolectricTestRunner.class)
public class HudGraphsTest {

    @Before
    public void setUp() {
        // The HudTest fresh-install state is applied before the licence level is raised.
        HudTest.freshInstall();
        // Pro: the level the licence checks read
        Preferences.subscription_level = 2;
    }

    @After
    public void tearDown() {
        // subscription_level is a static, so it keeps its value across tests; setting it back to 0
        // stops the Pro level reaching later test classes.
        Preferences.subscription_level = 0;
    }

    static void idle() {
        // Runs the tasks that clicks post to the main looper, such as dialogs and redraws, so that
        // assertions see their results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the option with this title in the app's popup list. */
    static void pick(String title) {
        HudTest.pick(title);
        // Idling after the pick lets the choice's redraw finish before the caller reads the
        // screen.
        idle();
    }

    /** The controller under the solution, chosen from its picker. */
    static void controller(HUDActivity hud, int title) {
        // The bottom bar opens the controller picker; the option is matched by its text, so
        // callers pass a string resource id.
        hud.findViewById(R.id.ll_bottom_control_nav).performClick();
        pick(hud.getString(title));
    }

    /** A second rifle: the active one with a slower load. */
    static GunProfile addSlowerProfile() {
        GunProfile active = (GunProfile) ABMobile.profileManager.getActive();
        GunProfile slow = (GunProfile) active.copy();
        // A fresh random guid gives the copy its own identity, apart from the profile it was
        // copied from.
        slow.guid = UUID.randomUUID().toString();
        slow.pro = "Slow load";
        // The copy's muzzle velocity is 400 lower, so an active profile at 2800 gives a copy at
        // 2400.
        slow.mv = active.mv - 400;
        ABMobile.profileManager.addProfile(slow);
        // The profile is added and saved before openHud, so the HUD's graph list includes it.
        ABMobile.profileManager.saveProfiles();
        return slow;
    }

    static View profileRow(HUDActivity hud, String name) {
        RecyclerView list = hud.findViewById(R.id.hud_control_graphs_profile_insert_point);
        // HudTest.layout runs first so that the list's rows exist as children before they are
        // searched.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView pro = list.getChildAt(i).findViewById(R.id.tv_proname);
            // The name must match tv_proname exactly, and the clickable ll_graph_profile inside
            // the row is returned rather than the row itself.
            if (pro.getText().toString().equals(name)) return list.getChildAt(i).findViewById(R.id.ll_graph_profile);
        }
        throw new AssertionError("no profile row " + name);
    }

    static float firstVelocity(ILineDataSet set) {
        // The y of entry 0 is the curve's value at its first point.
        return set.getEntryForIndex(0).getY();
    }

    @Test
    public void tickedProfileAddsItsSeriesToThePathChart() {
        addSlowerProfile();
        HUDActivity hud = openHud();
        hud.findViewById(R.id.sub_nav_graphs).performClick();
        idle();
        controller(hud, R.string.graphs);
        assertEquals(View.VISIBLE, hud.findViewById(R.id.hud_control_graphs_settings).getVisibility());
        LineChart path = hud.findViewById(R.id.control_profile_chart);
        // only the active profile: its velocity and drop
        assertEquals(2, path.getData().getDataSetCount());

        profileRow(hud, "Slow load").performClick();
        idle();
        LineData data = path.getData();
        // Each profile adds two sets, velocity and drop, so two profiles give 4.
        assertEquals(4, data.getDataSetCount());
        ILineDataSet activeVelocity = null, slowVelocity = null;
        for (ILineDataSet set : data.getDataSets()) {
            if (!set.getLabel().equals("Velocity")) continue;
            // The first "Velocity" set in data order is taken as the active profile's and the
            // second as the slower load's.
            if (activeVelocity == null) activeVelocity = set; else slowVelocity = set;
        }
        // the slower load's curve starts lower and is drawn in its own colour
        assertTrue(firstVelocity(slowVelocity) < firstVelocity(activeVelocity));
        assertTrue(slowVelocity.getColor() != activeVelocity.getColor());

        // unticked again: its series leave the chart
        profileRow(hud, "Slow load").performClick();
        idle();
        assertEquals(2, path.getData().getDataSetCount());
    }

    @Test
    public void activeProfileStaysOnTheChart() {
        addSlowerProfile();
        HUDActivity hud = openHud();
        // The active profile is read now, before the Graphs tab is opened, so its name and
        // isInGraph flag can be checked after the click.
        GunProfile active = (GunProfile) ABMobile.profileManager.getActive();
        hud.findViewById(R.id.sub_nav_graphs).performClick();
        idle();
        controller(hud, R.string.graphs);
        profileRow(hud, active.pro).performClick();
        idle();
        LineChart path = hud.findViewById(R.id.control_profile_chart);
        // Clicking the active profile's own row leaves its two sets on the chart and its flag set.
        assertEquals(2, path.getData().getDataSetCount());
        assertTrue(active.isInGraph);
    }

    @Test
    public void comparingNeedsElite() {
        GunProfile slow = addSlowerProfile();
        // the graphs controller was the last one used, from when the licence was in force
        PreferencesManager.getInstance().editPreferences().putInt("SHOOT_CONTROLLER_TAB", 3).commit();
        // The level drops to 0 only after the profile is added and the tab is stored, just before
        // the HUD opens.
        Preferences.subscription_level = 0;
        HUDActivity hud = openHud();
        hud.findViewById(R.id.sub_nav_graphs).performClick();
        idle();
        profileRow(hud, "Slow load").performClick();
        idle();
        // The limit is seen through the title of the latest dialog, and the profile stays off the
        // chart.
        assertEquals("Graph Limited", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        assertTrue(!slow.isInGraph);
        assertEquals(2, ((LineChart) hud.findViewById(R.id.control_profile_chart)).getData().getDataSetCount());
    }

    /** The WEZ panel and its settings controller, with the graph type picked in its popup. */
    static HUDActivity openWez(int graphType) {
        // The range is set before openHud; hitProbabilityByRangeChart expects the last x to be
        // 600.
        Preferences.range = 600;
        HUDActivity hud = openHud();
        controller(hud, R.string.wez);
        assertEquals(View.VISIBLE, hud.findViewById(R.id.hud_control_wez_options).getVisibility());
        hud.findViewById(R.id.ll_controls_wez).performClick();
        idle();
        hud.findViewById(R.id.ll_wez_graph_type_picker).performClick();
        pick(hud.getString(graphType));
        // The label confirms that the popup pick took effect before the caller goes on.
        assertEquals(hud.getString(graphType), ((TextView) hud.findViewById(R.id.tv_wez_graph_type)).getText().toString());
        return hud;
    }

    /** Picks the WEZ target shape in its picker. */
    static void targetType(HUDActivity hud, int shape) {
        hud.findViewById(R.id.ll_target_type_picker).performClick();
        // Each shape is a view in the picker dialog, clicked directly by its id.
        ShadowDialog.getLatestDialog().findViewById(shape).performClick();
        idle();
    }

    @Test
    public void targetShapeShowsTheShotScatter() {
        HUDActivity hud = openWez(com.telradex.common.R.string.wezsettings_graphtype_shot_simulation);
        targetType(hud, R.id.ll_target_circle);
        // After the pick, the circle is stored as target_type 3 and the deer as 6.
        assertEquals(3, Preferences.target_type);
        assertEquals(hud.getString(com.telradex.common.R.string.wezsettings_targettype_circle), ((TextView) hud.findViewById(R.id.tv_target_type)).getText().toString());
        ScatterChartView scatter = hud.findViewById(R.id.cv_scatter_chart);
        assertEquals(View.VISIBLE, scatter.getVisibility());
        assertEquals(View.GONE, hud.findViewById(R.id.iv_wez_animal_image).getVisibility());
        assertTrue(scatter.getData().getDataSetByIndex(0).getEntryCount() > 10);

        // an animal target draws its picture under the shots
        targetType(hud, R.id.ll_target_deer);
        assertEquals(6, Preferences.target_type);
        assertEquals(View.VISIBLE, hud.findViewById(R.id.iv_wez_animal_image).getVisibility());
        assertTrue(scatter.getData().getDataSetByIndex(0).getEntryCount() > 10);
    }

    @Test
    public void circleTargetTakesItsRadius() {
        HUDActivity hud = openWez(com.telradex.common.R.string.wezsettings_graphtype_shot_simulation);
        targetType(hud, R.id.ll_target_circle);
        // a circle is sized by its radius alone
        assertEquals(View.VISIBLE, hud.findViewById(R.id.wez_dim_radius).getVisibility());
        assertEquals(View.GONE, hud.findViewById(R.id.wez_dim_width).getVisibility());
        // The hit percentage is taken at the default radius, to compare with after the change.
        double small = percent(hud, R.id.wez_tv_phit);

        hud.findViewById(R.id.ll_wez_radius).performClick();
        idle();
        EditText radius = hud.findViewById(R.id.et_wez_radius);
        radius.setText("30");
        // IME_ACTION_DONE commits the typed value as the keyboard's done key would.
        radius.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        // The stored radius, passed through FieldFormatter.Convert with unit code 8, reads 30
        // within 0.05.
        assertEquals(30, FieldFormatter.Convert(Preferences.wez_radius, 8), 0.05);
        // a radius with a fraction comes back whole from the stored settings
        Preferences.wez_radius = 30.5;
        Preferences.instance.saveSettings();
        // Saving and then loading takes the static value through storage and back.
        Preferences.instance.loadSettings();
        assertEquals(30.5, Preferences.wez_radius, 1e-9);
        // the field's own redraw is skipped while it still counts as being edited; the next one shows it
        hud.refresh(true);
        // a bigger circle is hit more often
        assertTrue(small + " < " + percent(hud, R.id.wez_tv_phit), small < percent(hud, R.id.wez_tv_phit));
    }

    static float[] bars(CombinedChart chart) {
        // The y values of the first bar set are copied into an array in entry order.
        IDataSet set = chart.getData().getBarData().getDataSetByIndex(0);
        float[] y = new float[set.getEntryCount()];
        for (int i = 0; i < y.length; i++) y[i] = set.getEntryForIndex(i).getY();
        return y;
    }

    @Test
    public void uncertaintyChartsRankTheSources() {
        HUDActivity hud = openWez(com.telradex.common.R.string.wezsettings_graphtype_vertical_uncertainty);
        CombinedChart chart = hud.findViewById(R.id.combined_chart);
        assertEquals(View.VISIBLE, chart.getVisibility());
        assertEquals(View.GONE, hud.findViewById(R.id.chart_phit).getVisibility());
        float[] vertical = bars(chart);
        // one bar per source of uncertainty, largest first, the largest above zero
        assertEquals(11, vertical.length);
        assertTrue(vertical[0] > 0);
        for (int i = 1; i < vertical.length; i++) assertTrue(vertical[i] <= vertical[i - 1]);
        // the running share reaches 100% at the last source
        IDataSet share = chart.getData().getLineData().getDataSetByIndex(0);
        assertEquals(100, share.getEntryForIndex(share.getEntryCount() - 1).getY(), 1e-3);

        hud.findViewById(R.id.ll_wez_graph_type_picker).performClick();
        pick(hud.getString(com.telradex.common.R.string.wezsettings_graphtype_horizontal_uncertainty));
        assertEquals(View.VISIBLE, chart.getVisibility());
        // Arrays.equals compares element by element, so any change in a bar after switching to
        // horizontal passes.
        assertTrue(!java.util.Arrays.equals(vertical, bars(chart)));
    }

    @Test
    public void hitProbabilityByRangeChart() {
        HUDActivity hud = openWez(com.telradex.common.R.string.wezsettings_graphtype_probability_of_hit);
        LineChart chart = hud.findViewById(R.id.chart_phit);
        assertEquals(View.VISIBLE, chart.getVisibility());
        // In this mode only the hit-probability line chart shows.
        assertEquals(View.GONE, hud.findViewById(R.id.combined_chart).getVisibility());
        ILineDataSet phit = chart.getData().getDataSetByIndex(0);
        assertTrue(phit.getEntryCount() > 2);
        // from the zero range out to the HUD's range, the chance of a hit falls
        float first = phit.getEntryForIndex(0).getY(), last = phit.getEntryForIndex(phit.getEntryCount() - 1).getY();
        assertTrue(first + " > " + last, first > last);
        // The last point sits at x = 600, the range set in openWez.
        assertEquals(600, phit.getEntryForIndex(phit.getEntryCount() - 1).getX(), 1e-3);
        // at the HUD's range the chart agrees with the hit probability shown
        assertEquals(percent(hud, R.id.wez_tv_phit), last, 1);
    }

    @Test
    public void customConfidenceLevelWithItsDefaults() {
        HUDActivity hud = openWez(com.telradex.common.R.string.wezsettings_graphtype_probability_of_hit);
        hud.findViewById(R.id.ll_confidence_level_picker).performClick();
        pick(hud.getString(com.telradex.common.R.string.wezsettings_confidencelevel_custom));
        // The redraw is forced after the Custom pick, and then every point is checked to be a
        // number and not NaN.
        hud.refresh(true);
        ILineDataSet phit = ((LineChart) hud.findViewById(R.id.chart_phit)).getData().getDataSetByIndex(0);
        for (int i = 0; i < phit.getEntryCount(); i++) assertTrue(!Float.isNaN(phit.getEntryForIndex(i).getY()));
        hud.findViewById(R.id.ll_wez_graph_type_picker).performClick();
        pick(hud.getString(com.telradex.common.R.string.wezsettings_graphtype_vertical_uncertainty));
        // Custom's defaults still give a positive top source of uncertainty.
        assertTrue(bars((CombinedChart) hud.findViewById(R.id.combined_chart))[0] > 0);
        // the drag field shows its 0.02 fallback, not 0
        assertEquals(0.02, Double.parseDouble(((TextView) hud.findViewById(R.id.et_wez_drag)).getText().toString()), 1e-9);
    }

    @Test
    public void customShowsItsOwnHitProbabilityAtOnce() {
        HUDActivity hud = openWez(com.telradex.common.R.string.wezsettings_graphtype_shot_simulation);
        targetType(hud, R.id.ll_target_deer);
        hud.findViewById(R.id.ll_confidence_level_picker).performClick();
        pick(hud.getString(com.telradex.common.R.string.wezsettings_confidencelevel_high));
        double high = percent(hud, R.id.wez_tv_phit);
        hud.findViewById(R.id.ll_confidence_level_picker).performClick();
        pick(hud.getString(com.telradex.common.R.string.wezsettings_confidencelevel_custom));
        // This is read straight after the Custom pick, before any forced redraw.
        double custom = percent(hud, R.id.wez_tv_phit);
        // right after the choice it is Custom's, as the next redraw shows it, not High's
        hud.refresh(true);
        // The later redraw must give exactly the same value, and it must differ from High's.
        assertEquals(percent(hud, R.id.wez_tv_phit), custom, 1e-9);
        assertTrue(high + " != " + custom, high != custom);
    }
}
