/*
 * Estimates the chance that a shot lands on a chosen target shape, given how far each input
 * measurement may be off. abm_compute_probability_hit copies the public error fields into
 * sensorAccuracy and calls abm_compute_phit. That method perturbs one input at a time on the
 * abm_core solver to get elevation and windage sensitivities, scales them into per-effect shifts
 * and combines them with a rifle term into vertical and horizontal spreads. It then integrates a
 * two-dimensional normal density over the target picked by Preferences.target_type. The spreads
 * and per-effect arrays stay in fields, so buildShotSimulation reads the state left by the last
 * abm_compute_probability_hit on the same instance.
 */
package com.telradex.common.core;

import com.telradex.common.Preferences;

import java.util.Random;

/**
 * Inputs live in public fields and results in private arrays that are rebuilt on each
 * abm_compute_probability_hit call; calls on one instance share these arrays, so overlapping calls
 * would overwrite each other's state.
 */
public class wez_calc {
	/**
	 * Combined spreads in elevation and windage, set by abm_compute_phit with a floor of 0.01 and
	 * reused as the standard deviations in buildShotSimulation.
	 */
	private double verticalError;
	private double horizontalError;
	/**
	 * Holds error_rifle until abm_compute_phit replaces it with maxr * tan(rifle_Angle) * 36.
	 */
	private double rifle_Accuracy;					
	private double rifle_Angle;	
	/**
	 * Perturbation size per effect, indexed by the EFFECT_ constants; a zero entry makes that
	 * effect contribute nothing.
	 */
	private double [] sensorAccuracy;
	/**
	 * [0] is the rectangle's horizontal extent and [1] its vertical extent, copied from
	 * target_dim1 and target_dim2 with zero replaced by 0.00001.
	 */
	private double [] targetDims;
    private double horiz_Prob;
	private double vert_Prob;
	/**
	 * Final hit probability for whichever target shape ran, capped at 1, or -1 for an unrecognised
	 * target type.
	 */
	private double tot_Prob;
	/**
	 * Elevation ([i][0]) and windage ([i][1]) change per unit of effect i, from a one-step finite
	 * difference.
	 */
	private double [][] unitEffects;
	/**
	 * unitEffects times sensorAccuracy, which is the elevation and windage shift that a full
	 * perturbation of each effect produced.
	 */
	private double [][] systemErrors;
	/**
	 * Filled by buildShotSimulation as a per-effect breakdown of the two spreads.
	 */
	public double [] verticalUncertaintyData;
	public double [] horizontalUncertaintyData;
	/**
	 * target_dim1 pairs with the horizontal spread and target_dim2 with the vertical one in the
	 * rectangle case; cirRadius is overwritten in place with 0.00001 when zero.
	 */
	public double target_dim1;
	public double target_dim2;
	public double cirRadius;
    /**
     * Row indices shared by sensorAccuracy, unitEffects and systemErrors.
     */
    private final int EFFECT_WIND=0;
    private final int EFFECT_MV=1;
    private final int EFFECT_RANGE=2;
    private final int EFFECT_TEMP=3;
    private final int EFFECT_PRES=4;
    private final int EFFECT_HUM=5;
    private final int EFFECT_INC=6;
    private final int EFFECT_AZ=7;
    private final int EFFECT_LAT=8;
    private final int EFFECT_DRAG=9;
    /**
     * With 11 rows, row 10 has no constant and is never filled, so it stays zero and adds nothing
     * to the spreads.
     */
    private static final int NUM_EFFECTS=11;
    private Random r;
    /**
     * Caller-supplied perturbation sizes read by abm_compute_probability_hit; error_dragFactor is
     * used as a fraction of the solver's drag value rather than an absolute step, and error_rifle
     * feeds rifle_Angle.
     */
    public double error_wind;
    public double error_mv;
    public double error_range;
    public double error_temp;
    public double error_pressure;
    public double error_humidity;
    public double error_inc;
    public double error_az;
    public double error_lat;
    public double error_dragFactor;
    public double error_rifle;

    /**
     * One Random per instance feeds randomGaussian, so repeated simulations on the same instance
     * continue one sequence.
     */
    public wez_calc(){
        r= new Random();
    }

	
	/**
	 * Computes unitEffects by finite differences: one baseline solver run with zr forced to 1 and
	 * zh, zo, zFAR and shi forced to 0, then for each effect with nonzero accuracy the matching
	 * solver input is raised by the accuracy, the solver rerun and the elevation and windage
	 * change divided by the accuracy. Example: accuracy 2 with elevation moving from 10.0 to 10.6
	 * gives a unit effect of 0.3.
	 */
	private void abm_computeUE(abm_core s ) {
        // ue only holds the baseline elevation and windage; its first index is always 0.
        double [][] ue = new double[1][2]; //[effect][elev/wind]=unit effect
        double fr=s.zr;
        double incTmp=s.shi;
        s.zr=1;
        s.zh=0;
        s.zo=0;
        s.zFAR=0;
        s.shi=0;
        // The baseline must run after the overrides above so that each perturbed run differs from
        // it in one input only.
        s.abm_calc_ballistics();
        ue[0][0] = s.elevation;
        ue[0][1] = s.windage;

        for (int effect=0; effect < NUM_EFFECTS; effect++){
            if (sensorAccuracy[effect] == 0) continue;
            //calculate the unit effect for this variable
            if (effect == EFFECT_WIND){
                // Each branch must undo its nudge before the next effect runs, otherwise later
                // differences would include earlier perturbations. A zero accuracy is skipped, so
                // that effect's unit effects stay zero.
                s.ws += sensorAccuracy[effect];
                s.abm_calc_ballistics();
                unitEffects[effect][0] = (s.elevation - ue[0][0]) / sensorAccuracy[effect];
                unitEffects[effect][1] = (s.windage - ue[0][1]) / sensorAccuracy[effect];
                s.ws -= sensorAccuracy[effect];

            } else if (effect == EFFECT_MV){
                s.mv += sensorAccuracy[effect];
                s.abm_calc_ballistics();
                unitEffects[effect][0] = (s.elevation - ue[0][0]) / sensorAccuracy[effect];
                unitEffects[effect][1] = (s.windage - ue[0][1]) / sensorAccuracy[effect];
                s.mv -= sensorAccuracy[effect];

            } else if (effect == EFFECT_RANGE){
                s.maxr += sensorAccuracy[effect];
                s.abm_calc_ballistics();
                unitEffects[effect][0] = (s.elevation - ue[0][0]) / sensorAccuracy[effect];
                unitEffects[effect][1] = (s.windage - ue[0][1]) / sensorAccuracy[effect];
                s.maxr -= sensorAccuracy[effect];

            } else if (effect == EFFECT_TEMP){
                s.temp += sensorAccuracy[effect];
                s.abm_calc_ballistics();
                unitEffects[effect][0] = (s.elevation - ue[0][0]) / sensorAccuracy[effect];
                unitEffects[effect][1] = (s.windage - ue[0][1]) / sensorAccuracy[effect];
                s.temp -= sensorAccuracy[effect];

            } else if (effect == EFFECT_PRES){
                s.pres += sensorAccuracy[effect];
                s.abm_calc_ballistics();
                unitEffects[effect][0] = (s.elevation - ue[0][0]) / sensorAccuracy[effect];
                unitEffects[effect][1] = (s.windage - ue[0][1]) / sensorAccuracy[effect];
                s.pres -= sensorAccuracy[effect];

            } else if (effect == EFFECT_HUM){
                s.hum += sensorAccuracy[effect];
                s.abm_calc_ballistics();
                unitEffects[effect][0] = (s.elevation - ue[0][0]) / sensorAccuracy[effect];
                unitEffects[effect][1] = (s.windage - ue[0][1]) / sensorAccuracy[effect];
                s.hum -= sensorAccuracy[effect];

            } else if (effect == EFFECT_INC){
                s.lang += sensorAccuracy[effect];
                s.abm_calc_ballistics();
                unitEffects[effect][0] = (s.elevation - ue[0][0]) / sensorAccuracy[effect];
                unitEffects[effect][1] = (s.windage - ue[0][1]) / sensorAccuracy[effect];
                s.lang -= sensorAccuracy[effect];

            } else if (effect == EFFECT_AZ){
                s.az += sensorAccuracy[effect];
                s.abm_calc_ballistics();
                unitEffects[effect][0] = (s.elevation - ue[0][0]) / sensorAccuracy[effect];
                unitEffects[effect][1] = (s.windage - ue[0][1]) / sensorAccuracy[effect];
                s.az -= sensorAccuracy[effect];

            } else if (effect == EFFECT_LAT){
                s.lat += sensorAccuracy[effect];
                s.abm_calc_ballistics();
                unitEffects[effect][0] = (s.elevation - ue[0][0]) / sensorAccuracy[effect];
                unitEffects[effect][1] = (s.windage - ue[0][1]) / sensorAccuracy[effect];
                s.lat -= sensorAccuracy[effect];

            } else if (effect == EFFECT_DRAG){
                // Drag is nudged by a fraction of its own value, e.g. cdf 0.5 with accuracy 0.04
                // becomes 0.52, yet the change is still divided by 0.04; the saved value is
                // restored directly instead of subtracting the step back.
                double cdf = s.cdf;
                s.cdf += (s.cdf * sensorAccuracy[effect]);
                s.abm_calc_ballistics();
                unitEffects[effect][0] = (s.elevation - ue[0][0]) / sensorAccuracy[effect];
                unitEffects[effect][1] = (s.windage - ue[0][1]) / sensorAccuracy[effect];
                s.cdf = cdf;
            }
        }
        // Only zr and shi are put back; s.elevation and s.windage keep the result of the last
        // solver run made here.
        s.zr=fr;
        s.shi=incTmp;

    }

    /**
     * Because unitEffects was divided by sensorAccuracy, multiplying again recovers the raw shift
     * from each perturbed run, or 0 for skipped effects.
     */
    private void abm_compute_uncertainty(){
        for (int effect=0; effect < NUM_EFFECTS; effect++) {
            for (int coord=0; coord < 2; coord++) {
                systemErrors[effect][coord] = unitEffects[effect][coord] * sensorAccuracy[effect];
            }
        }
    }

    /**
     * Approximates the error function as 1 minus a polynomial in t = 1/(1 + p|x|) times exp(-x^2),
     * computed for |x| and then given x's sign, since erf(-x) = -erf(x).
     */
    private double erf(double x) {
        // constants
        double a1 =  0.254829592;
        double a2 = -0.284496736;
        double a3 =  1.421413741;
        double a4 = -1.453152027;
        double a5 =  1.061405429;
        double p  =  0.3275911;

        // Save the sign of x
        int sign = 1;
        if (x < 0)
            sign = -1;
        x = Math.abs(x);

        // A&S formula 7.1.26
        double t = 1.0/(1.0 + p*x);
        double y = 1.0 - (((((a5*t + a4)*t) + a3)*t + a2)*t + a1)*t*Math.exp(-x*x);

        return sign*y;
    }

    /**
     * Probability that a zero-mean normal value with standard deviation accuracy falls within plus
     * or minus range/2, as the difference of two normal CDFs 0.5(1 + erf(z * 0.70711)). Example:
     * range 2 and accuracy 1 give z = ±1 and about 0.683. accuracy must be nonzero;
     * abm_compute_phit floors it at 0.01.
     */
    private double abm_compute_probability(double range, double accuracy){
        double hPlus = range/2.0;
        double hMinus = -range/2.0;

        double prob = 0.5*(1.0 + erf( hPlus/accuracy*0.70711)) - 0.5*(1.0 + erf( hMinus/accuracy*0.70711));
        return(prob);
    }

    /**
     * Integrates an uncorrelated two-dimensional normal density over a circle of radius r centred
     * on the mean by a Riemann sum: vertical strips of width 2r/200, each chord cut into 200ths of
     * its height.
     */
    private double abm_compute_circle_prob(double r, double x_acc, double y_acc){
        int num_steps=200;
        double[][] x=new double[num_steps][1];
        double[][] yplus=new double[num_steps][1];
        double[][] yminus=new double[num_steps][1];
        double[][] dy=new double[num_steps][1];
        double[][] area=new double[num_steps][1];
        double x_step = (2.0*r)/num_steps, x_func, y_func_plus, y_func_minus,
                delta_y, a;
        double erfFuncTot = 0;
        // circle equation->    (x-hx)^2+(y-hy)^2 = r^2
        //      where (hx, hy) is at the origin( 0,0) and if we solve for y we get:
        //y=+- sqrt(r^2-(x-hx)^2)
        x[0][0]=-r; //set left end of circle
        // b is the density's normalising factor, which makes the sum approximate a probability
        // between 0 and 1.
        double b = .15915494309 / x_acc / y_acc;


        // Only indices 1 to 198 are filled; entries 0 and 199 keep area 0 and add nothing. Example
        // with r = 1: x[1] = -0.99, chord 2 * sqrt(1 - 0.9801) ≈ 0.282, dy ≈ 0.00141, cell area ≈
        // 1.41e-5. A zero r would make x_func/r/r a 0/0 and the sum NaN.
        for(int i = 1; i < num_steps - 1; i++){
            x[i][0] = x[i-1][0] + x_step;
            x_func = x[i][0];
            y_func_plus = Math.sqrt(r*r*(1.0 - x_func*x_func/r/r));
            yplus[i][0] = y_func_plus;
            y_func_minus = -y_func_plus;
            yminus[i][0] = y_func_minus;
            delta_y = (y_func_plus - y_func_minus);
            dy[i][0] = delta_y/num_steps;
            a = dy[i][0]*x_step;
            area[i][0] = a;

        }
        //start integration

        for(int col=1; col < num_steps; col++){
            // Each cell's density is taken at its lower edge yminus + row * dy; rows run 0 to 198,
            // so the cell touching the top of the chord is not sampled.
            for(int row=0; row < num_steps - 1; row++){
                double dA =area[col][0]*b;
                erfFuncTot+= dA*Math.exp(-.5*((x[col][0]*x[col][0]/(x_acc*x_acc))+
                		((yminus[col][0]+(row*dy[col][0]))*(yminus[col][0]+(row*dy[col][0]))/(y_acc*y_acc))));
            }
        }
        return erfFuncTot;
    }

    /**
     * Same strip-and-cell sum over a fixed outline spanning x from -22.5 to 22.5 in steps of
     * 0.225, with the lower edge y_minus and upper edge y_plus built column by column from the
     * previous column.
     */
    private double abm_compute_IPSC_prob(double x_acc, double y_acc) {
    	int num_steps = 200;
    	double x_range[][] = new double[num_steps][1];
    	double y_plus[][] = new double[num_steps][1];
    	double y_minus[][] = new double[num_steps][1];
    	double y_range[][] = new double[num_steps][1];
    	double hyp[][] = new double[num_steps][1];
    	double x_step = 45.0 / num_steps;
    	// Both the normalising factor and the squared spreads use the accuracies multiplied by
    	// 2.54.
    	double b = .15915494309 / (2.54 * x_acc) / (2.54 * y_acc);
    	double erfFuncTot = 0.0;
    	double x_acc_in = x_acc * 2.54;
    	double y_acc_in = y_acc * 2.54;
    	double x_acc_sq = x_acc_in * x_acc_in;
    	double y_acc_sq = y_acc_in * y_acc_in;
    	double dH;
    	x_range[0][0] = -22.5;
    	y_plus[0][0] = 17.5;
    	y_minus[0][0] = -22.5;
    	for (int i = 1; i < num_steps - 1; i++) {
    		x_range[i][0] = x_range[i - 1][0] + x_step;
    		// Lower edge falls by twice the step per column while x < -15, sits at -37.5 between
    		// -15 and 15, then rises by twice the step; an x exactly at -15 takes the rising
    		// branch.
    		if (x_range[i][0] < -15.0)
    			y_minus[i][0] = y_minus[i - 1][0] - 2 * x_step;
    		else if (x_range[i][0] > -15.0 && x_range[i][0] < 15.0)
    			y_minus[i][0] = -37.5;
    		else
    			y_minus[i][0] = y_minus[i - 1][0] + 2 * x_step;

    		// Upper edge rises with slope 1 left of -17.5, steps to 22.5, 37.5 and 22.5 across the
    		// middle bands, and falls with slope 1 right of 17.5; an x exactly on a boundary takes
    		// the falling branch.
    		if (x_range[i][0] < -17.5)
    			y_plus[i][0] = y_plus[i - 1][0] + 1 * x_step;
    		else if (x_range[i][0] > -17.5 && x_range[i][0] < -7.5)
    			y_plus[i][0] = 22.5;
    		else if (x_range[i][0] > -7.5 && x_range[i][0] < 7.5)
    			y_plus[i][0] = 37.5;
    		else if (x_range[i][0] > 7.5 && x_range[i][0] < 17.5)
    			y_plus[i][0] = 22.5;
    		else
    			y_plus[i][0] = y_plus[i - 1][0] - 1 * x_step;
    		// Column height in 200ths; hyp is the area of one cell.
    		y_range[i][0] = (y_plus[i][0] - y_minus[i][0])/num_steps;
    		hyp[i][0] = y_range[i][0] * x_step;
    	}
    	// Unlike the circle sum, column 199 is excluded as well as column 0.
    	for(int col=1; col < num_steps - 1; col++){
            for(int row=0; row < num_steps - 1; row++){
                dH =(hyp[col][0]) * b;
                erfFuncTot+= dH*Math.exp(-.5*((x_range[col][0]*x_range[col][0]/x_acc_sq)+
                		((y_minus[col][0]+(row*y_range[col][0]))*(y_minus[col][0]+(row*y_range[col][0]))/y_acc_sq)));
            }
        }
    	return erfFuncTot;
    }

    /**
     * Float version of the sum over an outline spanning x from -4.5 in steps of 0.0525: the lower
     * edge is -5 left of x = 2.5 and -4 from there on, the upper edge 1.5 + 1.2 * sqrt(4.5 + x),
     * which is 1.5 at x = -4.5 and about 5.4 at the last column.
     */
    float abm_compute_deer_big_game(float x_acc, float y_acc) {
    	int num_steps = 200;
    	float x_range[][] = new float[num_steps][1];
    	float y_plus[][] = new float[num_steps][1];
    	float y_minus[][] = new float[num_steps][1];
    	float y_range[][] = new float[num_steps][1];
    	float hyp[][] = new float[num_steps][1];
    	float x_step = 10.5f / num_steps;
    	float b = .15915494f / x_acc / y_acc;
    	float erfFuncTot = 0.0f;
    	float x_acc_sq = x_acc * x_acc;
    	float y_acc_sq = y_acc * y_acc;
    	float dH;
    	x_range[0][0] = -4.5f;
    	y_plus[0][0] = 1.5f;
    	y_minus[0][0] = -5.00f;
    	for (int i = 1; i < num_steps - 1; i++) {
    		x_range[i][0] = x_range[i - 1][0] + x_step;
    		if (x_range[i][0] < 2.5f)
    			y_minus[i][0] = -5.0f;
    		else
    			y_minus[i][0] = -4.0f;
    		y_plus[i][0] = (float)(1.5 + 1.2 * Math.sqrt(4.5 + x_range[i][0]));
    		y_range[i][0] = (y_plus[i][0] - y_minus[i][0])/num_steps;
    		hyp[i][0] = y_range[i][0] * x_step;
    	}
    	for(int col=1; col < num_steps - 1; col++){
            for(int row=0; row < num_steps - 1; row++){
                dH =(hyp[col][0]) * b;
                erfFuncTot+= (float)(dH*Math.exp(-.5*((x_range[col][0]*x_range[col][0]/x_acc_sq)+
                		((y_minus[col][0]+(row*y_range[col][0]))*(y_minus[col][0]+(row*y_range[col][0]))/y_acc_sq))));
            }
        }
    	return erfFuncTot;
    }

    /**
     * Sums over x from -10 in steps of 0.125. The lower edge is V-shaped, -1.2x - 12 left of 0 (0
     * at x = -10, -12 at x = 0) and x - 12 from 0 on; the upper edge is 2 * sqrt(x + 10). Example
     * at x = -5: from -6 up to about 4.47.
     */
    float abm_compute_elk_splattering_target(float x_acc, float y_acc) {
    	int num_steps = 200;
    	float x_range[][] = new float[num_steps][1];
    	float y_plus[][] = new float[num_steps][1];
    	float y_minus[][] = new float[num_steps][1];
    	float y_range[][] = new float[num_steps][1];
    	float hyp[][] = new float[num_steps][1];
    	float x_step = 25.0f / num_steps;
    	float b = .15915494f / x_acc / y_acc;
    	float erfFuncTot = 0.0f;
    	float x_acc_sq = x_acc * x_acc;
    	float y_acc_sq = y_acc * y_acc;
    	float dH;
    	x_range[0][0] = -10.0f;
    	y_plus[0][0] = 0.0f;
    	y_minus[0][0] = 0.0f;
    	for (int i = 1; i < num_steps - 1; i++) {
    		x_range[i][0] = x_range[i - 1][0] + x_step;
    		if (x_range[i][0] < 0.0f)
    			y_minus[i][0] = -1.2f * x_range[i][0] - 12.0f;
    		else
    			y_minus[i][0] = 1.0f * x_range[i][0] - 12.0f;
    		// Math.abs(-10.0f) is 10, the offset that makes the square root start at zero at the
    		// left end x = -10.
    		y_plus[i][0] = (float)(2.0f * Math.sqrt(x_range[i][0] + Math.abs(-10.0f)));
    		y_range[i][0] = (y_plus[i][0] - y_minus[i][0])/num_steps;
    		hyp[i][0] = y_range[i][0] * x_step;
    	}
    	for(int col=1; col < num_steps - 1; col++){
            for(int row=0; row < num_steps - 1; row++){
                dH =(hyp[col][0]) * b;
                erfFuncTot+= (float)(dH*Math.exp(-.5*((x_range[col][0]*x_range[col][0]/x_acc_sq)+
                		((y_minus[col][0]+(row*y_range[col][0]))*(y_minus[col][0]+(row*y_range[col][0]))/y_acc_sq))));
            }
        }
    	return erfFuncTot;
    }

    /**
     * Sums over x from -6 to 6 in steps of 0.06 with a flat upper edge at 4 and a three-piece
     * lower edge: -0.375x - 24.5 left of -3.5, flat -3.5 up to 1, and x - 4.5 beyond; x exactly at
     * -3.5 or 1.0 takes the last branch.
     */
    float abm_compute_deer_vitals_target(float x_acc, float y_acc) {
    	int num_steps = 200;
    	float x_range[][] = new float[num_steps][1];
    	float y_plus[][] = new float[num_steps][1];
    	float y_minus[][] = new float[num_steps][1];
    	float y_range[][] = new float[num_steps][1];
    	float hyp[][] = new float[num_steps][1];
    	float x_step = 12.0f / num_steps;
    	float b = .15915494f / x_acc / y_acc;
    	float erfFuncTot = 0.0f;
    	float x_acc_sq = x_acc * x_acc;
    	float y_acc_sq = y_acc * y_acc;
    	float dH;
    	x_range[0][0] = -6.0f;
    	y_plus[0][0] = 4.0f;
    	y_minus[0][0] = -2.0f;
    	for (int i = 1; i < num_steps - 1; i++) {
    		x_range[i][0] = x_range[i - 1][0] + x_step;
    		if (x_range[i][0] < -3.5f)
    			y_minus[i][0] = -0.375f * x_range[i][0] - 24.5f;
    		else if (x_range[i][0] > -3.5f && x_range[i][0] < 1.0f)
    			y_minus[i][0] = -3.5f;
    		else
    			y_minus[i][0] = 1.0f * x_range[i][0] - 4.5f;
    		y_plus[i][0] = 4.0f;
    		y_range[i][0] = (y_plus[i][0] - y_minus[i][0])/num_steps;
    		hyp[i][0] = y_range[i][0] * x_step;
    	}
    	for(int col=1; col < num_steps - 1; col++){
            for(int row=0; row < num_steps - 1; row++){
                dH =(hyp[col][0]) * b;
                erfFuncTot+= (float)(dH*Math.exp(-.5*((x_range[col][0]*x_range[col][0]/x_acc_sq)+
                		((y_minus[col][0]+(row*y_range[col][0]))*(y_minus[col][0]+(row*y_range[col][0]))/y_acc_sq))));
            }
        }
    	return erfFuncTot;
    }

    /**
     * Sums over x from -2.5 in steps of 0.0237. The lower edge is -2.3333x - 4.2 left of -0.9 and
     * -2.1 after; the upper edge is 1.75 left of 0 and the arc 1.75 * sqrt(1 - x^2/2.25^2) from 0
     * on.
     */
    float abm_compute_coyote_vitals_target(float x_acc, float y_acc) {
    	int num_steps = 200;
    	float x_range[][] = new float[num_steps][1];
    	float y_plus[][] = new float[num_steps][1];
    	float y_minus[][] = new float[num_steps][1];
    	float y_range[][] = new float[num_steps][1];
    	float hyp[][] = new float[num_steps][1];
    	float x_step = 4.74f / num_steps;
    	float b = .15915494f / x_acc / y_acc;
    	float erfFuncTot = 0.0f;
    	float x_acc_sq = x_acc * x_acc;
    	float y_acc_sq = y_acc * y_acc;
    	float dH;
    	x_range[0][0] = -2.5f;
    	y_plus[0][0] = 1.75f;
    	y_minus[0][0] = 1.5f;
    	for (int i = 1; i < num_steps - 1; i++) {
    		x_range[i][0] = x_range[i - 1][0] + x_step;
    		if (x_range[i][0] < -0.90f)
    			y_minus[i][0] = -2.3333333f * x_range[i][0] - 4.2f;
    		else
    			y_minus[i][0] = -2.1f;

    		// The last filled column sits near x = 2.19, inside the arc's 2.25 half-width, so the
    		// square root's argument stays positive; a wider x_step could push it negative and
    		// give NaN.
    		if (x_range[i][0] < 0.0f)
    			y_plus[i][0] = 1.75f;
    		else {
    			// pi holds 1.75, the arc's height at x = 0, matching the flat part to the left.
    			float pi = 1.75f;
    			float x_sq = x_range[i][0] * x_range[i][0];
    			double sq = Math.sqrt(1.0f - x_sq/(2.25f * 2.25f));
    			y_plus[i][0] = (float)(pi * sq);
    		}
    		y_range[i][0] = (y_plus[i][0] - y_minus[i][0])/num_steps;
    		hyp[i][0] = y_range[i][0] * x_step;
    	}
    	for(int col=1; col < num_steps - 1; col++){
            for(int row=0; row < num_steps - 1; row++){
                dH =(hyp[col][0]) * b;
                erfFuncTot+= (float)(dH*Math.exp(-.5*((x_range[col][0]*x_range[col][0]/x_acc_sq)+
                		((y_minus[col][0]+(row*y_range[col][0]))*(y_minus[col][0]+(row*y_range[col][0]))/y_acc_sq))));
            }
        }
    	return erfFuncTot;
    }

    /**
     * Fixed ellipse with half-width 1.26 along x and half-height 2.0 along y.
     */
    float abm_compute_prairie_dog_target(float x_acc, float y_acc) {
    	float prob = abm_compute_ellipse_prob((float)1.26,(float) 2.0, x_acc, y_acc);
    	return(prob);
    }

    /**
     * Circle sum generalised to an ellipse: strips span -major to major and each chord is 2 *
     * minor * sqrt(1 - x^2/major^2), cut into 200ths; major must be nonzero or the chord becomes
     * NaN.
     */
    float abm_compute_ellipse_prob(float major, float minor, float x_acc, float y_acc){
        int num_steps=200;
        float[][] x=new float[num_steps][1];
        float[][] yplus=new float[num_steps][1];
        float[][] yminus=new float[num_steps][1];
        float[][] dy=new float[num_steps][1];
        float[][] area=new float[num_steps][1];
        float x_step = (2.0f*major)/num_steps, x_func, y_func_plus, y_func_minus,
                delta_y, a;
        float erfFuncTot = 0;
        //ellipse equation->    (x-hx)^2/a^2+(y-hy)^2/b^2 = 1
        //      where (hx, hy) is at the origin( 0,0) and if we solve for y we get:
        //y=+- b*sqrt(1-x^2/a^2)
        x[0][0]=-major; //set left end of ellipse along x
        float b = .15915494f / x_acc / y_acc;
        float x_acc_sq = x_acc*x_acc;
        float y_acc_sq = y_acc*y_acc;


        for(int i = 1; i < num_steps - 1; i++){
            x[i][0] = x[i-1][0] + x_step;
            x_func = x[i][0];

            y_func_plus = (float)(minor*(Math.sqrt(1.0f - x_func*x_func/major/major)));

            yplus[i][0] = y_func_plus;
            y_func_minus = -y_func_plus;
            yminus[i][0] = y_func_minus;
            delta_y = (y_func_plus - y_func_minus);
            dy[i][0] = delta_y/num_steps;
            a = dy[i][0]*x_step;
            area[i][0] = a;

        }
        //start integration

        for(int col=1; col < num_steps; col++){
            for(int row=0; row < num_steps - 1; row++){
                float dA =area[col][0]*b;
                erfFuncTot+= (float)(dA*Math.exp(-.5*((x[col][0]*x[col][0]/x_acc_sq)+
                		((yminus[col][0]+(row*dy[col][0]))*(yminus[col][0]+(row*dy[col][0]))/y_acc_sq))));
            }
        }
        return erfFuncTot;
    }

	/**
	 * Clears the per-effect arrays, fills unitEffects and systemErrors, folds the shifts into one
	 * vertical and one horizontal spread, then runs the integral for the current target type.
	 */
	private void abm_compute_phit(abm_core s) {
		verticalError = 0;
		horizontalError = 0;
		tot_Prob=0;
		for (int i=0; i < NUM_EFFECTS; i++) {
			for (int j=0; j < 2; j++) {
				systemErrors[i][j] = 0;
				unitEffects[i][j] = 0;
			}
		}

		abm_computeUE(s);
		abm_compute_uncertainty();
		for (int i=0; i < NUM_EFFECTS; i++) {
			// Running root-sum-square: sqrt(prev^2 + e^2) at each step equals the square root of
			// all squares so far, e.g. shifts 3 then 4 give 5.
			horizontalError = Math.sqrt(horizontalError*horizontalError + systemErrors[i][1] * systemErrors[i][1]);
			verticalError = Math.sqrt(verticalError*verticalError + systemErrors[i][0] * systemErrors[i][0]);
		}
        //Include rifle Accuracy.
        rifle_Accuracy=(s.maxr*Math.tan(rifle_Angle)*36.0);
		horizontalError = Math.sqrt(horizontalError*horizontalError + rifle_Accuracy * rifle_Accuracy);
		verticalError = Math.sqrt(verticalError*verticalError + rifle_Accuracy * rifle_Accuracy);

		if (verticalError<0.01)
			verticalError=0.01;  //to avoid math error since range cannot be 0
		if (horizontalError<0.01)
			horizontalError=0.01;  //to avoid math error since range cannot be 0

		// The axes are treated as independent, so the hit probability is the product of the two
		// per-axis probabilities.
		if (Preferences.target_type == Preferences.TARGET_RECTANGLE){   //BOX TARGET
            tot_Prob=0;
			horiz_Prob = abm_compute_probability(targetDims[0], horizontalError);
			vert_Prob = abm_compute_probability(targetDims[1], verticalError);
			tot_Prob = horiz_Prob * vert_Prob;
			// Each shape branch caps its result at 1.
			if (tot_Prob >= 1)
				tot_Prob = 1;
		} else if (Preferences.target_type == Preferences.TARGET_CIRCLE){//CIRCLE TARGET
            tot_Prob=0;
			// The shape routines receive verticalError as their x spread and horizontalError as
			// their y spread.
			tot_Prob = abm_compute_circle_prob(cirRadius, verticalError, horizontalError);
			if (tot_Prob >= 1)
				tot_Prob = 1;
		} else if (Preferences.target_type == Preferences.TARGET_IPSC){	// IPSC target
            tot_Prob=0;
			tot_Prob = abm_compute_IPSC_prob(verticalError, horizontalError);
			if (tot_Prob >= 1)
				tot_Prob = 1;
		} else if (Preferences.target_type == Preferences.TARGET_COYOTE){	// coyote vitals target
            tot_Prob=0;
			tot_Prob = abm_compute_coyote_vitals_target((float)verticalError, (float)horizontalError);
			if (tot_Prob >= 1)
				tot_Prob = 1;
		} else if (Preferences.target_type == Preferences.TARGET_PRAIRIE_DOG) {	// prairie dog target
            tot_Prob=0;
			tot_Prob = abm_compute_prairie_dog_target((float)verticalError, (float)horizontalError);
			if (tot_Prob >= 1)
				tot_Prob = 1;
		} else if (Preferences.target_type == Preferences.TARGET_WHITE_TAIL_DEER) {	// deer vitals target
            tot_Prob=0;
			tot_Prob = abm_compute_deer_vitals_target((float)verticalError, (float)horizontalError);
			if (tot_Prob >= 1)
				tot_Prob = 1;
		} else if (Preferences.target_type == Preferences.TARGET_ELK) {	// elk splatter target
            tot_Prob=0;
			tot_Prob = abm_compute_elk_splattering_target((float)verticalError, (float)horizontalError);
			if (tot_Prob >= 1)
				tot_Prob = 1;
		}
        else{
            // Any other target type yields -1, outside the 0 to 1 range of real results.
            tot_Prob = -1;
        }
	}
		
	/**
	 * Draws numShots impacts from independent normals, x (column 0) with spread horizontalError
	 * and y (column 1) with verticalError, then publishes the per-effect breakdown. Before any
	 * abm_compute_probability_hit call, unitEffects and systemErrors are null, so reading them
	 * throws NullPointerException. numShots 0 gives an empty array; a negative value throws
	 * NegativeArraySizeException.
	 */
	public double[][] buildShotSimulation(int numShots){
		double [][] samples = new double [numShots][2];
		double x;
		double y;
		double[] sample;

		for (int i=0; i < numShots; i++) {
			x = randomGaussian(0, Math.abs(horizontalError));
			y = randomGaussian(0, Math.abs(verticalError));
			if (horizontalError < 0) {
				x *= -1;
			}
			if (verticalError < 0) {
				y *= -1;
			}

			// sample is the row object inside samples, so writing it fills the returned array
			// directly.
			sample = samples[i];
			sample[0] = x;
			sample[1] = y;
		}

		//put needed info in effects arrays
		double wIWIn = unitEffects[0][0];
		double wIWIw = unitEffects[0][1];
		double mv_i_n = unitEffects[1][0];
		double mv_i_w = unitEffects[1][1];
		double r_o_r = unitEffects[2][0];
		double r_o_w = unitEffects[2][1];
		double r_rifle = rifle_Accuracy;
		double t_o_n = systemErrors[0][0];
		double t_o_w = systemErrors[0][1];
		double t_t = systemErrors[1][0];
		double t_w = systemErrors[1][1];
		double p_o_n = systemErrors[2][0];
		double p_o_w = systemErrors[2][1];
		double p_t = systemErrors[3][0];
		double p_w = systemErrors[3][1];
		double h_o_n = systemErrors[4][0];
		double h_o_w = systemErrors[4][1];
		double h_t = systemErrors[5][0];
		double h_w = systemErrors[5][1];
		double i_o_w = systemErrors[6][0];
		double i_o_s = systemErrors[6][1];
		double i_i_w = systemErrors[7][0];
		double i_i_s = systemErrors[7][1];
		double l_o_w = systemErrors[8][0];
		double l_o_s = systemErrors[8][1];
		double drag_n = systemErrors[9][0];
		double drag_w = systemErrors[9][1];

		// Eleven entries each: systemErrors rows 0, 1 and 2, then rifle_Accuracy, then rows 3 to
		// 9, from column 0 for vertical and column 1 for horizontal; row 10 is left out.
		verticalUncertaintyData = new double[] {t_o_n, t_t, p_o_n, r_rifle, p_t, h_o_n,
			h_t, i_o_w, i_i_w, l_o_w, drag_n};
		horizontalUncertaintyData = new double[] {t_o_w, t_w, p_o_w, r_rifle, p_w, h_o_w,
			h_w, i_o_s, i_i_s, l_o_s, drag_w};

		return samples;
	}

	/**
	 * Box-Muller transform: 1 - nextDouble lies in (0, 1], so the log never sees 0; only the sine
	 * half is used, so each value costs two draws.
	 */
	private double randomGaussian(double mean, double stdev){
		double r1 = 1d- r.nextDouble();
		double r2 = 1d- r.nextDouble();
		return (mean + stdev * (Math.sqrt(-2d * Math.log(r1)) *  Math.sin(2* Math.PI * r2)));
	}

	/**
	 * Rebuilds every per-call array, so nothing from an earlier call leaks into the sensitivities,
	 * and returns a probability between 0 and 1, or -1 for an unrecognised target type.
	 */
	public double abm_compute_probability_hit(abm_core s){
		sensorAccuracy = new double[NUM_EFFECTS];
		unitEffects = new double[NUM_EFFECTS][2];
		systemErrors = new double[NUM_EFFECTS][2];
		targetDims = new double[2];
		// s.ou is forced to 0 for the solver runs and put back after abm_compute_phit returns.
		int saveOu=s.ou;
		s.ou=0;

		sensorAccuracy[EFFECT_WIND] = error_wind;
		sensorAccuracy[EFFECT_MV] = error_mv;
		sensorAccuracy[EFFECT_RANGE] = error_range;
		sensorAccuracy[EFFECT_TEMP] = error_temp;
		sensorAccuracy[EFFECT_PRES] = error_pressure;
		sensorAccuracy[EFFECT_HUM] = error_humidity;
		sensorAccuracy[EFFECT_INC] = error_inc;
		sensorAccuracy[EFFECT_AZ] = error_az;
		sensorAccuracy[EFFECT_LAT] = error_lat;
		// Slot 10 stays 0 from the fresh allocation.
		sensorAccuracy[EFFECT_DRAG] = error_dragFactor;

        targetDims[0] = target_dim1;
        targetDims[1] = target_dim2;
        // Zero sizes become 0.00001; cirRadius is changed in the public field itself, so the
        // substitute persists into later calls.
        if (targetDims[0] == 0){
            targetDims[0] = .00001;
        }
        if (targetDims[1] == 0){
            targetDims[1] = .00001;
        }
		if (cirRadius == 0){
			cirRadius = .00001;
		}
		rifle_Accuracy = error_rifle;
        // rifle_Angle is error_rifle scaled by 0.000290888/4; abm_compute_phit turns it into
        // rifle_Accuracy through maxr * tan(rifle_Angle) * 36.
        rifle_Angle = rifle_Accuracy * .000290888/4;

		abm_compute_phit(s);
		s.ou=saveOu;
		return(tot_Prob);
	}
}
