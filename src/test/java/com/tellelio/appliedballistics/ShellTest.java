package com.tellelio.appliedballistics;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.firebase.ui.auth.StandInSignInActivity;
import com.telradex.common.Eula.EulaActivity;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.PreferencesManager;
import com.telradex.common.auth.Firebase;
import com.telradex.common.auth.SignOn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.servers.EulaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, EULA, opt-in and sign-on, from the launcher as a user goes through them. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private EulaServer eula;

    @Before
    public void setUp() throws Exception {
        eula = new EulaServer();
        // Written before the services are bound and before any screen is built; commit stores it
        // synchronously.
        PreferencesManager.getInstance().editPreferences().putString("EULA_URL", eula.acceptUrl()).commit();
        Host.bindLocalServices();
    }

    static <T extends Activity> T open(Intent intent, Class<T> type) {
        // Fails with a message when no intent was started, and checks the intent targets the
        // expected class before building that screen from it.
        assertNotNull("nothing was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times, 20 ms apart (about four seconds), and returns without failing
        // when time runs out, so the caller's assertions report the failure. The sleep gives
        // background threads time to run, and the final idle runs what they posted.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest start of the given screen for a result (Robolectric lists the newest first). */
    static Intent startedForResult(Activity activity, Class<?> screen) {
        Intent found = null;
        // Taking each intent off the list drains it. Only the first match, the newest, is kept, so
        // a later call sees only later starts.
        for (org.robolectric.shadows.ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (found == null && next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(screen.getName())) found = next.intent;
        }
        return found;
    }

    /** Hands what the screen finished with back to the splash, as Android does on return. */
    static void returnTo(ActivityController<SplashScreenActivity> splash, Intent started, Activity child) {
        // The result is delivered while the splash is paused, and the resume then lets it take its
        // next step.
        splash.pause();
        shadowOf(splash.get()).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        splash.resume();
    }

    @Test
    public void startRoutesEulaOptInSignOnHome() throws Exception {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Building the splash alone creates one profile, makes it active and sets the
        // HAS_RAN_CUSTOM_COLS_RC flag.
        assertEquals(1, LocalProfileManager.getProfiles().size());
        assertNotNull(ABMobile.profileManager.getActive());
        assertTrue(PreferencesManager.getInstance().preferences().getBoolean("HAS_RAN_CUSTOM_COLS_RC", false));

        // Accepting posts to the EULA server and stores the version
        EulaActivity eulaScreen = open(shadowOf(splash.get()).getNextStartedActivity(), EulaActivity.class);
        // Accept stays disabled until the agreement box is ticked.
        assertFalse(eulaScreen.findViewById(R.id.b_accept).isEnabled());
        eulaScreen.findViewById(R.id.cb_accept_agreement).performClick();
        eulaScreen.findViewById(R.id.b_accept).performClick();
        // The acceptance is posted to the server off the main thread, so the test waits until the
        // screen finishes.
        idleUntil(eulaScreen::isFinishing);
        assertEquals(1, eula.acceptances.size());
        assertEquals(EulaActivity.EULA_VERSION, PreferencesManager.getInstance().preferences().getInt(EulaActivity.PREF_EULA_KEY, -1));

        // Opt-in, one step per resume
        splash.pause().resume();
        Intent optInIntent = startedForResult(splash.get(), OptInActivity.class);
        OptInActivity optIn = open(optInIntent, OptInActivity.class);
        ((CheckBox) optIn.findViewById(R.id.optin_checkbox)).setChecked(true);
        optIn.findViewById(R.id.optin_accept).performClick();
        assertTrue(optIn.isFinishing());
        assertTrue(PreferencesManager.getInstance().preferences().getBoolean("KEY_AMPLITUDE_OPT_IN", false));
        returnTo(splash, optInIntent, optIn);

        // Guest sign-on comes back signed out, then home opens
        Intent signOnIntent = startedForResult(splash.get(), SignOn.class);
        SignOn signOn = open(signOnIntent, SignOn.class);
        signOn.findViewById(R.id.signin_guest).performClick();
        // The guest choice may ask for confirmation; the positive button is tapped only if the
        // screen has not already finished.
        if (!signOn.isFinishing()) ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(signOn.isFinishing());
        assertFalse(Firebase.IsSignedIn());
        returnTo(splash, signOnIntent, signOn);
        // Once sign-on returns, the splash starts MainActivity and finishes itself.
        assertEquals(MainActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void declinedEulaQuits() {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        EulaActivity eulaScreen = open(shadowOf(splash.get()).getNextStartedActivity(), EulaActivity.class);
        eulaScreen.findViewById(R.id.b_decline).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining opens a confirmation dialog, and its first button confirms quitting.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_1).performClick();
        assertTrue(eulaScreen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(eulaScreen).getResultCode());
        // Resuming the splash after the cancelled EULA result makes it finish, and nothing was
        // posted to the server.
        splash.pause().resume();
        assertTrue(splash.get().isFinishing());
        assertTrue(eula.acceptances.isEmpty());
    }

    @Test
    public void googleSignOnComesBackSignedIn() {
        SignOn signOn = Robolectric.buildActivity(SignOn.class).setup().get();
        signOn.findViewById(R.id.logingooglebutton).performClick();
        // The Google button starts sign-in for a result. Its screen is built from that intent, and
        // what it finished with is given straight back to SignOn.
        Intent signIn = shadowOf(signOn).getNextStartedActivityForResult().intent;
        StandInSignInActivity service = open(signIn, StandInSignInActivity.class);
        shadowOf(signOn).receiveResult(signIn, shadowOf(service).getResultCode(), shadowOf(service).getResultIntent());
        assertTrue(Firebase.IsSignedIn());
        // Lowercased, so the provider name matches in any letter case.
        assertTrue(Firebase.GetProviderData().toLowerCase().contains("google"));
        assertTrue(signOn.isFinishing());
    }
}
