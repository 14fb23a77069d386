package com.tellelio.appliedballistics.ogModels;

import java.util.ArrayList;

public class OGDragCurve {
	private ArrayList<Double> machs;
	private ArrayList<Double> cds;

	/**
	 * Keeps the passed lists themselves, so later changes by the caller show here.
	 */
	public OGDragCurve(ArrayList<Double> vs, ArrayList<Double> dragVs) {
		this.machs = vs;
		this.cds = dragVs;
	}

	// Clone the OGDragCurve
	public OGDragCurve(OGDragCurve dc) {
		// Builds new lists with the same elements; a null list in the source becomes an empty one
		// here.
		machs = new ArrayList<Double>();
		cds = new ArrayList<Double>();
		if (dc.getMachs() != null) {
			for (Double dbl : dc.getMachs()) {
				machs.add(dbl);
			}
		}
		if (dc.getCds() != null) {
			for (Double dbl : dc.getCds()) {
				cds.add(dbl);
			}
		}
	}

	/**
	 * @return the machs
	 */
	public ArrayList<Double> getMachs() {
		return machs;
	}

	/**
	 * @param machs
	 *            the Mach numbers to set
	 */
	public void setMachs(ArrayList<Double> machs) {
		this.machs = machs;
	}

	/**
	 * @return the drag Coefficients
	 */
	public ArrayList<Double> getCds() {
		return cds;
	}

	/**
	 * @param dragVs
	 *            the drag coefficient values to set
	 */
	public void setCds(ArrayList<Double> dragVs) {
		this.cds = dragVs;
	}

}
