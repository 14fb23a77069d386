/*
 * Robolectric tests that build MainActivity and check which screen or intent its home cards,
 * stored last page, bottom bar and sub menu start. Before each test, setUp gives the activity the
 * real binders of the Bluetooth services and a resolver for chooser intents. home() builds a
 * fresh, fully set-up activity, and nextScreen drains that activity's queue of started intents.
 * lastPageReopens writes the stored page before the activity is built, because the activity reads
 * it while starting.
 */
package com.tellelio.appliedballistics;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tellelio.appliedballistics.devices.DeviceListActivity;
import com.tellelio.appliedballistics.profiles.ProfileListActivity;
import com.telradex.common.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home cards, the last page reopened, the bottom bar and its sub menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Before
    public void setUp() {
        // Registers each local service's binder with the shadow application, so a bindService call
        // from the activity gets an answer.
        Host.bindLocalServices();
        // Registers a resolver for ACTION_CHOOSER, so a chooser intent the app starts has an
        // activity to resolve to; the support e-mail check reads through such a chooser.
        Host.installChooser();
    }

    private static MainActivity home() {
        // setup() takes the activity through creation to resumed and visible, so its views and
        // click listeners exist when the test returns it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The app screen started last, passing over the system's Bluetooth and permission requests. */
    private static String nextScreen(MainActivity home) {
        // Runs work posted to the main looper first, so launches the activity posts are already
        // queued when the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each getNextStartedActivity call removes the intent it returns, so one call drains the
        // queue; intents without a component, which are action-only requests, are passed over, and
        // null comes back once the queue is empty.
        for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) return next.getComponent().getClassName();
        }
        return null;
    }

    @Test
    public void cardsOpenTheirScreens() {
        MainActivity home = home();
        assertEquals(View.GONE, home.findViewById(R.id.ll_learn).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.ll_maps).getVisibility());
        int[] cards = {R.id.ll_hud_card, R.id.ll_profile_card, R.id.ll_devices, R.id.ll_settings};
        Class<?>[] screens = {HUDActivity.class, ProfileListActivity.class, DeviceListActivity.class, SettingsActivity.class};
        for (int i = 0; i < cards.length; i++) {
            // A new activity each round keeps the queue to this click's launches; for example, i =
            // 2 clicks ll_devices and expects DeviceListActivity.
            MainActivity screen = home();
            screen.findViewById(cards[i]).performClick();
            assertEquals(screens[i].getName(), nextScreen(screen));
        }
    }

    @Test
    public void greetingShowsWelcome() {
        assertEquals(getString(R.string.welcomeMessage), ((TextView) home().findViewById(R.id.tv_menu_name)).getText().toString());
    }

    @Test
    public void lastPageReopens() {
        // With first launch marked done and PAGE_DEVICES stored, the activity opens the device
        // list on start and finishes itself.
        PreferencesManager.getInstance().editPreferences().putString("KEY_OPEN_PAGE", "PAGE_DEVICES").putBoolean("KEY_FIRST_LAUNCH", false).commit();
        MainActivity home = home();
        assertEquals(DeviceListActivity.class.getName(), nextScreen(home));
        assertTrue(home.isFinishing());
    }

    @Test
    public void bottomBarAndSubMenu() {
        MainActivity home = home();
        home.findViewById(R.id.nav_matches).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(getString(R.string.matches_sign_required), ShadowToast.getTextOfLatestToast());
        // Besides checking that no screen opened, this empties the queue before the next click.
        assertEquals(null, nextScreen(home));
        home.findViewById(R.id.nav_profiles).performClick();
        assertEquals(ProfileListActivity.class.getName(), nextScreen(home));

        home = home();
        home.findViewById(R.id.ll_menu_center).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.sub_menu).getVisibility());
        home.findViewById(R.id.sub_nav_support).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dlgConfirmAction).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent email = null;
        for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; ) {
            // A chooser carries the real send intent in EXTRA_INTENT; unwrapping it lets the
            // ACTION_SEND_MULTIPLE check see it, and the last match is the one kept.
            if (Intent.ACTION_CHOOSER.equals(next.getAction())) next = next.getParcelableExtra(Intent.EXTRA_INTENT);
            if (Intent.ACTION_SEND_MULTIPLE.equals(next.getAction())) email = next;
        }
        assertTrue("no support e-mail was started", email != null);
        ArrayList<Uri> attachments = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertFalse(attachments.isEmpty());
        assertEquals(getString(R.string.support_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        home = home();
        home.findViewById(R.id.sub_nav_qr).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        boolean galleryAsked = false;
        for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; ) {
            // The |= keeps true once any started intent asked for content, while the loop still
            // drains the rest of the queue.
            galleryAsked |= Intent.ACTION_GET_CONTENT.equals(next.getAction());
        }
        assertTrue("the QR import asked for no image", galleryAsked);
    }

    private static String getString(int id) {
        // Reads the string from the application's resources, so it matches whatever text the views
        // took from the same resource.
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }
}
