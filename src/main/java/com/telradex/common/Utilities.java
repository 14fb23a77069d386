package com.telradex.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telradex.common.model.Profile;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * General Utility methods
 */
public class Utilities {
    /**
     * Shared handler bound to the main looper; anything posted here runs on the UI thread whatever
     * thread posts it.
     */
    public static Handler UIHandler = new Handler(Looper.getMainLooper());
    private static Toast lastToast = null;
    private static String lastToastMessage = null;

    /**
     * Walks the whole view tree depth-first. Every TextView, including subclasses such as Button
     * and EditText, also gets size 13, which setTextSize(float) reads as sp.
     */
    public static void applyCustomFont(ViewGroup vg, Typeface customTypeface){
        for(int i=0;i<vg.getChildCount();i++)
        {
            View view = vg.getChildAt(i);
            if (view instanceof ViewGroup){
                applyCustomFont((ViewGroup)view, customTypeface);
            } else if (view instanceof TextView ){
                ((TextView)view).setTypeface(customTypeface);

                ((TextView)view).setTextSize(13);
            }
        }
    }

    /**
     * Same walk as applyCustomFont, but text sizes are left as they are.
     */
    public static void applyCustomFontWithoutChangingSize(ViewGroup vg, Typeface customTypeface){
        for(int i=0;i<vg.getChildCount();i++)
        {
            View view = vg.getChildAt(i);
            if (view instanceof ViewGroup){
                applyCustomFontWithoutChangingSize((ViewGroup)view, customTypeface);
            } else if (view instanceof TextView ){
                ((TextView)view).setTypeface(customTypeface);
            }
        }
    }

    /**
     * 30 degrees per clock hour, rounded to the nearest half hour. For example 100 gives 3.33, so
     * 3.5; 355 gives 11.83, so 12. 0 gives 0, not 12.
     */
    public static double degreesToOclock(double d)
    {
        double angle = d / 30;
        double tmp = Math.floor(angle);
        double rem = angle - tmp;
        double half_hour = 0;
        if (rem < 0.25)
            half_hour = 0;
        else if ((rem >= 0.25) && (rem < 0.75))
            half_hour = 0.5;
        else
            half_hour = 1;
        return (tmp + half_hour);
    }

    /**
     * Show's an Android Toast on an external thread using an activity. Useful for communicating with user's in the background.
     * @param activity activity whose application context shows the toast
     * @param msg message to show
     */
    public static void showExternalToast(Activity activity, String msg){
        showExternalToast(activity, msg, Toast.LENGTH_SHORT);
    }

    /**
     * Can be called from any thread because the work is posted to the main looper. lastToast and
     * lastToastMessage are only touched inside that post. A null activity shows nothing.
     */
    public static void showExternalToast(Activity activity, String msg, int duration){
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity != null){
                if (lastToast != null){
                    // Repeating the current message re-shows the existing toast instead of
                    // stacking a second one. A different message cancels the old toast first.
                    if (lastToastMessage.equals(msg)){
                        lastToast.show(); // just extend the toast timeout
                        return;
                    }
                    lastToast.cancel();
                }
                lastToast = Toast.makeText(activity.getApplicationContext(), msg, duration);
                lastToastMessage = msg;
                lastToast.show();
            }
        });
    }

    /**
     * Inputs are °F, inHg and % relative humidity; the result is in feet. Air density is a dry-air
     * term plus a water-vapour term, using the specific gas constants of each in J/(kg·K). At
     * 59°F, 29.92 inHg and 0% the density is about 1.225 kg/m^3, which gives about 0 ft.
     */
    public static double calc_density_altitude(double temp, double pressure, double rel_humidity)
    {
        double temp_c = Convert.fahr2celsius(temp);
        double temp_k = temp_c + 273.15;
        double press_pa = (Convert.inhg2hpa(pressure) * 100); // Mb * 100 to get Pa

        double R = 287.058;
        double mR = 461.495;

        // Exponent for the saturation vapour pressure formula, with temperature in °C.
        double A = 7.5 * temp_c / ( 237.3 + temp_c );

        double Es = 6.1078 * Math.pow( 10.0 , A); // saturation vapor pressure (hPa)

        double E = (rel_humidity / 100.0) * Es; // vapor pressure (hPa)

        E *= 100; // Mb to Pa

        double density = ((press_pa-E)/(R*temp_k))+(E/(mR*temp_k)); // air density (kg/m^3)

        // This fit returns kilometres despite the variable name, hence the ×1000 on the next line.
        double da_meters = (44.3308 - (42.2665 * (Math.pow(density, 0.234969))));
        double da_feet = Convert.meters2feet(da_meters * 1000); // kilometers to meters
        if ((temp == 0) && (pressure == 0) && (rel_humidity == 0))
            da_feet = 0; // all-zero readings yield 0


        return da_feet; // in feet
    }

    /**
     * Inverse of calc_density_altitude. The exponent below is 1/0.234969, which undoes the power
     * applied there.
     */
    public static double calcPressure(double temp, double da_feet, double rel_humidity)
    {
        // Inputs:
        // temp in Fahr, density altitude in feet, relative humidity in %
        // Output:
        // Pressure in inHg

        double temp_c = Convert.fahr2celsius(temp);
        double temp_k = temp_c + 273.15;
        double da_m = Convert.feet2meters(da_feet);

        double R   = 287.058;
        double mR  = 461.495;

        double A = 7.5 * temp_c / ( 237.3 + temp_c );

        double Es = 6.1078 * Math.pow( 10.0 , A); // saturation VP (hPa)

        double a = rel_humidity / 100.0; // relhumidity
        double E = a * Es; // vapor pressure (hPa)

        E *= 100; // hPa to Pa

        // Solve for density

        double density = Math.pow((da_m / 1000.0 - 44.3308) / -42.2665 , 4.255880562967881);

        // Rearranges density = (P-E)/(R·T) + E/(mR·T) into P = (density - E/(mR·T))·R·T + E.
        density -= E/(mR*temp_k);
        density *= (R * temp_k);
        density += E;

        density /= 100; // Pa to hPa

        return Convert.hpa2inhg(density);
    }

    /**
     * temp in °F, relhumidity in %, altm in feet; the result is in inHg.
     */
    public static double altitudeToPressureINHG(double temp, double relhumidity, double altm)
    {
        // Constants
        final double L  = 0.0019812;           // Temperature change per foot of altitude
        final double RH = 0.378;

        double temp1 = ((temp - 32.0) * 5.0 / 9.0) ; // C
        // Each °C above 15 lowers the height by 1/0.0019812, about 505 ft. For example 25°C with
        // altm 0 gives about -5047 ft.
        double height = altm - (temp1 - 15.0) / L; // temperature-corrected altitude

        // dry air pressure (mBar)
        double b = Math.pow(1.0 - height / 145366.45, 5.255302600323726) * 29.92 * 33.8639;

        // saturation vapor pressure (hPa)
        double es = Math.pow(10.0, 7.5 * temp1 / (temp1 + 237.3)) * 6.1078;

        // vapor pressure contribution
        double c = (b + es * (relhumidity / 100.0) * RH) / 33.8639; // (inHg)

        // b is built in hPa (29.92·33.8639) and divided back by 33.8639, so c is in inHg.
        return c;
    }

    /**
     * Hash a string and return a md5 value
     * @param in String
     * @return md5 value
     */
    public static String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(in.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // The mask stops negative bytes from printing as ffffff80; the loop then pads to
                // two digits, so 0x0a becomes "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * An interrupt ends the sleep early and is only printed. The thread's interrupted status is
     * not restored.
     */
    public static void sleep(long ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports only whether an active network is connected or connecting, not whether any host is
     * reachable.
     */
    public static boolean hasInternet(Context ctx) {
        ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null) return false;

        NetworkInfo is = conMgr.getActiveNetworkInfo();
        return is != null && is.isConnectedOrConnecting();
    }

    /**
     * Hash a string to sha-256 and return hex string
     * @param value string to hash
     * @return hashed value in hex
     */
    public static String sha256(String value) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            return "";
        }

        md.update(value.getBytes());
        byte[] digest = md.digest();
        return byteArrayToHex(digest);
    }

    private static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(byte b: a)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Find views by tag
     * @param vg view group
     * @param s tag name
     * @return array of views
     */
    public static ArrayList<View> getViewsByTag(ViewGroup vg, String s) {
        ArrayList<View> list = new ArrayList<>();
        int len = vg.getChildCount();
        for(int i = 0; i < len; i++) {
            View v = vg.getChildAt(i);
            if (v instanceof ViewGroup)
                list.addAll(getViewsByTag((ViewGroup) v, s));

            Object tag = v.getTag();

            if (tag == null)
                continue;

            if (tag.equals(s))
                list.add(v);
        }
        return list;
    }

    /***
     * Will find us the next available profile name. This assumes a specific pattern and will increment the count if name is duplicate.
     * @return next profile name
     */
    public static String getNextProfileName(String format, List<Profile> profiles)
    {
        int count = 0;
        boolean keep_looking = true;
        while (keep_looking) {
            count++;
            keep_looking = false;
            // Loop profiles to see if a duplicate name exists
            for (Profile profile : profiles) {
                if (profile.pro.equals(String.format(format, count))) {
                    keep_looking = true;
                    break;
                }
            }
        }
        return String.format(format, count);
    }

    /***
     * Find out if anew profile name is a duplicate
     * @return true if duplicate
     */
    public static boolean getIsDuplicateName(String inName, String exclude_guid, List<Profile> profiles)
    {
        // Loop profiles to see if a duplicate name exists
        for (Profile profile : profiles) {
            if (!profile.guid.equals(exclude_guid)) {
                if (profile.pro.toLowerCase().equals(inName.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isNightMode(Context ctx) {
        int nightModeFlags = ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return (nightModeFlags == Configuration.UI_MODE_NIGHT_YES);
    }

    /**
     * BDX and Quantum match ignoring case; null and anything else fall through to the default key.
     */
    public static String getProfileKey(String pref, String device_name){
        if (pref != null && (pref != "")) {
            if (pref.equalsIgnoreCase("BDX")) {
                return  "<BDX_PROFILE_KEY>";
            } else
                if (pref.equalsIgnoreCase("Quantum")) {
                    return  "<QUANTUM_PROFILE_KEY>";
                }
        }
        return "<DEFAULT_PROFILE_KEY>";
    }

    /**
     * 1 gives "A" and 26 gives "Z"; 0 gives "@".
     */
    public static String intToAlpha(int inVal) {
        char return_val =  ((char) (65 - 1 + inVal));
        return String.valueOf(return_val);
    }
    /**
     * Big-endian, range 0..65535. {0x12, 0x34} gives 0x1234 = 4660.
     */
    public static int bytesToUint16(byte[] bytes) {
        if (bytes.length != 2) {
            throw new IllegalArgumentException("Byte array must be of length 2");
        }
        return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
    }
    /**
     * Convert a string byte into a java byte
     * @param byteAsString decimal byte value as text
     * @return parsed byte
     */
    public static byte convertStringToByte(String byteAsString) {
        // Decimal only, -128..127. Values outside that range, or non-numeric text, throw
        // NumberFormatException.
        return Byte.parseByte(byteAsString);
    }

    /**
     * Any non-positive input returns 0. Mils ×0.001 gives radians. 2.04545 = 3600/1760 converts
     * yd/s to mph. For example 500 yd, 2 mil and 0.8 s gives about 1 yd, 1.25 yd/s, about 2.56
     * mph.
     */
    public static double targetSpeedMPH(double rangeDistanceYards, double deflectionMils,double totalBulletTimeSeconds) {
        if ((totalBulletTimeSeconds <= 0) || (deflectionMils <= 0) || (rangeDistanceYards <= 0))
            return  0;
        // Lateral offset of the target at range (yards)
        double drop = rangeDistanceYards * Math.tan((deflectionMils * 0.001));

        // Calculate the target's speed (yd/s)
        double target_speed = (drop / totalBulletTimeSeconds);

        // Convert to MPH
        target_speed = (target_speed * 2.04545);
        return target_speed;
    }

    /**
     * Provides a well-known list of colors by index. Same index always results in same color. Simple hashing algorithm to map such colors.
     * @param index color index
     * @return color int
     */
    public static int getColorByIndex(int index) {
        // Stepping the hue by the golden-ratio fraction spreads neighbouring indexes apart; index
        // 0 gives hue 0.
        final double GOLDEN_RATIO = 0.618033988749895;
        return Color.HSVToColor(new float[]{
                (float) ((index * GOLDEN_RATIO % 1) * 360), 0.8f, 0.9f});
    }

    /**
     * Returns null when the folder cannot be created, so callers must check.
     */
    public static File commonDocumentDirPath(Context context, String FolderName) {
        File dir = null;
        // Public documents directory on Android 11+, app-specific external files directory otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/" + FolderName);
        else
            dir = new File(context.getExternalFilesDir(null) + "/" + FolderName);
        if (!dir.exists()) {
            if (!dir.mkdirs()) { return null; }
        }
        return dir;
    }

    /**
     * Runs logcat -t numLines. Any failure is appended to the text returned instead of thrown.
     */
    public static String getLogcat(int numLines) {
        StringBuilder logBuilder = new StringBuilder();
        Process process = null;

        try {
            // Construct the command
            process = new ProcessBuilder("logcat", "-t", String.valueOf(numLines)).start();
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {

                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    logBuilder.append(line).append("\n");
                }
            }
        } catch (Exception e) {
            logBuilder.append("Error retrieving logs: ").append(e.getMessage());
        } finally {
            if (process != null)
                process.destroy();
        }

        return logBuilder.toString();
    }

    /**
     * Convert a uint16 to byte array with length 2, big-endian
     * @param value a int with uint16 data.
     * @return byte array of length 2 in big-endian
     */
    public static byte[] uint16ToBytes(int value) {
        // Only the low 16 bits are kept: 0x12345 gives {0x23, 0x45}.
        return new byte[] {
                (byte) ((value >> 8) & 0xFF), // MSB
                (byte) (value & 0xFF)         // LSB
        };
    }

    /**
     * Convert 2 bytes into uint16 (big-endian)
     * @param high MSB
     * @param low LSB
     * @return int with uint16 data.
     */
    public static int bytesToUint16(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    /**
     * Normalize the wind direction
     * @param windDirInDegrees - Compass heading from a magnetic compass (no declination)
     * @param windDirInDegreesRelativeTo0Deg  - Wind direction relative to 0 degrees ahead
     * @return - The direction the wind is coming from/blowing towards adjusted for heading
     */
    public static double calculateWindDirectionFromRelative(double windDirInDegrees, double windDirInDegreesRelativeTo0Deg) {
        // Java % keeps the sign, so negative inputs stay negative here. For example 10 and 30 give
        // -20, then 340. 350 and 20 give 330.
        windDirInDegrees = windDirInDegrees % 360;
        windDirInDegreesRelativeTo0Deg = windDirInDegreesRelativeTo0Deg % 360;

        double normalizedWindDirection = windDirInDegrees - windDirInDegreesRelativeTo0Deg;

        // Ensure the result is between 0 and 360
        if (normalizedWindDirection < 0)
            normalizedWindDirection += 360.0;

        // Round down to 0 degrees if the result is exactly 360
        normalizedWindDirection = normalizedWindDirection % 360;

        return normalizedWindDirection;
    }

    /**
     * Bounds are inclusive.
     */
    public static boolean checkPressureBounds(double value)
    {
        return (value >= 12) && (value <= 32); // inches of mercury
    }
    public static boolean checkTemperatureBounds(double value)
    {
        return (value <= 150) && (value >= -40); // F
    }
    public static boolean checkWindSpeedBounds(double value)
    {
        return (value >= 0) && (value <= 50); // MPH
    }

    /**
     * Convert a clock angle to degrees
     * @param clock angle
     * @return degrees
     */
    public static double clock2Deg(double clock) {
        // 3 gives 90. Anything over 359, so 12 as well as 11.99, becomes 0.
        double deg = clock * 30.0;
        if (deg > 359)
            deg = 0; // map 12 o'clock to 0 degrees
        return deg;
    }

    /**
     * AES-128 in CBC mode with PKCS5 padding. The output is padded to the next multiple of 16, so
     * 16 bytes in gives 32 out. A wrong size or any exception returns null.
     */
    public static byte[] encrypt(byte[] data, byte[] aesKey, byte[] aesIV) {
        try {
            // Validate key and IV lengths (both must be 16 bytes)
            if (aesKey.length != 16 || aesIV.length != 16) {
                System.out.println("Invalid key or IV size");
                return null;
            }

            // Create cipher
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(aesIV);

            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);

            // Encrypt data
            return cipher.doFinal(data);
        } catch (Exception e) {
            System.out.println("Encryption failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * NaN and Infinity are written instead of throwing, and parsing accepts lenient JSON.
     */
    public static Gson safeGson(){
        return new GsonBuilder()
                .serializeSpecialFloatingPointValues()
                .setLenient()
                .create();
    }

    /**
     * Strip illegal characters from a profile name, only letters, numbers & space
     * @param profileName name to clean
     * @return cleaned name
     */
    public static String cleanProfileName(String profileName) {
        // Use regex to replace any character that is not a letter, number, or space
        return profileName.replaceAll("[^A-Za-z0-9 ]", "");
    }
}
