/*
 * Keeps a flat, mutable set of gun, sight and bullet settings with default values and turns them
 * into the nested Gun model. GetProfileV2 builds a new Gun holding a Weapon with a single Sight
 * and a Bullet, copying the fields across. The mach and vel getters split the two-column DC table
 * into the Bullet's MACH and CD arrays. The init block fills DC, dsf, vl and mv_temp before any
 * conversion can run.
 */
package com.telradex.common.model

import com.telradex.common.model.profile.Bullet
import com.telradex.common.model.profile.Gun
import com.telradex.common.model.profile.Sight
import com.telradex.common.model.profile.Weapon

import java.util.ArrayList

class ABGunProfile {
    //settings
    var GunProfileID = 0
    var sUnits = 0
    var zh = 0.0
    var dc = 0
    var scope: String? = null
    var scopeFamily: String? = null
    var scopeID = 0
    var zo = 0.0
    var reticle: String? = null
    var CUSTOM_BULLET: String = "Custom"
    var CUSTOM_AMMO = -1
    var ammo_id = -1
    var bd = 0.308
    var bl = 1.24
    var bw = 175.0
    var bt = 10.0
    var sd = 1.0
    var bc = 0.475
    var mv = 2600.0
    var zr = 100.0
    var shi = 2.0
    /**
     * Table of 32 rows with two columns: column 0 feeds mach and column 1 feeds vel, and init sets
     * every row to {0.001, 0.002}.
     */
    var DC = Array(32) { DoubleArray(2) }
    var dsf: DoubleArray
    var vl: DoubleArray
    var BulletID: Int? = null
    var WeaponID: Int? = null
    var mv_temp = Array(2) { DoubleArray(6) }
    var scopeFamilyID = 18
    var reticleID = 16
    var ssfV = 1.0
    var ssfH = 1.0
    var pro: String? = "User Gun"
    var pro_ammo: String? = ""

    /**
     * Sight units and click settings are fixed (units 1, click type and value 0) whatever the
     * profile holds, and dsfi is reset to 0; a dc other than 0 or 1 sets neither G1 nor G7.
     */
    fun GetProfileV2(): Gun {
        val gun = Gun()
        val weapon = Weapon()
        val sight = Sight()
        val bullet = Bullet()
        gun.gunProfileID = GunProfileID
        gun.AccountID = null
        gun.Name = pro
        gun.weaponID = WeaponID
        gun.BulletID = BulletID
        gun.dsf = dsf
        gun.dsfi = 0
        // A null WeaponID leaves the Weapon's and the Sight's own default id untouched.
        WeaponID?.let { weapon.WeaponID = it }
        weapon.Name = pro
        weapon.zr = zr
        weapon.bt = bt
        weapon.sd = sd
        weapon.mv = mv
        weapon.mv_temp = mv_temp
        WeaponID?.let { sight.WeaponID = it }
        sight.Name = pro
        sight.shi = shi
        sight.ssfV = ssfV
        sight.ssfH = ssfH
        sight.zo = zo
        sight.zh = zh
        sight.ou = 1
        sight.eUnits = 1
        sight.wUnits = 1
        sight.clickTypeE = 0
        sight.clickTypeW = 0
        sight.clickValE = 0
        sight.clickValW = 0
        val sights: MutableList<Sight> = ArrayList(1)
        sights.add(sight)
        weapon.Sights = sights
        bullet.BRAND = ""
        bullet.MODEL = ""
        bullet.BW = bw
        bullet.BD = bd
        bullet.BL = bl
        // dc selects the drag model the ballistic coefficient belongs to: 1 = G7, 0 = G1
        if (dc == 1) bullet.G7 = bc else if (dc == 0) bullet.G1 = bc
        bullet.MACH = mach
        bullet.CD = vel
        gun.Weapon = weapon
        gun.Bullet = bullet
        return gun
    }

    /**
     * Each read allocates a new array of DC.size and copies column 0 of every row into it.
     */
    val mach: DoubleArray
        get() {
            val machs = DoubleArray(DC.size)
            var i = 0
            while (i < DC.size) {
                machs[i] = DC[i][0]
                i++
            }
            return machs
        }

    /**
     * Works like mach but copies column 1, which becomes the Bullet's CD array.
     */
    val vel: DoubleArray
        get() {
            val machs = DoubleArray(DC.size)
            var i = 0
            while (i < DC.size) {
                machs[i] = DC[i][1]
                i++
            }
            return machs
        }

    fun toFloatArray(arr: DoubleArray): FloatArray {
        return FloatArray(arr.size) { arr[it].toFloat() }
    }

    /**
     * Each row is converted by the single-array overload, so each result row keeps the length of
     * its source row.
     */
    fun toFloatArray(arr: Array<DoubleArray>, s2: Int): Array<FloatArray> {
        val result = Array(arr.size) { FloatArray(s2) }
        for (i in arr.indices) result[i] = toFloatArray(arr[i])
        return result
    }

    init {
        for (i in 0..31) {
            for (j in 0..1) {
                DC[i][j] = (j + 1).toDouble() / 1000.0
            }
        }
        dsf = DoubleArray(6)
        for (i in 0..5) dsf[i] = 1.0
        vl = DoubleArray(6)
        for (i in 0..5) vl[i] = 0.0
        for (i in 0..1) {
            for (j in 0..5) {
                mv_temp[i][j] = 0.0
            }
        }
    }
}
