package com.telradex.common.core;

import com.telradex.common.ABCore;
import com.telradex.common.Preferences;
import com.telradex.common.Utilities;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Solution;
import com.telradex.common.units.Convert;

/**
 * Runs the shared core (ABCore.corem) for one profile, environment and range and copies the
 * result into a Solution. Internal units: range and zero range in yards, elevation, windage and
 * the corrections in mils, lead, drop, drift and max ordinate in inches, velocity in fps, energy
 * in ft-lbs. The core is left loaded with the last profile and environment, so the calibration
 * screens can call abm_get_trued_* right after.
 */
public class SolverService {
    /**
     * True integrates the crosswind along the flight (abm_core.ABM_USE_INLINE_WIND); false
     * applies the lag rule after the trajectory.
     */
    public static boolean ADJUST_WIND = true;

    private static final int WEZ_SHOTS = 100;
    // abm_core output unit for mils (its own constant is private).
    private static final int OU_MILS = 1;

    public static Solution CalculateBallistics(GunProfile gp, double range) {
        Environment env = new Environment();
        env.loadPreferences();
        return CalculateBallistics(gp, range, env);
    }

    public static Solution CalculateBallistics(GunProfile gp, double range, Environment env) {
        abm_core c = ABCore.corem;
        load(c, gp, range, env);
        c.abm_calc_ballistics();

        Solution s = new Solution();
        s.name = gp.pro == null ? "" : gp.pro;
        s.range = range;
        s.altitude = env.altitude;
        s.azimuth = env.azimuth;
        s.latitude = env.latitude;
        s.inclination = env.inclination;
        s.temperature = env.temperature;
        s.pressure = env.pressure;
        s.humidity = env.humidity;
        s.windspeed1 = env.windspeed;
        s.windspeed2 = env.windspeed2;
        s.winddirection = env.winddirection;

        s.elevation = c.elevation;
        s.windage = c.windage;
        s.windage1 = c.windage;
        s.windage2 = c.windage2;
        s.tof = c.tof;
        s.velocity = c.velocity;
        s.mach = c.velocitym;
        s.energy = c.reme;
        s.spinDrift = c.sdrift;
        s.aerodynamicJump = (c.adj_on == 0) ? 0.0 : c.adj;
        s.coriolisDrift = c.hcor;
        s.coriolisDrop = c.vcor;
        // Lead: target speed (mph) times time of flight, 17.6 in per mph-second.
        s.lead = c.ts * c.tof * 17.6;
        s.totalDrop = c.drpin;
        if (range > 0) {
            s.drop = Convert.INSTANCE.mils2inches(c.elevation, range);
            s.drift = Convert.INSTANCE.mils2inches(c.windage, range);
        }

        // Max ordinate: the core tracks it only when the zero range equals the range, keeping the
        // zero angle found above. The zero range is then put back and the run repeated, so the
        // core ends loaded as for this solution.
        if (range > 0) {
            double zr = c.zr;
            c.zr = c.maxr;
            c.max_ord = 0.0;
            c.max_ord_range = 0.0;
            c.abm_calc_ballistics();
            s.maxOrd = c.max_ord;
            s.maxOrdRange = c.max_ord_range;
            if (s.maxOrdRange > 0) s.trace = Convert.INSTANCE.inches2mils(s.maxOrd, s.maxOrdRange);
            c.zr = zr;
            c.abm_calc_ballistics();
        }
        return s;
    }

    /**
     * confidence holds 11 one-sigma uncertainties in ConfidenceLevel order: crosswind (mph), muzzle
     * velocity (fps), range (yd), rifle precision (mils), drag (fraction), temperature (°F),
     * pressure (inHg), humidity (%), azimuth, inclination and latitude (degrees). size is the
     * target width (or the radius for a circle) and height in inches. pHit is set in percent
     * (0-100, or below 0 for a target type without a model) on solution, which is returned.
     */
    public static Solution calculateWezBallistics(GunProfile gp, Environment env, double range, double[] confidence, int targetType, double[] size, Solution solution) {
        if (solution == null) solution = CalculateBallistics(gp, range, env);
        abm_core c = ABCore.corem;
        load(c, gp, range, env);

        wez_calc w = new wez_calc();
        w.error_wind = confidence[0];
        w.error_mv = confidence[1];
        w.error_range = confidence[2];
        w.error_rifle = Convert.INSTANCE.mils2moas(confidence[3]);
        w.error_dragFactor = confidence[4];
        w.error_temp = confidence[5];
        w.error_pressure = confidence[6];
        w.error_humidity = confidence[7];
        w.error_az = confidence[8];
        w.error_inc = confidence[9];
        w.error_lat = confidence[10];
        w.target_dim1 = size[0];
        w.target_dim2 = size[1];
        w.cirRadius = size[0];

        // wez_calc reads the target type from Preferences.
        int savedType = Preferences.target_type;
        Preferences.target_type = targetType;
        double p;
        try {
            p = w.abm_compute_probability_hit(c);
        } finally {
            Preferences.target_type = savedType;
        }
        solution.pHit = (p < 0) ? p : p * 100.0;
        solution.shotSimulation = w.buildShotSimulation(WEZ_SHOTS);
        solution.verticalUncertaintyData = w.verticalUncertaintyData;
        solution.horizontalUncertaintyData = w.horizontalUncertaintyData;

        // The uncertainty runs move the zero; reload so the core matches the solution again.
        load(c, gp, range, env);
        c.abm_calc_ballistics();
        return solution;
    }

    /**
     * Kinetic energy in ft-lbs of a bullet of bulletWeight grains at velocity fps.
     */
    public static double getEnergy(double velocity, double bulletWeight) {
        return bulletWeight * velocity * velocity / 450240.0;
    }

    private static void load(abm_core c, GunProfile gp, double range, Environment env) {
        c.abm_init_ballistics();
        c.abm_varset = 1;
        c.ou = OU_MILS;
        abm_core.ABM_USE_INLINE_WIND = ADJUST_WIND;

        c.bd = gp.bd;
        c.bl = gp.bl;
        c.bw = gp.bw;
        c.bc = gp.bc;
        c.bt = gp.bt;
        // The twist sign gives the spin direction; the spin drift switch is separate.
        c.sd = (gp.bt < 0) ? abm_core.LEFT : abm_core.RIGHT;
        c.dc = gp.dc;
        if (gp.dc == GunProfile.DC_CUSTOM) c.abm_set_custom_dc(gp.DC);
        c.mv = gp.useMVTemp() ? gp.getMV(env.temperature) : gp.getMV();
        c.zr = gp.zr;
        c.shi = gp.shi;
        c.zo = gp.zo;
        c.zh = gp.zh;
        c.ssfV = gp.ssfV;
        c.ssfH = gp.ssfH;
        c.cdf = gp.cdf;
        c.zTemp = gp.ztemp;
        c.zPres = gp.zpress;
        c.zHum = gp.zhum;
        for (int i = 0; i < c.dsf.length && i < gp.dsf.length; i++) {
            c.dsf[i] = gp.dsf[i];
            c.vl[i] = gp.vl[i];
        }
        for (int i = 0; i < c.mv_temp[0].length && i < gp.mv_temp[0].length; i++) {
            c.mv_temp[0][i] = gp.mv_temp[0][i];
            c.mv_temp[1][i] = gp.mv_temp[1][i];
        }

        c.temp = env.temperature;
        c.pres = env.pressure;
        c.hum = env.humidity;
        c.alt = env.altitude;
        c.ws = env.windspeed;
        c.ws2 = env.windspeed2;
        // A north-referenced wind is turned into a direction relative to the line of fire.
        c.wd = (Preferences.wind_type == Preferences.WIND_NORTH)
                ? Utilities.calculateWindDirectionFromRelative(env.winddirection, env.azimuth)
                : env.winddirection;
        c.lang = env.inclination;
        c.az = env.azimuth;
        c.lat = env.latitude;
        c.ts = (env.sourceSpeed != 0) ? env.sourceSpeed : Preferences.targetSpeed;

        c.adj_on = Preferences.adj_on;
        c.spin_on = Preferences.sd_on;
        if (Preferences.hcor_on == 0) {
            // Coriolis off: both the horizontal term (latitude) and the vertical one (azimuth).
            c.lat = 0.0;
            c.az = 0.0;
        }

        c.maxr = range;
        c.zFAR = 0.0;
        c.FAMR = 0.0;
    }

}
