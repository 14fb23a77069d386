/*
 * Holds one rifle-and-bullet ballistic profile as public fields and converts it to and from
 * several encodings: a positional JSON array for storage, colon-prefixed comma-separated commands
 * for a Bluetooth device, a keyed QR string built from the same commands, and an MD5 checksum of
 * the JSON text. Each writer and its reader depend on the same fixed field order, so adding or
 * moving a field means changing both sides together. Muzzle velocity comes from an override kept
 * in the meta map, from interpolation in the six-row temperature table mv_temp, or from mv, in
 * that order of preference. Stability factor, compromised BC, suggested twist and automatic bullet
 * length are derived from the same fields.
 */
package com.telradex.common.model;

import com.telradex.common.ABCore;
import com.telradex.common.BulletLibrary;
import com.telradex.common.PreferencesManager;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.core.SolverService;
import com.telradex.common.model.profile.Bullet;
import com.telradex.common.qr.QRCode;
import com.telradex.common.units.FieldGrabber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GunProfile extends Profile {
    /**
     * Codes stored in dc. getBallisticCoefficientString sends bc only for G1 and G7, and
     * bulletName switches DC_CUSTOM back to G1 when the bullet no longer matches its library
     * entry.
     */
    public static final int DC_G1 = 0,
            DC_G7 = 1,
            DC_CUSTOM = 10;
    /**
     * Marks a profile that is not tied to a library bullet. bulletName tests ammo_id against the
     * literal -1, so this value has to stay -1.
     */
    public static int CUSTOM_AMMO = -1;
    public static String CUSTOM_BULLET = "Custom";
    // Dimension Constants
    public static int MVTEMPS = 6,
            DCPTS = 32,
            DSFS = 6;
    /**
     * Key under which setOverrideMV stores an ABMetaDouble as JSON text. getOverrideMV reads 0
     * when the key is absent, and 0 means no override.
     */
    public String METAKEY_OVERRIDEMV = "OVERRIDEMV";
    /**
     * Ranges enforced by validate: bd in (0, 2], bw in (0, 2000], bc in [0, 2], bl in (0, 10], mv
     * in [200, 4500], bt in [-30, 30], zr in [0, 8000], shi, zo and zh in [-50, 50], and ssfV and
     * ssfH in [0.5, 2].
     */
    public double bd, bw, bc, bl, mv, bt, zr, shi, ssfV, ssfH, zo, zh;
    /**
     * Parallel arrays of length DSFS: vl[i] is a velocity and dsf[i] is the factor paired with it.
     * An unused slot holds velocity 0 and factor 1, and setDSF fills slot 0 from the solver.
     */
    public double[] dsf, vl;
    //first array is temp, second is mv
    public double[][] mv_temp;
    /**
     * Only scopeID and reticleID are stored in the JSON array. JSONToProfile overwrites scope and
     * reticle with fixed text rather than restoring them.
     */
    public String pro_ammo, scope, reticle;
    /**
     * validate treats 0 in ztemp, zpress and case_temp as "not entered" and skips their range
     * checks. zhum must lie in 0 to 100.
     */
    public double ztemp, zpress, zhum, case_temp;
    public boolean bl_auto;
    /**
     * sightinconditions is stored as a JSON boolean, but it travels as 1 or 0 in the device
     * profile command.
     */
    public boolean sightinconditions, shouldSync;

    public int ammo_id, library_id;
    public String scopeFamily;

    public String image;
    /**
     * String-to-string map that is written into the JSON array as one nested JSON text. It carries
     * the muzzle velocity override and the MVTEMP_ENABLED flag, and equals compares it entry by
     * entry.
     */
    public HashMap<String, String> meta;
    /**
     * Defaults to 1 in the constructor. validate checks it only when KEY_CDF is requested by name.
     */
    public double cdf;
    public boolean isInGraph;
    public int graphColor;
    public int sd, scopeID, reticleID, dc, scopeFamilyID;
    /**
     * DCPTS rows of {mach, cd}: column 0 is written by ApplyDragCurve from the mach array and by
     * the AM command, and column 1 from the cd array and by the AC command.
     */
    public double[][] DC;
    public String KEY_BD = "BD", KEY_BW = "BW", KEY_BC = "BC", KEY_BL = "BL";

    public String KEY_MV = "MV", KEY_BT = "BT", KEY_ZR = "ZR", KEY_ZH = "ZH", KEY_ZO = "ZO";

    public String KEY_SHI = "SHI", KEY_SSFV = "SSFV", KEY_SSFH = "SSFH";
    public String KEY_ZTEMP = "ZTEMP", KEY_ZPRES = "ZPRES", KEY_ZHUM = "ZHUM", KEY_MVTEMP = "MVTEMP", KEY_CASETEMP = "CASETEMP", KEY_CDF = "CDF";

    /**
     * Second key applied by toQrCodeString and fromQrCode in addition to the caller's key.
     * setDecodeKey replaces it.
     */
    private String privateKey;
    /**
     * meta entry holding "1" when the temperature table should be used and "0" otherwise.
     */
    public final String META_KEY_USE_MVTEMP = "MVTEMP_ENABLED";

    public GunProfile() {
        super();
        ammo_id = CUSTOM_AMMO;
        library_id = 0;
        meta = new HashMap<String, String>();
        cdf = 1;
        isInGraph = false;
        graphColor = 0;
        bl_auto = false;
        privateKey = "QR_PRIVATE_KEY_PLACEHOLDER";
        // Array sizes come from the static dimension constants. The loops below and the JSON
        // layout assume these sizes stay unchanged after construction.
        DC = new double[DCPTS][2];
        dsf = new double[DSFS];
        vl = new double[DSFS];
        mv_temp = new double[2][MVTEMPS];
        // A factor of 1 with velocity 0 is the empty-slot pattern that hasDSF, setDSF and clearDSF
        // all rely on.
        for (int i = 0; i < DSFS; i++) {
            dsf[i] = 1.0;  //defaults of 1, 0
            vl[i] = 0;
        }
        // Both columns start as (i + 1) / 1000, giving row 0 = {0.001, 0.001} up to row 31 =
        // {0.032, 0.032}, until ApplyDragCurve or an imported table replaces them.
        for (int i = 0; i < DCPTS; i++) {
            DC[i][0] = (double) (i + 1) / 1000.0;
            DC[i][1] = (double) (i + 1) / 1000.0;
        }
        bd = 0.308;
        bl = 1.240;
        bw = 175;
        bt = 10.0;
        bc = 0.475;
        mv = 2600;
        sd = 1;
        dc = DC_G1;
        // zr here, and shi below when dimension units are 2, come from FieldGrabber.GetValue
        // rather than literals, so their stored defaults depend on that class.
        zr = FieldGrabber.GetValue(100.0, 7);
        shi = 2.00;
        ztemp = 59;
        zpress = 29.92f;
        zhum = 0;
        if (PreferencesManager.getInstance().getDimUnits() == 2) {
            shi = FieldGrabber.GetValue(5.0, 8);
        }
        // An all-zero table means "no table": getMV(double), hasMVTemp and abmInterpolateMv all
        // judge this from zero entries.
        mv_temp[0][0] = 0;
        mv_temp[0][1] = 0;
        mv_temp[0][2] = 0;
        mv_temp[0][3] = 0;
        mv_temp[0][4] = 0;
        mv_temp[0][5] = 0;
        mv_temp[1][0] = 0;
        mv_temp[1][1] = 0;
        mv_temp[1][2] = 0;
        mv_temp[1][3] = 0;
        mv_temp[1][4] = 0;
        mv_temp[1][5] = 0;
        scopeFamilyID = 0;
        scopeID = 0;
        reticleID = 0;
        pro = "User Gun";
        pro_ammo = "";
        notes = "";
        scope = "";
        reticle = "";
        ssfV = 1.0;
        ssfH = 1.0;
    }

    /**
     * Returns the stored zero range unchanged.
     */
    @Override
    public double GetZR() {
        return zr;
    }

    /**
     * Copies the library bullet's drag table into DC. Both arrays from the bullet must hold at
     * least DCPTS entries.
     */
    public void ApplyDragCurve(Bullet bullet) {
        double[] cd, mach;
        cd = bullet.getCD();
        mach = bullet.getMACH();
        ApplyDragCurve(cd, mach);
    }

    /**
     * Overwrites DC in place, row by row. Arrays shorter than DCPTS throw
     * ArrayIndexOutOfBoundsException partway through, and entries beyond DCPTS are ignored.
     */
    public void ApplyDragCurve(double[] cd, double[] mach) {
        for (int i = 0; i < DCPTS; i++) {
            DC[i][0] = mach[i];
            DC[i][1] = cd[i];
        }
    }

    /**
     * Writes a flat array of 120 entries. Indices 0 to 11 are scalars, DC row i column j sits at
     * 12 + 2i + j (12 to 75), dsf at 76 to 81, vl at 82 to 87, mv_temp temperatures at 88 to 93
     * and velocities at 94 to 99, then scopeUnits through cdf at 100 to 119. JSONToProfile reads
     * by these same positions.
     */
    @Override
    public String ProfileToJson() {
        int i, j, n;

        JSONArray j_prof = new JSONArray();
        try {
            i = 0;
            j_prof.put(i++, bd);
            j_prof.put(i++, bl);
            j_prof.put(i++, bw);
            j_prof.put(i++, bt);
            j_prof.put(i++, sd);
            j_prof.put(i++, dc);
            j_prof.put(i++, bc);
            j_prof.put(i++, mv);
            j_prof.put(i++, zr);
            j_prof.put(i++, shi);
            j_prof.put(i++, zo);
            j_prof.put(i++, zh);
            // n is 12 here, the index where the DC pairs begin.
            n = i;
            for (i = 0; i < DCPTS; i++) {
                for (j = 0; j < 2; j++)
                    j_prof.put(i * 2 + j + n, DC[i][j]);
            }
            // After the loop i equals DCPTS, so this gives 32 * 2 + 12 = 76, the first dsf index.
            i = i * 2 + n;
            for (j = 0; j < DSFS; j++)
                j_prof.put(j + i, dsf[j]);
            i += DSFS;
            for (j = 0; j < DSFS; j++)
                j_prof.put(j + i, vl[j]);
            // j equals DSFS after the vl loop, so j becomes 6 + 82 = 88, the first mv_temp index.
            j += i;
            //TODO add separator check for now implicit if deserializer is done same
            for (i = 0; i < 2; i++) {
                for (n = 0; n < MVTEMPS; n++) {
                    j_prof.put(j, mv_temp[i][n]);
                    j++;
                }
            }
            j_prof.put(j++, scopeUnits);
            j_prof.put(j++, scopeFamilyID);
            j_prof.put(j++, scopeID);
            j_prof.put(j++, reticleID);
            j_prof.put(j++, pro);
            j_prof.put(j++, pro_ammo);
            j_prof.put(j++, ssfV);
            j_prof.put(j++, ssfH);
            j_prof.put(j++, ammo_id);
            j_prof.put(j++, notes);
            j_prof.put(j++, library_id);
            j_prof.put(j++, ztemp);
            j_prof.put(j++, zpress);
            j_prof.put(j++, sightinconditions);
            j_prof.put(j++, image);
            j_prof.put(j++, guid);
            j_prof.put(j++, zhum);
            j_prof.put(j++, profileId);
            // meta is stored as JSON text inside the array rather than as a nested object.
            // JSONToProfile reads it back with getString and jsonToHashMap.
            JSONObject jMetadata = new JSONObject(meta);
            j_prof.put(j++, jMetadata.toString());
            j_prof.put(j++, cdf);
            return j_prof.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads positions 0 to 107 unconditionally. A shorter or mistyped array throws JSONException,
     * which is caught and printed, leaving the fields already read changed and the rest as they
     * were. Entries from 108 on are each read only if the array reaches that far, so shorter
     * arrays still load and the missing fields keep their current values.
     */
    @Override
    public void JSONToProfile(String prof_data) {
        int i, j;
        int cur_pos;
        try {
            JSONArray j_prof = new JSONArray(prof_data);
            i = 0;
            bd = j_prof.getDouble(i++);
            bl = j_prof.getDouble(i++);
            bw = j_prof.getDouble(i++);
            bt = j_prof.getDouble(i++);
            sd = j_prof.getInt(i++);
            dc = j_prof.getInt(i++);
            bc = j_prof.getDouble(i++);
            mv = j_prof.getDouble(i++);
            zr = j_prof.getDouble(i++);
            shi = j_prof.getDouble(i++);
            zo = j_prof.getDouble(i++);
            zh = j_prof.getDouble(i++);
            // cur_pos is 12, the same DC start offset the writer uses.
            cur_pos = i;

            for (i = 0; i < DCPTS; i++) {
                for (j = 0; j < 2; j++)
                    DC[i][j] = j_prof.getDouble(i * 2 + j + cur_pos);
            }
            i = i * 2 + cur_pos;
            for (j = 0; j < DSFS; j++)
                dsf[j] = j_prof.getDouble(j + i);
            i += DSFS;
            for (j = 0; j < DSFS; j++)
                vl[j] = j_prof.getDouble(j + i);
            // j becomes 88, where the twelve mv_temp values begin: six temperatures, then six
            // velocities.
            j += i;
            //TODO loop over mv temp profiles
            //for now using implicit knoweledge
            for (i = 0; i < 2; i++) {
                // cur_pos is reused here as the column index into mv_temp.
                for (cur_pos = 0; cur_pos < MVTEMPS; cur_pos++) {
                    mv_temp[i][cur_pos] = j_prof.getDouble(j);
                    j++;
                }
            }
            // i is 100 here, matching the writer's position for scopeUnits.
            i = j;
            scopeUnits = j_prof.getInt(i++);
            scopeFamilyID = j_prof.getInt(i++);
            scopeFamily = "scopeFamilyID";
            scopeID = j_prof.getInt(i++);
            scope = "null";
            reticleID = j_prof.getInt(i++);
            reticle = "null";
            pro = j_prof.getString(i++);
            pro_ammo = j_prof.getString(i++);
            ssfV = j_prof.getDouble(i++);
            ssfH = j_prof.getDouble(i++);

            // Each remaining field is optional and must keep the writer's order, because a field
            // is reached only if every earlier one was present.
            if (j_prof.length() > i) {
                ammo_id = j_prof.getInt(i++);
            }
            if (j_prof.length() > i) {
                notes = j_prof.getString(i++);
            }
            if (j_prof.length() > i) {
                library_id = j_prof.getInt(i++);
            }
            if (j_prof.length() > i) {
                ztemp = j_prof.getDouble(i++);
            }
            if (j_prof.length() > i) {
                zpress = j_prof.getDouble(i++);
            }
            if (j_prof.length() > i) {
                sightinconditions = j_prof.getBoolean(i++);
            }
            if (j_prof.length() > i) {
                image = j_prof.getString(i++);
            }
            if (j_prof.length() > i) {
                guid = j_prof.getString(i++);
            }
            if (j_prof.length() > i) {
                zhum = j_prof.getDouble(i++);
            }
            if (j_prof.length() > i) {
                profileId = j_prof.getInt(i++);
            }
            if (j_prof.length() > i) {
                meta = jsonToHashMap(j_prof.getString(i++));
            }
            if (j_prof.length() > i) {
                // cdf is the last field, so the index is not advanced.
                cdf = j_prof.getDouble(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each top-level key and its string value into a new map. On a parse failure the trace
     * is printed and whatever was added so far is returned, so bad input yields an empty or
     * partial map rather than null.
     */
    public static HashMap<String, String> jsonToHashMap(String profJsonData) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            JSONObject jObject = new JSONObject(profJsonData);
            Iterator<?> keys = jObject.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String value = jObject.getString(key);
                map.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Compares the name, the scalar fields with exact ==, the twelve mv_temp cells and the meta
     * map. DC, dsf, vl, guid, notes, scopeUnits, scope and family ids, and image do not take part.
     * pro must be non-null on this object.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof GunProfile))
            return false;
        GunProfile op = (GunProfile) other;
        return pro.equals(op.pro) && bd == op.bd && bl == op.bl && bw == op.bw && bt == op.bt && sd == op.sd
                && dc == op.dc && bc == op.bc && mv == op.mv && zr == op.zr && shi == op.shi && zo == op.zo
                && zh == op.zh && ssfV == op.ssfV && ssfH == op.ssfH && zpress == op.zpress && ztemp == op.ztemp
                && zhum == op.zhum && ammo_id == op.ammo_id && reticleID == op.reticleID &&
                sightinconditions == op.sightinconditions && cdf == op.cdf
                && mv_temp[0][0] == op.mv_temp[0][0] && mv_temp[0][1] == op.mv_temp[0][1]
                && mv_temp[0][2] == op.mv_temp[0][2] && mv_temp[0][3] == op.mv_temp[0][3] &&
                mv_temp[0][4] == op.mv_temp[0][4]
                && mv_temp[0][5] == op.mv_temp[0][5] && mv_temp[1][0] == op.mv_temp[1][0] &&
                mv_temp[1][1] == op.mv_temp[1][1]
                && mv_temp[1][2] == op.mv_temp[1][2] && mv_temp[1][3] == op.mv_temp[1][3] &&
                mv_temp[1][4] == op.mv_temp[1][4]
                && mv_temp[1][5] == op.mv_temp[1][5]
                && meta.equals(op.meta);
    }

    /**
     * Copies every field from another GunProfile; any other Profile type throws
     * ClassCastException. The arrays and the meta map are taken by reference, so both profiles
     * then share them. profileId is not copied.
     */
    @Override
    public void update(Profile updateProfile) {
        GunProfile updateGunProfile = (GunProfile) updateProfile;

        this.guid = updateProfile.guid;
        this.pro = updateGunProfile.pro;
        this.bd = updateGunProfile.bd;
        this.bl = updateGunProfile.bl;
        this.bw = updateGunProfile.bw;
        this.bt = updateGunProfile.bt;
        this.sd = updateGunProfile.sd;
        this.dc = updateGunProfile.dc;
        this.bc = updateGunProfile.bc;
        this.mv = updateGunProfile.mv;
        this.zr = updateGunProfile.zr;
        this.shi = updateGunProfile.shi;

        this.DC = updateGunProfile.DC;
        this.dsf = updateGunProfile.dsf;
        this.vl = updateGunProfile.vl;
        this.mv_temp = updateGunProfile.mv_temp;

        this.zo = updateGunProfile.zo;
        this.zh = updateGunProfile.zh;

        this.scopeUnits = updateGunProfile.scopeUnits;
        this.scopeFamilyID = updateGunProfile.scopeFamilyID;
        this.scopeFamily = updateGunProfile.scopeFamily;
        this.scopeID = updateGunProfile.scopeID;
        this.scope = updateGunProfile.scope;
        this.reticleID = updateGunProfile.reticleID;
        this.reticle = updateGunProfile.reticle;

        this.ssfV = updateGunProfile.ssfV;
        this.ssfH = updateGunProfile.ssfH;

        this.pro_ammo = updateGunProfile.pro_ammo;
        this.ammo_id = updateGunProfile.ammo_id;

        this.notes = updateGunProfile.notes;
        this.library_id = updateGunProfile.library_id;

        this.ztemp = updateGunProfile.ztemp;
        this.zpress = updateGunProfile.zpress;
        this.sightinconditions = updateGunProfile.sightinconditions;

        this.image = updateGunProfile.image;
        this.zhum = updateGunProfile.zhum;

        this.meta = updateGunProfile.meta;
        this.cdf = updateGunProfile.cdf;

        // Pairs the two table rows column by column so that temperature and velocity move together
        // while sorting.
        List<MVTempRow> MVTempRows = new ArrayList<MVTempRow>();
        if (mv_temp.length > 0 && mv_temp[0].length > 0) {
            for (int x = 0; x < mv_temp[0].length; x++) {
                MVTempRows.add(new MVTempRow(mv_temp[0][x], mv_temp[1][x]));
            }
            // Rows with MV 0 go last and the rest are ordered by falling temperature. For example,
            // temps {40, 90, 0} with MVs {2600, 2700, 0} become {90, 40, 0} with {2700, 2600, 0},
            // the descending order abmInterpolateMv expects.
            Collections.sort(MVTempRows, new Comparator<MVTempRow>() {
                @Override
                public int compare(MVTempRow mvTempRow, MVTempRow t1) {
                    if (mvTempRow.MVFps == 0)
                        return 1;
                    if (t1.MVFps == 0)
                        return -1;
                    if (mvTempRow.TempF < t1.TempF)
                        return 1;
                    else if (mvTempRow.TempF > t1.TempF)
                        return -1;
                    else
                        return 0;
                }
            });
            // Writes the sorted rows back in place. Because mv_temp is the same array object as
            // the source's, the source profile's table is reordered as well.
            for (int x = 0; x < mv_temp[0].length; x++) {
                MVTempRow mvTempRow = MVTempRows.get(x);
                mv_temp[0][x] = mvTempRow.TempF;
                mv_temp[1][x] = mvTempRow.MVFps;
            }
        }

    }

    /**
     * Checks every field, the same as passing null to validate(String).
     */
    @Override
    public ValidationSummary validate() {
        return validate(null);
    }

    /**
     * Starts from the base class summary and adds one error per failing field, keyed by that
     * field's KEY_ string. A check runs when field is null or is the very same String object as
     * the key, because == compares references; callers should pass this profile's KEY_ field, not
     * an equal string built elsewhere.
     */
    public ValidationSummary validate(String field) {
        ValidationSummary summary = super.validate();

        if (field == KEY_BD || field == null) {
            if (bd <= 0 || bd > 2) {
                summary.getErrors().put(KEY_BD, new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_bd"), 0, 2, 1));
                summary.setValid(false);
            }
        }

        if (field == KEY_BW || field == null) {
            if (bw <= 0 || bw > 2000) {
                summary.getErrors().put(KEY_BW, new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_bw"), 0, 2000, 2));
                summary.setValid(false);
            }
        }

        if (field == KEY_BC || field == null) {
            if (bc < 0 || bc > 2) {
                summary.getErrors().put(KEY_BC, new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_bc"), 0, 2, 13));
                summary.setValid(false);
            }
        }

        if (field == KEY_BL || field == null) {
            if (bl <= 0 || bl > 10) {
                summary.getErrors().put(KEY_BL, new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_bl"), 0, 10, 8));
                summary.setValid(false);
            }
        }

        if (field == KEY_MV || field == null) {
            if (mv < 200 || mv > 4500) {
                summary.getErrors().put(KEY_MV, new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_mv"), 200, 4500, 9));
                summary.setValid(false);
            }
        }

        if (field == KEY_BT || field == null) {
            if (bt < -30 || bt > 30) {
                summary.getErrors().put(KEY_BT, new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_bt"), -30, 30, 18));
                summary.setValid(false);
            }
        }

        if (field == KEY_ZR || field == null) {
            if (zr < 0 || zr > 8000) {
                summary.getErrors().put(KEY_ZR, new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_zr"), 0, 8000, 7));
                summary.setValid(false);
            }
        }

        if (field == KEY_ZH || field == null) {
            if (zh < -50 || zh > 50) {
                summary.getErrors().put(KEY_ZH, new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_zh"), -50, 50, 27));
                summary.setValid(false);
            }
        }

        if (field == KEY_ZO || field == null) {
            if (zo < -50 || zo > 50) {
                summary.getErrors().put(KEY_ZO, new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_zo"), -50, 50, 8));
                summary.setValid(false);
            }
        }

        if (field == KEY_SHI || field == null) {
            if (shi < -50 || shi > 50) {
                summary.getErrors().put(KEY_SHI, new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_shi"), -50, 50, 8));
                summary.setValid(false);
            }
        }

        if (field == KEY_SSFV || field == null) {
            if (ssfV < 0.5 || ssfV > 2) {
                summary.getErrors().put(KEY_SSFV, new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_ssfv"), 0.5, 2, 0));
                summary.setValid(false);
            }
        }

        if (field == KEY_SSFH || field == null) {
            if (ssfH < 0.5 || ssfH > 2) {
                summary.getErrors().put(KEY_SSFH, new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_ssfh"), 0.5, 2, 0));
                summary.setValid(false);
            }
        }

        if (field == KEY_ZTEMP || field == null) {
            // A zero temperature counts as unset and passes. For example, ztemp = 0 is accepted
            // and ztemp = -70 is rejected.
            if (ztemp != 0 && (ztemp < -60 || ztemp > 180)) {
                summary.getErrors().put(KEY_ZTEMP, new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_ztemp"), -60, 180, 3));
                summary.setValid(false);
            }
        }
        if (field == KEY_ZPRES || field == null) {
            // A pressure of 0 also counts as unset. Otherwise the value must lie between 13.76 and
            // 32.
            if (zpress != 0 && (zpress < 13.76 || zpress > 32)) {
                summary.getErrors().put(KEY_ZPRES, new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_zpress"), 13.76, 32, 10));
                summary.setValid(false);
            }
        }
        if (field == KEY_ZHUM || field == null) {
            if (zhum < 0 || zhum > 100) {
                summary.getErrors().put(KEY_ZHUM, new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("humidity"), 0, 100, 11));
                summary.setValid(false);
            }
        }

        // Each table cell gets its own error key, for example "mvtemp[1][2]" for the third
        // velocity. An all-zero table passes because 0 is inside both ranges.
        if (field == KEY_MVTEMP || field == null) {
            for (int x = 0; x < MVTEMPS; x++) {

                if (mv_temp[1][x] < 0 || mv_temp[1][x] > 4500) {
                    summary.getErrors().put(String.format(Locale.US, "mvtemp[1][%d]", x), new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_mvtemp_mv"), 0, 4500, 9));
                    summary.setValid(false);
                }
                if (mv_temp[0][x] < -60 || mv_temp[0][x] > 180) {
                    summary.getErrors().put(String.format(Locale.US, "mvtemp[0][%d]", x), new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_mvtemp_temp"), -60, 180, 9));
                    summary.setValid(false);
                }
            }
        }

        if (field == KEY_CASETEMP || field == null) {
            // Same unset-zero rule as ztemp. The message is a fixed English string rather than one
            // from LanguageHandler.
            if (case_temp != 0 && (case_temp < -60 || case_temp > 180)) {
                summary.getErrors().put(KEY_CASETEMP, new ValidationError(ERROR_OUTOFRANGE, "Case temperature is out of range.", -60, 180, 3));
                summary.setValid(false);
            }
        }
        // Unlike the checks above, the custom drag factor is checked only when asked for by name,
        // and here the key is compared with equals, so any equal string works.
        if (field != null) {
            if (field.equals(KEY_CDF)) {
                if (cdf != 0 && (cdf < 0 || cdf > 20)) {
                    summary.getErrors().put(KEY_CDF, new ValidationError(ERROR_OUTOFRANGE, "Custom Drag Factor is out of range.", 0, 20, 46));
                    summary.setValid(false);
                }
            }
        }

        return summary;
    }

    /**
     * Builds the copy through the constructor, so the defaults and the preferences lookup run
     * first, then copies fields over. DC, dsf, vl, mv_temp and meta are shared with this profile
     * rather than duplicated, and profileId is not copied.
     */
    @Override
    public Profile copy() {
        GunProfile newProfile = new GunProfile();
        newProfile.guid = this.guid;
        newProfile.pro = this.pro;
        newProfile.bd = this.bd;
        newProfile.bl = this.bl;
        newProfile.bw = this.bw;
        newProfile.bt = this.bt;
        newProfile.sd = this.sd;
        newProfile.dc = this.dc;
        newProfile.bc = this.bc;
        newProfile.mv = this.mv;
        newProfile.zr = this.zr;
        newProfile.shi = this.shi;

        newProfile.DC = this.DC;
        newProfile.dsf = this.dsf;
        newProfile.vl = this.vl;
        newProfile.mv_temp = this.mv_temp;

        newProfile.zo = this.zo;
        newProfile.zh = this.zh;

        newProfile.scopeUnits = this.scopeUnits;
        newProfile.scopeFamilyID = this.scopeFamilyID;
        newProfile.scopeFamily = this.scopeFamily;
        newProfile.scopeID = this.scopeID;
        newProfile.scope = this.scope;
        newProfile.reticleID = this.reticleID;
        newProfile.reticle = this.reticle;

        newProfile.ssfV = this.ssfV;
        newProfile.ssfH = this.ssfH;

        newProfile.pro_ammo = this.pro_ammo;
        newProfile.ammo_id = this.ammo_id;

        newProfile.notes = this.notes;
        newProfile.library_id = this.library_id;

        newProfile.ztemp = this.ztemp;
        newProfile.zpress = this.zpress;
        newProfile.zhum = this.zhum;
        newProfile.sightinconditions = this.sightinconditions;

        newProfile.image = this.image;

        newProfile.meta = this.meta;
        newProfile.cdf = this.cdf;

        return newProfile;
    }

    /**
     * Returns 0 when no override is stored; otherwise it parses the stored JSON with
     * ABMetaDouble.fromJson.
     */
    public double getOverrideMV() {
        double overrideMV = 0;
        String overrideMVJson = meta.get(METAKEY_OVERRIDEMV);
        if (overrideMVJson != null) {
            ABMetaDouble abmd = ABMetaDouble.fromJson(overrideMVJson);
            overrideMV = abmd.getValue();
        }
        return overrideMV;
    }

    /**
     * With a non-null argument, stores it as JSON in meta. With null, the override is removed,
     * after first moving it into mv if mv is out of range. For example, mv = 0 with an override of
     * 2750 leaves mv = 2750; with no override stored, mv becomes 0.
     */
    public void setOverrideMV(ABMetaDouble overrideABMMV) {
        if (overrideABMMV == null) {
            if (this.mv < 200 || this.mv > 4500) {
                // fall back to the override value if the stored muzzle velocity is out of range
                this.mv = getOverrideMV();
            }
            meta.remove(METAKEY_OVERRIDEMV);
        } else {
            meta.put(METAKEY_OVERRIDEMV, overrideABMMV.toJson());
        }
    }

    /**
     * A non-zero override takes precedence over mv. The temperature table is not consulted here.
     */
    public double getMV() {
        double myMV = 0;
        double myOverrideMV = getOverrideMV();
        if (myOverrideMV != 0) {
            myMV = myOverrideMV;
        } else {
            myMV = mv;
        }
        return myMV;
    }

    /**
     * Order of precedence: a non-zero override, then the temperature table if its first row is not
     * all zero, then mv. The useMVTemp flag is not consulted here.
     */
    public double getMV(double temperature) {
        double myMV = 0;
        double myOverrideMV = getOverrideMV();
        if (myOverrideMV != 0) {
            myMV = myOverrideMV;
        } else {
            // The table counts as present when either the first temperature or the first velocity
            // is non-zero, a looser test than hasMVTemp.
            boolean hasMVTemp = (mv_temp[0][0] == 0 && mv_temp[1][0] == 0) == false;
            if (hasMVTemp) {
                myMV = abmInterpolateMv(temperature);
            } else {
                myMV = mv;
            }
        }
        return myMV;
    }

    //mv in fps, temp in F
    public void insertMVTemp(double mv, double temp) {
        // Keeps the table in falling temperature order. A reading at an existing temperature
        // replaces that row's MV. Otherwise the reading takes the first colder row and everything
        // from there shifts down one row, dropping the last. For example, temps {90, 60, 0, 0, 0,
        // 0} plus 75 give {90, 75, 60, 0, 0, 0}.
        double tempSwap;
        // temperature carried down the table while shifting rows
        double carriedTemp = temp;
        boolean added = false;
        for (int x = 0; x < MVTEMPS; x++) {
            if (mv_temp[0][x] == temp) {
                mv_temp[1][x] = mv;
                return;
            }
            if (mv_temp[0][x] < temp) {
                tempSwap = mv_temp[0][x];
                mv_temp[0][x] = carriedTemp;
                carriedTemp = tempSwap;
                tempSwap = mv_temp[1][x];
                mv_temp[1][x] = mv;
                mv = tempSwap;
                added = true;
            }
        }
        // Reached when no row is colder than the new temperature: the reading overwrites the last
        // row. For example, a full table {100, 90, 80, 70, 60, 50} plus 40 becomes {100, 90, 80,
        // 70, 60, 40}; empty rows count as temperature 0, so inserting -10 into {90, 60, 0, 0, 0,
        // 0} also lands in row 5.
        if (!added) {
            mv_temp[0][MVTEMPS - 1] = carriedTemp;
            mv_temp[1][MVTEMPS - 1] = mv;
        }

    }

    /**
     * Applies the static interpolation to this profile's own mv and table.
     */
    public double abmInterpolateMv(double Temp) {
        return abmInterpolateMv(mv, Temp, this.mv_temp);
    }

    /**
     * Counts rows with a non-zero temperature, assumes they lead the table in falling order, finds
     * the first row not warmer than temp, and interpolates linearly along the segment above it;
     * past either end it extrapolates from the nearest two rows. For example, temps {90, 40} with
     * MVs {2700, 2600} give 2600 + (65 - 40) * 2 = 2650 at 65, 2720 at 100 and 2560 at 20.
     */
    public static double abmInterpolateMv(double defaultMv, double temp, double[][] mv_temp) {
        double realMv = defaultMv;
        int num_used = 0;
        int num_found;
        int z;

        // The literal 6 matches MVTEMPS. A row with temperature exactly 0 is not counted.
        for (z = 0; z < 6; z++) {
            if (mv_temp[0][z] != 0) num_used++;
        }

        // With zero or one used rows there is nothing to interpolate, so the first row's MV is
        // returned, subject to the clamp below.
        if ((num_used == 0) || (num_used == 1)) realMv = mv_temp[1][0];
        else {
            num_found = num_used;
            for (z = 0; z < num_used; z++) {
                if (temp >= mv_temp[0][z]) {
                    num_found = z;
                    break;
                }
            }

            if (num_found == 0)
                realMv = mv_temp[1][0] + ((temp - mv_temp[0][0]) * ((mv_temp[1][0] - mv_temp[1][1]) / (mv_temp[0][0] - mv_temp[0][1])));
            if (num_found == 1)
                realMv = mv_temp[1][1] + ((temp - mv_temp[0][1]) * ((mv_temp[1][0] - mv_temp[1][1]) / (mv_temp[0][0] - mv_temp[0][1])));
            if ((num_found == 2) && (num_used != 2))
                realMv = mv_temp[1][2] + ((temp - mv_temp[0][2]) * ((mv_temp[1][1] - mv_temp[1][2]) / (mv_temp[0][1] - mv_temp[0][2])));
            if ((num_found == 3) && (num_used != 3))
                realMv = mv_temp[1][3] + ((temp - mv_temp[0][3]) * ((mv_temp[1][2] - mv_temp[1][3]) / (mv_temp[0][2] - mv_temp[0][3])));
            if ((num_found == 4) && (num_used != 4))
                realMv = mv_temp[1][4] + ((temp - mv_temp[0][4]) * ((mv_temp[1][3] - mv_temp[1][4]) / (mv_temp[0][3] - mv_temp[0][4])));
            if ((num_found == 5) && (num_used != 5))
                realMv = mv_temp[1][5] + ((temp - mv_temp[0][5]) * ((mv_temp[1][4] - mv_temp[1][5]) / (mv_temp[0][4] - mv_temp[0][5])));

            if ((num_found == 2) && (num_used == 2))
                realMv = mv_temp[1][1] + ((temp - mv_temp[0][1]) * ((mv_temp[1][0] - mv_temp[1][1]) / (mv_temp[0][0] - mv_temp[0][1])));
            if ((num_found == 3) && (num_used == 3))
                realMv = mv_temp[1][2] + ((temp - mv_temp[0][2]) * ((mv_temp[1][1] - mv_temp[1][2]) / (mv_temp[0][1] - mv_temp[0][2])));
            if ((num_found == 4) && (num_used == 4))
                realMv = mv_temp[1][3] + ((temp - mv_temp[0][3]) * ((mv_temp[1][2] - mv_temp[1][3]) / (mv_temp[0][2] - mv_temp[0][3])));
            if ((num_found == 5) && (num_used == 5))
                realMv = mv_temp[1][4] + ((temp - mv_temp[0][4]) * ((mv_temp[1][3] - mv_temp[1][4]) / (mv_temp[0][3] - mv_temp[0][4])));
            if ((num_found == 6) && (num_used == 6))
                realMv = mv_temp[1][5] + ((temp - mv_temp[0][5]) * ((mv_temp[1][4] - mv_temp[1][5]) / (mv_temp[0][4] - mv_temp[0][5])));
        }
        // Clamps the result to the same 200 to 4500 range validate enforces on mv, so an empty
        // table returns 200.
        if (realMv > 4500) realMv = 4500;
        if (realMv < 200) realMv = 200;

        return realMv;
    }

    /**
     * Hashes the Java object serialization of the JSON text, so the digest covers the stream
     * header as well and differs from an MD5 of the plain text. Only fields in ProfileToJson
     * affect it. I/O and algorithm failures are rethrown as RuntimeException.
     */
    public String getChecksum() {
        ObjectOutputStream oos = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(this.ProfileToJson());
            byte[] array = MessageDigest.getInstance("MD5").digest(baos.toByteArray());
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < array.length; ++j) {
                // Setting bit 8 guarantees three hex digits, and the first is dropped, so every
                // byte becomes exactly two lowercase digits. For example, 0x0a becomes "10a" and
                // then "0a", giving 32 characters for the 16-byte digest.
                sb.append(Integer.toHexString((array[j] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (java.io.IOException ex) {
            throw new RuntimeException(ex);
        }
        // Catch exceptions for io and MessageDigest
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                oos.close();
                baos.close();
            } catch (IOException e) {
                return null;
            }
        }

    }

    /**
     * Builds a display label and may also change the profile. When the library bullet is missing
     * or its dimensions differ and dc is DC_CUSTOM, dc becomes G1 and bc becomes the bullet's G1
     * value, if a bullet was found.
     */
    public String bulletName(BulletLibrary blm) {
        String bullet_name = "";
        if (this.ammo_id != -1) {
            Bullet tempBullet = blm.getBulletByID(this.ammo_id);
            if (!isCustom(this, tempBullet)) {
                bullet_name = LanguageHandler.instance.getString("bulletDataLabel") + " (" + tempBullet.getDesc() + ")";
            } else {
                if (this.dc == DC_CUSTOM) {
                    this.dc = DC_G1;
                    if (tempBullet != null) {
                        this.bc = tempBullet.getG1();
                    }
                }
                bullet_name = LanguageHandler.instance.getString("profile_custombulletname");
            }
        } else {
            bullet_name = LanguageHandler.instance.getString("profile_custombulletname");
        }

        return bullet_name;
    }

    /**
     * A missing bullet counts as custom. Otherwise any difference in bd, bw or bl above 0.00001
     * does; for example, bw 175 against 175.5 is custom.
     */
    public boolean isCustom(GunProfile mProf, Bullet mBullet) {
        if (mBullet == null) return true;
        return (Math.abs(mProf.bd - mBullet.getBD()) > 0.00001 ||
                Math.abs(mProf.bw - mBullet.getBW()) > 0.00001 ||
                Math.abs(mProf.bl - mBullet.getBL()) > 0.00001);
    }

    /**
     * Starts at index 1 because slot 0 is filled by setDSF itself, so this is true only when a
     * velocity has been entered in slots 1 to 5.
     */
    public boolean hasDSF() {
        for (int i = 1; i < vl.length; i++)
            if (vl[i] != 0.0)
                return true;
        return false;
    }

    /**
     * Seeds slot 0 once, while it is empty, then stores the pair in the first slot whose velocity
     * is not above mVel and resets every later slot. For example, vl {2800, 2200, 1800, 0, 0, 0}
     * with setDSF(2000, 0.95) puts 2000/0.95 in slot 2 and clears the 1800 point. An mVel at or
     * above vl[0] replaces slot 0 and clears the rest.
     */
    public void setDSF(double mVel, double mDSF) {
        //first Velocity is reserved
        if (vl[0] == 0.0) {
            Environment lEnvironmentConditions = new Environment();
            lEnvironmentConditions.loadPreferences();
            // Runs the solver for this profile at its zero range, using the environment loaded
            // from preferences, then reads true_vel and true_dsf from ABCore.corem. A NaN factor
            // is stored as 1.
            SolverService.CalculateBallistics(this, zr, lEnvironmentConditions);
            ABCore.corem.abm_get_trued_dsf(zr, 0.0);
            vl[0] = ABCore.corem.true_vel;
            dsf[0] = Double.isNaN(ABCore.corem.true_dsf) ? 1.0 : ABCore.corem.true_dsf;
        }

        boolean saved = false;
        for (int i = 0; i < 6; i++) {
            if (saved) {
                dsf[i] = 1;
                vl[i] = 0;
            } else if (vl[i] <= mVel) {
                dsf[i] = mDSF;
                vl[i] = mVel;
                saved = true;
            }
        }
    }

    /**
     * Clears slot 0 too, so the next setDSF call recomputes it through the solver.
     */
    public void clearDSF() {
        for (int i = 0; i < 6; i++) {
            dsf[i] = 1;
            vl[i] = 0;
        }
    }

    /**
     * Replaces the array instead of zeroing it, so a profile that shares the old array through
     * copy or update keeps its values.
     */
    public void clearMVTemp() {
        mv_temp = new double[2][MVTEMPS];
    }

    /**
     * Needs both the first temperature and the first MV to be non-zero, so a first row at 0°F
     * reads as no table here, though getMV(double) would still use it.
     */
    public boolean hasMVTemp() {
        return mv_temp[0][0] != 0 && mv_temp[1][0] != 0;
    }

    /**
     * @return returns true if should use the muzzle velocity temperature table
     */
    public boolean useMVTemp() {
        // Only the exact text "1" enables the table; a missing key or any other value disables it.
        if (this.meta.containsKey(META_KEY_USE_MVTEMP)) {
            if (this.meta.get(META_KEY_USE_MVTEMP).equals("1")) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param useMVTemp true to use the muzzle velocity temperature table
     */
    public void setUseMVTemp(boolean useMVTemp) {
        // Disabling writes "0" instead of removing the key, so for equals this profile now differs
        // from one whose flag was never set.
        if (useMVTemp) {
            this.meta.put(META_KEY_USE_MVTEMP, "1");
        } else {
            this.meta.put(META_KEY_USE_MVTEMP, "0");
        }
    }

    /**
     * At 59 and 29.92 the temperature-pressure factor G in the overload below works out to exactly
     * (519 / 519) * (29.92 / 29.92) = 1.
     */
    public double getStabilityFactor() {
        double TF = 59.;
        double PF = 29.92;
        return getStabilityFactor(TF, PF);
    }

    /**
     * Computes 30 * weight / (twist² * diameter * length-in-calibers * (length-in-calibers² + 1)),
     * scales it by the cube root of V / 2800, and multiplies by G. The constructor defaults give P
     * ≈ 5250 / (30.8 * 4.026 * 17.21) ≈ 2.46, times about 0.976 for 2600 fps, for an SG near 2.40.
     * TF also picks the MV from the temperature table, and null arguments throw
     * NullPointerException.
     */
    public double getStabilityFactor(Double TF, Double PF) {
        double M = bw * 30.0;
        double T = Math.pow(bt / bd, 2) * Math.pow(bd, 3);
        double P = M / (T * bl / bd * (Math.pow(bl / bd, 2) + 1));
        double V = getMV(TF);
        double S = P * Math.pow((V / 2800.0), (1.0 / 3.0));
        double G = (TF + 460.) / 519. * 29.92 / PF;
        return S * G;
    }

    /**
     * Below 1.5, each 0.1 of missing stability costs 3% of BC. For example, SG 1.2 gives 10 * 0.3
     * * 0.03 = 0.09.
     */
    public double getSGCompromisedPercent(double mSG) {
        if (mSG < 1.5) {
            return (10.0 * (1.5 - mSG)) * 0.030;
        } else {
            return 0D;
        }
    }

    /**
     * For example, bc 0.475 at SG 1.2 gives 0.475 - 0.475 * 0.09 = 0.43225.
     */
    public double getCompromisedBC(double mSG) {
        return bc - (bc * getSGCompromisedPercent(mSG));
    }

    /**
     * Judged at standard conditions. With bc 0.475 the 0.001 threshold is exceeded once the loss
     * is above about 0.21%, that is, for an SG below about 1.493.
     */
    public boolean isBCCompromised() {
        boolean bcCompromised = false;
        double mSG = getStabilityFactor();
        double compromisedBC = getCompromisedBC(mSG);
        if (Math.abs(bc - compromisedBC) > 0.001) {
            bcCompromised = true;
        }
        return bcCompromised;
    }

    /**
     * Returns bt unchanged when the SG is at least 1.5. Otherwise it steps the twist from 13 down
     * to 7 in 0.25 steps and returns the first value whose SG exceeds 1.5, using getMV() and G =
     * 1; if none does, it returns 7.
     */
    public double getTwistRate(double stabilityFactor) {
        double twistRate = bt;
        if (stabilityFactor < 1.5) {
            double tempBulletSG = 0.0;
            for (twistRate = 13.0; twistRate >= 7.0; twistRate = twistRate - 0.25) {
                double M = bw * 30.0;
                double T = Math.pow(twistRate / bd, 2) * Math.pow(bd, 3);
                double P = M / (T * (bl / bd) * (Math.pow(bl / bd, 2) + 1));
                double V = getMV();
                double S = P * Math.pow((V / 2800.0), (1.0 / 3.0));
                tempBulletSG = S * 1.000;
                if (tempBulletSG > 1.5) {
                    return twistRate;
                }
            }
            twistRate = 7.0;
        }
        return twistRate;
    }

    /**
     * Only scopeUnits 1 counts as MIL here.
     */
    public boolean isMIL() {
        boolean isMil = false;
        if (scopeUnits == 1) isMil = true;
        return isMil;
    }

    /**
     * With the defaults bw 175 and bd 0.308, this gives 0.10278 / 0.094864 + 0.28798 ≈ 1.371.
     */
    public void setAutoBulletLength() {
        // This will calculate the bullet length using the bullet weight and bullet diameter
        bl = (0.0005873 * bw) / Math.pow(bd, 2) + (bd * 0.935);
    }

    /**
     * Undoes toQrCodeString: applies generateStringFromKey with the caller's key, then with
     * privateKey (the reverse of the encoding order), hex-decodes the result as UTF-8, and handles
     * each '%'-separated command in order. Fields that no command carries keep their current
     * values.
     */
    public void fromQrCode(String inQrCodeData, String inEncryptionKey) {
        byte[] mQrCodeData = QRCode.hexStringToByteArray(QRCode.generateStringFromKey(QRCode.generateStringFromKey(inQrCodeData, inEncryptionKey), this.privateKey));
        String[] commandData = new String(mQrCodeData, StandardCharsets.UTF_8).split("%");

        for (String command : commandData) {
            mapCommandData(command);
        }

    }

    /**
     * Produces ":AN,name%:AP,...%:AC,...%:AM,...%:AV,...%:AS%" before hex encoding. Because
     * decoding splits on '%' and ',', a name containing either character does not come back
     * intact.
     */
    public String toQrCodeString(String inDecryptionKey) {
        // AN - Create New Profile
        // AP - Profile Data
        // AC - Custom Drag Table
        // AM - Custom Drag Table Mach values
        // AV - Muzzle Velocity Table
        // AS - Set Profile
        // Comment "%" = End command
        String mQrCodeData = "";
        mQrCodeData = mQrCodeData + ":AN," + this.pro + "%";
        mQrCodeData = mQrCodeData + buildProfileCommand() + "%";
        mQrCodeData = mQrCodeData + buildCustomCurveDragCommand() + "%";
        mQrCodeData = mQrCodeData + buildCustomCurveMachCommand() + "%";
        mQrCodeData = mQrCodeData + buildMuzzleVelocityTempTableCommand() + "%";
        mQrCodeData = mQrCodeData + ":AS%";
        // Hex first, then privateKey, then the caller's key; fromQrCode applies the two keys in
        // the opposite order.
        mQrCodeData = QRCode.toHex(mQrCodeData);
        mQrCodeData = QRCode.generateStringFromKey(mQrCodeData, this.privateKey);
        mQrCodeData = QRCode.generateStringFromKey(mQrCodeData, inDecryptionKey);
        return mQrCodeData;
    }

    /**
     * After splitting on ',', index 0 is ":AP", then bc, dc, bw, bd, bl, mv, zr, shi and twist at
     * 1 to 9, six velocity-factor pairs at 10 to 21, six scope-unit copies at 22 to 27, then -zh,
     * zo, ssfV, ssfH, ammo_id, reticleID, zpress, ztemp, zhum, the sight-in flag and cdf at 28 to
     * 38. saveProfileCommand's length thresholds of 32 to 39 depend on these positions.
     */
    public String buildProfileCommand() {
        String myProfileCommand = "";
        String bcGNumber = getBallisticCoefficientString();
        String dragTable = getDragCurveString();
        String bulletTwist = getBulletTwistString();

        myProfileCommand = ":AP," + bcGNumber;
        myProfileCommand += "," + dragTable;
        // %05.0f rounds to a whole number padded to five digits, so 175 becomes "00175" and 2600
        // becomes "02600". saveProfileCommand reads bw, mv and zr back with Integer.parseInt.
        myProfileCommand += String.format(Locale.US, ",%05.0f", bw);
        myProfileCommand += String.format(Locale.US, ",%1.3f", bd);
        myProfileCommand += String.format(Locale.US, ",%1.3f", bl);
        myProfileCommand += String.format(Locale.US, ",%05.0f", mv);
        myProfileCommand += String.format(Locale.US, ",%05.0f", zr);
        myProfileCommand += String.format(Locale.US, ",%1.3f", shi);
        myProfileCommand += "," + bulletTwist;

        String strDsf = "";
        for (int i = 0; i < DSFS; i++) {
            // Width 5 is only a minimum, so 1.0 becomes "1.000" and 2650 becomes "2650.000".
            strDsf += String.format(Locale.US, ",%05.3f", vl[i]);
            strDsf += String.format(Locale.US, ",%05.3f", dsf[i]);
        }
        myProfileCommand += strDsf;

        String strScopeUnits = "";
        for (int i = 0; i < 6; i++) {
            // The same scopeUnits value is repeated six times. saveProfileCommand skips these
            // fields, so an imported profile keeps its own scopeUnits.
            strScopeUnits += String.format(Locale.US, ",%05d", scopeUnits);
        }
        myProfileCommand += strScopeUnits;
        // zh is sent negated and saveProfileCommand negates it back. For example, zh 1.5 is
        // written as "-01.5".
        myProfileCommand += String.format(Locale.US, ",%+05.1f", -zh);
        myProfileCommand += String.format(Locale.US, ",%+05.1f", zo);
        myProfileCommand += String.format(Locale.US, ",%1.3f", ssfV);
        myProfileCommand += String.format(Locale.US, ",%1.3f", ssfH);
        myProfileCommand += String.format(Locale.US, ",%d", ammo_id);
        myProfileCommand += String.format(Locale.US, ",%d", reticleID);
        myProfileCommand += String.format(Locale.US, ",%1.3f", zpress);
        myProfileCommand += String.format(Locale.US, ",%1.3f", ztemp);
        myProfileCommand += String.format(Locale.US, ",%1.3f", zhum);
        // The flag travels as 1 or 0, and saveProfileCommand treats only 1 as true.
        myProfileCommand += String.format(Locale.US, ",%d", sightinconditions ? 1 : 0);
        myProfileCommand += String.format(Locale.US, ",%1.3f", cdf);

        return myProfileCommand;
    }

    /**
     * Matches buildProfileCommand through the velocity-factor pairs, then sends two unit codes,
     * four fixed values, zh with its sign unchanged, zo, ssfV and ssfH, and stops there without
     * ammo, reticle, sight-in or cdf fields.
     */
    public String buildKestrelProfileCommand() {
        String myProfileCommand = "";
        String bcGNumber = getBallisticCoefficientString();
        String dragTable = getDragCurveString();
        String bulletTwist = getBulletTwistString();

        myProfileCommand = ":AP," + bcGNumber;
        myProfileCommand += "," + dragTable;
        myProfileCommand += String.format(Locale.US, ",%05.0f", bw);
        myProfileCommand += String.format(Locale.US, ",%1.3f", bd);
        myProfileCommand += String.format(Locale.US, ",%1.3f", bl);
        myProfileCommand += String.format(Locale.US, ",%05.0f", mv);
        myProfileCommand += String.format(Locale.US, ",%05.0f", zr);
        myProfileCommand += String.format(Locale.US, ",%1.3f", shi);
        myProfileCommand += "," + bulletTwist;

        String strDsf = "";
        for (int i = 0; i < DSFS; i++) {
            strDsf += String.format(Locale.US, ",%05.3f", vl[i]);
            strDsf += String.format(Locale.US, ",%05.3f", dsf[i]);
        }
        myProfileCommand += strDsf;

        // Map the scope units to the unit code sent to the device
        int kestrelUnit;
        // Maps scopeUnits 0, 1, 5 and 6 to code 1, 7 and 8 to code 5, and every other value to
        // code 2.
        switch (this.scopeUnits) {
            case 0:
            case 1:
            case 5:
            case 6:
                kestrelUnit = 1;
                break;
            case 7:
            case 8:
                kestrelUnit = 5;
                break;
            default:
                kestrelUnit = 2;
        }
        myProfileCommand += String.format(Locale.US, ",%05d", kestrelUnit);
        myProfileCommand += String.format(Locale.US, ",%05d", kestrelUnit);
        myProfileCommand += String.format(Locale.US, ",%05d", 1);
        myProfileCommand += String.format(Locale.US, ",%05d", 1);

        myProfileCommand += String.format(Locale.US, ",%05d", 10);
        myProfileCommand += String.format(Locale.US, ",%05d", 10);

        // Unlike buildProfileCommand, zh is not negated here.
        myProfileCommand += String.format(Locale.US, ",%+05.1f", zh);
        myProfileCommand += String.format(Locale.US, ",%+05.1f", zo);
        myProfileCommand += String.format(Locale.US, ",%1.3f", ssfV);
        myProfileCommand += String.format(Locale.US, ",%1.3f", ssfH);

        return myProfileCommand;
    }

    /**
     * dataline[0] is the command tag, and lines with fewer than 32 parts are ignored. bw, mv and
     * zr are parsed as integers, so text such as "175.5" throws NumberFormatException, which
     * mapCommandData catches, leaving the fields before it already changed.
     */
    private void saveProfileCommand(String[] dataline) {
        if (dataline.length < 32) {
            return;
        }
        int index = 1;
        bc = Double.parseDouble(dataline[index]);
        index++;
        dc = Integer.parseInt(dataline[index]);
        index++;
        bw = Integer.parseInt(dataline[index]);
        index++;
        bd = Double.parseDouble(dataline[index]);
        index++;
        bl = Double.parseDouble(dataline[index]);
        index++;
        mv = Integer.parseInt(dataline[index]);
        index++;
        zr = Integer.parseInt(dataline[index]);
        index++;
        shi = Double.parseDouble(dataline[index]);
        index++;
        bt = Double.parseDouble(dataline[index]);
        index++;

        for (int i = 0; i < 6; i++) {
            vl[i] = Double.parseDouble(dataline[index]);
            index++;
            dsf[i] = Double.parseDouble(dataline[index]);
            index++;
        }
        // skip the six scope unit fields
        index += 6;
        // Reverses the negation buildProfileCommand applies to zh.
        zh = -Double.parseDouble(dataline[index]);
        index++;
        zo = Double.parseDouble(dataline[index]);
        index++;
        ssfV = Double.parseDouble(dataline[index]);
        index++;
        ssfH = Double.parseDouble(dataline[index]);
        index++;

        // Each optional field needs enough parts to reach it: 33 for ammo_id and 34 for reticleID.
        if (dataline.length >= 33) {
            ammo_id = Integer.parseInt(dataline[index]);
            index++;
        }

        if (dataline.length >= 34) {
            reticleID = Integer.parseInt(dataline[index]);
            index++;
        }

        // The four sight-in fields arrive as a group and need at least 38 parts.
        if (dataline.length >= 38) {
            zpress = Double.parseDouble(dataline[index]);
            index++;
            ztemp = Double.parseDouble(dataline[index]);
            index++;
            zhum = Double.parseDouble(dataline[index]);
            index++;
            sightinconditions = (Integer.parseInt(dataline[index]) == 1);
            index++;
        }

        // cdf is at index 38, so it needs 39 parts.
        if (dataline.length >= 39) {
            cdf = Double.parseDouble(dataline[index]);
        }
    }

    /**
     * For drag curves other than G1 and G7 the device is sent 1.000 instead of bc. For example, bc
     * 0.4753 on G7 is sent as "0.475".
     */
    public String getBallisticCoefficientString() {
        double bcG1 = 1.000;
        if (dc == DC_G1 || dc == DC_G7) {
            bcG1 = bc;
        }
        return String.format(Locale.US, "%1.3f", bcG1);
    }

    /**
     * For example, DC_CUSTOM is sent as "00010".
     */
    public String getDragCurveString() {
        return String.format(Locale.US, "%05d", dc);
    }

    /**
     * A negative twist keeps its sign with one decimal, so -10 becomes "-10.0". A positive twist
     * gets two decimals in width 5, so 10 becomes "10.00" and 9.5 becomes " 9.50" with a leading
     * space, which Double.parseDouble accepts on import.
     */
    public String getBulletTwistString() {
        String bulletTwist = "";
        if (bt < 0.0) {
            bulletTwist = String.format(Locale.US, "%+5.1f", bt);
        } else {
            bulletTwist = String.format(Locale.US, "%5.2f", bt);
        }
        return bulletTwist;
    }

    /**
     * Sends the cd column with three decimals. For example, 0.2981 becomes "0.298", so a round
     * trip loses precision beyond that.
     */
    public String buildCustomCurveDragCommand() {
        StringBuilder command = new StringBuilder(":AC");
        for (int i = 0; i < DCPTS; i++) {
            command.append(String.format(Locale.US, ",%3.3f", DC[i][1]));
        }
        return command.toString();
    }

    /**
     * Needs the tag plus DCPTS values. All values are parsed into a scratch array first, so a bad
     * number throws before DC is touched and leaves it unchanged.
     */
    private void saveCustomCurveDragCommand(String[] dataline) {
        if (dataline.length < DCPTS + 1) {
            return;
        }
        double[] values = new double[DCPTS];
        int index = 1;
        for (int i = 0; i < DCPTS; i++) {
            values[i] = Double.parseDouble(dataline[index]);
            index++;
        }
        for (int i = 0; i < DCPTS; i++) {
            DC[i][1] = values[i];
        }
    }

    /**
     * Sends the mach column in the same format as the cd column.
     */
    public String buildCustomCurveMachCommand() {
        StringBuilder command = new StringBuilder(":AM");
        for (int i = 0; i < DCPTS; i++) {
            command.append(String.format(Locale.US, ",%3.3f", DC[i][0]));
        }
        return command.toString();
    }

    /**
     * Same staging as the cd import: DC's mach column changes only if all DCPTS values parse.
     */
    private void saveCustomCurveMachCommand(String[] dataline) {
        if (dataline.length < DCPTS + 1) {
            return;
        }
        double[] values = new double[DCPTS];
        int index = 1;
        for (int i = 0; i < DCPTS; i++) {
            values[i] = Double.parseDouble(dataline[index]);
            index++;
        }
        for (int i = 0; i < DCPTS; i++) {
            DC[i][0] = values[i];
        }
    }

    /**
     * Six temperatures, then six velocities, each rounded to a whole number. For example, 59.6
     * becomes "00060" and -10 becomes "-0010".
     */
    public String buildMuzzleVelocityTempTableCommand() {
        StringBuilder command = new StringBuilder(":AV");
        for (double mv_temp_temp : this.mv_temp[0]) {
            command.append(String.format(Locale.US, ",%05.0f", mv_temp_temp));
        }
        for (double mv_temp_mv : this.mv_temp[1]) {
            command.append(String.format(Locale.US, ",%05.0f", mv_temp_mv));
        }
        return command.toString();
    }

    /**
     * Needs the tag plus 12 integers, six temperatures followed by six velocities, staged so that
     * a parse failure leaves mv_temp unchanged.
     */
    private void saveMuzzleVelocityTempTableCommand(String[] dataline) {
        if (dataline.length < 13) {
            return;
        }
        int[] values = new int[12];
        int index = 1;
        for (int i = 0; i < 12; i++) {
            values[i] = Integer.parseInt(dataline[index]);
            index++;
        }
        for (int i = 0; i < 6; i++) {
            mv_temp[0][i] = values[i];
            mv_temp[1][i] = values[i + 6];
        }
    }

    /**
     * Chooses a handler by substring match on the lowercased tag, so ":AP" matches "ap". Unknown
     * or empty pieces are ignored. Only NumberFormatException is caught, leaving fields set before
     * the failure changed.
     */
    private void mapCommandData(String commandData) {
        String[] colData = commandData.split(",");

        try {
            // Only the text up to the first comma becomes the name, and the name is left unchanged
            // when nothing follows the tag.
            if (colData[0].toLowerCase().contains("an")) {// New Profile
                if (colData.length > 1) {
                    this.pro = colData[1];
                }
            } else if (colData[0].toLowerCase().contains("ap")) {// Profile
                saveProfileCommand(colData);
            } else if (colData[0].toLowerCase().contains("av")) {// Muzzle velocity temperature table
                saveMuzzleVelocityTempTableCommand(colData);
            } else if (colData[0].toLowerCase().contains("am")) {// Custom drag curve mach values
                saveCustomCurveMachCommand(colData);
            } else if (colData[0].toLowerCase().contains("ac")) {// Custom drag curve cd values
                saveCustomCurveDragCommand(colData);
            } else if (colData[0].toLowerCase().contains("as")) {// Set Profile: nothing to store
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the second key for every later call to fromQrCode and toQrCodeString on this
     * profile.
     */
    public void setDecodeKey(String decodeKey) {
        this.privateKey = decodeKey;
    }

    /**
     * Returns seven device lines, each ending in a carriage return. The station number is
     * zero-padded to two digits, so 3 becomes ":AU,03". The first six pass through
     * BluetoothLeService.appendCheckSum, while the final ":AS" line is added without it.
     */
    public List<String> generateDeviceSyncCommands(int inDeviceWindStationNumber) {
        List<String> mDeviceSyncCommands = new ArrayList<String>();
        // First, set the wind station number for the device
        mDeviceSyncCommands.add(BluetoothLeService.appendCheckSum(String.format(Locale.US, ":AU,%02d\r", inDeviceWindStationNumber)));
        // Second, create a new profile on the device.
        mDeviceSyncCommands.add(BluetoothLeService.appendCheckSum(String.format(Locale.US, ":AN,%s\r", this.pro)));
        // Third, update the device with the current profile
        mDeviceSyncCommands.add(BluetoothLeService.appendCheckSum(this.buildProfileCommand() + "\r"));
        // Fourth, the custom drag curve data
        mDeviceSyncCommands.add(BluetoothLeService.appendCheckSum(this.buildCustomCurveDragCommand() + "\r"));
        // Fifth, the custom mach curve data
        mDeviceSyncCommands.add(BluetoothLeService.appendCheckSum(this.buildCustomCurveMachCommand() + "\r"));
        // Sixth, Muzzle Velocity Temperature Table
        mDeviceSyncCommands.add(BluetoothLeService.appendCheckSum(this.buildMuzzleVelocityTempTableCommand() + "\r"));
        // Seventh, set the profile.
        mDeviceSyncCommands.add(":AS\r");

        return mDeviceSyncCommands;
    }

    /**
     * Type tag "GunProfile", presumably used by the base class to identify this subclass.
     */
    @Override
    public String getJsonType() {
        return "GunProfile";
    }

}
