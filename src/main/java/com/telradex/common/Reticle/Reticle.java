/*
 * Holds the drawing data for one reticle: its name, a draw position, per-mark drop values,
 * optional per-mark y positions, a pixels-per-unit scale, an image resource id and optional
 * second-focal-plane zoom limits. Every field is public and final and set once by the
 * eight-argument constructor, which the three shorter constructors call with null for the parts
 * they leave out. The two null-able parts drive the queries: a null ypos means constant
 * subtensions, and a null secondFocalPlane means the scope is not second focal plane.
 */
package com.telradex.common.Reticle;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Reticle {
    public final String name;
    public final int draw_position_x;
    public final int draw_position_y;
    public final double[] drop;
    /**
     * Null when the caller gave no per-mark positions; isSubtensionsConstant reports exactly that
     * case.
     */
    public final Integer[] ypos;
    public final int draw_ppm;
    public final int r_image_id;
    /**
     * Null for scopes that are not second focal plane; isScopeSFP tests only this field.
     */
    public final SecondFocalPlane secondFocalPlane;

    /**
     * Zoom limits and base zoom for a second-focal-plane scope, stored as given with no check that
     * min is at most max.
     */
    public static class SecondFocalPlane {
        public final double s_min_zoom;
        public final double s_max_zoom;
        public final double s_base_zoom;

        public SecondFocalPlane(double s_min_zoom, double s_max_zoom, double s_base_zoom) {
            this.s_min_zoom = s_min_zoom;
            this.s_max_zoom = s_max_zoom;
            this.s_base_zoom = s_base_zoom;
        }
    }

    public Reticle(String name, int draw_position_x, int draw_position_y, double[] drop, int draw_ppm, int r_image_id, SecondFocalPlane secondFocalPlane) {
        this(name, draw_position_x, draw_position_y, drop, null, draw_ppm, r_image_id, secondFocalPlane);
    }

    /**
     * Same as the seven-argument form with a SecondFocalPlane, but leaves both ypos and
     * secondFocalPlane null.
     */
    public Reticle(String name, int draw_position_x, int draw_position_y, double[] drop, int draw_ppm, int r_image_id) {
        this(name, draw_position_x, draw_position_y, drop, null, draw_ppm, r_image_id, null);
    }

    public Reticle(String name, int draw_position_x, int draw_position_y, double[] drop, Integer[] ypos, int draw_ppm, int r_image_id) {
        this(name, draw_position_x, draw_position_y, drop, ypos, draw_ppm, r_image_id, null);
    }

    public Reticle(String name, int draw_position_x, int draw_position_y, double[] drop, Integer[] ypos, int draw_ppm, int r_image_id, SecondFocalPlane secondFocalPlane) {
        this.name = name;
        this.draw_position_x = draw_position_x;
        this.draw_position_y = draw_position_y;
        // The arrays are kept by reference, so later changes the caller makes to them show through
        // this object.
        this.drop = drop;
        this.ypos = ypos;
        this.draw_ppm = draw_ppm;
        this.r_image_id = r_image_id;
        this.secondFocalPlane = secondFocalPlane;
    }

    /**
     * True only when the ABReticle reports exactly 1; any other value, including other non-zero
     * values, gives false.
     */
    public static boolean isSecondFocalPlane(ABReticle reticle) {
        return reticle.isSecondFocalPlane() == 1;
    }

    /**
     * Decodes the drawable anew on each call, with no caching, so callers that draw often should
     * keep the result.
     */
    public Bitmap getBitmap(Resources resources) {
        return BitmapFactory.decodeResource(resources, r_image_id);
    }

    public boolean isSubtensionsConstant() {
        return ypos == null;
    }

    public boolean isScopeSFP() {
        return secondFocalPlane != null;
    }

    public String toString() {
        return name;
    }

}
