package com.tellelio.appliedballistics;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telradex.common.LocalProfileManager;
import com.telradex.common.Preferences;
import com.telradex.common.PreferencesManager;
import com.telradex.common.model.GunProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Locale;

import static com.tellelio.appliedballistics.HudTest.openHud;
import static com.tellelio.appliedballistics.HudTest.text;
import static com.tellelio.appliedballistics.HudTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drag scale factor and custom drag factor calibrations on the HUD, with apply. */
@RunWith(RobolectricTestRunner.class)
public class HudCalibrationTest {

    @Before
    public void setUp() {
        HudTest.freshInstall();
        // DSF and CDF calibration are Elite features; the calibration controller was the last one used
        Preferences.subscription_level = 1;
        Preferences.instance.saveSettings();
        PreferencesManager.getInstance().editPreferences().putInt("SHOOT_CONTROLLER_TAB", 4).commit();
    }

    @After
    public void tearDown() {
        Preferences.subscription_level = 0;
        Preferences.calibration_type = 0;
    }

    /** The number a field shows, whatever unit letters follow it. */
    static double number(HUDActivity hud, int id) {
        return Double.parseDouble(text(hud, id).replace(",", ".").replaceAll("[^0-9.\\-]", ""));
    }

    /** The active profile as the app stored it, read back from storage. */
    static GunProfile storedProfile() {
        LocalProfileManager.setProfiles(new ArrayList<>());
        LocalProfileManager.setActiveProfile(null);
        ABMobile.profileManager.restoreProfiles();
        return (GunProfile) ABMobile.profileManager.getActive();
    }

    @Test
    public void dragScaleFactorCalibrationApplied() {
        HUDActivity hud = openHud();
        // from the MV page to the DSF page
        hud.findViewById(R.id.tv_mv_dsf).performClick();
        assertEquals(View.VISIBLE, hud.findViewById(R.id.hud_control_dsf_calibration).getVisibility());
        GunProfile gp = (GunProfile) ABMobile.profileManager.getActive();
        assertFalse(gp.hasDSF());

        // a subsonic range; the bullet dropped a tenth more than the HUD predicts there
        type(hud, R.id.ll_dsf_range, R.id.et_dsf_range, "1400");
        String elevationBefore = text(hud, R.id.tv_elevation_value);
        double predicted = Math.abs(number(hud, R.id.tv_elevation_value));
        type(hud, R.id.ll_dsf_drop_range, R.id.et_dsf_drop, String.format(Locale.US, "%.2f", predicted * 1.1));
        String dsfShown = text(hud, R.id.tv_calced_dsf), machShown = text(hud, R.id.tv_calced_mach);
        double dsf = number(hud, R.id.tv_calced_dsf);
        double mach = number(hud, R.id.tv_calced_mach);
        assertTrue(dsf + "", dsf > 1.0);
        assertTrue(mach + "", mach > 0 && mach <= 1.2);

        hud.findViewById(R.id.b_use_dsf).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // stored: a DSF entry at the shown Mach with the shown factor
        GunProfile saved = storedProfile();
        assertTrue(saved.hasDSF());
        int entry = -1;
        for (int i = 1; i < saved.vl.length; i++) if (saved.vl[i] != 0) entry = i;
        assertEquals(mach, saved.vl[entry], 0.0005);
        assertEquals(dsf, saved.dsf[entry], 0.0005);
        // the firing solution now holds more
        assertNotEquals(elevationBefore, text(hud, R.id.tv_elevation_value));
        assertTrue(Math.abs(number(hud, R.id.tv_elevation_value)) > predicted);

        // the DSF table shows the entry
        hud.findViewById(R.id.v_view_dsf).performClick();
        Dialog table = ShadowDialog.getLatestDialog();
        LinearLayout rows = table.findViewById(R.id.ll_dsf_insertion);
        assertEquals(6, rows.getChildCount());
        assertEquals(machShown, ((TextView) rows.getChildAt(entry).findViewById(R.id.tv_mach)).getText().toString());
        assertEquals(dsfShown, ((TextView) rows.getChildAt(entry).findViewById(R.id.tv_dsf)).getText().toString());
    }

    @Test
    public void customDragFactorCalibrationApplied() {
        HUDActivity hud = openHud();
        // from the MV page to the CDF page
        hud.findViewById(R.id.tv_mv_cdf).performClick();
        assertEquals(View.VISIBLE, hud.findViewById(R.id.hud_control_cdf_calibration).getVisibility());
        GunProfile gp = (GunProfile) ABMobile.profileManager.getActive();
        double cdfBefore = gp.cdf;

        // the bullet dropped a little more than the HUD predicts: more drag
        type(hud, R.id.ll_cdf_range, R.id.et_cdf_range, "800");
        String elevationBefore = text(hud, R.id.tv_elevation_value);
        double predicted = Math.abs(number(hud, R.id.tv_elevation_value));
        type(hud, R.id.ll_cdf_drop_range, R.id.et_cdf_drop, String.format(Locale.US, "%.2f", predicted * 1.04));
        String drop = text(hud, R.id.et_cdf_drop);
        double cdf = number(hud, R.id.tv_calced_cdf);
        assertTrue(cdf + "", cdf > cdfBefore && cdf < 1.1);

        hud.findViewById(R.id.b_apply_cdf).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(cdf, storedProfile().cdf, 0.0005);
        // the page now shows it as the current factor; the typed drop stays, and trued again from
        // the new profile it gives the same factor
        assertEquals(cdf, number(hud, R.id.et_current_cdf), 0.0005);
        assertEquals(drop, text(hud, R.id.et_cdf_drop));
        assertEquals(cdf, number(hud, R.id.tv_calced_cdf), 0.002);
        // and the firing solution holds more
        assertNotEquals(elevationBefore, text(hud, R.id.tv_elevation_value));
        assertTrue(Math.abs(number(hud, R.id.tv_elevation_value)) > predicted);
    }
}
