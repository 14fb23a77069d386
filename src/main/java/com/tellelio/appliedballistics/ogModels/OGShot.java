/*
 * Holds the inputs for one shot: wind, look angle, distance, target motion, powder temperature,
 * and the azimuth and latitude that decide whether Coriolis correction applies. Wind is given
 * either as a single speed and direction or as a list of WindSegment entries, each covering ranges
 * up to its maxRange. A null list means no segments were set. getWindSegmentForRange finds the
 * segment for a given range. The copy constructor builds a new list but shares the segment
 * objects, so editing a segment through one shot changes it in the other.
 */
package com.tellelio.appliedballistics.ogModels;

import java.util.ArrayList;

public class OGShot {
    private double windSpeed;
    private double windDir;
    private double lookAngle;
    private int distance;
    private double targetSpeed;
    /**
     * Both default to zero, so correctCoriolis reports false until a constructor or setter gives
     * either one a non-zero value.
     */
    private int azimuth = 0;
    private double latitude = 0.0;

    /**
     * An inner (non-static) class, so each instance needs an enclosing OGShot. maxRange is the
     * farthest range, inclusive, that the segment covers.
     */
    public class WindSegment {
        private double speed;
        private double verticalComponent;
        private double direction;
        private int maxRange;
        public WindSegment() {}

        public WindSegment(double speed, double verticalComponent, double direction, int maxRange) {
            this.speed = speed;
            this.verticalComponent = verticalComponent;
            this.direction = direction;
            this.maxRange = maxRange;
        }

        public double getSpeed() {
            return speed;
        }

        public void setSpeed(double speed) {
            this.speed = speed;
        }

        public double getVerticalComponent() {
            return verticalComponent;
        }

        public void setVerticalComponent(double verticalComponent) {
            this.verticalComponent = verticalComponent;
        }

        public double getDirection() {
            return direction;
        }

        public void setDirection(double direction) {
            this.direction = direction;
        }

        public int getMaxRange() {
            return maxRange;
        }

        public void setMaxRange(int maxRange) {
            this.maxRange = maxRange;
        }
    }

    private double targetAngle;
    private double powderTemp;

    private ArrayList<WindSegment> windSegments;



    /**
     * Leaves every numeric field at zero and the wind-segment list null.
     */
    public OGShot() {
        windSegments = null;
    }

    public OGShot(double powderTemp) {
        this.setPowderTemp(powderTemp);
        this.windSegments = null;
    }

    public OGShot(double windSpeed, double windDir, double lookAngle, int distance, int azimuth, double latitude, double powderTemp) {
        this.setWindSpeed(windSpeed);
        this.setWindDir(windDir);
        this.setLookAngle(lookAngle);
        this.setDistance(distance);
        this.setAzimuth(azimuth);
        this.setLatitude(latitude);
        this.setPowderTemp(powderTemp);
        this.windSegments = null;
    }

    public OGShot(OGShot other) {
        this.windSpeed = other.getWindSpeed();
        this.windDir = other.getWindDir();
        this.lookAngle = other.getLookAngle();
        this.targetSpeed = other.getTargetSpeed();
        this.targetAngle = other.getTargetAngle();
        this.powderTemp = other.getPowderTemp();
        this.distance = other.getDistance();
        this.azimuth = other.getAzimuth();
        this.latitude = other.getLatitude();
        // The new list holds the same WindSegment objects, not copies. A null source list stays
        // null.
        if (other.getWindSegments() != null) {
            this.windSegments = new ArrayList<WindSegment>();
            for (WindSegment seg : other.getWindSegments()) {
                this.windSegments.add(seg);
            }
        } else {
            this.windSegments = null;
        }
    }

    /**
     * windSpeed, windDir, targetSpeed and targetAngle are not set here and stay 0.0. The list is
     * stored as given, so later changes the caller makes to it show in this shot.
     */
    public OGShot(ArrayList<WindSegment> shotWindSegments, double lookAngle, int distance, int azimuth, double latitude, double powderTemp) {
        this.setWindSegments(shotWindSegments);
        this.setLookAngle(lookAngle);
        this.setDistance(distance);
        this.setAzimuth(azimuth);
        this.setLatitude(latitude);
        this.setPowderTemp(powderTemp);

    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(double windSpeed) {
        this.windSpeed = windSpeed;
    }

    public double getWindDir() {
        return windDir;
    }

    public void setWindDir(double windDir) {
        this.windDir = windDir;
    }

    public double getLookAngle() {
        return lookAngle;
    }

    public void setLookAngle(double lookAngle) {
        this.lookAngle = lookAngle;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getAzimuth() {
        return azimuth;
    }

    public void setAzimuth(int azimuth) {
        this.azimuth = azimuth;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * True when either azimuth or latitude differs from zero. For example, azimuth 0 with latitude
     * 45.0 gives true, and both zero gives false.
     */
    public boolean correctCoriolis() {
        if (this.azimuth != 0 || this.latitude != 0.0)
            return true;
        return false;
    }
    public void setTargetSpeed(double targetSpeed) { this.targetSpeed = targetSpeed; }
    public double getTargetSpeed() { return this.targetSpeed; }

    public void setTargetAngle(double targetAngle) { this.targetAngle = targetAngle; }
    public double getTargetAngle() { return this.targetAngle; }

    public void setPowderTemp(double powderTemp) { this.powderTemp = powderTemp; }
    public double getPowderTemp() { return this.powderTemp; }

    public ArrayList<WindSegment> getWindSegments() {
        return this.windSegments;
    }

    public void setWindSegments(ArrayList<WindSegment> shotWindSegments) {
        this.windSegments = shotWindSegments;
    }

    /**
     * Picks the segment with the smallest maxRange that is still at or beyond range. With segments
     * of maxRange 100, 300 and 600, range 250 matches 300 and 600 and returns the 300 segment.
     * Range 300 also returns it, because the test is inclusive. Returns null only when the list
     * itself is null.
     */
    public WindSegment getWindSegmentForRange(int range) {
        if (windSegments == null) {
            return null;
        }

        WindSegment windSegment = null;
        // Tracks the smallest matching maxRange so far. A segment is chosen only if its maxRange
        // is below this starting bound, and on equal maxRange the earlier segment wins because the
        // comparison is strict.
        int distanceDifference = 9999999;
        for (WindSegment temp : windSegments) {
            if (range <= temp.getMaxRange()) {
                if (temp.getMaxRange() < distanceDifference) {
                    distanceDifference = temp.getMaxRange();
                    windSegment = temp;
                }
            }
        }

        // No segment reaches the range, as with range 700 and the segments above, or with an empty
        // list. An all-zero segment is returned instead of null, so callers get zero wind past the
        // last segment.
        if (windSegment == null) {
            return new WindSegment(0,0,0,0);
        }

        return windSegment;
    }
}
