package com.tellelio.appliedballistics.ogModels;

import java.util.ArrayList;

/**
 * Bullet and load data for a trajectory. setDiameter and setWeight also keep area and weightLbs in
 * step, so set those two fields only through them.
 */
public class OGAmmo {

	public static final int G1_new = 0;
	public static final int G1 = 1;
	public static final int G7_new = 1;
	public static final int G7 = 7;
	public static final int Custom = 10;

	private String name; // the name of the cartridge
	private double diameter; // the ammunition's diameter in inches
	private double weight; // the bullet's weight in grains
	private double weightLbs; // the bullet's mass (weight in lbs divided by gravity)
	private double length = 0.0; // the bullet length
	private int dragModel; // See constants above for possible values
	private ArrayList<OGBallisticCoef> bcs = new ArrayList<OGBallisticCoef>();
	private OGDragCurve dragCurve;
	private double muzzleVel; // The muzzle velocity of the cartridge in feet per second
	private double muzzleVelVarDeg; // The change in muzzleVel in fps/degF
	private double area; // The bullet's cross sectional area in sq ft
	private boolean useSpinDrift; // flag for whether to implement or ignore spindrift
	private double sg = 0.0; // The bullet's stability factor

	// Zero Settings
	private int zeroRange; // the range in yards where your rifle is zeroed
	private double zeroHeight; // the height offset in inches, negative numbers for impacts below the line
								// of sight
	private double zeroOffset;
	private double zeroPowderTemp;

	// Set once the muzzle velocity has been adjusted for powder temperature
	private boolean mvAdjusted = false;

	private double[] ssfMachs = null;
	private double[] ssfs = null;

	public OGAmmo() {
	}

	// Clone the OGAmmo
	public OGAmmo(OGAmmo ammo) {
		// The drag curve gets its own lists, but the BC list holds the same OGBallisticCoef
		// objects and the ssf arrays are shared with the source. mvAdjusted is copied, so a copy
		// of an adjusted load is not adjusted again.
		this.name = ammo.getName();
		this.diameter = ammo.getDiameter();
		this.weight = ammo.getWeight();
		this.length = ammo.getLength();
		this.dragModel = ammo.getDragModel();

		if (ammo.getDragCurve() != null) {
			this.dragCurve = new OGDragCurve(ammo.getDragCurve());
		} else {
			this.dragCurve = null;
		}
		// If the source list is null, this copy keeps its own empty list.
		if (ammo.getBallisticCoefficients() != null) {
			this.bcs = new ArrayList<OGBallisticCoef>();
			for (OGBallisticCoef bc : ammo.getBallisticCoefficients()) {
				this.bcs.add(bc);
			}
		}
		this.muzzleVel = ammo.getMuzzleVel();
		this.muzzleVelVarDeg = ammo.getMuzzleVelVarDeg();
		this.useSpinDrift = ammo.getUseSpindrift();
		this.bulletID = ammo.getBulletID();
		this.sg = ammo.getSg();
		this.area = ammo.getArea();
		this.weightLbs = ammo.getWeightLbs();
		this.zeroRange = ammo.getZeroRange();
		this.zeroHeight = ammo.getZeroHeight();
		this.zeroOffset = ammo.getZeroOffset();
		this.zeroPowderTemp = ammo.getZeroPowderTemp();
		this.mvAdjusted = ammo.isMvAdjusted();
		this.ssfMachs = ammo.getSsfMachs();
		this.ssfs = ammo.getSsfs();
	}

	// Construct the OGAmmo
	public OGAmmo(String name, double diameter, double weight, double length, int dragModel, double muzzleVel,
			double muzzleVelVarDeg, ArrayList<OGBallisticCoef> bcs, OGDragCurve dragCurve, int zeroRange,
			double zeroHeight, double zeroOffset, double zeroPowderTemp, double[] ssfMachs, double[] ssfs) {
		this.setName(name);
		this.setDiameter(diameter);
		this.setWeight(weight);
		this.setLength(length);
		this.setDragModel(dragModel);
		this.setMuzzleVel(muzzleVel);
		this.setMuzzleVelVarDeg(muzzleVelVarDeg);
		// A drag curve takes the place of BCs: when one is given, bcs stays the initial empty
		// list.
		if (bcs != null && dragCurve == null) {
			this.setBallisticCoefficients(bcs);
		}
		this.setDragCurve(dragCurve);
		this.setZeroRange(zeroRange);
		this.setZeroHeight(zeroHeight);
		this.setZeroOffset(zeroOffset);
		this.setZeroPowderTemp(zeroPowderTemp);
		this.setSsfs(ssfs);
		this.setSsfMachs(ssfMachs);
	}

	private int bulletID;

	public int getBulletID() {
		return bulletID;
	}

	public void setBulletID(int bulletID) {
		this.bulletID = bulletID;
	}

	public double getSg() {
		return sg;
	}

	public double getWeightLbs() {
		return weightLbs;
	}

	public boolean isMvAdjusted() {
		return mvAdjusted;
	}

	// Bullet Property Getters and Setters /////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the diameter
	 */
	public double getDiameter() {
		return diameter;
	}

	/**
	 * @param diameter
	 *            the diameter to set
	 */
	public void setDiameter(double diameter) {
		this.diameter = diameter;
		// Converts the diameter from inches to feet, then applies πd²/4. Example: 0.308 in is
		// 0.02567 ft, giving about 0.000517 sq ft.
		this.area = Math.pow(diameter / 12, 2) * Math.PI / 4;
	}

	/**
	 * @return the weight
	 */
	public double getWeight() {
		return weight;
	}

	/**
	 * @param weight
	 *            the weight to set
	 */
	public void setWeight(double weight) {
		this.weight = weight;

		// Divides by 7000 grains per pound, then by 32.17 ft/s². Example: 175 gr is 0.025 lb,
		// giving about 0.000777.
		weightLbs = (weight / (Math.abs(-32.17) * 7000));
	}

	/**
	 * @return the length
	 */
	public double getLength() {
		return length;
	}

	/**
	 * @param length
	 *            the length to set
	 */
	public void setLength(double length) {
		this.length = length;
	}

	/**
	 * @return the dragModel
	 */
	public int getDragModel() {
		return dragModel;
	}

	/**
	 * @param dragModel
	 *            the dragModel to set
	 */
	public void setDragModel(int dragModel) {
		this.dragModel = dragModel;
	}

	/**
	 * @return the muzzleVel
	 */
	public double getMuzzleVel() {
		return muzzleVel;
	}

	/**
	 * @param muzzleVel
	 *            the muzzleVel to set
	 */
	public void setMuzzleVel(double muzzleVel) {
		this.muzzleVel = muzzleVel;
	}

	/**
	 * @param muzzleVelVarDeg
	 *            the change in muzzle velocity in fps/degF to set
	 */
	public void setMuzzleVelVarDeg(double muzzleVelVarDeg) {
		this.muzzleVelVarDeg = muzzleVelVarDeg;
	}

	/**
	 * @return the muzzleVelVarDeg
	 */
	public double getMuzzleVelVarDeg() {
		return this.muzzleVelVarDeg;
	}

	/**
	 * @param bcs
	 *            the BC table to set
	 */
	public void setBallisticCoefficients(ArrayList<OGBallisticCoef> bcs) {
		this.bcs = bcs;
	}

	/**
	 * @return the BC table
	 */
	public ArrayList<OGBallisticCoef> getBallisticCoefficients() {
		return bcs;
	}

	/**
	 * Add a BC to the table
	 */
	public void addBallisticCoefficient(OGBallisticCoef bc) {
		this.bcs.add(bc);
	}

	/**
	 * Retrieves the BC from the table with the highest minimum velocity not above the passed in velocity
	 */
	public double getBallisticCoefficientForVelocity(double v) {
		// Returns 0.0 when the list is empty or no minFPS is at or under v. List order does not
		// matter, entries with negative minFPS are never picked, and of two equal minFPS the
		// earlier entry wins. Example: entries (0.50, 0) and (0.48, 2000) give 0.48 at 2500 fps
		// and 0.50 at 1500 fps.
		double closestBC = 0.0;
		int closestMinFPS = -1;
		for (int i = 0; i < bcs.size(); i++) {
			if (v >= bcs.get(i).minFPS && bcs.get(i).minFPS > closestMinFPS) {
				closestMinFPS = bcs.get(i).minFPS;
				closestBC = bcs.get(i).bc;
			}
		}
		return closestBC;
	}

	/**
	 * @return the dragCurve
	 */
	public OGDragCurve getDragCurve() {
		return dragCurve;
	}

	/**
	 * @param dragCurve
	 *            the dragCurve to set
	 */
	public void setDragCurve(OGDragCurve dragCurve) {
		this.dragCurve = dragCurve;
	}

	// Utility Methods
	// /////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////

	public double calculateStabilityFactor(OGFirearm rifle, OGAtmosphere atmos) {
		// With no twist or no length, sg keeps its previous value (0.0 if never computed).
		// Example: 175 gr, 0.308 in, 1.24 in long, 10 in twist, 2800 fps and reference density
		// give about 2.46.
		if (rifle.getBarrelTwist() != 0.0 && length != 0.0) {
			double densityWeather = 0.002335;
			if (atmos.getStandard() == OGAtmosphere.ICAO) {
				densityWeather = 0.002377;
			}
			// The formula divides by air density, so it is computed here if still zero. Dividing
			// twist and length by diameter puts both in calibers. muzzleVel is used as it stands,
			// so call adjustMuzzleVel first if temperature matters; the velocity factor is 1 at
			// 2800 fps.
			if (atmos.getAirDensity() == 0) {
				atmos.calculateAirDensity();
			}

			// barrel twist is taken in calibers
			this.sg = 30.0 * weight / (Math.pow(rifle.getBarrelTwist() / diameter, 2) * Math.pow(diameter, 3)
					* length / diameter * (1 + Math.pow(length / diameter, 2))) * Math.pow(muzzleVel / 2800, 1.0 / 3.0)
					* (densityWeather / atmos.getAirDensity());
		}
		return this.sg;
	}

	/**
	 * @return the useSpinDrift
	 */
	public boolean getUseSpindrift() {
		return useSpinDrift;
	}

	/**
	 * @param useSpinDrift
	 *            the useSpinDrift to set
	 */
	public void setUseSpindrift(boolean useSpinDrift) {
		this.useSpinDrift = useSpinDrift;
	}

	public double getStabilityFactor() {
		return this.sg;
	}

	public double getArea() {
		return this.area;
	}

	public double getMassLbs() {
		return this.weightLbs;
	}

	// Zero Settings
	public void setZeroRange(int zeroRange) {
		this.zeroRange = zeroRange;
	}

	public int getZeroRange() {
		return this.zeroRange;
	}

	public void setZeroHeight(double zeroHeight) {
		this.zeroHeight = zeroHeight;
	}

	public double getZeroHeight() {
		return this.zeroHeight;
	}

	public void setZeroOffset(double zeroOffset) {
		this.zeroOffset = zeroOffset;
	}

	public double getZeroOffset() {
		return this.zeroOffset;
	}

	public void setZeroPowderTemp(double zeroPowderTemp) {
		this.zeroPowderTemp = zeroPowderTemp;
	}

	public double getZeroPowderTemp() {
		return this.zeroPowderTemp;
	}

	// Adjusts the muzzle velocity once for the difference between the shot's powder temperature and the
	// zero powder temperature; -100 marks a missing temperature
	public void adjustMuzzleVel(OGShot shot) {
		if (this.mvAdjusted) {
			return;
		}

		// A zero, negative or NaN muzzleVelVarDeg leaves the velocity unchanged.
		if (shot.getPowderTemp() == -100.0 || this.zeroPowderTemp == -100.0
				|| !(this.muzzleVelVarDeg > 0)) {
			return;
		}

		// Equal temperatures leave mvAdjusted false, so a later shot at another temperature can
		// still adjust. Example: 2700 fps, 1.5 fps/°F, zero at 70°F and shot at 40°F gives 2655
		// fps.
		if (shot.getPowderTemp() > this.zeroPowderTemp) {
			this.mvAdjusted = true;
			this.muzzleVel += this.muzzleVelVarDeg * (shot.getPowderTemp() - this.zeroPowderTemp);
		} else if (shot.getPowderTemp() < this.zeroPowderTemp) {
			this.mvAdjusted = true;
			this.muzzleVel -= this.muzzleVelVarDeg * (this.zeroPowderTemp - shot.getPowderTemp());
		}
	}

	public double[] getSsfMachs() {
		return ssfMachs;
	}

	public void setSsfMachs(double[] ssfMachs) {
		this.ssfMachs = ssfMachs;
	}

	public double[] getSsfs() {
		return ssfs;
	}

	public void setSsfs(double[] ssfs) {
		this.ssfs = ssfs;
	}

}
