/*
 * Holds rifle settings for the ballistic model: sight height and offset, barrel twist and twist
 * direction, with a copy constructor that duplicates all four. OGAmmo.calculateStabilityFactor
 * reads the twist from here.
 */
package com.tellelio.appliedballistics.ogModels;

public class OGFirearm {
	
	public final static int SPIN_RIGHT = 1;
	public final static int SPIN_LEFT = 2;
	
	public final static int MOA = 0;
	public final static int IPHY = 1;
	public final static int MILS = 2;
	
	private double sightHeight;
	private double sightOffset;
	/**
	 * While this is 0.0, OGAmmo.calculateStabilityFactor skips its calculation and returns the
	 * previous stability factor. Otherwise it divides this value by the bullet diameter, so twist
	 * must use the same length unit as the diameter.
	 */
	private double barrelTwist = 0.0;
	private int barrelTwistDir;
			
	/**
	 * Leaves twist at 0.0, so no stability factor is computed until setBarrelTwist is called.
	 */
	public OGFirearm(){}
	
	public OGFirearm (double sightHeight, double sightOffset, double barrelTwist, int barrelTwistDir){
		this.setSightHeight(sightHeight);
		this.setSightOffset(sightOffset);
		this.setBarrelTwist(barrelTwist);
		this.setBarrelTwistDir(barrelTwistDir);
	}
	
	//Clone the Rifle
	public OGFirearm(OGFirearm rifle){
		this.sightHeight = rifle.getSightHeight();
		this.sightOffset = rifle.getSightOffset();
		this.barrelTwist = rifle.getBarrelTwist();
		this.barrelTwistDir = rifle.getBarrelTwistDir();		
	}

	
	//////////////////////////////////////////////////  Rifle Setting Getters and Setters /////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void setSightHeight(double sightHeight){
		this.sightHeight = sightHeight;
	}
	
	public double getSightHeight(){
		return this.sightHeight;
	}
	
	
	public void setSightOffset(double sightOffset){
		this.sightOffset = sightOffset;
	}

	public double getSightOffset(){
		return this.sightOffset;
	}
	
	public void setBarrelTwist(double barrelTwist){
		this.barrelTwist = barrelTwist;
	}

	public double getBarrelTwist(){
		return this.barrelTwist;
	}
	
	public void setBarrelTwistDir(int barrelTwistDir){
		this.barrelTwistDir = barrelTwistDir;
	}

	public int getBarrelTwistDir(){
		return this.barrelTwistDir;
	}
}
