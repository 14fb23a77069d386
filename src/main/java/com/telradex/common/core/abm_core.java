/*
 * Computes small-arms trajectories by stepping a point-mass model through time with a fourth-order
 * Runge–Kutta integrator. It then turns the drop, wind drift, Coriolis and spin corrections at the
 * requested range into a scope elevation and windage in inches, MOA or mils. Inputs and results
 * are public fields. A caller runs abm_init_ballistics to allocate tables and load defaults, sets
 * abm_varset to 1, then calls abm_calc_ballistics, which fills elevation, windage, tof, velocity,
 * reme and the correction fields. The truing, MPBR, speed-drop, image-size and G7 coefficient
 * routines all call abm_calc_ballistics repeatedly, changing maxr, mv, cdf, bc, zFAR or the mode
 * flags between runs and reading the fields it leaves; separate closed-form routines handle arrows
 * and crossbow bolts.
 */
package com.telradex.common.core;

import android.util.Log;

public class abm_core {
	

	/**
	 * Active drag table of DCPTS rows of mach number and drag coefficient, read by
	 * abm_calc_ballistics. abm_set_dc copies G1 or G7 into it and abm_set_custom_dc loads a caller
	 * curve; it is allocated by abm_init_ballistics, so both setters need that call first.
	 */
	public double[][] DC;

	/**
	 * Built-in reference drag tables filled in abm_init_ballistics; column 0 is matched against
	 * mach number and column 1 is the coefficient.
	 */
	private	double[][] G1;
	private	double[][] G7;
	/**
	 * Per-row multipliers that abm_set_custom_dc applies to the coefficient column of a custom
	 * curve.
	 */
	public double[] INV;
	/**
	 * When true, abm_calc_ballistics tracks the sight-line ordinate at each step to find zero
	 * crossings and the highest point; abm_compute_mpbr sets it and clears it again.
	 */
	public boolean run_mpbr;

	private int abm_inited;
	private int abm_calced;
	/**
	 * Set to 1 only around the run in abm_calc_truing_bounds; it makes the integrator use the
	 * finer step and stop once the bullet falls to mach 1.0.
	 */
	private int abm_truing;
	/**
	 * Set to 1 during the truing searches so abm_calc_ballistics skips the drag scale factor,
	 * which would otherwise change the elevation being matched.
	 */
	private int abm_truing_state;
	/**
	 * Gate for the calculation routines: abm_calc_ballistics and most truing and crossbow routines
	 * return 0 without work unless a caller has set this to 1.
	 */
	public int abm_varset;

	/**
	 * When 1, wind comes from the rng/rws/cws/vws profile tables instead of ws and wd.
	 */
	public int abm_use_wind_profile;

	/**
	 * Not allocated here; it must hold at least A1_IMG_PTS entries before an image-size run writes
	 * holds into it.
	 */
	public double[] core_size_holds_mils;


	public boolean speed_calcs;
	public boolean min_rng_calc;
	public boolean img_size_calcs;


	public  double core_speed_drop_value;
	public  double core_first_zero_rng;//1st un zeroed rng
	public  double core_second_zero_rng;//2nd un zeroed rng
	public  double core_target_height;
	public  double core_min_ord_rng;//rng to the beginning of target
	public  double core_max_ord_rng;//rng to max ord
	public  double core_zero_shift;//ordinate at the original zero range
	public  double core_first_speed_drop_rng;//rng to first speed drop
	public  double core_second_speed_drop_rng;//rng to second speed drop
	public double core_wind_dot_mph;
	public double mpbr_max_ord;
	public double orig_zero;

//INPUT PARAMETERS
	public double bd;		//bullet diameter (inches)
	public double bl;		//bullet length (inches)
	public double bw;		//bullet weight (grains)
	public	int ou;		//output units (moa/inch/mils)
	public double bt;		//barrel twist (inches)
	public int sd;		//spin direction
	public double sg;		//gyroscopic stability factor

	public int dsfi;		//drag scale factor index
	public double[] dsf;		//drag scale factor

	public double[] vl;		//velocity limits of the drag scale factor ranges

	public double[][] mv_temp;

	public int dc;		//drag coefficient function (g1/g7/custom)
	public double bc;		//ballistic coefficient
	public double mv;		//muzzle velocity (fps)
	public double maxr;		//maximum range (yds)
	public double zr;		//zero range (yds)
	public double shi;		//sights height (inches)
	public double az;		//azimuth angle - north = 0 (degrees), east = 90, south = 180, west = 270
	public double lat;		//shooter latitude (north lat. +)
	public double lang;		//incline angle (degrees)
	public double temp;	//temperature (f)
	public double pres;		//pressure (inHg)
	public double hum;		//relative humidity (%)
	public double alt;		//altitude (ft)
	public double ws;		//wind speed (mph)
	public double ws2;
	public double wd;		//wind direction (degrees)
	public double bcSg;
	public double elevation;		//sight elevation
	public double zo;		//horizontal zero offset
	public double zh;		//vertical zero offset
	public double zTemp;
	public double zPres;
	public double zHum;
	public double zFAR;
	public double FAMR;

	public double ssfV;			//scope scaling factor vertical
	public double ssfH;			//scope scaling factor horizontal
	public double cdf;		//drag coefficient correction factor
	/**
	 * Profile rows: rng[i] is the range in yards up to which row i applies, and rws, cws and vws
	 * are range, cross and vertical wind in mph. The default of 10000 yards keeps row 0 in force.
	 */
	public double[]rng;	//range table arrays
	public double []rws;		//wind speed table arrays
	public double []cws;		//wind speed table arrays
	public double []vws;		//wind speed table arrays
	
	public double windage;		//windage
	public double windage2;		//windage
	
	public double tof;		//time of flight
	public double velocity;		//velocity at target
	public double velocitym;
	public double tlead;		//time lead
	public double cosia;		//cosine of incline angle.
	public double daz;			//drop at zero
	public double draz;			//windage at zero
	public double drpin;		//drop in inches
	public double vcor;		//vertical coriolis
	public double hcor;		//horizontal coriolis
	public double sdrift;
	public double reme;	  //remaining energy 
	
	public double rho;
	public double t_ws;
	public double ts;			//target speed (mph)
	public double[] spares;

	public double max_ord;
	public double max_ord_range;
	public double set_tolerance;

	public double true_mv;
	public double true_dsf;
	public double true_vel;

	public int adj_on;
	public int spin_on;
	public double adj;
	public int proType;
	public byte[] pro;
	private final static int WPP = 11;//weather points in prof table
	private final static int DCPTS = 32;//drag coeff pts in table
	private final static int DSFS = 6;//drag scale factor pts
	public final static int A1_IMG_PTS = 8;//a1 image size pts
	public double subtr;
	public double slbtr;
	public double r_trans;
	public double r_subsonic;
	public double subbr;
	public double slbbr;
	
	
	/**
	 * Static, so it switches wind handling for every instance. True integrates lateral velocity
	 * against the crosswind inside the loop; false leaves the lateral track at zero and estimates
	 * drift afterward from the lag time.
	 */
	public static boolean ABM_USE_INLINE_WIND = true; //false = apply windage effects after trajectory calc.; true = inline windage.
	public int sd_units;
	public static final int SD_YARDS = 1;
	public static final int SD_METERS = 2;
	private double PI = 3.141593;
	private double PI180 = 0.017453292;
	/**
	 * Static time step in seconds shared by all instances; abm_calc_ballistics may lower it to
	 * 0.0025 for one run and restores it before returning.
	 */
	public static double H = .01;//integration time step
	private static final int MILS = 1;/*options for output units*/
	private static final int MOAS = 2;
	private static final int INCHES = 0;
	private static final int DC_G1 = 0;//options for drag coefficient function
	private static final int DC_G7 = 1;
	private static final int DC_CUSTOM = 10;
	/**
	 * Gravity in ft/s², negative so vertical velocity and drop go below zero as the bullet falls;
	 * its absolute value also converts weight to slugs.
	 */
	private double G = -32.17;
	public static final int RIGHT  = 1; /*options for spin direction*/
	public static final int LEFT = -1; 
	/**
	 * Mach thresholds for the truing run; each one records the last range at which the bullet was
	 * still faster than it.
	 */
	private double MV_UPPER_RANGE = 1.3;
	private double MV_LOWER_RANGE = 1.2;
	private double DR_UPPER_RANGE = 1.0;
	private double DR_LOWER_RANGE = 1.0;
	private double S_TRANS = 1.2;
	private double S_SUBSONIC = 1.0;
	private static final double STD_TEMP = 59.0;//temperature (f)
	private static final double STD_PRES = 29.92;//pressure (inHg)
	private static final double STD_RHO = .002377;//air density
	private static final double MPH_TO_FPS = 1.46667;

	/**
	 * Only clears the mode flags; tables and inputs stay null or zero until abm_init_ballistics
	 * runs.
	 */
	public abm_core() {//default constructor

		run_mpbr = false;
		speed_calcs = false;
		min_rng_calc = false;
		img_size_calcs = false;
	}

//--------------------Initialize-Ballistics---------------------------
	public int abm_init_ballistics(){


		// Allocates every table and loads a default load and atmosphere. It must run before any
		// other call, since the other routines index these arrays; calling it again discards a
		// custom drag curve and any profile settings.
		int dsI = DSFS;
		G1 = new double[DCPTS][2];
		G7 = new double[DCPTS][2];
			DC = new double[DCPTS][2];
		INV = new double[DCPTS];
			dsf = new double[dsI];
			vl = new double[dsI];
			mv_temp = new double[2][dsI];
			rng = new double[WPP];
			rws = new double[WPP];
			cws = new double[WPP];
			vws = new double[WPP];
			spares  = new double[10];


		pro = new byte[DCPTS];

	
			// Each row pairs a mach number with the G1 and G7 coefficients; mach must rise with
			// the row index because the lookup walks downward from the last row.
			G1[0][0] = 0.0; G1[0][1] = 0.263;
			G7[0][0] = 0.0; G7[0][1] = 0.12;
			INV[0] = 1.163;
			G1[1][0] = 0.5; G1[1][1] = 0.203;
			G7[1][0] = 0.5; G7[1][1] = 0.119;
			INV[1] = 8.8324;
			G1[2][0] = 0.7; G1[2][1] = 0.217;
			G7[2][0] = 0.7; G7[2][1] = 0.12;
			INV[2] = 1.3559;
			G1[3][0] = 0.8; G1[3][1] = 0.255;
			G7[3][0] = 0.8; G7[3][1] = 0.124;
			INV[3] = 7.7682;
			G1[4][0] = 0.9; G1[4][1] = 0.342;
			G7[4][0] = 0.9; G7[4][1] = 0.146;
			INV[4] = 1.2305;
			G1[5][0] = 0.95; G1[5][1] = 0.408;
			G7[5][0] = 0.95; G7[5][1] = 0.205;
			INV[5] = 1.4586;
			G1[6][0] = 1.0; G1[6][1] = 0.481;
			G7[6][0] = 1.0; G7[6][1] = .38;
			INV[6] = 5.3245;
			G1[7][0] = 1.05; G1[7][1] = 0.543;
			G7[7][0] = 1.05; G7[7][1] = 0.404;
			INV[7] = 1.1671;
			G1[8][0] = 1.1; G1[8][1] = 0.588;
			G7[8][0] = 1.1; G7[8][1] = 0.401;
			INV[8] = 1.0548;
			G1[9][0] = 1.2; G1[9][1] = 0.639;
			G7[9][0] = 1.2; G7[9][1] = 0.388;
			INV[9] = 7.1423;
			G1[10][0] = 1.3; G1[10][1] = 0.659;
			G7[10][0] = 1.3; G7[10][1] = 0.373;
			INV[10] = 2.1663;
			G1[11][0] = 1.4; G1[11][1] = 0.663;
			G7[11][0] = 1.4; G7[11][1] = 0.358;
			INV[11] = 1.6827;
			G1[12][0] = 1.5; G1[12][1] = 0.657;
			G7[12][0] = 1.5; G7[12][1] = 0.344;
			INV[12] = 2.0537;
			G1[13][0] = 1.6; G1[13][1] = 0.647;
			G7[13][0] = 1.6; G7[13][1] = 0.332;
			INV[13] = 1.5913;
			G1[14][0] = 1.8; G1[14][1] = 0.621;
			G7[14][0] = 1.8; G7[14][1] = 0.312;
			INV[14] = 4.3586;
			G1[15][0] = 2.0; G1[15][1] = 0.593;
			G7[15][0] = 2.0; G7[15][1] = 0.298;
			INV[15] = 1.0756;
			G1[16][0] = 2.2; G1[16][1] = 0.569;
			G7[16][0] = 2.2; G7[16][1] = 0.286;
			INV[16] = 2.2304;
			G1[17][0] = 2.5; G1[17][1] = 0.54;
			G7[17][0] = 2.5; G7[17][1] = 0.27;
			INV[17] = 1.5272;
			G1[18][0] = 3.0; G1[18][1] = 0.513;
			G7[18][0] = 3.0; G7[18][1] = 0.242;
			INV[18] = 4.992;
			G1[19][0] = 3.5; G1[19][1] = 0.504;
			G7[19][0] = 3.5; G7[19][1] = 0.215;
			INV[19] = 1.7993;
			G1[20][0] = 4.0; G1[20][1] = 0.501;
			G7[20][0] = 4.0; G7[20][1] = 0.194;
			INV[20] = 1.6886;
			// Rows 21 to 31 repeat the mach-4 coefficient at mach values just above 4, so every
			// row is filled and speeds past mach 4 get a flat coefficient.
			G1[21][0] = 4.0001; G1[21][1] = 0.501;
			G7[21][0] = 4.0001; G7[21][1] = 0.194;
			INV[21] = 1.1219;
			G1[22][0] = 4.0002; G1[22][1] = 0.501;
			G7[22][0] = 4.0002; G7[22][1] = 0.194;
			INV[22] = 3.999;
			G1[23][0] = 4.0003; G1[23][1] = 0.501;
			G7[23][0] = 4.0003; G7[23][1] = 0.194;
			INV[23] = 3.2966;
			G1[24][0] = 4.0004; G1[24][1] = 0.501;
			G7[24][0] = 4.0004; G7[24][1] = 0.194;
			INV[24] = 1.8413;
			G1[25][0] = 4.0005; G1[25][1] = 0.501;
			G7[25][0] = 4.0005; G7[25][1] = 0.194;
			INV[25] = 3.6563;
			G1[26][0] = 4.0006; G1[26][1] = 0.501;
			G7[26][0] = 4.0006; G7[26][1] = 0.194;
			INV[26] = 1.0633;
			G1[27][0] = 4.0007; G1[27][1] = 0.501;
			G7[27][0] = 4.0007; G7[27][1] = 0.194;
			INV[27] = 2.3821;
			G1[28][0] = 4.0008; G1[28][1] = 0.501;
			G7[28][0] = 4.0008; G7[28][1] = 0.194;
			INV[28] = 1.8405;
			G1[29][0] = 4.0009; G1[29][1] = 0.501;
			G7[29][0] = 4.0009; G7[29][1] = 0.194;
			INV[29] = 1.0359;
			G1[30][0] = 4.001; G1[30][1] = 0.501;
			G7[30][0] = 4.001; G7[30][1] = 0.194;
			INV[30] = 1.5319;
			G1[31][0] = 4.0011; G1[31][1] = 0.501;
			G7[31][0] = 4.0011; G7[31][1] = 0.194;
			INV[31] = 6.7926;

		proType = 0;
		// The (float) casts round these defaults to single precision before they are widened back
		// to double.
		bd = (float).308;
		bl = (float)1.24;
		bw = 175.0;
		bt = 12.0;
		sd = RIGHT;
		// With every scale factor at 1.0 and every velocity limit at zero, the drag scale lookup
		// never finds a bracket and leaves the elevation unscaled.
		for(int i=0; i < DSFS; i++)
			{
			dsf[i] = 1.0;
			vl[i] = 0.0;
			}
		dc = DC_G1;
		bc = (float).475;
		mv = 2650.0;
		maxr = (float)1093.6;
		zr = (float)109.3;
		shi = 2.0;
		az = 0.0;
		lat = 0.0;
		lang = 0.0;
		temp = 59.0;
		pres = STD_PRES;
		hum = 0.0;
		alt = 0.0;
		ws = 5.0;
		wd = 270.0;
		bcSg = 0.0;
		zo = 0.0;
		zh = 0.0;
		zTemp = 59.0;
		zPres = (float)STD_PRES;
		zHum = 78.0;
		ssfV = 1.0;
		ssfH = 1.0;
		cdf = 1.0;
		for(int i=0; i < WPP; i++)
			{
			rng[i] = 10000.0;
			rws[i] = 0.0;
			cws[i] = 0.0;
			vws[i] = 0.0;
			}
		// Default output is mils, so elevation and windage are divided down from MOA at the end of
		// each run.
		ou = MILS;
		sg = 0.0;
		daz = 0.0;
		draz = 0.0;
		tof = 0.0;
		elevation = 0.0;
		windage = 0.0;
		velocity = 0.0;
		velocitym = 0.0;
		tlead = 0.0;
		cosia = 0.0;
		drpin = 0.0;
		vcor = 0.0;
		hcor = 0.0;

		sdrift = 0.0;
		
		reme = 0.0;

		max_ord = 0.0;
		max_ord_range = 0.0;
		spin_on = 1;
		adj_on = 1;

		abm_inited = 1;

		abm_use_wind_profile = 0;

		return 1;
		}




	/**
	 * Copies a caller curve of DCPTS rows into DC, multiplying each coefficient by the matching
	 * INV entry; dragCurve needs at least DCPTS rows of two values. dc must be set to a value such
	 * as DC_CUSTOM, because abm_calc_ballistics reloads a built-in table for DC_G1 or DC_G7, and
	 * custom curves are used without bc scaling.
	 */
	public int abm_set_custom_dc(double[][] dragCurve){
	    for (int i=0;i< DCPTS; i++){
	        DC[i][0]=dragCurve[i][0];
	        DC[i][1]=dragCurve[i][1]*INV[i];//scale by the stored conversion factors

        }
	    return 1;
    }



//--------------------Set-DC------------------------------------------
	private int abm_set_dc(){

		// Copies the reference table selected by dc into DC; for any other dc value DC is left as
		// it was.
		for(int i=0; i < DCPTS; i++)
			{
			if(dc == DC_G1)
				{
				DC[i][0] = G1[i][0]; DC[i][1] = G1[i][1];
				}
			if(dc == DC_G7)
				{
				DC[i][0] = G7[i][0]; DC[i][1] = G7[i][1];
				}
			}
		return 1;
		}

//--------------------Density-Calculations----------------------------
//1 = sea level with humidity; 2 = altitude only; 3 = altitude with pressure and humidity
	private double abm_calc_density(double xalt, double xbar, double xtemp, double xrhum, int method){

		// Returns STD_RHO whenever altitude, pressure, temperature or humidity falls outside the
		// accepted ranges, and also for an unknown method.
		double rvp,pv,exb,esc,xrho;

		if(xalt < 0.0) return STD_RHO;
		if(xalt > 30000.0) return STD_RHO;
		if(xbar < 13.76F) return STD_RHO;
		if(xbar > 32.0) return STD_RHO;
		if(xtemp > 180.0) return STD_RHO;
		if(xtemp < -80.0) return STD_RHO;
		if(xrhum > 100.0) return STD_RHO;
		if(xrhum < 0.0) return STD_RHO;

		if(method == 1)
			{
			// Method 1 scales standard density by the pressure ratio and the absolute-temperature
			// ratio, then reduces it for water vapour using a saturation pressure taken from the
			// Celsius temperature. Example: 59 °F, 29.92 inHg and 0% humidity give exactly
			// STD_RHO.
			rvp = (xtemp - 32.0)*0.5555556F;
			pv = Math.pow(10.0, 7.5 * rvp / (rvp + 237.7F)) / 5.5405402F / 29.92;
			xrho = xbar/STD_PRES * (518.67/(xtemp + 459.67)) * STD_RHO * (1.0 - 0.00378F * xrhum * pv);
			return xrho;
			}

		if(method == 2)
			{
			// Method 2 ignores pressure, temperature and humidity and decays density exponentially
			// with altitude.
			exb = 2.926e-5F;
			esc = 1e-10F;
			xrho = Math.exp(-(esc*xalt + exb)*xalt) * STD_RHO;
			return xrho;
			}

		if(method == 3)
			{
			// Method 3 first scales the station pressure by an exponential altitude factor, then
			// applies the same temperature and humidity corrections as method 1.
			xbar = Math.exp(-4e-5F*xalt) * 30.105F * xbar / 29.92;
			xrho = xbar/STD_PRES * (518.67F/(xtemp + 459.67F)) * STD_RHO;
			rvp = (xtemp - 32.0)*0.5555556F;
			pv = Math.pow(10.0, 7.5 * rvp / (rvp + 237.7F)) / 5.5405402F / 29.92;
			return xrho * (1.0 - 0.00378F * xrhum * pv);
			}

		return STD_RHO;
		}


//--------------------Calculate-Ballistics----------------------------
	public int abm_calc_ballistics(){

		// Integrates the trajectory out to maxr yards, fills the result fields and converts them
		// to the output unit ou; it returns 0 only when abm_varset is not 1. zFAR is recomputed
		// from the drop at zr only when it is 0 on entry, so callers reset it after changing the
		// load, and the ordinates inside the loop use the zFAR present on entry.
		mpbr_max_ord = 0.0;
		//ranges (m) for the image size hold table
		double[] fi_vals = new double[]{254.0, 277.0, 305.0, 339.0, 381.0, 435.0, 508.0, 610.0};

		//Save H value
		double savH = H;
		// The early return comes after mpbr_max_ord is cleared but before H is changed, so this
		// path needs no restore.
		if(abm_varset !=1) return 0;
		// A finer step for short ranges and for truing keeps the range covered per step small
		// compared with the distances being interpolated.
		if(maxr < 100.0) H = 0.0025;
		if(abm_truing == 1) H = 0.0025;

		double d = Math.pow(bd/12.0, 2.0)*PI/4.0;//bullet cross sectional area (ft^2)
		double xM = bw/(Math.abs(G)*7000.0);//bullet mass (slugs)
		double tmp = Math.pow(bt/bd, 2.0)*Math.pow(bd, 3.0);
		// Example with the defaults (175 gr, 0.308 in, 1.24 in, 12 in twist, 2650 fps, 59 °F,
		// 29.92 inHg): about 5250/3073 × 0.982 ≈ 1.68.
		sg = bw*30.0/(tmp*bl/bd*(Math.pow(bl/bd, 2.0) + 1.0))*Math.pow(mv/2800.0, 0.3333333333333333)*((temp + 460.0)/519.0*STD_PRES/pres);//miller et al
		// 0.00014584 is twice the earth rotation rate; at latitude 0 facing east (az 90) with 2650
		// fps the factor is 1 − 2650 × 0.00014584 / 32.17 ≈ 0.988, which slightly reduces drop.
		double eotvos = 1.0 - mv*0.00014584/-G*Math.cos(lat*PI180)*Math.sin(az*PI180);//vertical earth rotation factor

		// Built-in tables are reloaded on every run; a custom curve in DC is used as loaded.
		if((dc >= DC_G1) && (dc <= DC_G7)) abm_set_dc();
		double xrho;
		// An altitude of exactly 0 selects the sea-level formula; any other altitude uses the
		// pressure-altitude formula.
		if(alt == 0)  xrho = abm_calc_density(alt,pres,temp,hum,1);            //sea-level density
		else          xrho = abm_calc_density(alt,pres,temp,hum,3);            //altitude density

		double wdr = wd*PI180;
		double xvel = mv;//horizontal velocity (fps)
		// Wind direction splits ws into range and cross components. Example: wd 270 and ws 5 mph
		// give cos 270° ≈ 0 range wind and −5 × 1.46667 × sin 270° ≈ +7.3 fps crosswind.
		double wspd = -ws*MPH_TO_FPS*Math.cos(wdr);                //range wind (fps)
		// Speed of sound in fps from absolute temperature, about 1116 fps at 59 °F; speed is
		// divided by it to get mach.
		double zb = Math.sqrt((temp + 459.69F)*2402.4F);               //ambient speed of sound
		double sina = Math.sin(lang*PI180);

		double wspd2;
		if(ABM_USE_INLINE_WIND)                 //calculate lateral wind speed.
			wspd2 = -ws*MPH_TO_FPS*Math.sin(wdr);
		else wspd2 = 0.0;
		double wspd_5;
		if(abm_use_wind_profile == 1)                   //alternate wind profile routine.
			{
			// With a profile, row 0 winds apply from the muzzle until the range passes rng[0].
			wspd = rws[0]*MPH_TO_FPS;
			wspd_5 = vws[0]*MPH_TO_FPS;
			wspd2 = cws[0]*MPH_TO_FPS;
			}
		else wspd_5 = 0.0;

		// drp and drpo hold the drops of the last two steps, and tof0, tof1, rng1 and rng0 the
		// matching times and ranges, so values can be interpolated to zr and maxr after the step
		// overshoots them.
		double drp = -shi;//drop at the last step (in)
		velocity = mv;

		// The drag index starts at the top row and only ever moves down, as mach falls during
		// flight.
		int trpki = DCPTS - 1;
		int a1_hold_ctr = 0;
		int wi = 0;
		int x = 1;
		double rng1 = 0.0;//range at the last step (yds)
		double tofi = 0.0;//time of flight
		double rngft = 0.0;
		double vely = 0.0;
		double wdft = 0.0;//lateral displacement (ft)
		double latvel = 0.0;
		double tof0 = 0.0;
		double drpft = 0.0;
		double wda = 0.0;
		double last_ord = 0.0;
		double drpo = 0.0;
		double rng0 = 0.0;
		double tof1 = 0.0;
		double cap_mv = 0.0;
		double wda_prev = 0.0;
		double hcor_zero = 0.0;
		double last_speed_drop = 0.0;
		double speed_drop_limit = 0.0;
		double last_hold_mils = 0.0;
		int speed_drop_done = 0;
		int daz_flag_set = 0;
		double rngyd = 0.0;

		//Main loop - rk4 on the velocity and position equations
		while(true)
			{
			// Stops once the range in feet passes maxr. The swap leaves rngyd as the last step's
			// range and rng1 as the one before, the pair used for the final interpolation.
			if(!(rngft <= maxr*3.0))
				{
				rngyd = rng1;
				rng1 = rng0;
				break;
				}
			cap_mv = Math.sqrt(xvel*xvel + vely*vely);
			double cd1 = cap_mv/zb;//mach number
			double xCD;
			// For the G tables the coefficient is scaled by weight in pounds over diameter squared
			// times bc; with the defaults 0.025 / (0.0949 × 0.475) ≈ 0.555. Custom curves are used
			// unscaled.
			if((dc == DC_G1) || (dc == DC_G7)) xCD = (bw/7000.0)/(bd*bd*bc);
			else                 xCD = 1.0;

			//step down the drag table to the current mach number
			while((DC[trpki][0] > cd1) || (DC[trpki][0] == 0.0))
				{
				// Walks down until the row's mach is at or below the current mach, skipping
				// zero-mach rows; reaching row 0 ends the walk.
				if(--trpki <= 0)
					{
					trpki = 0;
					break;
					}
				}
			if(trpki <= 0) trpki = 0;
			// Clamping to DCPTS-2 keeps trpki+1 a valid row for the interpolation.
			if(trpki >= DCPTS-2) trpki = DCPTS-2;

			// Linear interpolation between rows. Example at mach 2.1 with G1: trpki is 15 (mach
			// 2.0), frac is 0.5 and the coefficient is (0.593 + 0.569)/2 = 0.581 before scaling by
			// xCD and cdf.
			double frac = (cd1 - DC[trpki][0])/(DC[trpki+1][0] - DC[trpki][0]);
			double cd2 = (DC[trpki][1]*(1.0 - frac) + DC[trpki+1][1]*frac)*xCD*cdf;//drag coefficient
			double hgt = rngft*sina;
			// Density falls with the height gained along the incline, using the same exponential
			// as density method 2; the value is also kept in rho.
			double xrho_h = rho = Math.exp(-(1e-10F*hgt + 2.926e-5F)*hgt)*xrho;//density at the current height

			if(abm_use_wind_profile == 1)
				{
				// Moves on by one profile row once the range passes the current row's limit; that
				// step keeps the previous wind, and the index stops at the last row.
				if(rngft/3.0 < rng[wi])
					{
					wspd = rws[wi]*MPH_TO_FPS;
					wspd_5 = vws[wi]*MPH_TO_FPS;
					wspd2 = cws[wi]*MPH_TO_FPS;
					}
				else
					{
					wi++;
					if(wi >= WPP-1) wi = WPP-1;
					}
				}

			// Drag deceleration per unit of relative velocity; it is held fixed across the four
			// Runge–Kutta stages of each axis.
			double xA = -xrho_h*d*cd2/(xM*2.0)*cap_mv;//air resistance
			double gx = G*sina;

			//horizontal velocity and range
			double k1 = ((xvel - wspd)*xA + gx)*H;
			// Each axis advances its velocity with a fourth-order step against the wind component
			// on that axis, then advances position by integrating the new velocity the same way.
			double k2 = ((xvel + k1/2.0 - wspd)*xA + gx)*H;
			double k3 = ((xvel + k2/2.0 - wspd)*xA + gx)*H;
			xvel += (k1 + k2*2.0 + k3*2.0 + ((xvel + k3 - wspd)*xA + gx)*H)/6.0;
			k1 = H*xvel;
			k2 = (xvel + k1/2.0)*H;
			k3 = (xvel + k2/2.0)*H;
			rngft += (k1 + k2*2.0 + k3*2.0 + (xvel + k3)*H)/6.0;

			//vertical velocity and drop
			k1 = ((vely - wspd_5)*xA + G)*H;
			k2 = ((vely + k1/2.0 - wspd_5)*xA + G)*H;
			k3 = ((vely + k2/2.0 - wspd_5)*xA + G)*H;
			vely += (k1 + k2*2.0 + k3*2.0 + ((vely + k3 - wspd_5)*xA + G)*H)/6.0;
			k1 = H*vely;
			k2 = (vely + k1/2.0)*H;
			k3 = (vely + k2/2.0)*H;
			drpft += (k1 + k2*2.0 + k3*2.0 + (vely + k3)*H)/6.0;

			//lateral velocity and displacement
			boolean inline_wind = ABM_USE_INLINE_WIND;
			if(inline_wind)
				{
				// Only the inline mode pushes the lateral velocity toward the crosswind; otherwise
				// latvel stays 0 and wdft does not change.
				k1 = (latvel - wspd2)*xA*H;
				k2 = (latvel + k1/2.0 - wspd2)*xA*H;
				k3 = (latvel + k2/2.0 - wspd2)*xA*H;
				latvel += (k1 + k2*2.0 + k3*2.0 + xA*(latvel + k3 - wspd2)*H)/6.0;
				}
			k1 = H*latvel;
			k2 = (latvel + k1/2.0)*H;
			k3 = (latvel + k2/2.0)*H;
			wdft += (k1 + k2*2.0 + k3*2.0 + H*(latvel + k3))/6.0;
			x++;

			if(inline_wind) wda_prev = wda;
			// While still short of the zero range, the Coriolis and spin drift of this step are
			// kept so the crossing step can interpolate horizontal corrections at zr.
			if(rng1 < zr)
				{
				// 7.292e-5 is the earth rotation rate in rad/s; the shift is rotation × range² ×
				// sin(latitude) divided by average speed, converted to inches.
				double ccor = rngft*7.292e-5F*rngft*Math.sin(lat*PI180)/(rngft/(tofi + H))*12.0;
				double spin;
				if(spin_on == 0) spin = 0.0;
				else spin = Math.cos(lang*PI180)*(sd*1.25F*(sg + 1.2F)*Math.pow(tofi, 1.83F));
				hcor_zero = ccor + spin;
				}

			// drop applies the vertical earth-rotation factor and drpin does not, and vcor keeps
			// their difference; both start from −shi at the muzzle because the bore sits below the
			// sight.
			double drpin_ft = drpft*12.0;
			double drop = drpin_ft*eotvos - shi;
			drpin = drpin_ft - shi;
			velocity = Math.sqrt(xvel*xvel + vely*vely);
			rngyd = rngft/3.0;
			vcor = drpin - drop;
			if(ABM_USE_INLINE_WIND) wda = wdft;
			// x starts at 1 and is incremented after each step, so after n steps tofi is n × H.
			tofi = x*H - H;

			if(abm_truing == 1)
				{
				// Each threshold keeps overwriting its range while the bullet is faster. Once mach
				// is at or below 1.0 none match and the loop ends, leaving the last range above
				// each threshold.
				double mach = velocity/zb;
				boolean above = false;
				if(mach > MV_UPPER_RANGE)
					{
					slbtr = rngyd;
					above = true;
					}
				if(mach > MV_LOWER_RANGE)
					{
					subtr = rngyd;
					above = true;
					}
				if(mach > DR_UPPER_RANGE)
					{
					slbbr = rngyd;
					above = true;
					}
				if(mach > DR_LOWER_RANGE)
					{
					subbr = rngyd;
					above = true;
					}
				if(mach > S_TRANS)
					{
					r_trans = rngyd;
					above = true;
					}
				if(mach > S_SUBSONIC)
					{
					r_subsonic = rngyd;
					above = true;
					}
				if(!above)
					{
					tof1 = tof0;
					drpo = drp;
					drp = drop;
					tof0 = tofi;
					break;
					}
				}

			// Only when the target is at the zero range: a crosswind vertical shift is added to
			// drop, and the highest sight-line ordinate and its range are tracked.
			if(zr == maxr)
				{
				// The coefficient comes from stability and length over diameter, times crosswind
				// mph and inches per MOA at this range. The sign is negative for a crosswind at or
				// above zero, positive otherwise, and flipped again for left twist.
				adj = sg*0.01F - bl*0.0024F/bd + 0.032F;
				double cw = -ws*Math.sin(wdr);
				double adj_abs = adj = adj*Math.abs(cw)*(rngyd*1.047F/100.0);
				if(cw >= 0.0) adj = -adj_abs;
				if(sd == LEFT) adj = -adj;
				if(adj_on == 0) adj = 0.0;
				drop += adj;

				double sna_trc = (shi + drop)*(1.0 - Math.cos(lang*PI180));
				// Ordinate relative to the sight line: drop plus the rise from the angle |zFAR| +
				// |FAMR| at this range, less a cosine term for the incline.
				double ordt = drop + rngyd*3.0*12.0*Math.tan(Math.abs(zFAR) + Math.abs(FAMR)) - sna_trc;
				if(ordt > max_ord)
					{
					max_ord = ordt;
					max_ord_range = rngyd;
					}
				}

			double ord;
			// rng0 now holds the previous step's range, so the crossings below are found by linear
			// interpolation between the previous and current step.
			rng0 = rng1;
			// First zero is where the ordinate turns from negative to positive, second from
			// positive to negative. core_min_ord_rng marks where it drops below minus half the
			// target height and core_zero_shift is the ordinate at orig_zero; outside MPBR mode
			// ord just carries last_ord.
			if(run_mpbr)
				{
				double sna_trc = (shi + drop)*(1.0 - Math.cos(lang*PI180));
				ord = drop + rngyd*3.0*12.0*Math.tan(Math.abs(zFAR) + Math.abs(FAMR)) - sna_trc;
				if(ord > mpbr_max_ord)
					{
					mpbr_max_ord = ord;
					core_max_ord_rng = rng0;
					}
				// Example: an ordinate of −0.5 at 100 yd and +1.5 at 104 yd gives 100 + 4/2 × 0.5
				// = 101 yd.
				if(ord > 0.0 && last_ord < 0.0) core_first_zero_rng = (rngyd - rng0)/(ord - last_ord)*-last_ord + rng0;
				if(ord < 0.0 && last_ord > 0.0) core_second_zero_rng = (rngyd - rng0)/(ord - last_ord)*-last_ord + rng0;
				double half_tgt = core_target_height/2.0;
				if(half_tgt + ord < 0.0 && half_tgt + last_ord > 0.0)
					core_min_ord_rng = rng0 + (rngyd - rng0)/(ord + half_tgt - (last_ord + half_tgt))*-(half_tgt + last_ord);
				if(rng0 < orig_zero && rngyd > orig_zero) core_zero_shift = (orig_zero - rng0)*((ord - last_ord)/(rngyd - rng0)) + last_ord;
				}
			else ord = last_ord;

			// Speed-drop mode compares range/100 with the hold in mils at each step, in meters
			// when sd_units is SD_METERS and yards otherwise. Past 150 units it records where this
			// margin peaks (rounded to 0.1) and then where it falls below the peak less twice
			// set_tolerance.
			if(speed_calcs)
				{
				double sna_trc = (shi + drop)*(1.0 - Math.cos(lang*PI180));
				ord = rngyd*3.0*12.0*Math.tan(Math.abs(zFAR) + Math.abs(FAMR)) + drop - sna_trc;
				// Hold in mils: atan of ordinate inches over range inches (yards × 36), times
				// 1000.
				double hold_mils = Math.abs(Math.atan(ord/rngyd/36.0)*1000.0);
				double rng_u;
				if(sd_units == SD_METERS) rng_u = y_to_m(rngyd);
				else rng_u = rngyd;
				double speed_drop = rng_u/100.0 - hold_mils;
				if(rng_u > 150.0 && speed_drop_done == 0 && !min_rng_calc)
					{
					if(speed_drop > last_speed_drop)
						{
						core_first_speed_drop_rng = rngyd;
						// Example: a margin of 2.37 rounds to 2.4, and with set_tolerance 0.1 the
						// limit becomes 2.2.
						speed_drop_limit = (core_speed_drop_value = (int)(10.0*speed_drop + 0.5)/10.0F) - set_tolerance*2.0;
						}
					if(speed_drop < last_speed_drop && speed_drop < speed_drop_limit)
						{
						core_second_speed_drop_rng = rngyd;
						speed_drop_done = 1;
						}
					}
				// In the minimum-range pass the first range is instead moved to each step whose
				// margin is below the stored peak less twice the tolerance.
				if(min_rng_calc && speed_drop < core_speed_drop_value - set_tolerance*2.0) core_first_speed_drop_rng = rngyd;
				double rng_m = y_to_m(rngyd);
				// When the hold first passes 4 mils beyond 100 m, a wind speed is derived from the
				// lag between the actual flight time and range over muzzle velocity.
				if(last_hold_mils < 4.0 && hold_mils > 4.0 && rng_m > 100.0)
					{
					double tof_diff = tofi - rng_m/f_to_m(mv);
					core_wind_dot_mph = mps_to_mph(rng_m*Math.tan(0.00095)/tof_diff/2.0);
					}
				last_hold_mils = hold_mils;
				last_speed_drop = speed_drop;
				}

			if(img_size_calcs)
				{
				double rng_m = y_to_m(rngyd);
				double sna_trc = (shi + drop)*(1.0 - Math.cos(lang*PI180));
				ord = drop + rngyd*3.0*12.0*Math.tan(Math.abs(zFAR) + Math.abs(FAMR)) - sna_trc;
				// Each hold is recorded once, at the first step past the next range in fi_vals, so
				// the eight entries fill in order.
				if(a1_hold_ctr < A1_IMG_PTS && rng_m > fi_vals[a1_hold_ctr])
					{
					core_size_holds_mils[a1_hold_ctr] = Math.abs(Math.atan(ord/rngyd/36.0)*1000.0);
					a1_hold_ctr++;
					}
				}

			//drop and windage at the zero range
			if(rngyd >= zr && daz_flag_set == 0)
				{
				// Interpolates the drop at exactly zr between the previous and current step and
				// adds the vertical offset zh. Example: drops of −1.8 at 99.5 and −2.0 at 100.5
				// with zr 100 give −1.9 + zh. Horizontal values are interpolated the same way and
				// offset by zo.
				double span = rngyd - rng0;
				daz = drp + (drop - drp)/span*(zr - rng0) + zh;
				double ccor = rngft*7.292e-5F*rngft*Math.sin(lat*PI180)/(rngft/(tofi + H))*12.0;
				double spin = sd*1.25F*(sg + 1.2F)*Math.pow(tofi, 1.83F)*Math.cos(lang*PI180);
				if(spin_on == 0) spin = 0.0;
				draz = hcor_zero + (ccor + spin - hcor_zero)/span*(zr - rng0) + zo;
				daz_flag_set = 1;
				}

			// A hard limit of 30000 steps (300 s at H 0.01) ends runs that never reach maxr; the
			// last two steps are then extrapolated as if maxr lay between them.
			if(x > 30000)
				{
				rng1 = rng0;
				drpo = drp;
				drp = drop;
				tof1 = tof0;
				tof0 = tofi;
				break;
				}

			rng1 = rngyd;
			tof1 = tof0;
			tof0 = tofi;
			last_ord = ord;
			drpo = drp;
			drp = drop;
			}

		//interpolate to the maximum range
		double span = rngyd - rng1;
		// Linear interpolation of drop, time and speed between the last two steps to exactly maxr;
		// velocitym is the resulting mach.
		double drp_slope = (drp - drpo)/span;
		double drop_at = drpo + drp_slope*(maxr - rng1);
		double tof_at = tof1 + (tof0 - tof1)/span*(maxr - rng1);
		velocitym = (velocity = cap_mv + (velocity - cap_mv)/span*(maxr - rng1))/zb;

		double wda_in;
		double wda2_in;
		if(ABM_USE_INLINE_WIND)
			{
			// Inline drift interpolates the integrated lateral displacement. The other mode uses
			// crosswind times lag time, with 17.6 turning mph × seconds into inches, and also
			// gives a second drift for ws2.
			wda_in = (wda_prev + (wdft - wda_prev)/span*(maxr - rng1))*12.0;
			wda2_in = 0.0;
			}
		else
			{
			wda_in = -ws*Math.sin(wdr)*17.6F*(tof_at - maxr*3.0/mv);
			wda2_in = -ws2*Math.sin(wdr)*17.6F*(tof_at - maxr*3.0/mv);
			}

		double rngft_max = maxr*3.0;
		double hc = 7.292e-5F*rngft_max*rngft_max*Math.sin(lat*PI180)/(rngft_max/(H + tof_at))*12.0;//horizontal coriolis
		double sdr = Math.cos(lang*PI180)*(sd*1.25F*(sg + 1.2F)*Math.pow(tof_at, 1.83F));//spin drift
		if(spin_on == 0) sdr = 0.0;

		adj = sg*0.01F - bl*0.0024F/bd + 0.032F;
		double cw = -ws*Math.sin(wdr);
		double adj_abs = adj = adj*Math.abs(cw)*(maxr*1.047F/100.0);
		if(cw >= 0.0) adj = -adj_abs;
		if(sd == LEFT) adj = -adj;
		if(adj_on == 0) adj = 0.0;
		double drop_adj = drop_at + adj;

		// Only a zero zFAR is replaced, with the angle that raises the bore line by −daz inches
		// over zr yards; for example, daz −2 at 100 yd gives about 0.00056 rad.
		if(zFAR == 0.0) zFAR = Math.atan(-daz/12.0/(zr*3.0));
		double sna_trc = (shi + drop_adj)*(1.0 - Math.cos(lang*PI180));
		// Elevation in inches at maxr is the rise from the zero angle plus the negative drop after
		// the jump, less the incline term.
		double elev_in = maxr*3.0*12.0*Math.tan(zFAR) + drop_adj - sna_trc;
		// The horizontal corrections at zr are turned into an angle and projected to maxr, so
		// windage is measured from the horizontal zero.
		double wnd_ang = Math.atan(-draz/12.0/(zr*3.0));
		double spin_ang = Math.atan((-draz + zo)/12.0/(zr*3.0));
		double wnd_in = wda_in + hc + sdr + maxr*3.0*12.0*Math.tan(wnd_ang);
		double wnd2_in = wda2_in + hc + sdr + maxr*3.0*12.0*Math.tan(wnd_ang);
		if(spin_on != 0) sdr += maxr*3.0*12.0*Math.tan(spin_ang);

		tof = tof_at;
		// Lead is target speed in mph times flight time, in inches.
		tlead = ts*tof_at*17.6F;
		abm_calced = 1;
		drpin = drop_adj;
		cosia = Math.cos(lang*PI180);
		// Energy in ft-lb; for example, 175 gr at 2650 fps gives about 2729.
		reme = bw*0.5*velocity*velocity/225140.99999999997;
		hcor = hc;
		sdrift = sdr;

		//drag scale factor for the velocity range at the target
		double dsf_scale = 1.0;
		// Looks for vl[i] > velocitym ≥ vl[i+1], which expects vl in descending order, and
		// interpolates the scale factor; with no bracket the scale stays 1.
		if(abm_truing_state != 1)
			{
			boolean found = false;
			for(int i=0; i < DSFS-1; i++)
				{
				if(velocitym < vl[i] && velocitym >= vl[i+1])
					{
					dsf_scale = dsf[i] + (dsf[i+1] - dsf[i])/(vl[i+1] - vl[i])*(velocitym - vl[i]);
					found = true;
					break;
					}
				}
			if(!found)
				{
				double dsf_limit = vl[dsfi];
				}
			}

		if(zr != maxr) max_ord = 0.0;
		// Crosswind that gives 0.1 mil of vertical jump under the adj coefficient; read by
		// abm_get_ws_for_pt1mil_adj.
		t_ws = 0.1/((sg*0.01F - bl*0.0024F/bd + 0.032F)*0.29088F);

		// Inch output keeps the inch values; a maxr of 0 reports minus the sight height as
		// elevation.
		if(ou == INCHES)
			{
			elevation = elev_in*dsf_scale*ssfV;
			windage = wnd_in*ssfH;
			windage2 = ssfH*wnd2_in;
			if(maxr == 0.0)
				{
				elevation = -shi;
				windage = 0.0;
				windage2 = 0.0;
				hcor = 0.0;
				vcor = 0.0;
				sdrift = 0.0;
				}
			}
		if(maxr != 0.0)
			{
			if(ou == MOAS || ou == MILS)
				{
				// Example: at maxr 1000 one MOA is 10.47 in, so 20.94 in is 2 MOA, and dividing by
				// 3.43775 MOA per mil gives about 0.58 mil.
				double moa_in = maxr*1.047F/100.0;//inches per moa at max range
				elevation = elev_in/moa_in*dsf_scale*ssfV;
				windage = wnd_in/moa_in*ssfH;
				windage2 = wnd2_in/moa_in*ssfH;
				tlead /= moa_in;
				hcor /= moa_in;
				vcor /= moa_in;
				sdrift /= moa_in;
				adj /= moa_in;
				}
			if(ou == MILS)
				{
				elevation /= 3.43775F;
				windage /= 3.43775F;
				windage2 /= 3.43775F;
				tlead /= 3.43775F;
				hcor /= 3.43775F;
				vcor /= 3.43775F;
				sdrift /= 3.43775F;
				adj /= 3.43775F;
				}
			}
		else
			{
			elevation = -shi;
			if(ou == MOAS || ou == MILS) elevation = maxr*1.047F/100.0;
			if(ou == MILS) elevation /= 3.43775F;
			windage = 0.0;
			windage2 = 0.0;
			tlead = 0.0;
			hcor = 0.0;
			vcor = 0.0;
			sdrift = 0.0;
			}

		// Restores the step that was lowered for short or truing runs.
		H = savH;
		return 1;
		}

	/**
	 * Runs one truing trajectory to 3000 yards and then restores maxr; the run ends at mach 1.0
	 * and leaves the threshold ranges slbtr, subtr, slbbr, subbr, r_trans and r_subsonic.
	 */
	private int abm_calc_truing_bounds() {
		if (abm_varset != 1) return 0;
		double save_maxr = maxr;
		maxr = 3000.0;
		abm_truing = 1;
		if (abm_calc_ballistics() != 1) return 0;
		maxr = save_maxr;
		abm_truing = 0;
		return 1;
	}



	/**
	 * Clears the two MV threshold ranges, so a threshold never exceeded reads 0, then runs the
	 * truing pass that refills them.
	 */
	public int abm_get_mv_truing_bounds() {
		slbtr = 0.0;
		subtr = 0.0;
		if (abm_calc_truing_bounds() != 1) return 0;
	
		return 1;
	}


	/**
	 * Works like abm_get_mv_truing_bounds but clears the drag threshold ranges instead.
	 */
	public int abm_get_drag_truing_bounds() {
		subbr = 0.0;
		slbbr = 0.0;
		if (abm_calc_truing_bounds() != 1) return 0;
		return 1;
	}

	/**
	 * Closed-form arrow model with exponential velocity decay; it sets elevation in ou units and
	 * returns the angle in MOA (inches divided by inches per MOA at maxr).
	 */
	public double abm_get_arrow_drop(){
		//INITIALIZE PARAMETERS (SI UNITS)
		double xWi = bd/39.37; /*bullet diameter (m)*/
		double xM = bw*6.47989E-05; /*bullet mass (kg)*/
		double xvel = mv*0.304785126; /*muzzle velocity (m/s)*/
		double xtemp = (temp - 32.0)*0.0 + 273.15;
		double xpres = pres*33.86389*100.0; /*pressure (Pa)*/
		double zr_m = zr*0.914401829; /*zero range (m)*/
		double maxr_m = maxr*0.914401829; /*maximum range (m)*/
		double shi_m = shi/39.37;  /*sight height (m)*/

		// Drag constant per metre: cross-section × air density from p/(R·T) × a fixed coefficient
		// of 1.45 / (2 × mass), so velocity decays as exp(−xa × range).
		double xa = Math.pow(xWi/2.0, 2.0)*3.141592*(xpres/(xtemp*287.05))*1.45/(xM*2.0);

		/*1. Calculate the drop at zero. */
		double xa1 = xvel/(Math.exp(-zr_m*xa)*xvel);
		// xa1 is launch speed over remaining speed, exp(xa × zr); time of flight is
		// (range/v0)(k−1)/ln k and the fall is 4.905 t² times the shape term xa3.
		double xa1m = xa1 - 1.0;
		double xa2 = zr_m/xvel*xa1m/Math.log(xa1);
		double xa3 = Math.pow(xa1m, -1.0) + 0.5 - Math.pow(xa1m, -2.0)*Math.log(xa1);
		double xdrp = Math.pow(xa2, 2.0)*-4.905*xa3;

		/*2. Calculate the drop at the longest shot. */
		double xshot = xvel/(Math.exp(-maxr_m*xa)*xvel);
		double xshotm = xshot - 1.0;
		double xa4 = maxr_m/xvel*xshotm/Math.log(xshot);
		double xa5 = Math.pow(xshotm, -1.0) + 0.5 - Math.pow(xshotm, -2.0)*Math.log(xshot);

		/*3. Angle from the line of sight to the point of impact, converted to moa. */
		double xang = Math.atan((-4.905*Math.pow(xa4, 2.0)*xa5 + (shi_m - xdrp)*maxr_m/zr_m - shi_m)/maxr_m)*180.0;
		// Degrees times 60 gives MOA, reduced by the cosine of the incline; the atan result was
		// already multiplied by 180 and is divided by PI here.
		double xmoa = Math.abs(Math.cos(lang*PI/180.0))*(xang/PI*60.0);
		double xin = maxr*1.047F/100.0*xmoa;

		if(ou == INCHES)
			{
			elevation = xin;
			if(maxr == 0.0) elevation = -shi;
			}
		if(maxr != 0.0)
			{
			if(ou == MOAS || ou == MILS) elevation = xmoa;
			if(ou == MILS) elevation /= 3.43775F;
			}
		else
			{
			elevation = -shi;
			if(ou == MOAS || ou == MILS) elevation = maxr*1.047F/100.0;
			if(ou == MILS) elevation /= 3.43775F;
			}
		// Past 176 yards all reported values are zeroed.
		if(maxr > 176.0)
			{
			elevation = 0.0;
			windage = 0.0;
			tof = 0.0;
			reme = 0.0;
			}

		return xin/(maxr*1.047F/100.0);
	}

	/**
	 * Same closed-form model for a bolt, adding windage from crosswind times the lag between
	 * flight time and range over launch speed; results are cleared beyond 125 yards.
	 */
	public int abm_calc_crossbow_ballistics(){
		double xWi = i_to_m(bd); /*bolt diameter (m)*/
		double xM = bw*6.47989E-05F; /*bolt mass (kg)*/
		double xvel = f_to_m(mv); /*launch velocity (m/s)*/
		double xtemp = (temp - 32.0)*0.0 + 273.15F;
		double xpres = inHg_to_mbar(pres)*100.0; /*pressure (Pa)*/
		double zr_m = y_to_m(zr);
		double maxr_m = y_to_m(maxr);
		double shi_m = i_to_m(shi);
		double wdr = wd*PI180;
		double xws = -mph_to_mps(ws)*Math.sin(wdr); /*crosswind (m/s)*/
		if(abm_varset != 1) return 0;

		double xa = Math.pow(xWi/2.0, 2.0)*PI*(xpres/(xtemp*287.05))*1.45/(xM*2.0);

		//drop at the zero range
		double xa1 = xvel/(Math.exp(-zr_m*xa)*xvel);
		double xa1m = xa1 - 1.0;
		double xa2 = zr_m/xvel*xa1m/Math.log(xa1);
		double xa3 = Math.pow(xa1m, -1.0) + 0.5 - Math.pow(xa1m, -2.0)*Math.log(xa1);
		// xdrp is sight height plus the fall at zr, the rise the launch angle must supply by the
		// zero range.
		double xdrp = shi_m - Math.pow(xa2, 2.0)*-4.905F*xa3;
		Math.atan(xdrp/zr_m);

		//drop at the maximum range
		double xvel_t = Math.exp(-maxr_m*xa)*xvel; /*velocity at target (m/s)*/
		double xt0 = maxr_m/xvel;
		double xshot = xvel/xvel_t;
		double xshotm = xshot - 1.0;
		double xtof = xt0*xshotm/Math.log(xshot);
		double xa5 = Math.pow(xshotm, -1.0) + 0.5 - Math.pow(xshotm, -2.0)*Math.log(xshot);
		double xdrp2 = Math.pow(xtof, 2.0)*-4.905F*xa5;
		double xlag = xtof - xt0; /*wind lag time*/
		Math.atan(-xdrp2/maxr_m);

		// The launch rise scaled from zr to maxr, plus the negative fall at maxr, minus the sight
		// height, over maxr gives the line-of-sight angle.
		double xang = Math.atan((xdrp2 + xdrp*maxr_m/zr_m - shi_m)/maxr_m)*180.0;
		double xmoa = Math.abs(Math.cos(lang*PI/180.0))*(xang/PI*60.0);
		double xin = maxr*1.047F/100.0*xmoa;

		if(ou == INCHES)
			{
			elevation = xin;
			windage = m_to_i(xlag*xws);
			if(maxr == 0.0)
				{
				elevation = -shi;
				windage = 0.0;
				}
			}
		if(maxr != 0.0)
			{
			if(ou == MOAS || ou == MILS)
				{
				elevation = xmoa;
				// Windage angle in MOA from the lateral offset over range.
				windage = Math.atan(xlag*xws/maxr_m)*180.0/PI*60.0;
				}
			if(ou == MILS)
				{
				elevation /= 3.43775F;
				windage /= 3.43775F;
				}
			}
		else
			{
			elevation = -shi;
			windage = 0.0;
			if(ou == MOAS || ou == MILS) elevation = maxr*1.047F/100.0;
			if(ou == MILS) elevation /= 3.43775F;
			}

		tof = xtof;
		double xvel_f = m_to_f(xvel_t);
		velocity = xvel_f;
		// Energy in ft-lb from the remaining speed converted to fps.
		reme = bw*0.5*xvel_f*xvel_f/225140.99999999997;
		if(maxr > 125.0)
			{
			elevation = 0.0;
			windage = 0.0;
			tof = 0.0;
			velocity = 0.0;
			reme = 0.0;
			}
		abm_calced = 1;
		return 1;
	}

	/**
	 * Secant search for the muzzle velocity whose elevation at maxr matches target_elev, both
	 * compared as magnitudes in ou units. maxr stays set to the argument and mv keeps the last
	 * value tried; true_mv holds the result, or the starting mv if 15 iterations pass without
	 * converging.
	 */
	public double abm_get_trued_mv(double maxr, double target_elev){
		double sav_mv = mv;
		boolean failed = true;
		if(abm_varset != 1) return 0.0;
		this.maxr = maxr;
		abm_truing_state = 1;
		zFAR = 0.0;
		abm_calc_ballistics();
		double elev1 = Math.abs(elevation);
		double mv1 = mv;
		// The first guess moves mv by 50 per unit of elevation error; for example, elevation 10.0
		// against a target of 9.8 tries mv + 10.
		double mv2 = (elev1 - target_elev)*50.0 + mv1;
		mv = mv2;
		zFAR = 0.0;
		abm_calc_ballistics();
		double elev2 = Math.abs(elevation);
		double slope = (elev2 - elev1)/(mv2 - mv1);
		int loopCounter = 0;
		//secant iteration on muzzle velocity
		while(true)
			{
			double mv_prev = mv1;
			mv1 = mv2;
			// Converged when the last two elevations differ by no more than 0.01; the earlier of
			// the last two velocities is kept.
			if(!(Math.abs(elev1 - elev2) > 0.01F))
				{
				failed = false;
				mv1 = mv_prev;
				break;
				}
			mv2 = (target_elev - elev2)/slope + mv1;
			mv = mv2;
			// zFAR is cleared before each run so the zero angle is recomputed for the new
			// velocity.
			zFAR = 0.0;
			abm_calc_ballistics();
			double elev3 = Math.abs(elevation);
			slope = (elev3 - elev2)/(mv2 - mv1);
			loopCounter++;
			if(loopCounter >= 15) break;
			elev1 = elev2;
			elev2 = elev3;
			}
		if(!failed) true_mv = mv1;
		else true_mv = sav_mv;
		abm_truing_state = 0;
		return true_mv;
	}

	/**
	 * Secant search on the drag correction factor, starting 0.05 above the current cdf. cdf is
	 * restored afterward and the matching factor is returned, or default_cdf after 15 iterations
	 * without converging; maxr stays set to the argument.
	 */
	public double abm_get_trued_cdf(double maxr, double target_elev, double default_cdf){
		double sav_cdf = cdf;
		boolean failed = true;
		if(abm_varset != 1) return 0.0;
		this.maxr = maxr;
		abm_truing_state = 1;
		zFAR = 0.0;
		abm_calc_ballistics();
		double elev1 = Math.abs(elevation);
		double cdf1 = cdf;
		double cdf2 = 0.05 + cdf1;
		cdf = cdf2;
		zFAR = 0.0;
		abm_calc_ballistics();
		double elev2 = Math.abs(elevation);
		double slope = (elev2 - elev1)/(cdf2 - cdf1);
		int loopCounter = 0;
		//secant iteration on the drag correction factor
		while(true)
			{
			// Stops when two successive elevations are within 5e-5 and returns the older of the
			// two factors.
			if(!(Math.abs(elev1 - elev2) > 5e-5F))
				{
				failed = false;
				cdf2 = cdf1;
				break;
				}
			double cdf3 = (target_elev - elev2)/slope + cdf2;
			cdf = cdf3;
			zFAR = 0.0;
			abm_calc_ballistics();
			double elev3 = Math.abs(elevation);
			slope = (elev3 - elev2)/(cdf3 - cdf2);
			loopCounter++;
			if(loopCounter >= 15) break;
			elev1 = elev2;
			elev2 = elev3;
			cdf1 = cdf2;
			cdf2 = cdf3;
			}
		abm_truing_state = 0;
		cdf = sav_cdf;
		if(!failed) return cdf2;
		return default_cdf;
	}

	/**
	 * A single run at maxr: true_dsf is the ratio of target to computed elevation magnitudes and
	 * true_vel the mach at the target. zFAR is not cleared, so the existing zero angle is used.
	 */
	public int abm_get_trued_dsf(double maxr, double target_elev){
		if(abm_varset != 1) return 0;
		abm_truing_state = 1;
		this.maxr = maxr;
		abm_calc_ballistics();
		true_vel = velocitym;
		true_dsf = Math.abs(target_elev)/Math.abs(elevation);
		abm_truing_state = 0;
		return 1;
	}

	/**
	 * Searches for the zero angle that keeps the highest ordinate at half of max_mrad over
	 * 1200-yard runs with run_mpbr on; the angle is atan(shi/36) over a divisor found by secant
	 * steps starting from 10 and 11. zFAR, maxr and run_mpbr are restored, results stay in the
	 * core_*_rng and core_zero_shift fields, and after 20 passes they are cleared.
	 */
	public void abm_compute_mpbr(double max_mrad, double more_tolerance_drop, double unused_aprox_rng, double min_rng, double max_rng, double step_rng) {
		double savmxr = maxr;
		maxr = 1200.0;	//Set max yard for analysis
		double savezfAR = zFAR;
		zFAR = (Math.atan(shi/36.0)/10.0);
		run_mpbr = true;
		abm_calc_ballistics();

		double mpbr1 = mpbr_max_ord;
		double zfar_div = 11.0;
		zFAR = (Math.atan(shi/36.0)/11.0);
		run_mpbr = true;
		abm_calc_ballistics();

		double mpbr2 = mpbr_max_ord;
		double m1 = 1.0/(mpbr2 - mpbr1);
		double mid_diff = max_mrad/2.0 - mpbr2;
		int ctr = 0;

		//secant search on the zero angle divisor until the max ordinate fits half the target
		while(mid_diff > 0.1F || mid_diff < 0.0)
			{
			// The next divisor comes from the slope of divisor against max ordinate; ctr/100 is
			// added to the gap on each pass, and a first zero beyond 50 yards also ends the
			// search.
			double new_div = m1*mid_diff + zfar_div;
			zFAR = (Math.atan(shi/36.0)/new_div);
			run_mpbr = true;
			abm_calc_ballistics();

			double mpbr3 = mpbr_max_ord;
			m1 = (new_div - zfar_div)/(mpbr3 - mpbr2);
			mid_diff = ctr/100.0F + (max_mrad/2.0 - mpbr3);
			ctr++;
			if(core_first_zero_rng > 50.0  ||  ctr == 20) break;
			zfar_div = new_div;
			mpbr2 = mpbr3;
			}
		zFAR = savezfAR;
		run_mpbr = false;
		maxr = savmxr;

		if(ctr == 20)
			{
			core_first_zero_rng = 0.0;
			core_second_zero_rng = 0.0;
			core_max_ord_rng = 0.0;
			core_min_ord_rng = 0.0;
			core_zero_shift = 0.0;
			}
		}
	
	/**
	 * Target height in the ordinate's unit; half of it sets the limit used for core_min_ord_rng.
	 */
	public void abm_set_target_height(double target_height) {
			core_target_height = target_height;
		}

	/**
	 * Range compared against each step to give core_zero_shift during MPBR runs.
	 */
	void abm_set_curr_zero_mpbr(double curr_zero)
		{
		orig_zero = curr_zero;
		}

	/**
	 * Makes three runs: one just past the zero range, a long run with speed_calcs on to find the
	 * peak margin and its ranges, then a run to the first speed-drop range with min_rng_calc on,
	 * which moves core_first_speed_drop_rng. set_tolerance comes from tolerance; the flags and
	 * maxr are restored.
	 */
	void abm_compute_speed_drop(double tolerance, double max_min_rng, double speed_drop_rng, double barrel_life, double min_rng) {
		double savmxr = maxr;
		maxr = m_to_y(zr + 1);
		abm_calc_ballistics();
		maxr = m_to_y(2000.0);
		set_tolerance = tolerance;
		speed_calcs = true;
		abm_calc_ballistics();
		min_rng_calc = true;
		maxr = (double)core_first_speed_drop_rng;
		abm_calc_ballistics();
		speed_calcs = false;
		min_rng_calc = false;
		maxr = savmxr;
		}
	
	/**
	 * One 800-yard run with img_size_calcs on, then copies A1_IMG_PTS holds into impact_sizes,
	 * which needs at least that many entries; entries for ranges not reached keep their previous
	 * values.
	 */
	void abm_compute_img_size_holds(double[] impact_sizes) {
		double savmxr = maxr;
		maxr = 800.0;
		img_size_calcs = true;
		abm_calc_ballistics();
		img_size_calcs = false;

		for (int i = 0; i < A1_IMG_PTS; i++) impact_sizes[i] = core_size_holds_mils[i];

		maxr = savmxr;
		}
	
	/**
	 * Value from the last abm_calc_ballistics run; it is 0 before any run.
	 */
	double abm_get_ws_for_pt1mil_adj() {

		return t_ws;
		}

	/**
	 * H is static, so this changes the step for every instance; abm_calc_ballistics restores this
	 * value after lowering it for a run.
	 */
	public int abm_set_time_step(float value)
		{
		H = value;
		return 1;
		}


	/**
	 * Scans G7 coefficients from 0.05 to 1 in steps of 0.001, running a full trajectory for each,
	 * and returns the one whose drop at xrng in inches is closest to xdrp; it returns 0 if no drop
	 * comes within 5 inches. ou and maxr are restored, while dc stays DC_G7 and bc holds the last
	 * value tested.
	 */
	public double abm_getG7_bc_bruteforce(double xrng, double xdrp){

		double sav_mxr = maxr;
		int sav_ou = ou;
		//selectivity :
		double delta= 0.001;
		//Bounds:
		double min_bc= 0.05;
		double max_bc= 1;

		double xdrp_diff=5; //initialization
		double new_xdrp_diff;

		double xbc_min = 0;

		maxr = xrng;
		ou = 0;
		dc = DC_G7;

		for (double test_bc=min_bc;test_bc<=max_bc;test_bc+=delta)
			{
		
			// prepare
			bc=test_bc;
		
		// calc ..
			zFAR = 0.0;
			abm_calc_ballistics();
			Log.i("BC", String.format("BC: %.3f Drop: %.2f",bc,Math.abs(elevation)));
		// analyse
			new_xdrp_diff=Math.abs(elevation)-xdrp;
			if(Math.abs(new_xdrp_diff)<xdrp_diff)
				{
				xbc_min=bc;
				xdrp_diff=Math.abs(new_xdrp_diff);
				}	
			}
		// release :
		ou = sav_ou;
		maxr = sav_mxr;

		return xbc_min;
	}
	
	/**
	 * Bisection on the G7 coefficient between 0.05 and 1 until the drop at xrng in inches is
	 * within 0.001 of drop; when it gives up it returns 0 with ou and maxr restored. dc stays
	 * DC_G7.
	 */
	public double abm_getG7_bc_custom(double xrng, double drop){
		double xdrop;
		double sav_mxr = maxr;
		int sav_ou = ou;
    	int loopCounter = 0;

		maxr = xrng;
		ou = 0;
		dc = DC_G7;
		double min_coef=0.05;
		bc = 0.05;
		zFAR = 0.0;
		abm_calc_ballistics();
		xdrop=Math.abs(elevation); // Drop for min. G7 coef
		double max_coef=1;
		bc = 1;
		zFAR = 0.0;
		abm_calc_ballistics();
		double maxdrop = Math.abs(elevation); // Drop for max. G7 coef
		//bisection on the coefficient
		while(Math.abs(drop-xdrop)>0.001)
		{
			bc=min_coef+((max_coef-min_coef)/2);
			zFAR = 0.0;
			abm_calc_ballistics();
			xdrop=Math.abs(elevation);
			// Adjust the min/max
			if(((xdrop<maxdrop) && (drop>=xdrop) && (drop<=maxdrop)) || ((xdrop>maxdrop) && (drop<=xdrop) && (drop>=maxdrop)))
				{
				min_coef=bc;
				}
			else
				{
				max_coef=bc;
				maxdrop=xdrop;
				}
	    	// Give up after 31 iterations
	    	if (loopCounter++ >30) {
				ou = sav_ou;
				maxr = sav_mxr;
				return 0.0;
	    	}
		}


		// release :
		ou = sav_ou;
		maxr = sav_mxr;

		return bc;
	}	
	/**
	 * Secant search on the G7 coefficient starting from 0.05 and 0.3; it returns the last
	 * coefficient tried after at most 15 steps, or 0 if a step leaves the range 0 to 1. The 0.05f
	 * and 0.3f literals are floats, so the starting values carry float rounding.
	 */
	public double abm_getG7_bc(double xrng, double xdrp){

		double sav_mxr = maxr;
		int sav_ou = ou;

		maxr=xrng;
		ou=0; // mandatory for elevation to hold drop value
		dc = DC_G7; // set G7

// prepare the linear interpolation
		bc = 0.05f;
		double bcstart = bc;
		
		zFAR = 0.0;
		abm_calc_ballistics();
		
		double x1=(Math.abs(elevation));
		bc = 0.3f; // max. range for bc
		double bcend = bc;
		zFAR = 0.0;
		abm_calc_ballistics();
		double x2=(Math.abs(elevation));
		double slope=(bcend-bcstart)/(x2-x1);
		int loopCounter=0;
		while(Math.abs(xdrp-x2)>0.001f)
		{
			// Example: if bc 0.05 and 0.3 give drops of 80 and 50 in, the slope is −0.25/30, and a
			// target of 60 in gives 0.3 − 0.00833 × 10 ≈ 0.217.
			double next_bc=bcend + slope *(xdrp - x2);
			
			if(next_bc>1 || next_bc<0)
			{
				ou = sav_ou;
				maxr = sav_mxr;
				return 0.0;
			}
			
			bc=next_bc;
			zFAR = 0.0;
			abm_calc_ballistics();
			double x3=(Math.abs(elevation));
			slope=(next_bc-bcend)/(x3-x2);
			bcend=next_bc;
		
			// Stop after 15 iterations
			if (++loopCounter >=15) {
			break;
			}
			x2=x3;
		}

// release :
		ou = sav_ou;
		maxr = sav_mxr;

		return bcend;
	}




	/**
	 * The float literals in these conversions are widened to double, so each result carries the
	 * single-precision rounding of its factor.
	 */
	public double c_to_f(double value) { return 1.8f * value + 32.0; }

	public double f_to_c(double value) { return 0.5555556f * (value - 32.0);}

	public double f_to_m(double value) { return value / 3.28084f; }
	public double m_to_f(double value) { return value * 3.28084f; }
	public double m_to_i(double value) { return value * 39.3701f; }
	public double i_to_m(double value) { return value / 39.3701f; }

	public double mph_to_mps(double value) { return value / 2.2369f; }
	public double mps_to_mph(double value) { return value * 2.2369f; }
	
	public double m_to_y(double value) { return value * 1.09361f; }
	public double y_to_m(double value) { return value / 1.09361f; }

	public double i_to_cm(double value) { return value * 2.54f; }
	public double cm_to_i(double value) { return value / 2.54f; }

	public double m_to_cm(double value) { return value * 100.0; }
	public double cm_to_m(double value) { return value / 100.0; }

	public double mbar_to_inHg(double value) { return value / 33.85f; }

	public double inHg_to_mbar(double value) { return value * 33.85f; }

	}
