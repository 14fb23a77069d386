/*
 * Keeps a process-wide cache of unit and range card choices in companion fields and saves each
 * change through SharedPreferences. Constructing the class fills the cache via restoreUnits, and
 * the first instance built is kept for getInstance. Most unit setters write the value into the
 * shared Preferences object, call its saveSettings, commit their own key and then update the
 * cache. Their getters read Preferences rather than the cache. Scope, angle, inclination, energy,
 * wind type and range card getters return the cached field, so those values change only through
 * restoreUnits or their setters.
 */
package com.telradex.common

import android.content.SharedPreferences
import android.content.Context
import kotlin.jvm.JvmStatic

class PreferencesManager (context: Context) : ManagerBase(context) {

    /**
     * Only the first instance becomes the singleton, but every construction reloads the companion
     * fields, and all instances share those fields because they are static.
     */
    init {
        if (instance == null) {
            instance = this
        }

        restoreUnits()
    }

    companion object {
        private var range_units:Int = 1
        private var mv_units:Int = 1
        private var dim_units:Int = 1
        private var bw_units:Int = 1
        private var temp_units:Int = 1
        private var alt_units:Int = 1
        private var wind_speed_units:Int = 1
        private var pressure_units:Int = 1


        /**
         * The initial 2 holds only until restoreUnits runs, which falls back to 1 when
         * PREF_UNIT_SCOPE is absent.
         */
        private var scope_units:Int = 2
        private var angle_units:Int = 0
        private var inclination_units:Int = 0

        private var energy_units:Int = 0

        private var wind_type:Int = 0

        var curProfileNum:Int = 1


        /**
         * restoreUnits fills these only from the GLOBAL_ keys, with defaults 100, 100 and 1000.
         */
        private var range_card_start_units: Int = 100
        private var range_card_step_units: Int = 100
        private var range_card_stop_units: Int = 1000

        private var use_haptic: Boolean = true

        internal var instance: PreferencesManager? = null
        @JvmStatic fun getInstance(): PreferencesManager? {
            return instance
        }
        @JvmStatic fun setInstance(mInstance: PreferencesManager?) {
            instance = mInstance
        }
    }

    fun restoreUnits() {
        // The result is discarded, so the call matters only for the loading getPreferences does
        // when Preferences.instance is null.
        getPreferences()
        // These eight values are copied from the Preferences statics. dim_units is taken from
        // bd_units.
        range_units = Preferences.range_units
        mv_units = Preferences.mv_units
        dim_units = Preferences.bd_units
        bw_units = Preferences.bw_units
        temp_units = Preferences.temp_units
        alt_units = Preferences.alt_units
        wind_speed_units = Preferences.wind_speed_units
        pressure_units = Preferences.pressure_units


        scope_units = preferences().getInt("PREF_UNIT_SCOPE", 1)

        angle_units = preferences().getInt("PREF_UNIT_ANGLE", 0)
        inclination_units = preferences().getInt("PREF_UNIT_INCLINATION", 0)
        energy_units = preferences().getInt("PREF_UNIT_ENERGY", 0)
        wind_type = preferences().getInt("PREF_WIND_TYPE", 0)

        // Only the global range card keys are read here, not the per-ammo keys the setters can
        // write.
        range_card_start_units = preferences().getInt("GLOBAL_PREF_UNIT_RC_START", 100)
        range_card_step_units = preferences().getInt("GLOBAL_PREF_UNIT_RC_STEP", 100)
        range_card_stop_units = preferences().getInt("GLOBAL_PREF_UNIT_RC_STOP", 1000)
    }

    fun setScopeUnits(newUnits: Int) {
        scope_units = newUnits
        // commit() writes synchronously and its boolean result is ignored, so a failed write
        // leaves the cache and storage out of step.
        editPreferences().putInt("PREF_UNIT_SCOPE", newUnits).commit()
    }
    val scopeUnits: Int get() {
        return scope_units
    }

    fun setRangeUnits(newUnits: Int) {
        // The Preferences field is set first so that saveSettings persists the new value. Then the
        // PREF_UNIT_RANGE key is committed, then the cache is updated, and the setters below
        // follow the same order.
        Preferences.range_units = newUnits
        Preferences.instance.saveSettings()
        editPreferences().putInt("PREF_UNIT_RANGE", newUnits).commit()

        range_units = newUnits
    }
    val rangeUnits: Int get() {
        // This reads Preferences.range_units, not the cached range_units, so it reflects changes
        // made to Preferences elsewhere.
        return Preferences.range_units
    }

    fun setMVUnits(newUnits: Int) {
        Preferences.mv_units = newUnits
        Preferences.instance.saveSettings()
        editPreferences().putInt("PREF_UNIT_MV", newUnits).commit()

        mv_units = newUnits
    }
    val MVUnits: Int get() {
        return Preferences.mv_units
    }

    fun setDimUnits(newUnits: Int) {
        Preferences.bd_units = newUnits
        Preferences.instance.saveSettings()
        editPreferences().putInt("PREF_UNIT_DIM", newUnits).commit()

        dim_units = newUnits
    }
    val dimUnits: Int get() {
        return Preferences.bd_units
    }

    fun setBWUnits(newUnits: Int) {
        Preferences.bw_units = newUnits
        Preferences.instance.saveSettings()
        editPreferences().putInt("PREF_UNIT_BW", newUnits).commit()

        bw_units = newUnits
    }
    val BWUnits: Int get() {
        return Preferences.bw_units
    }

    fun setTempUnits(newUnits: Int) {
        Preferences.temp_units = newUnits
        Preferences.instance.saveSettings()
        editPreferences().putInt("PREF_UNIT_TEMP", newUnits).commit()

        temp_units = newUnits
    }
    val tempUnits: Int get() {
        return Preferences.temp_units
    }

    fun setAltUnits(newUnits: Int) {
        Preferences.alt_units = newUnits
        Preferences.instance.saveSettings()
        editPreferences().putInt("PREF_UNIT_ALT", newUnits).commit()

        alt_units = newUnits
    }
    val altUnits: Int get() {
        return Preferences.alt_units
    }

    fun setWindSpeedUnits(newUnits: Int) {
        Preferences.wind_speed_units = newUnits
        Preferences.instance.saveSettings()
        editPreferences().putInt("PREF_UNIT_WINDSPEED", newUnits).commit()

        wind_speed_units = newUnits
    }
    val windSpeedUnits: Int get() {
        return Preferences.wind_speed_units
    }

    fun setWindType(newUnits: Int) {
        Preferences.wind_type = newUnits
        Preferences.instance.saveSettings()
        editPreferences().putInt("PREF_WIND_TYPE", newUnits).commit()

        wind_type = newUnits
    }
    /**
     * restoreUnits loads wind_type from PREF_WIND_TYPE, so this returns 0 only when no wind type
     * has been stored.
     */
    fun getWindType(): Int {
        return wind_type
    }

    fun setPressureUnits(newUnits: Int) {
        Preferences.pressure_units = newUnits
        Preferences.instance.saveSettings()
        editPreferences().putInt("PREF_UNIT_PRESSURE", newUnits).commit()

        pressure_units = newUnits
    }
    val pressureUnits: Int get() {
        return Preferences.pressure_units
    }

    val angleUnits: Int get() {
        return angle_units
    }
    fun setAngleUnits(newUnits: Int) {
        // No Preferences field is set before saveSettings here, so only PREF_UNIT_ANGLE and
        // angle_units receive the new value. setInclinationUnits works the same way.
        Preferences.instance.saveSettings()
        editPreferences().putInt("PREF_UNIT_ANGLE", newUnits).commit()
        angle_units = newUnits
    }
    val inclinationUnits: Int get() {
        return inclination_units
    }
    fun setInclinationUnits(newUnits: Int) {
        Preferences.instance.saveSettings()
        editPreferences().putInt("PREF_UNIT_INCLINATION", newUnits).commit()
        inclination_units = newUnits
    }

    /**
     * Like scope, energy does not go through Preferences and is stored only under
     * PREF_UNIT_ENERGY.
     */
    fun setEnergyUnits(newUnits: Int) {
        energy_units = newUnits
        editPreferences().putInt("PREF_UNIT_ENERGY", newUnits).commit()
    }

    val energyUnits: Int get() {
        return energy_units
    }

    // An empty prefix stores the global range card setting
    fun setRangeCardStartUnits(newUnits: Int, ammo_id:String = "") {
        // The cache is updated whatever ammo_id is, so after a per-ammo call the getter returns
        // that ammo's value until restoreUnits reloads the global one. For example, ammo_id "A7"
        // writes the key A7PREF_UNIT_RC_START.
        range_card_start_units = newUnits
        val realAmmoId:String = if (ammo_id.length == 0) "GLOBAL_" else ammo_id
        editPreferences().putInt(realAmmoId + "PREF_UNIT_RC_START", newUnits).commit()
    }
    fun getRangeCardStartUnits(): Int {
        return range_card_start_units
    }

    /**
     * This uses the same prefix scheme as the start value, with the suffix PREF_UNIT_RC_STEP.
     */
    fun setRangeCardStepUnits(newUnits: Int, ammo_id:String = "") {
        range_card_step_units = newUnits
        val realAmmoId:String = if (ammo_id.length == 0) "GLOBAL_" else ammo_id
        editPreferences().putInt(realAmmoId + "PREF_UNIT_RC_STEP", newUnits).commit()
    }
    fun getRangeCardStepUnits(): Int {
        return range_card_step_units
    }

    fun setRangeCardStopUnits(newUnits: Int, ammo_id:String = "") {
        range_card_stop_units = newUnits
        val realAmmoId:String = if (ammo_id.length == 0) "GLOBAL_" else ammo_id
        editPreferences().putInt(realAmmoId + "PREF_UNIT_RC_STOP", newUnits).commit()
    }
    fun getRangeCardStopUnits(): Int {
        return range_card_stop_units
    }

    fun setHapticFeedback(allow: Boolean) {
        Preferences.allowHapticFeedback = allow
        Preferences.instance.saveSettings()
        editPreferences().putBoolean("PREF_HAPTIC_FEEDBACK", allow).commit()

        // use_haptic is updated here, but getHapticFeedback reads Preferences.allowHapticFeedback
        // instead.
        use_haptic = allow
    }
    fun getHapticFeedback(): Boolean {
        return Preferences.allowHapticFeedback
    }    

    /**
     * Returns Preferences.instance when it is set. Otherwise this method builds a Preferences from
     * ctx, loads its settings and returns it without storing it. ctx!! throws NullPointerException
     * if the context is null.
     */
    fun getPreferences(): Preferences {
        if (Preferences.instance != null) return Preferences.instance
        val preferences = Preferences(ctx!!)
        preferences.loadSettings()
        return preferences
    }

    /**
     * These short forms resolve through getPreferences on every call, so they work before any
     * Preferences instance exists.
     */
    fun sp(): SharedPreferences = getPreferences().preferences()
    fun ep(): SharedPreferences.Editor = getPreferences().editPreferences()

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return getPreferences().preferences().getBoolean(key, defaultValue)
    }

    fun putBoolean(key: String, value: Boolean) {
        ep().putBoolean(key, value).commit()
    }


    /**
     * The read and the write are separate commits. For example, with the key absent and
     * defaultValue true, it stores false, and the next call reads false and stores true.
     */
    fun toggleBoolean(key: String, defaultValue: Boolean) {
        val b: Boolean = getBoolean(key, defaultValue)
        ep().putBoolean(key, !b).commit()
    }

    /**
     * The return is nullable as in SharedPreferences.getString, and defaultValue is returned when
     * the key is absent.
     */
    fun getString(key: String, defaultValue: String): String? {
        return getPreferences().preferences().getString(key, defaultValue)
    }

    fun putString(key: String, value: String) {
        ep().putString(key, value).commit()
    }

    fun getInt(key: String, defaultValue: Int): Int {
        return getPreferences().preferences().getInt(key, defaultValue)
    }

    fun putInt(key: String, value: Int) {
        ep().putInt(key, value).commit()
    }

}
