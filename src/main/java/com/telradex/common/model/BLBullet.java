/*
 * Holds one bullet's brand, model, diameter, length, weight, G1 and G7 coefficients and a 32-point
 * Mach/drag table. The no-argument constructor fills these with defaults. fromJSON starts from
 * those defaults, overwrites each field from a JSON object, and marks the bullet as using its own
 * drag table. toJSON writes the same keys back, but not selectedBC. The getters format the values
 * as text for display.
 */
package com.telradex.common.model;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLBullet {
    /**
     * These are the codes held in selectedBC; the no-argument constructor picks G1, while fromJSON
     * always picks GC.
     */
    public static final int G1 = 0;
    public static final int G7 = 1;
    public static final int GC = 10;
    /**
     * fromJSON and toJSON share these key names, so a bullet read back from toJSON output finds
     * every key it needs.
     */
    private final String kID = "ID";
    private final String kBrand = "BRAND";
    private final String kModel = "MODEL";
    private final String kBD = "BD";
    private final String kBL = "BL";
    private final String kBW = "BW";
    private final String kG1 = "G1";
    private final String kG7 = "G7";
    private final String kMach = "MACH";
    private final String kCD = "CD";
    public int id;
    public int selectedBC;
    public String brand;
    public String model;
    public float bd;
    public float bl;
    public float bw;
    public float g1;
    public float g7;
    public float [] mach;
    public float [] cd;

    public BLBullet() {
        id = 0;
        selectedBC = G1;
        brand = "Sierra";
        model = "SMK";
        bd = 0.308f;
        bl = 1.24f;
        bw = 175.0f;
        g1 = 0.475f;
        g7 = 0.243f;

        // These arrays stay at 32 entries. fromJSON copies values in by index, so a shorter stored
        // table leaves the later entries at 0, and a stored table must hold no more than 32
        // values.
        mach = new float[32];
        cd = new float[32];
    }

    public static BLBullet fromJSON(JSONObject json) {
        BLBullet bullet = new BLBullet();

        // Any missing key or non-numeric value throws JSONException, and the whole parse then
        // returns null rather than a half-filled bullet.
        try {
            bullet.id = json.getInt(bullet.kID);
            bullet.selectedBC = GC; // custom drag table
            bullet.brand = json.getString(bullet.kBrand);
            bullet.model = json.getString(bullet.kModel);
            bullet.bd = (float)json.getDouble(bullet.kBD);
            bullet.bl = (float)json.getDouble(bullet.kBL);
            bullet.bw = (float)json.getDouble(bullet.kBW);
            bullet.g1 = (float)json.getDouble(bullet.kG1);
            bullet.g7 = (float)json.getDouble(bullet.kG7);
            JSONArray array = json.getJSONArray(bullet.kMach);
            for (int i=0; i<array.length(); i++) {
                bullet.mach[i] = (float)array.getDouble(i);
            }
            array = json.getJSONArray(bullet.kCD);
            for (int i=0; i<array.length(); i++) {
                bullet.cd[i] = (float)array.getDouble(i);
            }
            return bullet;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Both arrays are written in full, trailing zeros included, so the output always holds 32
     * values per table.
     */
    public JSONObject toJSON() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put(kID, id);
            json.put(kBrand, brand);
            json.put(kModel, model);
            json.put(kBD, bd);
            json.put(kBL, bl);
            json.put(kBW, bw);
            json.put(kG1, g1);
            json.put(kG7, g7);
            JSONArray array = new JSONArray();
            for (int i=0; i<mach.length; i++) {
                array.put(mach[i]);
            }
            json.put(kMach, array);
            array = new JSONArray();
            for (int i=0; i<cd.length; i++) {
                array.put(cd[i]);
            }
            json.put(kCD, array);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getDesc() {
        // With the defaults this gives "Sierra SMK 0.308 175gr"; Locale.US keeps the decimal point
        // a dot.
        return String.format(Locale.US, "%s %s %.3f %.0fgr", brand, model, bd, bw);
    }

    public String getType() {
        return String.format(Locale.US, "%.3f", bd);
    }

    public String getBrand() {
        return brand;
    }

    public int getID() {
        return id;
    }

    public String getVendorAndBrand() {
        return brand + " " + model;
    }

    public String getCaliberAndGrains() {
        // With the defaults this gives "0.308 175gr".
        return String.format("%s %.0fgr", getType(), bw);
    }
}
