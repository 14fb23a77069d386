package com.telradex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.telradex.common.model.BLAmmoData;
import com.telradex.common.model.BulletData;
import com.telradex.common.model.BulletVersionResponse;
import com.telradex.common.model.profile.Bullet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The bullet library: the bullets shipped in R.raw.bulletlibrary, or the newer library downloaded
 * by checkForUpdate into the app's files (bulletlibrary.json), which then takes their place.
 * Lists rows for the caliber, vendor and bullet steps of the picker and finds bullets for
 * profiles. The parsed library is shared by every instance until an update replaces it.
 */
public class BulletLibrary {
    public static final String LIBRARY_FILE = "bulletlibrary.json";

    private static final String WEB_URL = "https://api.vendor.example/";
    private static final String WEB_GET_URL = "https://cdn.vendor.example";

    private static BulletData cache = null;

    private final Context context;

    public BulletLibrary(Context context) {
        this.context = context;
    }

    //region Loading
    private BulletData data() {
        synchronized (BulletLibrary.class) {
            if (cache == null) {
                cache = load();
            }
            return cache;
        }
    }

    /**
     * A downloaded library that can't be read falls back to the shipped one.
     */
    private BulletData load() {
        File file = new File(context.getFilesDir(), LIBRARY_FILE);
        if (file.exists()) {
            try {
                BulletData downloaded = BulletData.Companion.fromJsonFile(file);
                if (downloaded.getBullets() != null) {
                    return downloaded;
                }
            } catch (Exception exc) {
                Log.e("BulletLibrary", exc);
            }
        }
        try (InputStream in = context.getResources().openRawResource(R.raw.bulletlibrary)) {
            return BulletData.Companion.fromJsonString(readAll(in));
        } catch (IOException exc) {
            throw new IllegalStateException("The shipped bullet library can't be read", exc);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private List<Bullet> bullets() {
        List<Bullet> bullets = data().getBullets();
        return bullets != null ? bullets : new ArrayList<Bullet>();
    }
    //endregion

    public int getCurrentVersion() {
        return data().getFileVersion();
    }

    public String getCurrentVersionReleaseDate() {
        return data().getReleaseDate();
    }

    //region Picker rows
    /**
     * A null or empty filter matches every bullet; otherwise the caliber, brand, model or
     * description must contain it, ignoring case.
     */
    private static boolean matches(Bullet bullet, String filter) {
        if (filter == null || filter.isEmpty()) {
            return true;
        }
        String f = filter.toLowerCase(Locale.US);
        return contains(bullet.getType(), f) || contains(bullet.getBRAND(), f)
                || contains(bullet.getMODEL(), f) || contains(bullet.getDESCRIPTION(), f);
    }

    private static boolean contains(String value, String lowerFilter) {
        return value != null && value.toLowerCase(Locale.US).contains(lowerFilter);
    }

    private static String countText(int count) {
        return String.format(Locale.US, "%d %s", count, count == 1 ? "Bullet" : "Bullets");
    }

    public ArrayList<BLAmmoData> getBulletsBySize() {
        return getBulletsBySize(null);
    }

    /**
     * One row per caliber (the bullet's getType, e.g. "0.308"), smallest first, with its bullet
     * count.
     */
    public ArrayList<BLAmmoData> getBulletsBySize(String filter) {
        TreeMap<Double, String> names = new TreeMap<>();
        TreeMap<Double, Integer> counts = new TreeMap<>();
        for (Bullet bullet : bullets()) {
            if (!matches(bullet, filter)) continue;
            double key = Double.parseDouble(bullet.getType());
            names.put(key, bullet.getType());
            Integer count = counts.get(key);
            counts.put(key, count == null ? 1 : count + 1);
        }
        ArrayList<BLAmmoData> rows = new ArrayList<>();
        for (Map.Entry<Double, String> entry : names.entrySet()) {
            rows.add(new BLAmmoData(entry.getValue(), countText(counts.get(entry.getKey()))));
        }
        return rows;
    }

    public ArrayList<BLAmmoData> getBulletsByVendor(String caliber) {
        return getBulletsByVendor(caliber, null);
    }

    /**
     * One row per vendor (BRAND) with bullets of that caliber, alphabetical.
     */
    public ArrayList<BLAmmoData> getBulletsByVendor(String caliber, String filter) {
        TreeMap<String, Integer> counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Bullet bullet : bullets()) {
            if (!bullet.getType().equals(caliber) || !matches(bullet, filter)) continue;
            String brand = bullet.getBRAND() == null ? "" : bullet.getBRAND();
            Integer count = counts.get(brand);
            counts.put(brand, count == null ? 1 : count + 1);
        }
        ArrayList<BLAmmoData> rows = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            rows.add(new BLAmmoData(entry.getKey(), countText(entry.getValue())));
        }
        return rows;
    }

    public ArrayList<BLAmmoData> getBulletsByVendorAndSize(String vendor, String caliber) {
        return getBulletsByVendorAndSize(vendor, caliber, null);
    }

    /**
     * One row per bullet of that vendor and caliber, lightest first; the row's ammoID is the
     * bullet's library ID.
     */
    public ArrayList<BLAmmoData> getBulletsByVendorAndSize(String vendor, String caliber, String filter) {
        List<Bullet> found = new ArrayList<>();
        for (Bullet bullet : bullets()) {
            if (bullet.getType().equals(caliber) && vendor != null && vendor.equalsIgnoreCase(bullet.getBRAND())
                    && matches(bullet, filter)) {
                found.add(bullet);
            }
        }
        Collections.sort(found, (a, b) -> Double.compare(a.getBW(), b.getBW()));
        ArrayList<BLAmmoData> rows = new ArrayList<>();
        for (Bullet bullet : found) {
            String description = String.format(Locale.US, "%.1f gr - G1 %.3f - G7 %.3f",
                    bullet.getBW(), bullet.getG1(), bullet.getG7());
            rows.add(new BLAmmoData(bullet.getMODEL(), description, bullet.getID()));
        }
        return rows;
    }
    //endregion

    //region Lookups
    /**
     * Null when no library bullet has that ID.
     */
    public Bullet getBulletByID(int id) {
        for (Bullet bullet : bullets()) {
            if (bullet.getID() == id) {
                return bullet;
            }
        }
        return null;
    }

    /**
     * The first bullet whose diameter, weight and length all match within 0.00001, the tolerance
     * GunProfile uses to tell a library bullet from a custom one; null when none does.
     */
    public Bullet getBulletByParams(double bd, double bw, double bl) {
        for (Bullet bullet : bullets()) {
            if (Math.abs(bullet.getBD() - bd) <= 0.00001 &&
                    Math.abs(bullet.getBW() - bw) <= 0.00001 &&
                    Math.abs(bullet.getBL() - bl) <= 0.00001) {
                return bullet;
            }
        }
        return null;
    }
    //endregion

    //region Updates
    /**
     * Asks the bullet server, off the UI thread, whether a newer library exists. When the server's
     * FileVersion is above the current one the user is offered the download; a failed download
     * is always reported, a failed check only when showErrors is set.
     */
    public void checkForUpdate(final Activity activity, final boolean showErrors) {
        new Thread(() -> {
            BulletVersionResponse version = null;
            try {
                version = BulletVersionResponse.Companion.fromJsonString(
                        httpGet(WEB_URL + "api/bulletrelease/hasUpdate"));
            } catch (Exception exc) {
                Log.e("BulletLibrary", exc);
            }
            final BulletVersionResponse response = version;
            if (response == null) {
                if (showErrors) activity.runOnUiThread(() -> showUpdateError(activity));
                return;
            }
            if (response.getFileVersion() > getCurrentVersion()) {
                activity.runOnUiThread(() -> offerUpdate(activity, response));
            }
        }).start();
    }

    private void offerUpdate(final Activity activity, final BulletVersionResponse response) {
        if (activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.ct_bl_updateavailable_title)
                .setMessage(R.string.ct_bl_updateavailable_message)
                .setPositiveButton(R.string.ct_bl_updateavailable_download, (dialog, which) ->
                        new Thread(() -> {
                            if (!downloadUpdate(response)) {
                                activity.runOnUiThread(() -> showUpdateError(activity));
                            }
                        }).start())
                .setNegativeButton(R.string.ct_bl_updateavailable_notnow, null)
                .show();
    }

    private void showUpdateError(Activity activity) {
        if (activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.ct_bl_update_error_title)
                .setMessage(R.string.ct_bl_update_error_message)
                .setPositiveButton(R.string.ct_bl_update_error_ok, null)
                .show();
    }

    /**
     * Downloads the library named by the response's LinkURL; it replaces the current one only if
     * it parses and holds bullets.
     */
    private boolean downloadUpdate(BulletVersionResponse response) {
        try {
            String json = httpGet(WEB_GET_URL + "/" + response.getLinkURL());
            BulletData downloaded = BulletData.Companion.fromJsonString(json);
            if (downloaded.getBullets() == null || downloaded.getBullets().isEmpty()) {
                return false;
            }
            File file = new File(context.getFilesDir(), LIBRARY_FILE);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            synchronized (BulletLibrary.class) {
                cache = downloaded;
            }
            return true;
        } catch (Exception exc) {
            Log.e("BulletLibrary", exc);
            return false;
        }
    }

    private static String httpGet(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + address);
            }
            try (InputStream in = connection.getInputStream()) {
                return readAll(in);
            }
        } finally {
            connection.disconnect();
        }
    }
    //endregion
}
