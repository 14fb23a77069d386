/*
 * Drives the profile screens end to end under Robolectric: the list opened from the home card, the
 * editor, the bullet and reticle pickers, QR export and import, and the migration of profiles from
 * the old SQLite database. Tests seed profiles through a LocalProfileManager whose profile list is
 * static and is cleared in setUp. Screens are built with Robolectric activity controllers, and the
 * main looper is idled after each click so posted work finishes before assertions run. Lists are
 * measured and laid out at fixed sizes so their rows exist; popup menus and dialogs are reached
 * through Robolectric's shadows.
 */
package com.tellelio.appliedballistics.profiles;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellelio.appliedballistics.ABMobile;
import com.tellelio.appliedballistics.Host;
import com.tellelio.appliedballistics.MainActivity;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.SettingsTest;
import com.tellelio.appliedballistics.ogModels.DbAdapter;
import com.telradex.common.BulletLibrary;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.Preferences;
import com.telradex.common.PreferencesManager;
import com.telradex.common.Reticle.ReticleSelectBrand;
import com.telradex.common.ReticleManager;
import com.telradex.common.bulletlibrary.AmmoSelectCaliber;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Profile;
import com.telradex.common.model.profile.Bullet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile screens, from the home card "Profiles" on. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    /**
     * Built fresh in each setUp; add() seeds through it and tests read stored profiles back
     * through it.
     */
    private LocalProfileManager pm;

    @Before
    public void setUp() {
        // The profile list and the active profile are static and outlive a single test, so both
        // are reset first.
        LocalProfileManager.getProfiles().clear();
        LocalProfileManager.setActiveProfile(null);
        pm = new LocalProfileManager(RuntimeEnvironment.getApplication(), PreferencesManager.getInstance());
        // Cleared again after construction so each test sees only the profiles it adds itself.
        LocalProfileManager.getProfiles().clear();
        // Binds the app's local services through the test Host before any screen is started.
        Host.bindLocalServices();
    }

    /** The Profiles card on the home screen opens the profile list. */
    private static ProfileListActivity profilesFromHome() {
        // The home screen is fully created and resumed before its card is tapped.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.ll_profile_card).performClick();
        idle();
        // Drains every intent the home screen started; intents without a component are skipped,
        // and the first explicit one must open the profile list.
        for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) {
                assertEquals(ProfileListActivity.class.getName(), next.getComponent().getClassName());
                // The list is built from the captured intent, so any extras the home screen set
                // reach it.
                return Robolectric.buildActivity(ProfileListActivity.class, next).setup().get();
            }
        }
        // Reached only when the tap started no explicit activity.
        throw new AssertionError("the Profiles card opened nothing");
    }

    private static ProfileEditorActivity openEditor(String guid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileEditorActivity.class);
        // With a null GUID no extra is set and the editor opens with no stored profile; the import
        // test relies on this.
        if (guid != null) intent.putExtra("KEY_PROFILE_GUID", guid);
        return Robolectric.buildActivity(ProfileEditorActivity.class, intent).setup().get();
    }

    /** The screen's list, laid out on a tall screen. */
    private static RecyclerView rows(Activity screen) {
        RecyclerView rv = screen.findViewById(R.id.recyclerViewInsertionPoint);
        // Measured exactly at 1080x4000, because a RecyclerView only creates child views when laid
        // out; the tall height lets every row these tests add be laid out, so getChildCount covers
        // them all.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    private static void clickRow(Activity screen, int index) {
        RecyclerView rv = rows(screen);
        // Fails clearly instead of throwing from getChildAt when the row is not laid out.
        assertTrue("no rows", rv.getChildCount() > index);
        rv.getChildAt(index).performClick();
        idle();
    }

    private static void clickTitled(Activity screen, String title) {
        RecyclerView rv = rows(screen);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // contentEquals compares the title with the CharSequence directly; the first matching
            // row is clicked and the search stops there.
            if (title.contentEquals(((TextView) rv.getChildAt(i).findViewById(R.id.textViewTop)).getText())) {
                rv.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        // Reached only when no laid-out row carries that title.
        throw new AssertionError("no row " + title);
    }

    private GunProfile add(String name, double bd) {
        GunProfile p = new GunProfile();
        p.pro = name;
        p.bd = bd;
        pm.addProfile(p);
        // Only the first profile added after setUp becomes active. For example, adding Alpha,
        // Charlie and Bravo leaves Alpha active.
        if (pm.getActive() == null) pm.setActive(p);
        // Saved after every add, so screens started later read all seeded profiles.
        pm.saveProfiles();
        return p;
    }

    static void idle() {
        // Runs every task queued on the main looper; other test classes in the package can call it
        // too.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> cardNames(ProfileListActivity list) {
        RecyclerView rv = rows(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Names are collected in the order the rows are laid out, so a comparison with a list
            // also checks the sort order.
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_pro_name_card)).getText().toString());
        }
        return names;
    }

    private static View card(ProfileListActivity list, String name) {
        RecyclerView rv = rows(list);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            // The first card whose name matches is returned.
            if (name.contentEquals(((TextView) c.findViewById(R.id.tv_pro_name_card)).getText())) return c;
        }
        throw new AssertionError("no card " + name);
    }

    private static void choose(Activity a, int titleRes) {
        // Takes the popup opened most recently, so the options icon must be tapped just before
        // this call.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull("no menu", popup);
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Titles are compared with the string resource, so the check holds under any locale.
            if (item.getTitle().toString().equals(a.getString(titleRes))) {
                // The popup is not tapped on screen; its click listener is called directly with
                // the matching item, as a tap would.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + a.getString(titleRes));
    }

    /** The active profile on top, the others as cards; search, sort, set active, delete, duplicate. */
    @Test
    public void profileListShowsSearchesSortsAndActs() {
        add("Alpha", 0.308);
        add("Charlie", 0.224);
        add("Bravo", 0.264);
        ProfileListActivity list = profilesFromHome();
        // The active profile shows in its own header, not among the cards.
        assertEquals("Alpha", ((TextView) list.findViewById(R.id.active_pro_name)).getText().toString());
        // The cards keep insertion order (Charlie before Bravo) until a sort is chosen.
        assertEquals(List.of("Charlie", "Bravo"), cardNames(list));

        ((SearchView) list.findViewById(R.id.searchView)).setQuery("brav", false);
        // The lower-case query still finds Bravo, so the search ignores case.
        assertEquals(List.of("Bravo"), cardNames(list));
        ((SearchView) list.findViewById(R.id.searchView)).setQuery("", false);

        list.findViewById(R.id.ll_sort_options).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sort_name).performClick();
        // Sorting by name turns Charlie, Bravo into Bravo, Charlie.
        assertEquals(List.of("Bravo", "Charlie"), cardNames(list));

        card(list, "Charlie").findViewById(R.id.iv_options_active).performClick();
        choose(list, R.string.menu_set_active_profile);
        // Setting active changes the stored active profile as well as the header.
        assertEquals("Charlie", pm.getActive().pro);
        assertEquals("Charlie", ((TextView) list.findViewById(R.id.active_pro_name)).getText().toString());

        card(list, "Bravo").findViewById(R.id.iv_options_active).performClick();
        choose(list, R.string.menu_delete_profile);
        // Deleting waits for the confirm button in the dialog; the menu choice alone removes
        // nothing.
        ShadowDialog.getLatestDialog().findViewById(R.id.dlgConfirmAction).performClick();
        idle();
        assertNull(pm.getProfileByName("Bravo"));
        // Alpha is now the only card: Bravo is gone and Charlie sits in the active header.
        assertEquals(List.of("Alpha"), cardNames(list));

        card(list, "Alpha").findViewById(R.id.iv_options_active).performClick();
        choose(list, R.string.menu_duplicate);
        Intent editor = shadowOf(list).getNextStartedActivity();
        // Duplicating opens the editor on the copy rather than copying silently.
        assertEquals(ProfileEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getBooleanExtra("KEY_DUPLICATE_PROFILE", false));
        // The copy is stored before the editor opens, since it can be looked up by the GUID in the
        // intent.
        GunProfile copy = (GunProfile) pm.getProfileByGUID(editor.getStringExtra("KEY_PROFILE_GUID"));
        // Only the name's prefix is checked, so any suffix the duplicate gets is allowed.
        assertTrue(copy.pro.startsWith("Alpha"));
        assertEquals(0.308, copy.bd, 1e-9);

        // the list hears refreshes once, and only while it shows
        ActivityController<ProfileListActivity> again = Robolectric.buildActivity(ProfileListActivity.class).setup().pause().resume();
        // After a pause and resume the list holds one refresh receiver, not two, so resuming does
        // not register it again.
        assertEquals(1, Host.refreshReceivers(again.get()));
        again.pause();
        // After pause no receiver remains, so refreshes reach the list only while it is in front.
        assertEquals(0, Host.refreshReceivers(again.get()));
    }

    /** With five profiles every other card shows whole, the screen scrolls, the BC and active tab show. */
    @Test
    public void allCardsShowWholeAndReadable() {
        // Five profiles: P1 is active in the header, which leaves four cards.
        for (int i = 1; i <= 5; i++) add("P" + i, 0.308);
        ProfileListActivity list = profilesFromHome();
        // The whole screen is laid out at phone size; the list itself is read from its own layout
        // pass.
        View screen = atPhoneSize(list);
        RecyclerView rv = list.findViewById(R.id.recyclerViewInsertionPoint);
        assertEquals(4, rv.getChildCount());
        // The fourth card's bottom must fit inside the list's height, so the card shows whole.
        assertTrue(rv.getChildAt(3).getBottom() <= rv.getHeight());
        // A positive direction asks about scrolling down, so the content is taller than the 1920
        // px screen.
        assertTrue(screen.canScrollVertically(1));
        assertTrue(SettingsTest.shows(rv.getChildAt(0).findViewById(R.id.tv_bc)));
        assertTrue(SettingsTest.shows(list.findViewById(R.id.tv_nav_profiles)));
    }

    /** Lays the screen out at a phone's size (1080x1920). */
    private static View atPhoneSize(Activity a) {
        // The first child of the content frame is the root of the activity's layout.
        View screen = ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        return screen;
    }

    /** At a phone's size the editor's fields take most of the screen beside the navigation. */
    @Test
    public void editorFieldsShowAtPhoneSize() {
        ProfileEditorActivity editor = openEditor(add("Alpha", 0.308).guid);
        atPhoneSize(editor);
        // The card scroll view must be taller than half the 1920 px screen, that is more than 960
        // px.
        assertTrue(editor.findViewById(R.id.sv_profile_cards).getHeight() > 1920 / 2);
        // A nonzero height shows the name field was actually laid out.
        assertTrue(editor.findViewById(R.id.et_profile_name).getHeight() > 0);
    }

    /** The stability row explains itself in a dialog with its picture. */
    @Test
    public void stabilityRowOpensImageDialog() {
        ProfileEditorActivity editor = openEditor(add("Alpha", 0.308).guid);
        editor.findViewById(R.id.ll_sg).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The dialog must carry a picture, not just its text.
        assertNotNull(((ImageView) info.findViewById(R.id.image)).getDrawable());
    }

    /**
     * The last profile is not deleted, the active one of two is; below Elite the sixth profile
     * opens the upgrade dialog.
     */
    @Test
    public void lastProfileStaysAndSixthNeedsUpgrade() {
        // With a single profile, that profile is also the active one.
        add("Only", 0.308);
        ProfileListActivity list = profilesFromHome();
        list.findViewById(R.id.iv_options_active).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // No menu item may carry the delete title, so the last profile cannot be removed.
            assertFalse(menu.getItem(i).getTitle().toString().equals(list.getString(R.string.menu_delete_profile)));
        }

        add("Second", 0.308);
        // The list is opened again so it reads the second profile.
        list = profilesFromHome();
        list.findViewById(R.id.iv_options_active).performClick();
        choose(list, R.string.menu_delete_profile);
        ShadowDialog.getLatestDialog().findViewById(R.id.dlgConfirmAction).performClick();
        idle();
        // Only was active because it was added first; deleting it leaves Second as the only
        // profile.
        assertNull(pm.getProfileByName("Only"));
        // The remaining profile becomes active in place of the deleted one.
        assertEquals("Second", pm.getActive().pro);

        // P2 to P5 bring the count from one to five.
        for (int i = 2; i <= 5; i++) add("P" + i, 0.308);
        // Dialogs are reset so the later assertion only sees a dialog opened by the add tap.
        ShadowDialog.reset();
        while (shadowOf(list).getNextStartedActivity() != null) ;
        list.findViewById(R.id.iv_add_profile).performClick();
        idle();
        // The add tap opens no editor.
        assertNull(shadowOf(list).getNextStartedActivity());
        assertNotNull(ShadowDialog.getLatestDialog());
        // The count stays at five, so the tap did not create a profile either.
        assertEquals(5, LocalProfileManager.getProfiles().size());
    }

    private static int resId(android.graphics.drawable.Drawable d) {
        // Robolectric's ShadowDrawable records the resource a drawable was inflated from, so a
        // background can be compared with an R.drawable id.
        return ((org.robolectric.shadows.ShadowDrawable) org.robolectric.shadow.api.Shadow.extract(d)).getCreatedFromResId();
    }

    private static void type(Activity a, int id, String text) {
        EditText et = a.findViewById(id);
        et.setText(text);
        // A key-up follows setText so listeners that react to key events see the change, as typing
        // on a hardware keyboard would.
        et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
    }

    /** The editor marks a bad field and refuses to save; a valid save changes the stored profile. */
    @Test
    public void editorValidatesAndSaves() {
        GunProfile p = add("Alpha", 0.308);
        ProfileEditorActivity editor = openEditor(p.guid);
        assertEquals("Alpha", ((EditText) editor.findViewById(R.id.et_profile_name)).getText().toString());

        type(editor, R.id.et_profile_zero_range, "9000");
        // 9000 is rejected for the zero range, and the row's background switches to the invalid
        // drawable.
        assertEquals(R.drawable.et_background_profile_invalid, resId(editor.findViewById(R.id.ll_zr).getBackground()));
        editor.findViewById(R.id.profile_save).performClick();
        idle();
        // A refused save leaves the editor open.
        assertFalse(editor.isFinishing());
        // The stored zero range still equals the profile's own, so nothing invalid was written.
        assertEquals(p.zr, ((GunProfile) pm.getProfileByGUID(p.guid)).zr, 1e-9);

        type(editor, R.id.et_profile_zero_range, "200");
        type(editor, R.id.et_profile_name, "Alpha 2");
        // a tap on G1, already the curve, leaves the coefficient
        editor.findViewById(R.id.rb_profile_g1).performClick();
        // an MV-temperature row typed as a soft keyboard types, with no key events
        editor.findViewById(R.id.ll_add_mv_row).performClick();
        // Unlike the fields above, these rows are filled with setText alone and no key events, the
        // way a soft keyboard fills them.
        EditText rowTemp = editor.findViewById(R.id.mvTempValue), rowMv = editor.findViewById(R.id.mvValue);
        rowTemp.requestFocus();
        rowTemp.setText("50");
        rowMv.requestFocus();
        rowMv.setText("2650");
        // Focus moves off the MV field before saving, as it does when the user leaves the field.
        editor.findViewById(R.id.v_focus_request).requestFocus();
        editor.findViewById(R.id.profile_save).performClick();
        idle();
        // A valid save closes the editor.
        assertTrue(editor.isFinishing());
        GunProfile stored = (GunProfile) pm.getProfileByGUID(p.guid);
        assertEquals("Alpha 2", stored.pro);
        // Checked to within 1 because the stored range can differ slightly from the typed 200
        // after conversion.
        assertEquals(200, stored.zr, 1.0);
        // 0.475 is the coefficient the G1 tap must have left unchanged.
        assertEquals(0.475, stored.bc, 1e-9);
        // Row 0 of mv_temp holds the temperatures and row 1 the velocities; column 0 is the row
        // added here.
        assertEquals(50, stored.mv_temp[0][0], 0.1);
        assertEquals(2650, stored.mv_temp[1][0], 1);
    }

    /** The bullet-library row walks caliber, vendor and bullet; the pick fills the bullet fields. */
    @Test
    public void bulletLibraryPickFillsEditor() {
        GunProfile p = add("Alpha", 0.308);
        ProfileEditorActivity editor = openEditor(p.guid);
        editor.findViewById(R.id.ll_profile_bullet_library).performClick();
        // The picker is opened for a result, so its choice comes back through receiveResult below.
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(AmmoSelectCaliber.class.getName(), pick.intent.getComponent().getClassName());
        AmmoSelectCaliber library = Robolectric.buildActivity(AmmoSelectCaliber.class, pick.intent).setup().get();
        // The first row is taken at each of the three steps: caliber, vendor, bullet.
        clickRow(library, 0);
        clickRow(library, 0);
        clickRow(library, 0);
        // The picker closes itself after the bullet step.
        assertTrue(library.isFinishing());
        Intent result = shadowOf(library).getResultIntent();
        int id = result.getIntExtra("selectedBulletID", -1);
        // The default of -1 in getIntExtra makes a missing extra fail this check.
        assertTrue(id > 0);
        // Hands the picker's result to the editor as its activity result.
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, result);
        idle();

        // The expected values are read from the same bullet library the picker used.
        Bullet bullet = new BulletLibrary(editor).getBulletByID(id);
        editor.findViewById(R.id.profile_save).performClick();
        idle();
        GunProfile stored = (GunProfile) pm.getProfileByGUID(p.guid);
        // The stored profile keeps the id of the picked bullet.
        assertEquals(id, stored.ammo_id);
        assertEquals(bullet.getBD(), stored.bd, 1e-3);
        assertEquals(bullet.getBW(), stored.bw, 1e-3);

        // Elite's custom curve holds the placeholder coefficient 1; a new diameter unlinks the
        // bullet, and the curve falls back to G7 with the bullet's own G7
        Preferences.subscription_level = Preferences.SUBSCRIPTION_ELITE;
        // The subscription level is static, so finally restores Free even when an assertion here
        // fails.
        try {
            editor = openEditor(p.guid);
            editor.findViewById(R.id.rb_profile_cc).performClick();
            // 0.31 differs from the picked bullet's diameter, which unlinks the bullet on save.
            type(editor, R.id.et_profile_diameter, "0.31");
            editor.findViewById(R.id.profile_save).performClick();
            idle();
            stored = (GunProfile) pm.getProfileByGUID(p.guid);
            assertEquals(1, stored.dc);
            assertEquals(bullet.getG7(), stored.bc, 1e-6);
        } finally {
            Preferences.subscription_level = Preferences.SUBSCRIPTION_FREE;
        }
    }

    /** The library comes from the reticle server; the scope row walks brand, scope and reticle. */
    @Test
    public void reticleLibraryDownloadsAndPickSetsReticle() throws Exception {
        // try-with-resources stops the stub reticle server when the test ends.
        try (stubs.servers.ReticleServer server = new stubs.servers.ReticleServer()) {
            // Both the API and the CDN address point at the stub, so the download never leaves the
            // test.
            PreferencesManager.getInstance().editPreferences().putString("RETICLE_API_URL", server.baseUrl())
                    .putString("RETICLE_CDN_URL", server.baseUrl()).commit();
            ReticleManager rm = ((ABMobile) RuntimeEnvironment.getApplication()).rm;
            rm.downloadUpdate();
            // Polls for at most 250 rounds of 20 ms, about five seconds, idling the main looper
            // each round so the download's callbacks run; it stops as soon as the local version
            // matches.
            for (int i = 0; i < 250 && rm.getLocalVersion() != stubs.servers.ReticleServer.FILE_VERSION; i++) {
                Thread.sleep(20);
                idle();
            }
            assertEquals(stubs.servers.ReticleServer.FILE_VERSION, rm.getLocalVersion());
            // Reticle 201 must have an image once the download has finished.
            assertNotNull(rm.getReticleImage(201));

            GunProfile p = add("Alpha", 0.308);
            ProfileEditorActivity editor = openEditor(p.guid);
            ((Switch) editor.findViewById(R.id.switch_active_riflescope)).performClick();
            // Turning on the riflescope switch opens the brand picker for a result.
            ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
            assertEquals(ReticleSelectBrand.class.getName(), pick.intent.getComponent().getClassName());
            ReticleSelectBrand library = Robolectric.buildActivity(ReticleSelectBrand.class, pick.intent).setup().get();
            // The brand, scope and reticle titles are those the stub server serves.
            clickTitled(library, "Basin Glass");
            clickTitled(library, "Falcon 5-25x");
            clickTitled(library, "Christmas Tree");
            // The pick is finished at the reticle step.
            assertTrue(library.isFinishing());
            Intent result = shadowOf(library).getResultIntent();
            shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, result);
            idle();

            // the library closed at its scope step; the reticle row's picker still lists reticles
            editor.findViewById(R.id.ll_profile_rifle_scope).performClick();
            // The picker opened from the scope row is built from the intent the editor just
            // started.
            library = Robolectric.buildActivity(ReticleSelectBrand.class, shadowOf(editor).getNextStartedActivityForResult().intent).setup().get();
            clickTitled(library, "Basin Glass");
            // The picker is closed after a brand only; the save below still expects the scope
            // chosen earlier.
            library.findViewById(R.id.iv_close).performClick();
            editor.findViewById(R.id.ll_profile_reticle).performClick();
            library = Robolectric.buildActivity(ReticleSelectBrand.class, shadowOf(editor).getNextStartedActivityForResult().intent).setup().get();
            clickTitled(library, "Christmas Tree");
            assertTrue(library.isFinishing());

            editor.findViewById(R.id.profile_save).performClick();
            idle();
            GunProfile stored = (GunProfile) pm.getProfileByGUID(p.guid);
            // The saved profile keeps the reticle picked from the reticle row.
            assertEquals(201, stored.reticleID);
            assertEquals("Falcon 5-25x", stored.scope);
        }
    }

    /** A profile's exported code, imported from a gallery image, opens the editor with that profile. */
    @Test
    public void profileQrExportImportRoundTrips() throws Exception {
        GunProfile p = add("Alpha", 0.264);
        // These values are set on the object after add() saved it; the export below must carry
        // them for the import's assertions to hold.
        p.bw = 140;
        p.mv = 2710;
        p.sightinconditions = true;
        p.mv_temp[0][0] = 50;
        p.mv_temp[1][0] = 2650;
        ProfileListActivity list = profilesFromHome();
        list.findViewById(R.id.iv_options_active).performClick();
        choose(list, R.string.menu_export);
        Dialog qr = ShadowDialog.getLatestDialog();
        // The export dialog shows the code as a bitmap, which is later fed back in as a gallery
        // image.
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.image)).getDrawable()).getBitmap();
        assertNotNull(code);

        // A new editor with no profile GUID receives the import.
        ProfileEditorActivity editor = openEditor(null);
        editor.findViewById(R.id.iv_profile_export).performClick();
        // The button picks an image from the gallery; Host.pickImage then returns the exported
        // bitmap to the editor.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_image).performClick();
        Host.pickImage(editor, code);
        // a second import replaces the MV-temperature rows of the first
        editor.findViewById(R.id.iv_profile_export).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_image).performClick();
        Host.pickImage(editor, code);
        // The editor's name field shows the imported profile's name.
        assertEquals("Alpha", ((EditText) editor.findViewById(R.id.et_profile_name)).getText().toString());
        editor.findViewById(R.id.profile_save).performClick();
        idle();
        GunProfile imported = null;
        for (Profile q : LocalProfileManager.getProfiles()) {
            // The original p is named Alpha too, so it is excluded by identity to find the copy.
            if (q != p && "Alpha".equals(q.pro)) imported = (GunProfile) q;
        }
        assertNotNull(imported);
        assertEquals(0.264, imported.bd, 1e-3);
        assertEquals(140, imported.bw, 1e-3);
        assertEquals(2710, imported.mv, 1);
        assertTrue(imported.sightinconditions);
        assertEquals(2650, imported.mv_temp[1][0], 1);
        // Column 1 stays 0 because the second import replaced the first import's row (50, 2650)
        // instead of appending a second one.
        assertEquals(0, imported.mv_temp[1][1], 0);
    }

    /** The old database, opened for writing. */
    private static SQLiteDatabase legacyDb() {
        Application app = RuntimeEnvironment.getApplication();
        // DbAdapter opens and closes the database named data first, so it exists before it is
        // opened directly for writing.
        new DbAdapter(app).openDb().close();
        // Opened read-write so tests can insert rows in the old format.
        return SQLiteDatabase.openDatabase(app.getDatabasePath("data").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /** A firearm "Old 308" in the old database; its id. */
    private static long legacyFirearm(SQLiteDatabase sql) {
        ContentValues fa = new ContentValues();
        // One firearm row; loads refer to it by the id insert returns.
        fa.put("profile_name", "Old 308");
        fa.put("sightheight", 1.5);
        fa.put("twist_rate", 10.0);
        fa.put("twist_direction", 1);
        // Adjustment unit 0 is the old MOA turret that the migration test checks.
        fa.put("elev_adj_unit", 0);
        fa.put("wind_adj_unit", 0);
        fa.put("lead_adj_unit", 0);
        return sql.insert("fa_profiles", null, fa);
    }

    /** A load of that firearm, with its coefficient for drag function 1 (G1) or 7 (G7); its id. */
    private static long legacyLoad(SQLiteDatabase sql, long firearm, String name, double mvVarDeg, int dragFunc, double g) {
        ContentValues ammo = new ContentValues();
        // The load belongs to the firearm whose id is passed in.
        ammo.put("fa_profile_id", firearm);
        ammo.put("bullet_library_id", 0);
        ammo.put("drag_curve_id", 0);
        ammo.put("profile_name", name);
        ammo.put("drag_func", dragFunc);
        ammo.put("bullet_diam", 0.308);
        ammo.put("bullet_weight", 175.0);
        ammo.put("bullet_length", 1.24);
        ammo.put("atmos_std", 0);
        ammo.put("mv", 2600.0);
        // mv_var_deg is passed in so tests can give loads different velocity tables.
        ammo.put("mv_var_deg", mvVarDeg);
        ammo.put("zero_range", 100);
        ammo.put("zero_powder_temp", 59.0);
        // The load's id links its coefficient row in ammo_profile_bcs.
        long load = sql.insert("ammo_profiles", null, ammo);
        ContentValues bc = new ContentValues();
        bc.put("ammo_profile_id", load);
        bc.put("bc", g);
        // A minimum velocity of 0 gives the load a single coefficient row.
        bc.put("minvel", 0);
        sql.insert("ammo_profile_bcs", null, bc);
        return load;
    }

    /** Profiles in the old database are migrated once and listed on the recovery screen. */
    @Test
    public void legacyProfilesMigrateAndShowInRecovery() {
        // Current exists before the migration, so the count later covers old and new profiles.
        add("Current", 0.308);
        SQLiteDatabase sql = legacyDb();
        // Each firearm carries one load: one G1 and one G7.
        legacyLoad(sql, legacyFirearm(sql), "175 gr", 0.0, 1, 0.505);
        legacyLoad(sql, legacyFirearm(sql), "FGMM 168", 0.0, 7, 0.351);
        // Closed before any screen starts, so the app reads committed rows.
        sql.close();

        // Opening the list is what runs the migration; the next line finds Old 308 right
        // afterwards.
        ProfileListActivity list = profilesFromHome();
        GunProfile migrated = (GunProfile) pm.getProfileByName("Old 308");
        assertNotNull(migrated);
        assertEquals(175.0, migrated.bw, 1e-6);
        // the old MOA turret (unit 0) keeps MOA (2)
        assertEquals(2, migrated.scopeUnits);
        // Three profiles: Current plus one per migrated load, with nothing duplicated.
        assertEquals(3, LocalProfileManager.getProfiles().size());

        // The recovery entry shows because old profiles exist.
        assertEquals(View.VISIBLE, list.findViewById(R.id.ll_recover_profiles).getVisibility());
        list.findViewById(R.id.ll_recover_profiles).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ProfileRecoveryActivity.class.getName(), next.getComponent().getClassName());
        ProfileRecoveryActivity recovery = Robolectric.buildActivity(ProfileRecoveryActivity.class, next).setup().get();
        RecyclerView rv = rows(recovery);
        // The recovery screen lists only the two old loads, not Current.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Old 308", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_pro_name)).getText().toString());
        // each card shows its own load's coefficient, G1 and G7
        assertEquals("0.505", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_recovery_bc)).getText().toString());
        assertEquals("0.351", ((TextView) rv.getChildAt(1).findViewById(R.id.tv_recovery_bc)).getText().toString());
        // The MOA unit shows as the app's own units_moa string.
        assertEquals(recovery.getString(com.telradex.common.R.string.units_moa), ((TextView) rv.getChildAt(0).findViewById(R.id.tv_ele_adj_unit)).getText().toString());
    }

    /** Each load of one old firearm keeps its own MV-temperature table and drag scale factors. */
    @Test
    public void legacyLoadsKeepTheirOwnTables() {
        SQLiteDatabase sql = legacyDb();
        long firearm = legacyFirearm(sql);
        ContentValues ssf = new ContentValues();
        // The scale-factor row is keyed by the id of the M118 load.
        ssf.put("ammo_profile_id", legacyLoad(sql, firearm, "M118LR 175", 1.2, 1, 0.505));
        // One drag scale factor of 0.95 at Mach 2, for that load only.
        ssf.put("mach", 2.0);
        ssf.put("ssf", 0.95);
        sql.insert("ammo_profile_ssfs", null, ssf);
        // A second load on the same firearm, with no velocity variation and no scale factors.
        legacyLoad(sql, firearm, "FGMM 168", 0.0, 1, 0.505);
        sql.close();
        // Opening the list runs the migration; the activity itself is not needed.
        profilesFromHome();
        GunProfile m118 = null, fgmm = null;
        for (Profile p : LocalProfileManager.getProfiles()) {
            // Migrated profiles carry the load name in pro_ammo, so the two loads are told apart
            // by it.
            if ("M118LR 175".equals(((GunProfile) p).pro_ammo)) m118 = (GunProfile) p;
            if ("FGMM 168".equals(((GunProfile) p).pro_ammo)) fgmm = (GunProfile) p;
        }
        // Only the M118 load has a nonzero mv_var_deg (1.2), and its table has a second velocity
        // of 2612.
        assertEquals(2612, m118.mv_temp[1][1], 1e-6);
        assertEquals(0.95, m118.dsf[0], 1e-6);
        // The FGMM load gets no second velocity, so the M118 table did not leak into it.
        assertEquals(0, fgmm.mv_temp[1][1], 0);
        // With no scale-factor rows the FGMM factor stays at 1.0 and its first vl entry stays 0.
        assertEquals(1.0, fgmm.dsf[0], 0);
        assertEquals(0, fgmm.vl[0], 0);
    }
}
