/*
 * Extends the ammunition model with what a saved profile needs: a record id, display and
 * calibration settings, the atmosphere the rifle was zeroed in, user notes, calibration data and a
 * drag curve that carries catalog details. The full constructor hands the ballistic inputs to
 * OGAmmo and then sets the profile-only fields. The copy constructor does the same from another
 * profile's getters. Apart from turning null notes into an empty string, the profile-only fields
 * are only stored and returned here.
 */
package com.tellelio.appliedballistics.ogModels;

import java.util.ArrayList;

public class OGAmmoProfile extends OGAmmo {

	// record id
	private long id;

	private boolean bcsHidden;
	/**
	 * Kept apart from the muzzle velocity passed to OGAmmo; setting one does not change the other.
	 */
	private double calibratedMuzzleVelocity;

	private int atmosStd;

	/**
	 * These record the conditions at zeroing, with an on/off flag; this class only stores them and
	 * never builds an OGAtmosphere from them.
	 */
	private boolean zeroAtmosEnabled;
	private int zeroPressureType;
	private double zeroAltitude;
	private double zeroTemp;
	private double zeroHumidity;
	private double zeroPressure;

	private String notes;

	private CalibrationData calData;
	private boolean calibrationEnabled;

	/**
	 * Kept apart from OGAmmo's own private drag curve field; the overriding getDragCurve returns
	 * this one, so every path that sets a curve must also set this field.
	 */
	private OGDragCurveProfile dragCurve;

	public OGAmmoProfile(long id, int bulletId, String name, double diameter, double weight, double length, double muzzleVel,
			double muzzleVelVarDeg, double calibratedMuzzleVelocity, int atmosStd, int dragModel, ArrayList<OGBallisticCoef> bcs,
			OGDragCurveProfile dragCurve, boolean bcsHidden, int zeroRange, double zeroHeight, double zeroOffset,
			double zeroPowderTemp, boolean zeroAtmosEnabled, int zeroPressureType, double zeroAltitude, double zeroTemp,
			double zeroHumidity, double zeroPressure, String notes, double[] ssfMachs, double[] ssfs, CalibrationData calData,
			boolean calibrationEnabled) {
		// OGAmmo keeps bcs only when dragCurve is null; when a curve is given, the BC table stays
		// the empty list OGAmmo starts with.
		super(name, diameter, weight, length, dragModel, muzzleVel, muzzleVelVarDeg, bcs, dragCurve, zeroRange, zeroHeight,
				zeroOffset, zeroPowderTemp, ssfs, ssfMachs);
		setId(id);
		setBulletID(bulletId);
		setAtmosStd(atmosStd);
		setDragModel(dragModel);
		// OGAmmo's constructor passes the curve to its own setDragCurve(OGDragCurve), which this
		// class overloads rather than overrides, so that call fills only the parent field; without
		// this line getDragCurve would return null.
		setDragCurve(dragCurve);

		setBcsHidden(bcsHidden);
		setCalibratedMuzzleVelocity(calibratedMuzzleVelocity);

		setZeroAtmosEnabled(zeroAtmosEnabled);
		setZeroPressureType(zeroPressureType);
		setZeroAltitude(zeroAltitude);
		setZeroTemp(zeroTemp);
		setZeroHumidity(zeroHumidity);
		setZeroPressure(zeroPressure);

		setNotes(notes);
		setCalData(calData);
		setCalibrationEnabled(calibrationEnabled);
	}

	/**
	 * The BC list (passed on only when the source has no drag curve), the drag curve object, the
	 * ssf arrays and calData are shared with the source, not duplicated, so a change made through
	 * one profile shows in the other.
	 */
	public OGAmmoProfile(OGAmmoProfile profile) {
		super(profile.getName(), profile.getDiameter(), profile.getWeight(), profile.getLength(), profile.getDragModel(),
				profile.getMuzzleVel(), profile.getMuzzleVelVarDeg(), profile.getBallisticCoefficients(), profile.getDragCurve(),
				profile.getZeroRange(), profile.getZeroHeight(), profile.getZeroOffset(), profile.getZeroPowderTemp(),
				profile.getSsfMachs(), profile.getSsfs());
		this.id = profile.getId();
		// Set after super because OGAmmo's constructor takes no bullet id or spindrift flag.
		setBulletID(profile.getBulletID());
		setUseSpindrift(profile.getUseSpindrift());
		// Written directly for the same reason as in the full constructor, since super filled only
		// OGAmmo's field.
		this.dragCurve = profile.getDragCurve();
		this.atmosStd = profile.getAtmosStd();
		this.bcsHidden = profile.isBcsHidden();
		this.calibratedMuzzleVelocity = profile.getCalibratedMuzzleVelocity();
		this.zeroAtmosEnabled = profile.isZeroAtmosEnabled();
		this.zeroPressureType = profile.getZeroPressureType();
		this.zeroAltitude = profile.getZeroAltitude();
		this.zeroTemp = profile.getZeroTemp();
		this.zeroHumidity = profile.getZeroHumidity();
		this.zeroPressure = profile.getZeroPressure();
		this.notes = profile.getNotes();
		this.calData = profile.getCalData();
		this.calibrationEnabled = profile.isCalibrationEnabled();
	}

	/**
	 * Leaves every profile field at its default, so notes stay null here because setNotes is never
	 * called.
	 */
	public OGAmmoProfile() {
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return this.id;
	}

	public int getAtmosStd() {
		return atmosStd;
	}

	public void setAtmosStd(int atmosStd) {
		this.atmosStd = atmosStd;
	}

	/**
	 * @return whether the BCs are hidden
	 */
	public boolean isBcsHidden() {
		return bcsHidden;
	}

	/**
	 * @param bcsHidden
	 *            whether the BCs are hidden
	 */
	public void setBcsHidden(boolean bcsHidden) {
		this.bcsHidden = bcsHidden;
	}

	// Zero Environment
	public void setZeroAltitude(double zeroAltitude) {
		this.zeroAltitude = zeroAltitude;
	}

	public double getZeroAltitude() {
		return this.zeroAltitude;
	}

	public void setZeroTemp(double zeroTemp) {
		this.zeroTemp = zeroTemp;
	}

	public double getZeroTemp() {
		return this.zeroTemp;
	}

	public void setZeroHumidity(double zeroHumidity) {
		this.zeroHumidity = zeroHumidity;
	}

	public double getZeroHumidity() {
		return this.zeroHumidity;
	}

	public void setZeroPressure(double zeroPressure) {
		this.zeroPressure = zeroPressure;
	}

	public double getZeroPressure() {
		return this.zeroPressure;
	}

	public void setZeroPressureType(int zeroPressureType) {
		this.zeroPressureType = zeroPressureType;
	}

	public int getZeroPressureType() {
		return this.zeroPressureType;
	}

	public void setZeroAtmosEnabled(boolean zeroAtmosEnabled) {
		this.zeroAtmosEnabled = zeroAtmosEnabled;
	}

	public boolean isZeroAtmosEnabled() {
		return this.zeroAtmosEnabled;
	}

	/**
	 * @param notes
	 *            the notes to set, null is stored as an empty string
	 */
	public void setNotes(String notes) {
		this.notes = notes == null ? "" : notes;
	}

	/**
	 * @return the notes
	 */
	public String getNotes() {
		return this.notes;
	}

	public double getCalibratedMuzzleVelocity() {
		return calibratedMuzzleVelocity;
	}

	public void setCalibratedMuzzleVelocity(double calibratedMuzzleVelocity) {
		this.calibratedMuzzleVelocity = calibratedMuzzleVelocity;
	}

	public boolean isCalibrationEnabled() {
		return calibrationEnabled;
	}

	public void setCalibrationEnabled(boolean calibrationEnabled) {
		this.calibrationEnabled = calibrationEnabled;
	}

	public void setDragCurve(OGDragCurveProfile dragCurve) {
		this.dragCurve = dragCurve;
	}

	@Override
	public OGDragCurveProfile getDragCurve() {
		return this.dragCurve;
	}

	public CalibrationData getCalData() {
		return calData;
	}

	public void setCalData(CalibrationData calData) {
		this.calData = calData;
	}

	/**
	 * An inner, non-static class, so an instance can only be made through an existing profile, as
	 * in profile.new CalibrationData(); both arrays start as null.
	 */
	public class CalibrationData {
		public double drops[];
		public int ranges[];
	}
}
