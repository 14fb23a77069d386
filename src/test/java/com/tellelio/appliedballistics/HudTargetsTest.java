/*
 * Robolectric tests that drive the HUD's target card through real clicks: the moving-target speed
 * estimator and its lead, and the sector picker where sectors are grouped, renamed, deleted,
 * sorted and carried between phones as a QR image. The static helpers open the card and the
 * picker, lay out the picker's list so its rows exist, find rows by name, and fill in the app's
 * text and confirm popups; HudTest supplies the fresh install, openHud and layout they build on.
 * Each test starts from HudTest.freshInstall with the picker's static folder cleared, and tearDown
 * puts back the static Preferences the tests change. The sector manager is read from the
 * application so each test can check the stored state behind what the picker shows.
 */
package com.tellelio.appliedballistics;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telradex.common.Preferences;
import com.telradex.common.model.GPSTarget;
import com.telradex.common.units.FieldGrabber;
import com.tellelio.appliedballistics.managers.ABSectorSelectorManager;
import com.tellelio.appliedballistics.models.ABTargetSector;
import com.tellelio.appliedballistics.recyclers.GenericSortRecyclerView;
import com.tellelio.appliedballistics.recyclers.SectorSelecterInsertionPointViewAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static com.tellelio.appliedballistics.HudTest.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The target card's moving-target speed estimator and its sectors (Pro). */
@RunWith(RobolectricTestRunner.class)
public class HudTargetsTest {

    /**
     * The application's sector manager, read directly so tests can seed sectors without the UI and
     * check what the UI changes.
     */
    private ABSectorSelectorManager sectors;

    @Before
    public void setUp() throws Exception {
        // Restores a fresh install's settings and profiles first, so no test sees what an earlier
        // one left behind.
        HudTest.freshInstall();
        // the sector list remembers its folder for every list; each test starts at the top level
        Field path = SectorSelecterInsertionPointViewAdapter.class.getDeclaredField("path");
        // The field is static and not public, so reflection is the way to set it back; clearing it
        // means the picker opens at the top level and not in a group an earlier test entered.
        path.setAccessible(true);
        path.set(null, null);
        sectors = ((ABMobile) RuntimeEnvironment.getApplication()).abSectorSelectorManager;
    }

    @After
    public void tearDown() {
        // These are static fields that outlive one test: a subscription level of 2, a typed target
        // speed or a flipped direction would otherwise carry into the next test.
        Preferences.subscription_level = 0;
        Preferences.targetSpeed = 0;
        Preferences.targetDirection = 1;
    }

    static void idle() {
        // Runs every task queued on the main looper, so clicks that post work have taken effect
        // before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The HUD from the home screen's HUD card, on its target card. */
    static HUDActivity openTargetCard() {
        // The card's content is built by a posted task, which is why the looper is idled before
        // the HUD is returned.
        HUDActivity hud = HudTest.openHud();
        hud.findViewById(R.id.sub_nav_target).performClick();
        idle();
        return hud;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The sector picker from the target card's sector button (Pro). */
    static Dialog openPicker(HUDActivity hud) {
        // Level 2 is what these tests set to unlock the Pro sector button, so the click opens the
        // picker rather than an upgrade offer.
        Preferences.subscription_level = 2;
        hud.findViewById(R.id.btn_current_sector).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** The picker's rows as drawn now. */
    static RecyclerView rows(Dialog picker) {
        // A RecyclerView has no child rows until it is measured and laid out, so every lookup in
        // it goes through this helper first.
        RecyclerView list = picker.findViewById(R.id.ab_Sector_insertion_point);
        layout(list);
        return list;
    }

    /** The row (group or sector) showing this name. */
    static View row(RecyclerView list, String name) {
        // Only rows that are laid out are searched; returns null when no row shows the name, which
        // lets tests assert that a row is gone.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.tv_proname);
            if (tv != null && tv.getText().toString().equals(name)) return list.getChildAt(i);
        }
        return null;
    }

    /** The title row above the sectors. */
    static View titleRow(RecyclerView list) {
        // The title row is the one child that carries a group-name view; unlike row(), missing it
        // fails the test at once.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.tv_groupName) != null) return list.getChildAt(i);
        }
        throw new AssertionError("no title row");
    }

    /** Types a name into the app's one-line text popup and applies it. */
    static void enter(String value) {
        // Works on whichever dialog is latest, so it must be called right after the click that
        // opened the text popup.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_field_value)).setText(value);
        d.findViewById(R.id.apply).performClick();
    }

    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dlgConfirmAction).performClick();
    }

    static List<String> names(List<ABTargetSector.Metadata> list) {
        List<String> out = new ArrayList<>();
        for (ABTargetSector.Metadata m : list) out.add(m.name);
        return out;
    }

    /**
     * Focus enters the field before the text is set and moves to another view afterwards, so any
     * handler tied to the field losing focus sees the new value.
     */
    static void typeAndLeave(Dialog d, int id, String value) {
        EditText et = d.findViewById(id);
        et.requestFocus();
        et.setText(value);
        d.findViewById(R.id.v_focus_request).requestFocus();
    }

    @Test
    public void speedEstimatorSetsTheLeadAndDirectionFlipsIt() throws Exception {
        // The range is saved before the HUD opens, so the card is built for 800 yd.
        Preferences.range = 800;
        Preferences.instance.saveSettings();
        HUDActivity hud = openTargetCard();
        hud.findViewById(R.id.iv_add_target).performClick();
        idle();
        hud.findViewById(R.id.estimate_speed).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // the dialog redraws its timer on every pass of the main looper, so the looper never
        // idles while it is open: from here on its tasks run one at a time
        TextView time = d.findViewById(R.id.target_et_time);
        d.findViewById(R.id.startTimer_target).performClick();
        // A real 300 ms passes while the timer runs; the loop then runs at most 50 main-looper
        // tasks until the shown time leaves 0.00, since idle() would never return here.
        Thread.sleep(300);
        for (int i = 0; i < 50 && time.getText().toString().equals("0.00"); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        d.findViewById(R.id.startTimer_target).performClick();
        // The second click stops the timer; the bounds accept the 300 ms slept plus whatever the
        // tasks took, and reject a timer that never started or ran wild.
        double timed = Double.parseDouble(time.getText().toString());
        assertTrue(time.getText().toString(), timed >= 0.3 && timed < 5);

        // the target moved 5 mils in 1 s at 800 yd: 800 tan(0.005) yd/s = 8.18 mph
        typeAndLeave(d, R.id.target_et_movement, "5.00");
        typeAndLeave(d, R.id.target_et_time, "1.00");
        double mils = FieldGrabber.GetValue((TextView) d.findViewById(R.id.target_et_movement), 14);
        // Worked example: a field reading 5 gives tan(0.005) ≈ 0.0050000, times 800 yd = 4.00003
        // yd/s, times 2.04545 (3600/1760, yd/s to mph) ≈ 8.18 mph.
        double expected = 800 * Math.tan(mils * 0.001) * 2.04545;
        assertEquals(expected, FieldGrabber.GetValue((TextView) d.findViewById(R.id.calculated_speed), 6), 0.1);
        d.findViewById(R.id.apply).performClick();
        assertEquals(expected, FieldGrabber.GetValue((TextView) hud.findViewById(R.id.et_moving_target_speed), 6), 0.1);

        // the target's lead follows the estimated speed; the direction arrows flip its side
        hud.findViewById(R.id.iv_target_direction_right).performClick();
        // Digits only are compared between the two sides, so the sides may differ in sign or
        // marker but the lead's size must be the same and not zero.
        String right = leadCell(hud);
        hud.findViewById(R.id.iv_target_direction_left).performClick();
        assertEquals(0, Preferences.targetDirection);
        String left = leadCell(hud);
        assertTrue(right, right.replaceAll("[^0-9.]", "").matches(".*[1-9].*"));
        assertEquals(right.replaceAll("[^0-9.]", ""), left.replaceAll("[^0-9.]", ""));
        assertNotEquals(right, left);
        // a redraw of the row keeps the side
        ((RecyclerView) hud.findViewById(R.id.range_card_right_side_holder)).getAdapter().notifyItemChanged(0);
        assertEquals(left, leadCell(hud));
    }

    /** The lead column (the fourth by default) of the target card's first row. */
    static String leadCell(HUDActivity hud) {
        // Shared with HudTest's range-card test; layout() forces the row to bind before its cell
        // is read.
        RecyclerView card = hud.findViewById(R.id.range_card_right_side_holder);
        layout(card);
        android.view.ViewGroup cell = card.getChildAt(0).findViewById(R.id.rc_4);
        return ((TextView) cell.getChildAt(0)).getText().toString();
    }

    @Test
    public void groupsHoldSectorsAndPickingOneMakesItActive() {
        HUDActivity hud = openTargetCard();
        // The picker shows the top level here because setUp cleared the static folder.
        Dialog picker = openPicker(hud);
        picker.findViewById(R.id.new_group).performClick();
        enter("Ridge");
        // the new group opens with its first sector; groups nest no further from here
        assertEquals(View.GONE, picker.findViewById(R.id.new_group).getVisibility());
        RecyclerView list = rows(picker);
        assertEquals("Ridge", text(titleRow(list), R.id.tv_groupName));
        assertNotNull(row(list, "Default"));
        picker.findViewById(R.id.new_sector).performClick();
        enter("East");
        assertNotNull(row(rows(picker), "East"));

        // back at the top, the group counts its sectors and their targets
        titleRow(rows(picker)).findViewById(R.id.iv_back).performClick();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.new_group).getVisibility());
        View group = row(rows(picker), "Ridge");
        // The group holds Default and East; each new sector starts with one target, so two sectors
        // give two targets.
        assertEquals("2", text(group, R.id.tv_sectorCount));
        assertEquals("2", text(group, R.id.tv_targetCount));

        group.findViewById(R.id.ll_graph_profile).performClick();
        // Tapping the group opens it and the list is rebuilt, so the East row is looked up again
        // after the click.
        row(rows(picker), "East").findViewById(R.id.ll_graph_profile).performClick();
        idle();
        assertEquals("East", sectors.getActiveSector().name);
        // The active sector's path is the name of the group it sits in.
        assertEquals("Ridge", sectors.getActiveSector().path);
        assertEquals("East", text(hud.getWindow().getDecorView(), R.id.btn_current_sector));
    }

    @Test
    public void renameSectorAndGroup() {
        // Sectors are seeded through the manager: a null folder is the top level, and a folder
        // name makes a group.
        sectors.createSector("North", null);
        sectors.createSector("Alpha", "Ridge");
        Dialog picker = openPicker(openTargetCard());

        row(rows(picker), "North").findViewById(R.id.iv_edit_sector).performClick();
        assertEquals("North", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.et_field_value));
        enter("Northwest");
        // Renaming keeps one sector: the old name must no longer be found at the top level.
        assertNotNull(sectors.getSectorByName("Northwest", null));
        assertNull(sectors.getSectorByName("North", null));
        assertNotNull(row(rows(picker), "Northwest"));

        row(rows(picker), "Ridge").findViewById(R.id.iv_edit_sector).performClick();
        enter("Valley");
        // Renaming a group moves its sectors with it, so Alpha is found under Valley and no group
        // is left under the old name.
        assertEquals(1, sectors.getGroups(null).size());
        assertEquals("Valley", sectors.getGroups(null).get(0).name);
        assertNotNull(sectors.getSectorByName("Alpha", "Valley"));
        assertNotNull(row(rows(picker), "Valley"));
        assertNull(row(rows(picker), "Ridge"));

        // a group whose name only begins with the renamed one's stays as it is
        sectors.createSector("Beta", "Valleys");
        // Guards the match on the group name: renaming Valley must not touch Valleys, whose name
        // only starts the same way.
        sectors.renameGroup("Valley", "Hill");
        assertNotNull(sectors.getSectorByName("Alpha", "Hill"));
        assertNotNull(sectors.getSectorByName("Beta", "Valleys"));
    }

    @Test
    public void deleteSectorAndGroupAfterConfirming() {
        sectors.createSector("North", null);
        sectors.createSector("Alpha", "Ridge");
        Dialog picker = openPicker(openTargetCard());
        RecyclerView list = rows(picker);
        // the default sector cannot be deleted
        assertEquals(View.GONE, row(list, "Default").findViewById(R.id.iv_delete_sector).getVisibility());

        row(list, "North").findViewById(R.id.iv_delete_sector).performClick();
        // Nothing is deleted until the confirm dialog's action is clicked.
        confirm();
        assertEquals(List.of("Default"), names(sectors.getSectors(null)));
        assertNull(row(rows(picker), "North"));

        row(rows(picker), "Ridge").findViewById(R.id.iv_delete_sector).performClick();
        confirm();
        // Deleting a group removes its sectors with it, so Alpha is gone.
        assertTrue(sectors.getGroups(null).isEmpty());
        assertNull(sectors.getSectorByName("Alpha", "Ridge"));
        assertNull(row(rows(picker), "Ridge"));

        // a group whose name only begins with the deleted one's stays
        sectors.createSector("Alpha", "Ridge");
        sectors.createSector("Beta", "Ridgeline");
        // As with renaming, only a group whose name matches in full is removed; Ridgeline and its
        // sector Beta stay.
        sectors.deleteGroup("Ridge");
        assertNull(sectors.getSectorByName("Alpha", "Ridge"));
        assertNotNull(sectors.getSectorByName("Beta", "Ridgeline"));
    }

    @Test
    public void sortSectorsByDragging() {
        sectors.createSector("North", null);
        sectors.createSector("South", null);
        Dialog picker = openPicker(openTargetCard());
        // New sectors are appended after Default, in the order they were created.
        assertEquals(List.of("Default", "North", "South"), names(sectors.getSectors(null)));

        titleRow(rows(picker)).findViewById(R.id.iv_sort).performClick();
        Dialog sort = ShadowDialog.getLatestDialog();
        RecyclerView order = sort.findViewById(R.id.column_recycler_view);
        layout(order);
        assertEquals("South", text(order.getChildAt(2), R.id.tv_title));
        // a drag of the last row to the top
        ((GenericSortRecyclerView<?>) order.getAdapter()).moveItem(2, 0);
        // The new order is stored only on save, and the picker's rows then follow it.
        sort.findViewById(R.id.save).performClick();

        assertEquals(List.of("South", "Default", "North"), names(sectors.getSectors(null)));
        RecyclerView list = rows(picker);
        View title = titleRow(list);
        // The first sector row sits directly under the title row.
        assertEquals("South", text(list.getChildAt(list.indexOfChild(title) + 1), R.id.tv_proname));
    }

    @Test
    public void sectorQrExportImportsBackWithItsTargets() throws Exception {
        ABTargetSector north = sectors.createSector("North", null);
        // A new sector starts with one target, so this sets that target's range and adds a second
        // one, giving two targets to carry through the image.
        north.targets.get(0).solution.range = 300;
        GPSTarget gate = new GPSTarget();
        gate.solution.range = 450;
        gate.description = "Gate";
        north.targets.add(gate);
        sectors.saveSector(north);
        HUDActivity hud = openTargetCard();
        Dialog picker = openPicker(hud);

        // export: tick the sector, and the code is shown
        titleRow(rows(picker)).findViewById(R.id.iv_export).performClick();
        Dialog export = ShadowDialog.getLatestDialog();
        RecyclerView choose = export.findViewById(R.id.ab_Sector_insertion_point);
        layout(choose);
        row(choose, "North").findViewById(R.id.ll_graph_profile).performClick();
        export.findViewById(R.id.btn_export).performClick();
        Dialog qr = ShadowDialog.getLatestDialog();
        View pager = qr.findViewById(R.id.vp_qrcodes);
        // The code's pages are built only once the pager is measured and laid out; after that its
        // image view holds the bitmap that is read as the exported code.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 1080);
        Bitmap code = ((BitmapDrawable) ((ImageView) pager.findViewById(R.id.image)).getDrawable()).getBitmap();
        qr.findViewById(R.id.button).performClick();

        // another phone without the sector imports the image
        sectors.deleteSector(north.id);
        assertNull(sectors.getSectorByName("North", null));
        picker.findViewById(R.id.iv_import).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_image).performClick();
        // The exported bitmap goes in as the image picked for import, which is meant to rebuild
        // the sector with its targets in order.
        Host.pickImage(hud, code);

        ABTargetSector imported = sectors.getSectorByName("North", null);
        assertNotNull(imported);
        assertEquals(2, imported.targets.size());
        assertEquals(300, imported.targets.get(0).solution.range, 0.5);
        assertEquals(450, imported.targets.get(1).solution.range, 0.5);
        assertEquals("Gate", imported.targets.get(1).description);
        assertNotNull(row(rows(picker), "North"));
    }
}
