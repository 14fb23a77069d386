/*
 * MACHS holds 22 Mach points, and G1_CDS and G7_CDS each hold the matching curve value at the same
 * index; OGProfileManager picks one of these pairs as an ammo entry's default drag curve.
 */
package com.tellelio.appliedballistics.ogModels;

public class OGHelper {
    public static final double[] MACHS = new double[]{0, 0.5, 0.6, 0.7, 0.8, 0.9, 0.95, 1, 1.05, 1.1, 1.2, 1.3, 1.4, 1.5, 1.6, 1.8, 2, 2.2, 2.5, 3, 3.5, 4};
    public static final double[] G1_CDS = new double[]{0.263, 0.203, 0.203, 0.217, 0.255, 0.342, 0.408, 0.481, 0.543, 0.588, 0.639, 0.659, 0.663, 0.657, 0.647, 0.621, 0.593, 0.569, 0.540, 0.513, 0.504, 0.501};
    public static final double[] G7_CDS = new double[]{0.120, 0.119, 0.119, 0.120, 0.124, 0.146, 0.205, 0.380, 0.404, 0.401, 0.388, 0.373, 0.358, 0.344, 0.332, 0.312, 0.298, 0.286, 0.270, 0.242, 0.215, 0.194};
}
