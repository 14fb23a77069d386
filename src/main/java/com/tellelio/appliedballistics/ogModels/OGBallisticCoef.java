package com.tellelio.appliedballistics.ogModels;

/**
 * A BC paired with minFPS, the lowest velocity at which OGAmmo.getBallisticCoefficientForVelocity
 * picks it.
 */
public class OGBallisticCoef {
	public double bc;
	public int minFPS;
	
	public OGBallisticCoef(double bc, int minFPS){
		this.setBc(bc);
		this.setMinFPS(minFPS);
	}
	
	//Clone the BC
	public OGBallisticCoef(OGBallisticCoef bc){
		this.bc = bc.getBc();
		this.minFPS = bc.getMinFPS();
	}

	/**
	 * @return the bc
	 */
	public double getBc() {
		return bc;
	}

	/**
	 * @param bc the bc to set
	 */
	public void setBc(double bc) {
		this.bc = bc;
	}

	/**
	 * @return the minFPS
	 */
	public int getMinFPS() {
		return minFPS;
	}

	/**
	 * @param minFPS the minFPS to set
	 */
	public void setMinFPS(int minFPS) {
		this.minFPS = minFPS;
	}
}
