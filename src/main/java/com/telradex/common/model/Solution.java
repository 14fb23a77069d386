package com.telradex.common.model;

/**
 * Plain data holder for one computed solution. Fields start at zero, and the unit notes apply only
 * where they are given.
 */
public class Solution
{
    public double altitude = 0.0;
    public double azimuth = 0.0;//degrees
    public double range = 0.0;//inches
    public double velocity = 0.0;
    public double mach = 0.0;
    public double energy = 0.0;
    public double temperature = 0.0;
    public double pressure = 0.0;
    public double humidity = 0.0;
    public String name = "";
    public double latitude = 0.0;
    public double inclination = 0.0;
    public double trace = 0.0;
    public double totalDrop = 0.0;
    public double tof = 0.0;
    public double lead = 0.0;
    public double drop = 0.0;//mils or inches
    public double drift = 0.0;
    public double coriolisDrift = 0.0;
    public double coriolisDrop = 0.0;
    public double spinDrift = 0.0;
    public double aerodynamicJump = 0.0;
    public double windage = 0.0;//honest windage
    public double windage1 = 0.0; // PRO StoT/BtoT? Answer: StoT
    public double windage2 = 0.0; // PRO StoT/BtoT? Answer: BtoT
    public double windspeed1 = 0.0;
    public double windspeed2 = 0.0;
    public double winddirection = 0.0;
    public double elevation = 0.0;//honest elevation
    /**
     * Null by default, unlike name, which starts empty.
     */
    public String pro;//honest PRO
    public double slbbr = 0.0;//side LOS on BBR clicks
    public double subbr = 0.0;//side bullet on BBR clicks
    public double slbtr = 0.0;//side LOS on target radians
    public double subtr = 0.0;//side bullet on target radians
    public double pHit = 0.0;
    public double maxOrd = 0.0;
    public double maxOrdRange = 0.0;
    /**
     * Null until assigned, so check before reading.
     */
    public double[] verticalUncertaintyData;
    public double[] horizontalUncertaintyData;
    public double[][] shotSimulation;

}
