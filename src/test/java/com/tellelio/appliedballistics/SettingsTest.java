/*
 * Robolectric tests that tap the settings screen's rows and check what each tap changes: the
 * stored preference, the row's background, the dialog that opens or the screen that starts. Each
 * test gets a freshly built SettingsActivity after the local services are bound. The main looper
 * is idled so the screen has settled before the test starts, and the screen is paused, stopped and
 * destroyed after the test. The helpers read a row's background resource, a screen's night-mode
 * bits, whether a text contrasts with what lies behind it, and whether a given screen was started.
 */
package com.tellelio.appliedballistics;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telradex.common.CTLicenseManager;
import com.telradex.common.PreferencesManager;
import com.telradex.common.bulletlibrary.AmmoSelectCaliber;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings rows, the Elite rows' upgrade prompt and the subscription flow. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;

    @Before
    public void setUp() {
        Host.bindLocalServices();
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = controller.get();
        // Runs whatever setup posted to the main looper before any row is tapped.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A theme change recreates every live screen: close this one, as leaving it would. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Gives the drawable resource a row's background was inflated from, so it can be compared with
     * R.drawable ids. An unselected row has no background at all, which is why that case is
     * checked against null instead.
     */
    private int pill(int id) {
        return shadowOf(settings.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void unitRowsChangeTheSettingAndTheScreen() {
        settings.findViewById(R.id.tv_settings_range_meters).performClick();
        // Meters are stored as 2 and yards as 1.
        assertEquals(2, PreferencesManager.getInstance().getRangeUnits());
        assertEquals(R.drawable.settings_pill_active, pill(R.id.tv_settings_range_meters));
        assertEquals(null, settings.findViewById(R.id.tv_settings_range_yards).getBackground());
        settings.findViewById(R.id.tv_settings_range_yards).performClick();
        assertEquals(1, PreferencesManager.getInstance().getRangeUnits());
        assertEquals(R.drawable.settings_pill_active, pill(R.id.tv_settings_range_yards));
    }

    @Test
    public void eliteRowAsksUnpaidUserToSubscribeAndPurchaseEndsUnpaid() {
        // For an unpaid user this Elite row opens the subscription prompt; idling lets the dialog
        // show.
        settings.findViewById(R.id.tv_settings_aj_on).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog promo = ShadowDialog.getLatestDialog();
        // A non-empty price shows that the offer was filled in.
        assertFalse(((TextView) promo.findViewById(R.id.tv_continue_price)).getText().toString().isEmpty());
        promo.findViewById(R.id.btn_other_options).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        ViewGroup offers = picker.findViewById(R.id.subscription_insertion_point);
        assertTrue(offers.getChildCount() >= 2);
        String title = ((TextView) offers.getChildAt(0).findViewById(R.id.subTitle)).getText().toString();
        assertFalse(title.isEmpty());
        // The first offer's title must be readable against the first opaque colour behind it.
        assertTrue(shows(offers.getChildAt(0).findViewById(R.id.subTitle)));
        offers.getChildAt(0).findViewById(R.id.btn_subscribe).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the subscribe tap the user is still neither Elite nor Pro.
        assertFalse(CTLicenseManager.isABEliteOrGreater());
        assertFalse(CTLicenseManager.isABProOrGreater());
    }

    @Test
    public void solverLevelRowsAreNotShown() {
        // the solver level is the connected device's: no row sets it, so none passes the licence check
        for (int id : new int[]{R.id.tv_lite, R.id.tv_sportsman, R.id.tv_elite}) {
            assertEquals(View.GONE, settings.findViewById(id).getVisibility());
        }
    }

    @Test
    public void otherRows() {
        settings.findViewById(R.id.ll_purchaseHistory).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Purchases", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());

        // Tapped five times. started() then searches every intent started since, so the check
        // passes whichever tap launched the screen.
        for (int i = 0; i < 5; i++) settings.findViewById(R.id.ll_bullet_library_info).performClick();
        assertTrue(started(AmmoSelectCaliber.class));

        settings.findViewById(R.id.ll_amplitude).performClick();
        assertTrue(started(OptInActivity.class));
    }

    /** Dark redraws the screens dark, and Auto (here light) light again. */
    @Test
    public void themeChoiceRedrawsTheScreens() {
        settings.findViewById(R.id.tv_theme_dark).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is read again from the controller because the theme change recreates it. A
        // newly built home screen is checked as well.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, nightMode(controller.get()));
        assertEquals(Configuration.UI_MODE_NIGHT_YES, nightMode(Robolectric.buildActivity(MainActivity.class).setup().get()));
        // Auto follows the system mode, which is light here, so it yields UI_MODE_NIGHT_NO.
        controller.get().findViewById(R.id.tv_theme_auto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Configuration.UI_MODE_NIGHT_NO, nightMode(controller.get()));
    }

    private static int nightMode(android.app.Activity screen) {
        // Keeps only the night bits of uiMode. For example, 0x21 (normal type 0x01 plus night yes
        // 0x20) masked with 0x30 gives 0x20, which is UI_MODE_NIGHT_YES.
        return screen.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    /** Whether a text stands out from the first opaque colour behind it (its view's, a parent's or its window's). */
    public static boolean shows(TextView text) {
        // Starts fully transparent, so the loop runs at least once.
        int back = 0;
        // Walks from the text view up through its parents while the colour found so far is not
        // opaque. Each ColorDrawable background replaces back instead of blending with it, and the
        // walk stops at the first opaque colour or at the root.
        for (View v = text; v != null && Color.alpha(back) < 255; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getBackground() instanceof ColorDrawable) back = ((ColorDrawable) v.getBackground()).getColor();
        }
        int fore = text.getCurrentTextColor();
        // Contrast is weighted by the text's alpha. Opaque white text (luminance 1) on opaque
        // black (luminance 0) scores 1.0; the same text at alpha 128 scores about 0.5. If no
        // opaque colour was found, the result is false.
        return Color.alpha(back) == 255 && Color.alpha(fore) / 255.0 * Math.abs(Color.luminance(fore) - Color.luminance(back)) > 0.2;
    }

    private boolean started(Class<?> screen) {
        // Each call takes an intent off the started list, so this drains it. A second check for
        // the same screen finds nothing, and intents without a component are skipped.
        for (Intent next; (next = shadowOf(settings).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) return true;
        }
        return false;
    }
}
