package com.telradex.common.auth;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.telradex.common.Preferences;
import com.telradex.common.bluetooth.ProvisioningHttpClient;

import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Static wrapper around FirebaseAuth and FirebaseUI. The getters other than IsSignedIn and
 * GetUserEmail expect a signed-in user and throw NullPointerException when there is none.
 */
public class Firebase {
    /**
     * Request code for every sign-on launch. SignOn.onActivityResult only handles results carrying
     * this value, so changing it while a sign-on is pending drops that result.
     */
    public static int DefaultRequestCode = 700;

    /**
     * Returns whether the current user is signed into Firebase
     *
     * @return <b>true</b> signed into Firebase, <b>false</b> not signed into Firebase
     */
    public static boolean IsSignedIn() {
        return (FirebaseAuth.getInstance().getCurrentUser() != null);
    }

    /**
     * Returns the email address of the current signed in Firebase user
     *
     * @return Email Address, or an empty string if it can't be read
     */
    public static String GetUserEmail() {
        // Any failure, including having no signed-in user, gives an empty string instead of an
        // exception.
        try {
            return FirebaseAuth.getInstance().getCurrentUser().getEmail();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns the creation timestamp of the current signed in Firebase user
     *
     * @return Creation timestamp
     */
    public static long GetUserCreation() {
        long timestamp = FirebaseAuth.getInstance().getCurrentUser().getMetadata().getCreationTimestamp();
        return timestamp;
    }

    /**
     * Returns the display name of the current signed in Firebase user
     *
     * @return Display Name
     */
    public static String GetUserDisplayName() {
        return FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
    }

    /**
     * Returns the user profile picture URI of the current signed in Firebase user
     *
     * @return Picture URI
     */
    public static Uri GetUserProfilePicUri() {
        return FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl();
    }

    /**
     * Returns the provider ID (firebase, google, etc) of the current signed in Firebase user
     *
     * @return Provider ID
     */
    public static String GetProviderData() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // The last provider entry wins, and an empty list falls back to "firebase".
        if (user.getProviderData().size() > 0)
            return user.getProviderData().get(user.getProviderData().size() - 1).getProviderId();
        else
            return "firebase";
    }

    /**
     * Fetches the account's license level from the provisioning server in the background
     */
    public static void GetFirebaseLevel() {
        // Runs CheckLicense on an AsyncTask worker, so Preferences.firebase_level may not be
        // updated yet when this returns. The "" argument is ignored.
        FirebaseLicenseTask firebaseLicenseTask = new FirebaseLicenseTask();
        firebaseLicenseTask.execute("");
    }

    /**
     * Call this method in your Fragment to start sign on.  This will flow into the onActivityResult
     * of your Fragment, where you can verify the result with the IsSignedIn call.
     *
     * @param fragment Fragment with onActivityResult to return Firebase sign on result
     */
    public static void SignOn(Fragment fragment) {
        fragment.startActivityForResult(
                AuthUI.getInstance().createSignInIntentBuilder()
                        .setAvailableProviders(GetProviders())
                        .build(), DefaultRequestCode);
    }

    /**
     * Call this method in your Activity to start sign on.  This will flow into the onActivityResult
     * of your Activity, where you can verify the result with the IsSignedIn call.
     *
     * @param activity Activity with onActivityResult to return Firebase sign on result
     */
    public static void SignOn(FragmentActivity activity) {
        activity.startActivityForResult(
                AuthUI.getInstance().createSignInIntentBuilder()
                        .setAvailableProviders(GetProviders())
                        .build(), DefaultRequestCode);
    }


    /**
     * Call this method in your Fragment to start Google sign on.  This will flow into the onActivityResult
     * of your Fragment, where you can verify the result with the IsSignedIn call.
     *
     * @param fragment Fragment with onActivityResult to return Firebase sign on result
     */
    public static void SignOnGoogle(Fragment fragment) {
        fragment.startActivityForResult(
                AuthUI.getInstance().createSignInIntentBuilder()
                        .setAvailableProviders(GetGoogleProvider())
                        .build(), DefaultRequestCode);
    }

    /**
     * Call this method in your Activity to start Google sign on.  This will flow into the onActivityResult
     * of your Activity, where you can verify the result with the IsSignedIn call.
     *
     * @param activity Activity with onActivityResult to return Firebase sign on result
     */
    public static void SignOnGoogle(FragmentActivity activity) {
        activity.startActivityForResult(
                AuthUI.getInstance().createSignInIntentBuilder()
                        .setAvailableProviders(GetGoogleProvider())
                        .build(), DefaultRequestCode);
    }

    /**
     * Call this method in your Fragment to start Apple sign on.  This will flow into the onActivityResult
     * of your Fragment, where you can verify the result with the IsSignedIn call.
     *
     * @param fragment Fragment with onActivityResult to return Firebase sign on result
     */
    public static void SignOnApple(Fragment fragment) {
        fragment.startActivityForResult(
                AuthUI.getInstance().createSignInIntentBuilder()
                        .setAvailableProviders(GetAppleProvider())
                        .build(), DefaultRequestCode);
    }

    /**
     * Call this method in your Activity to start Apple sign on.  This will flow into the onActivityResult
     * of your Activity, where you can verify the result with the IsSignedIn call.
     *
     * @param activity Activity with onActivityResult to return Firebase sign on result
     */
    public static void SignOnApple(FragmentActivity activity) {
        activity.startActivityForResult(
                AuthUI.getInstance().createSignInIntentBuilder()
                        .setAvailableProviders(GetAppleProvider())
                        .build(), DefaultRequestCode);
    }

    /**
     * Sign out of current Firebase account
     */
    @Deprecated
    public static void SignOut() {
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Sign out of current Firebase account, with a context
     *
     * @param context Context to logout with
     */
    public static void SignOut(Context context) {
        // A failure in the FirebaseUI sign-out is ignored so the FirebaseAuth sign-out below still
        // runs.
        try {
            AuthUI.getInstance().signOut(context);
        } catch (Exception e) {
        }

        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Delete the current Firebase account.  If a callback is supplied, it will be notified when complete
     *
     * @param callback optional callback to notify when done
     */
    public static void DeleteAccount(AccountDeletedCallback callback) {
        try {
            // With no signed-in user this throws before a listener is attached, so the callback is
            // never called.
            FirebaseAuth.getInstance().getCurrentUser().delete().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    FirebaseAuth.getInstance().signOut();
                }
                // Runs after failed deletions too. Callers can check IsSignedIn to tell the
                // outcomes apart, since only success signs out.
                if (callback != null) callback.onDelete();
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Offers both Google and Apple, while the two lists below offer one provider each.
     */
    private static List<AuthUI.IdpConfig> GetProviders() {
        return Arrays.asList(new AuthUI.IdpConfig.GoogleBuilder().build(),
                new AuthUI.IdpConfig.AppleBuilder().build());
    }

    private static List<AuthUI.IdpConfig> GetAppleProvider() {
        return Arrays.asList(new AuthUI.IdpConfig.AppleBuilder().build());
    }

    private static List<AuthUI.IdpConfig> GetGoogleProvider() {
        return Arrays.asList(new AuthUI.IdpConfig.GoogleBuilder().build());
    }

    /**
     * Background task whose only effect is on Preferences. Its String result is always empty.
     */
    static public class FirebaseLicenseTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return CheckLicense();
        }

        /**
         * Does nothing unless signed in. Expects delimited tokens, where the first is skipped and
         * the second decides the level.
         */
        public static String CheckLicense() {
            if (IsSignedIn()) {
                ProvisioningHttpClient phc = new ProvisioningHttpClient();
                String licenseResponse = phc.getProvisioningData(FirebaseAuth.getInstance().getCurrentUser().getUid());
                if (licenseResponse == null) return "";

                try {
                    // Each character is a separate delimiter, so commas, CR and LF all split and
                    // runs of them collapse. For example, "level,Elite\r\n" gives the tokens
                    // "level" and "Elite", which sets level 1.
                    String nl = ",\r\n";
                    StringTokenizer st = new StringTokenizer(licenseResponse, nl);

                    st.nextToken();    // key
                    String value = st.nextToken();
                    // Without a Preferences instance nothing is stored. Elite is tested first, so
                    // a value containing both words maps to 1. A value with neither word leaves
                    // the stored level unchanged.
                    if (Preferences.instance != null) {
                        if (value.toLowerCase().contains("elite")) {
                            Preferences.firebase_level = 1;
                            Preferences.instance.saveSettings();
                        } else if (value.toLowerCase().contains("plus")) {
                            Preferences.firebase_level = 2;
                            Preferences.instance.saveSettings();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return "";
        }
    }

}
