/*
 * Holds one rifle profile: values recorded at zero time, two six-slot tables (dsf, vl) with an
 * index dsfi, and references to a Weapon and a Bullet that carry most ballistic inputs. The
 * read-only properties such as SHI, MV and BD forward to the Weapon, its Sight or the Bullet, and
 * first attach a default object when that reference is null, so reading them can change the
 * profile. profileName builds a display label from Name and the bullet's identity. The companion
 * Diff compares two profiles field by field and returns labelled old/new text pairs, with at least
 * one entry in every result.
 */
package com.telradex.common.model.profile

import com.google.gson.annotations.SerializedName
import com.telradex.common.ABCore
import java.util.UUID

/*
* Class to represent a rifle (Gun)
* */
class Gun : Cloneable {
    var dirty: Boolean
    var deleted: Boolean
    var AccountID: Int?
    @SerializedName("GunProfileID") var gunProfileID: Int
    var Name: String?
    var GUID: String?
    var Revision: Int
    var zTemp: Double
    var zPres: Double
    var zHum: Double
    var zFar: Double
    var famr: Double
    var extra: String?
    var LegacyTag: String?
    var dsf = DoubleArray(6)
    var vl = DoubleArray(6)
    /**
     * Diff treats dsfi and the dsf table as one unit: a change in either yields a single "DSF"
     * entry.
     */
    var dsfi: Int
    var BulletID: Int?
    @SerializedName("WeaponID") var weaponID: Int?
    var tags: String?
    var Weapon: Weapon?
    var Bullet: Bullet?

    constructor() {
        dirty = false
        deleted = false
        // Each constructed Gun gets a fresh random GUID, so two separately built profiles always
        // differ here and Diff reports a GUID entry between them.
        GUID = UUID.randomUUID().toString()
        AccountID = null
        gunProfileID = 0
        Name = null
        Revision = 0
        zTemp = 0.0
        zPres = 0.0
        zHum = 0.0
        zFar = 0.0
        famr = 0.0
        extra = null
        tags = null
        LegacyTag = null
        BulletID = null
        weaponID = null
        // Both references start non-null, but they are nullable vars, so the getters below still
        // guard against null.
        Weapon = Weapon()
        Bullet = Bullet()
        for (i in 0..5) {
            dsf[i] = 1.0
            vl[i] = 0.0
        }
        dsfi = 0
    }

    /**
     * Restores the same defaults the constructor writes into both tables, but leaves dsfi as it
     * is.
     */
    fun clearDSF() {
        for (i in 0..5) {
            dsf[i] = 1.0
            vl[i] = 0.0
        }
    }

    /**
     * Two paths produce the label. If the bullet's DC is at least 10000, brand and name come from
     * ABCore.corex lookups by DC. Otherwise BRAND and MODEL are used only when both are non-null
     * and non-empty, e.g. Name "308", BRAND "A", MODEL "B" gives "308 (A B)". A null Name shows as
     * the text null in either template, and becomes "" only when no bullet suffix is added.
     */
    val profileName: String
        get() {
            if (Bullet != null) {
                if (Bullet!!.DC >= 10000) {
                    val bull =
                        String.format(
                            "(%s %s)",
                            ABCore.corex.abx_get_bullet_brand(Bullet!!.DC),
                            ABCore.corex.abx_get_bullet_name(Bullet!!.DC)
                        )
                    return "$Name $bull"
                }
            }
            // This local shadows the extra property; the property itself is never written here.
            var extra = Name
            if (Bullet != null) {
                if (Bullet!!.BRAND != null) {
                    if (Bullet!!.BRAND != "" && Bullet!!.MODEL != null && Bullet!!.MODEL != "") {
                        val bull = String.format("(%s %s)", Bullet!!.BRAND, Bullet!!.MODEL)
                        extra = "$Name $bull"
                    }
                }
            }
            return extra ?: ""
        }

    /**
     * super.clone() copies every field, including GUID, so a clone has the same GUID as its source
     * and Diff will not list a GUID change between them. Weapon and Bullet get their own clone()
     * calls (Weapon copies its mv_temp table). The dsf and vl arrays are copied too, so writing into
     * the copy's tables leaves the original's as they were.
     */
    public override fun clone(): Any {
        // super.clone() copies references, so without the reassignments below the copy would share
        // the nested objects and arrays with this instance. A null Weapon or Bullet stays null in
        // the copy.
        val gun =  super.clone() as Gun

        gun.Weapon = (Weapon?.clone() as Weapon?)
        gun.Bullet = (Bullet?.clone() as Bullet?)
        gun.dsf = dsf.clone()
        gun.vl = vl.clone()

        return gun
    }

    /**
     * Like every forwarding getter below, this installs a default Weapon when the reference is
     * null, so a read is not free of side effects.
     */
    val sight: Sight
        get() {
            if (Weapon == null) {
                Weapon = Weapon()
            }
            return Weapon!!.sight
        }

    /**
     * Sight values come through Weapon.sight, so a lazily created Weapon yields its default
     * sight's value.
     */
    val SHI: Double
        get() {
            if (Weapon == null) {
                Weapon = Weapon()
            }
            return Weapon!!.sight.shi
        }
    val SSFV: Double
        get() {
            if (Weapon == null) {
                Weapon = Weapon()
            }
            return Weapon!!.sight.ssfV
        }
    val SSFH: Double
        get() {
            if (Weapon == null) {
                Weapon = Weapon()
            }
            return Weapon!!.sight.ssfH
        }
    val ZH: Double
        get() {
            if (Weapon == null) {
                Weapon = Weapon()
            }
            return Weapon!!.sight.zh
        }
    val ZO: Double
        get() {
            if (Weapon == null) {
                Weapon = Weapon()
            }
            return Weapon!!.sight.zo
        }
    val BT: Double
        get() {
            if (Weapon == null) {
                Weapon = Weapon()
            }
            return Weapon!!.bt
        }
    /**
     * Bullet-based getters follow the same pattern, creating a default Bullet when none is set.
     */
    val BD: Double
        get() {
            if (Bullet == null) {
                Bullet = Bullet()
            }
            return Bullet!!.BD
        }
    val BW: Double
        get() {
            if (Bullet == null) {
                Bullet = Bullet()
            }
            return Bullet!!.BW
        }
    val BL: Double
        get() {
            if (Bullet == null) {
                Bullet = Bullet()
            }
            return Bullet!!.BL
        }
    val MVTemp: Array<DoubleArray>
        get() {
            if (Weapon == null) {
                Weapon = Weapon()
            }
            return Weapon!!.mv_temp
        }
    val ZR: Double
        get() {
            if (Weapon == null) {
                Weapon = Weapon()
            }
            return Weapon!!.zr
        }
    /**
     * With a null Bullet this returns the DC of a freshly built default Bullet, which profileName
     * compares against its 10000 threshold.
     */
    val DC: Int
        get() {
            if (Bullet == null) {
                Bullet = Bullet()
            }
            return Bullet!!.DC
        }
    val MV: Double
        get() {
            if (Weapon == null) {
                Weapon = Weapon()
            }
            return Weapon!!.mv
        }
    val BC: Double
        get() {
            if (Bullet == null) {
                Bullet = Bullet()
            }
            return Bullet!!.bC
        }
    val SD: Double
        get() {
            if (Weapon == null) {
                Weapon = Weapon()
            }
            return Weapon!!.sd
        }

    companion object {
        /**
         * Entries are appended in a fixed order, with labels suited for display and values
         * rendered via toString. Table comparisons report only "Current"/"Changed" rather than the
         * contents. The local side always supplies the first value and the remote side the second.
         */
        fun Diff(local: Gun, remote: Gun): List<ProfileDiff> {
            val ret: MutableList<ProfileDiff> = ArrayList(0)
            if (local.GUID != remote.GUID) {
                ret.add(ProfileDiff("GUID", local.GUID ?: "", remote.GUID ?: ""))
            }
            if (local.Revision != remote.Revision) {
                ret.add(ProfileDiff("Revision", local.Revision.toString(), remote.Revision.toString()))
            }
            if (local.Name != remote.Name) {
                ret.add(ProfileDiff("Name", local.Name ?: "", remote.Name ?: ""))
            }
            if (!local.dsf.contentEquals(remote.dsf) || local.dsfi != remote.dsfi) {
                ret.add(ProfileDiff("DSF", "Current", "Changed"))
            }
            if (!local.vl.contentEquals(remote.vl)) {
                ret.add(ProfileDiff("VL", "Current", "Changed"))
            }
            if (local.zTemp != remote.zTemp) {
                ret.add(ProfileDiff("Zero Temperature", local.zTemp.toString(), remote.zTemp.toString()))
            }
            if (local.zPres != remote.zPres) {
                ret.add(ProfileDiff("Zero Pressure", local.zPres.toString(), remote.zPres.toString()))
            }
            if (local.zHum != remote.zHum) {
                ret.add(ProfileDiff("Zero Humidity", local.zHum.toString(), remote.zHum.toString()))
            }
            if (local.zFar != remote.zFar) {
                ret.add(ProfileDiff("Zero FAR", local.zFar.toString(), remote.zFar.toString()))
            }
            // These weapon and sight comparisons go through the forwarding getters, so a null
            // Weapon on either argument is replaced by a default one during the comparison.
            if (local.ZR != remote.ZR) {
                ret.add(ProfileDiff("Zero Range", local.ZR.toString(), remote.ZR.toString()))
            }
            if (local.BT != remote.BT) {
                ret.add(ProfileDiff("Bullet Twist", local.BT.toString(), remote.BT.toString()))
            }
            if (local.SD != remote.SD) {
                ret.add(ProfileDiff("Spin Drift", local.SD.toString(), remote.SD.toString()))
            }
            if (local.MV != remote.MV) {
                ret.add(ProfileDiff("Muzzle Velocity", local.MV.toString(), remote.MV.toString()))
            }
            if (!local.MVTemp.contentDeepEquals(remote.MVTemp)) {
                ret.add(ProfileDiff("MV Temp Table", "Current", "Changed"))
            }
            if (local.SHI != remote.SHI) {
                ret.add(ProfileDiff("Sight Height Index", local.SHI.toString(), remote.SHI.toString()))
            }
            if (local.SSFH != remote.SSFH) {
                ret.add(ProfileDiff("Sight Scale Factor (H)", local.SSFH.toString(), remote.SSFH.toString()))
            }
            if (local.SSFV != remote.SSFV) {
                ret.add(ProfileDiff("Sight Scale Factor (V)", local.SSFV.toString(), remote.SSFV.toString()))
            }
            if (local.ZO != remote.ZO) {
                ret.add(ProfileDiff("Zero Offset (H)", local.ZO.toString(), remote.ZO.toString()))
            }
            if (local.ZH != remote.ZH) {
                ret.add(ProfileDiff("Zero Height (V)", local.ZH.toString(), remote.ZH.toString()))
            }
            // Reads sight directly from both arguments, each of which holds a Weapon by this point
            // because of the getter calls above.
            if (local.sight.ou != remote.sight.ou) {
                ret.add(ProfileDiff("Sight Output Units", local.sight.ou.toString(), remote.sight.ou.toString()))
            }
            if (local.sight.eUnits != remote.sight.eUnits) {
                ret.add(
                    ProfileDiff(
                        "Sight Elevation Units",
                        local.sight.eUnits.toString(),
                        remote.sight.eUnits.toString()
                    )
                )
            }
            if (local.sight.wUnits != remote.sight.wUnits) {
                ret.add(
                    ProfileDiff(
                        "Sight Windage Units",
                        local.sight.wUnits.toString(),
                        remote.sight.wUnits.toString()
                    )
                )
            }
            if (local.sight.clickTypeE != remote.sight.clickTypeE) {
                ret.add(
                    ProfileDiff(
                        "Sight Click Type (E)",
                        local.sight.clickTypeE.toString(),
                        remote.sight.clickTypeE.toString()
                    )
                )
            }
            if (local.sight.clickTypeW != remote.sight.clickTypeW) {
                ret.add(
                    ProfileDiff(
                        "Sight Click Type (W)",
                        local.sight.clickTypeW.toString(),
                        remote.sight.clickTypeW.toString()
                    )
                )
            }
            if (local.sight.clickValE != remote.sight.clickValE) {
                ret.add(
                    ProfileDiff(
                        "Sight Click Value (E)",
                        local.sight.clickValE.toString(),
                        remote.sight.clickValE.toString()
                    )
                )
            }
            if (local.sight.clickValW != remote.sight.clickValW) {
                ret.add(
                    ProfileDiff(
                        "Sight Click Value (W)",
                        local.sight.clickValW.toString(),
                        remote.sight.clickValW.toString()
                    )
                )
            }
            // Bullet fields use safe calls instead of the getters, so a null Bullet stays null.
            // toString() on a null result renders as "null", so a missing brand is reported as the
            // text null.
            if (local.Bullet?.BRAND != remote.Bullet?.BRAND) {
                ret.add(
                    ProfileDiff(
                        "Bullet Brand",
                        local.Bullet?.BRAND.toString(),
                        remote.Bullet?.BRAND.toString()
                    )
                )
            }
            if (local.Bullet?.MODEL != remote.Bullet?.MODEL) {
                ret.add(
                    ProfileDiff(
                        "Bullet Model",
                        local.Bullet?.MODEL.toString(),
                        remote.Bullet?.MODEL.toString()
                    )
                )
            }
            if (local.Bullet?.DESCRIPTION != remote.Bullet?.DESCRIPTION) {
                ret.add(
                    ProfileDiff(
                        "Bullet Description",
                        local.Bullet?.DESCRIPTION.toString(),
                        remote.Bullet?.DESCRIPTION.toString()
                    )
                )
            }
            if (local.Bullet?.LOT != remote.Bullet?.LOT) {
                ret.add(ProfileDiff("Bullet LOT", local.Bullet?.LOT.toString(), remote.Bullet?.LOT.toString()))
            }
            // Compared by DC but shown through dCDisplay, so the pair shows readable names rather
            // than the raw DC numbers; a null Bullet shows "".
            if (local.Bullet?.DC != remote.Bullet?.DC) {
                ret.add(
                    ProfileDiff(
                        "Drag Curve Type",
                        local.Bullet?.dCDisplay ?: "",
                        remote.Bullet?.dCDisplay ?: ""
                    )
                )
            }
            // Either the CD table or the MACH table differing produces one shared "Custom Drag
            // Curve" entry.
            if (!local.Bullet?.CD.contentEquals(remote.Bullet?.CD) ||
                !local.Bullet?.MACH.contentEquals(remote.Bullet?.MACH)
            ) {
                ret.add(ProfileDiff("Custom Drag Curve", "Current", "Changed"))
            }
            // A null Bullet on one side against a present one makes this and each following Bullet
            // comparison differ, because null never equals a value.
            if (local.Bullet?.BW != remote.Bullet?.BW) {
                ret.add(ProfileDiff("Bullet Width", local.Bullet?.BW.toString(), remote.Bullet?.BW.toString()))
            }
            if (local.Bullet?.BD != remote.Bullet?.BD) {
                ret.add(ProfileDiff("Bullet Diameter", local.Bullet?.BD.toString(), remote.Bullet?.BD.toString()))
            }
            if (local.Bullet?.BL != remote.Bullet?.BL) {
                ret.add(ProfileDiff("Bullet Length", local.Bullet?.BL.toString(), remote.Bullet?.BL.toString()))
            }
            if (local.Bullet?.G1 != remote.Bullet?.G1) {
                ret.add(ProfileDiff("G1 BC", local.Bullet?.G1.toString(), remote.Bullet?.G1.toString()))
            }
            if (local.Bullet?.G7 != remote.Bullet?.G7) {
                ret.add(ProfileDiff("G7 BC", local.Bullet?.G7.toString(), remote.Bullet?.G7.toString()))
            }
            // Fields Diff never compares, such as AccountID, gunProfileID, famr, extra, LegacyTag,
            // tags, BulletID and weaponID, can differ without producing an entry. In that case,
            // and for profiles that match on every compared field, the result is just this
            // placeholder, so the returned list is never empty.
            if (ret.size == 0) {
                ret.add(ProfileDiff("Metadata", "Changed", "Changed"))
            }
            return ret
        }
    }
}
