/*
 * Integer codes for device types, unit choices, on/off flags, hold modes and the RC_ steps. Each
 * group numbers its own codes, and the same Int recurs across groups: MILS, YARDS and MPH are all
 * 1. So a code only has meaning next to the preference or argument that holds it. FieldGrabber
 * compares each field's unit setting against one group's constants.
 */
package com.telradex.common.units

@Suppress("MemberVisibilityCanBePrivate")
class Units {
    companion object {

        const val DEVICE_TYPE_BINO: Int = 0
        const val DEVICE_TYPE_HANDHELD: Int = 1
        const val DEVICE_TYPE_SCOPE: Int = 2
        const val DEVICE_TYPE_THERMAL: Int = 3
        const val DEVICE_TYPE_CHRONOGRAPH: Int = 4
        const val DEVICE_TYPE_ACCESSORY: Int = 5
        const val DEVICE_TYPE_WATCH: Int = 6
        const val DEVICE_TYPE_KESTREL: Int = 7
        const val DEVICE_TYPE_WINDMETER: Int = 8
        const val OFF = 0
        const val ON = 1
        /**
         * Scope units group, tested against scopeUnits in FieldGrabber. YARDS and METERS belong to
         * the range setting, not to this group.
         */
        const val INCHES: Int = 0
        const val MILS: Int = 1
        const val MOA: Int = 2
        /**
         * TMOAS shares MOA's value, so the two cannot be told apart; neither has its own branch in
         * FieldGrabber.
         */
        const val TMOAS: Int = 2
        const val SMOAS: Int = 3
        const val YARDS = 1
        const val METERS = 2
        const val CL4PMOA = 4
        const val CL10PMIL = 5
        const val CL20PMIL = 6
        const val CM = 7
        const val MM = 8
        const val CL3PMOA = 9
        const val CL8PMOA = 10
        const val CL2PMOA = 11
        /**
         * Used by both inclinationUnits and angleUnits.
         */
        const val ANGLE_DEG = 0
        const val ANGLE_MIL = 1
        const val ANGLE_MRAD = 2
        const val MPH = 1
        const val MPS = 2
        const val KPH = 3
        const val BW_GR = 1
        const val BW_GM = 2
        /**
         * BD_* reuse the DIM_* values. GP_* swap 1 and 2, so GP_CM equals DIM_IN; FieldGrabber's
         * FIELD_GP branch compares against DIM_*.
         */
        const val DIM_IN = 1
        const val DIM_CM = 2
        const val DIM_MM = 3
        const val GP_IN = 2
        const val GP_CM = 1
        const val GP_MM = 3
        const val TEMP_F = 1
        const val TEMP_C = 2
        const val ALT_FT = 1
        const val ALT_M = 2
        const val PRES_INHG = 1
        const val PRES_MBAR = 2
        const val MV_FPS = 1
        const val MV_MPS = 2
        /**
         * Unlike most groups here, energy codes start at 0.
         */
        const val ENERGY_JOULES = 0
        const val ENERGY_FTLB = 1
        const val WIND_DOF = 0
        const val WIND_NORTH = 1
        const val BD_IN = 1
        const val BD_CM = 2
        const val BD_MM = 3

        const val HOLDS_FIXED = 0
        const val HOLDS_BALLISTIC = 1

        const val OU_MILS = 1
        const val OU_MOA = 2

        /**
         * Each RC_ value equals the number in its name, split into START, STOP and STEP sets.
         */
        const val RC_START_25 = 25
        const val RC_START_50 = 50
        const val RC_START_100 = 100
        const val RC_START_200 = 200
        const val RC_START_300 = 300
        const val RC_STOP_500 = 500
        const val RC_STOP_875 = 875
        const val RC_STOP_1000 = 1000
        const val RC_STOP_1500 = 1500
        const val RC_STOP_2000 = 2000
        const val RC_STOP_2500 = 2500
        const val RC_STOP_3000 = 3000
        const val RC_STOP_5500 = 5500
        const val RC_STEP_5 = 5
        const val RC_STEP_10 = 10
        const val RC_STEP_20 = 20
        const val RC_STEP_25 = 25
        const val RC_STEP_50 = 50
        const val RC_STEP_100 = 100
    }
}
