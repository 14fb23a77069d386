/*
 * Record for one target, holding a gun profile, an environment and a solution, plus target and
 * source positions, a date string and WEZ values. Each instance gets a random guid and a
 * sequential id from a static counter. Coordinates are rendered as degrees, minutes and seconds
 * text, and the date is kept as an ISO local date-time string that getDate parses back.
 */
package com.telradex.common.model;

import android.location.Location;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

public class GPSTarget {

    public String guid = "";
    public GunProfile profile;
    public Environment environment;
    public String coordinates = "";
    /**
     * Shared by all instances and starting at 0 each time the class loads, so ids are sequential
     * only within one process.
     */
    public static int idCount = 0;
    public int id = 0;
    public Solution solution;
    public double sourceSpeed = 0;
    public String description = "";

    public double targetLatitude = 0;
    public double targetLongitude = 0;
    public String dateString = "";

    public double sourceLatitude = 0;
    public double sourceLongitude = 0;

    public double sourceAzimuth = 0;
    public double sourceDistance = 0;
    public double sourceInclination = 0;

    // Wez data
    public int wez_confidence;
    public int wez_target = -1;
    public double wez_phit = 0;
    public double[] confidence_array;

    public boolean isManual = false;
    public boolean isManualEnv = false;
    public boolean isManualWez = false;
    public boolean isManualTarget = false;

    public String sectorGuid = "";
    public String extra = "";

    public GPSTarget() {
        guid = UUID.randomUUID().toString();
        id = idCount++;
        solution = new Solution();
        profile = new GunProfile();
        environment = new Environment();
        // The no-argument form seeds the environment from the stored Preferences values.
        environment.loadPreferences();
    }

    public GPSTarget(Environment env)
    {
        guid = UUID.randomUUID().toString();
        id = idCount++;
        solution = new Solution();
        profile = new GunProfile();
        // Keeps the caller's Environment object itself, so later changes to it show up in this
        // target.
        environment = env;
    }

    /**
     * Location.convert gives "deg:min:sec" for the absolute value, and the sign becomes N/S or
     * E/W. For example, -33.5, 151.25 gives 33°30'0.00"S 151°15'0.00"E.
     */
    public String getCoordinatesString()
    {
        String coordinateString = "";
        String latLon = Location.convert(Math.abs(targetLatitude), Location.FORMAT_SECONDS);
        String[] latSplit = latLon.split(":");
        latLon = Location.convert(Math.abs(targetLongitude), Location.FORMAT_SECONDS);
        String[] longSplit = latLon.split(":");

        String secondslat = String.format("%.2f\"%s", Double.parseDouble(latSplit[2]), targetLatitude >= 0 ? "N" : "S");
        String secondslong = String.format("%.2f\"%s", Double.parseDouble(longSplit[2]), targetLongitude >= 0 ? "E" : "W");
        coordinateString = String.format("%s\u00b0%s'%s", latSplit[0], latSplit[1], secondslat);
        coordinateString += " ";
        coordinateString += String.format("%s\u00b0%s'%s", longSplit[0], longSplit[1], secondslong);

        return coordinateString;
    }

    public void setDate(LocalDateTime date)
    {
        dateString = date.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    }

    /**
     * An unset or malformed dateString yields the current time instead of an exception.
     */
    public LocalDateTime getDate()
    {
        try {
            return LocalDateTime.parse(dateString);
        }catch(Exception e) {
            return LocalDateTime.now();
        }
    }

    public Location getLocation() {
        Location location = new Location("");
        location.setLatitude(targetLatitude);
        location.setLongitude(targetLongitude);

        return location;
    }
}
