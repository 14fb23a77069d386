package com.telradex.common;

import com.google.android.gms.maps.model.LatLng;

public class Convert {
    public static double roundDouble(double value, int decimals){
        // Scales, rounds half up and scales back: 1.23456 with 2 decimals gives 123.456, which
        // rounds to 123 and then 1.23.
        return Math.round(value * Math.pow(10,decimals))/Math.pow(10,decimals);
    }

    public static double diameter2radius(double diameter){
        return roundDouble(diameter/2, 2);
    }


    public static double meters2feet(double meters){
        return roundDouble(meters * 3.2808399, 5);
    }

    public static double feet2meters(double meters){
        return roundDouble(meters * 0.3048, 5);
    }

    public static double cm2in(double cm){
        return roundDouble(cm * 0.393700787, 5);
    }

    public static double in2cm(double in){
        return roundDouble(in * 2.54, 5);
    }

    public static double in2mm(double in){
        return roundDouble(in * 25.4, 5);
    }

    public static double inches2mils(double inches, double range) {
        // Uses 1.047 inches per MOA at 100 yards, so range is read in yards: 10 inches at 100
        // yards is about 9.551 MOA, or about 2.7783 mils.
        return moas2mils(inches / (range * 1.047 / 100.0));
    }

    public static double moas2mils(double moas) {
       return roundDouble(moas/3.43775,5);
    }

    public static int meters2yards(double meters){
        // Rounds to a whole yard: 100 m gives 109.36, returned as 109.
        return (int)Math.round(meters * 1.0936133);
    }

    public static double fahr2celsius(double fahr) {
        return roundDouble(((fahr - 32) * 5) / 9, 5);
    }

    public static double fahr2kelvin(double fahr){
        return roundDouble((((fahr - 32) * 5) / 9) + 273.15, 5);
    }

    public static double kelvin2fahr(double kelvin) {
        return roundDouble((((kelvin - 273.15) * 9) / 5) + 32, 5);
    }

    public static double hpa2inhg(double hpa){
        return roundDouble(hpa * 0.029529983071445, 5);
    }

    public static double inhg2hpa(double inhg){
        return roundDouble(inhg * 33.86, 5);
    }

    public static double psi2inhg(double psi){
        return roundDouble(psi * 2.03625437, 5);
    }

    public static double gm2gr(double gm) {
        return roundDouble(gm/0.0647989, 5);
    }

    public static double gr2gm(double gr) {
        return roundDouble(gr*0.0647989, 5);
    }

    public static double ftm2mph(double ftm){
        return roundDouble(ftm * 0.0113636364, 5);
    }

    public static double kmh2mph(double kmh) {
        return roundDouble(kmh * 0.621371192, 5);
    }

    public static double mph2kmh(double mph) {
        return roundDouble(mph / 0.621371192, 5);
    }

    public static double knots2mph(double knots) {
        return roundDouble(knots*1.15077945, 5);
    }

    public static double mps2mph(double mps) {
        return roundDouble(mps*2.23693629, 2);
    }

    public static double mph2mps(double mph){
        return roundDouble(mph*0.44704, 2);
    }

    public static double ftlbs2joules(double ftlbs) {
        return roundDouble(ftlbs*1.35581795, 2);
    }

    public static double mil2mrad(double mils){
        return roundDouble(mils * 0.981748,5);
    }

    public static double mrad2mil(double mrad){
        return roundDouble(mrad*1.018592,5);
    }

    public static double toDouble(String text) {
        String theNumber = onlyNumbers(text, true);
        if (theNumber == null || theNumber.equals("") || theNumber.equals("-" )) return 0;
        return Double.parseDouble(theNumber);
    }

    public static float toFloat(String text) {
        String theNumber = onlyNumbers(text, true);
        if (theNumber == null || theNumber.equals("") || theNumber.equals("-")) return 0;
        return Float.parseFloat(theNumber);
    }

    public static int toInt(String text) {
        String theNumber = onlyNumbers(text, true);
        if (theNumber == null || theNumber.equals("") || theNumber.equals("-")) return 0;
        // Parsing as a double and then casting drops the fraction toward zero: "12.9" gives 12 and
        // "-3.7" gives -3.
        return (int)Double.parseDouble(theNumber);
    }

    private static String onlyNumbers(String text, boolean allowdot) {
        String out = null;
        StringBuffer sb;
        sb = new StringBuffer();
        if (text == null) {
            return null;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Digits, dashes and dots are kept wherever they appear, so "12 ft" becomes "12"; a
            // result such as "1.2.3" or "5-2" goes on to the parse call, which throws
            // NumberFormatException.
            if (Character.isDigit(c) || (c == '-' )|| (allowdot && c == '.')) {
                sb.append(c);
            }
        }
        if (sb.equals("-")) return null;
        out = sb.toString();
        return out;
    }

    public static double barometric2station(double press, double temp, double altitude) {
        double press_inHPA = Convert.inhg2hpa(press);
        double t_inKelvins = Convert.fahr2kelvin(temp);
        // The pressure is scaled by exp(-altitude / (T * 29.263)) with T in kelvin; at altitude 0
        // it comes back unchanged apart from the rounding in the two unit conversions.
        double pressure_hpa =  roundDouble(press_inHPA * Math.exp(-altitude/(t_inKelvins*29.263)),5);
        double pressure_inhg = Convert.hpa2inhg(pressure_hpa);
        return pressure_inhg;
    }

    public static LatLng locationWithBearing(double bearing, double distance, LatLng origin) {
        // Dividing by the sphere radius gives the angular distance, so distance must be in the
        // same unit as that radius.
        double distRadians = distance / (6371797.6);
        double rbearing = bearing * Math.PI / 180.0;
        double lat1 = origin.latitude * Math.PI / 180.0;
        double lng1 = origin.longitude * Math.PI / 180.0;
        // Great-circle destination formula with the bearing in degrees clockwise from north:
        // bearing 0 moves north and bearing 90 moves east.
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(distRadians) + Math.cos(lat1) * Math.sin(distRadians) * Math.cos(rbearing));
        double lng2 = lng1 + Math.atan2(Math.sin(rbearing) * Math.sin(distRadians) * Math.cos(lat1), Math.cos(distRadians) - Math.sin(lat1) * Math.sin(lat2));
        return new LatLng(lat2 * 180.0/Math.PI, lng2 * 180.0/Math.PI);
    }

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();


    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF makes a negative byte unsigned, so -1 prints "FF"; each byte gives
            // two uppercase digits, high nibble first, e.g. 0x1F gives "1F".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static double yards2meters(double yards) {
        return yards * 0.9144;
    }

    public static double getEHRRange(double range, double angle) {
        // The sign of the angle does not matter; 60 degrees over a range of 1000 gives 500.
        return Math.cos(Math.abs(angle) * Math.PI /180) * range;
    }

    public static double rad2deg(double angle) {
        return angle * 180.0 / Math.PI;
    }

    public static double quarterRound(double ang) {
        // Rounds to the nearest quarter: 1.13 times 4 is 4.52, which rounds to 5, giving 1.25.
        return Math.round(ang*4)/4.0;
    }

    public static double beaufort2mph( int bfs) {
        double min_mph = 0;
        // Forces 0, negatives and anything above 12 match no case and return 0.
        switch (bfs) {
            case 1: min_mph = 2;
                break;
            case 2: min_mph = 5;
                break;
            case 3: min_mph = 10;
                break;
            case 4: min_mph = 15.5;
                break;
            case 5: min_mph = 21.5;
                break;
            case 6: min_mph = 28.0;
                break;
            case 7: min_mph = 35.0;
                break;
            case 8: min_mph = 42.5;
                break;
            case 9: min_mph = 50.5;
                break;
            case 10: min_mph = 59.0;
                break;
            case 11: min_mph = 68.0;
                break;
            case 12: min_mph = 73.0;
                break;
        }
        return min_mph;
    }

    public static double celsius2fahr(double cel) {
       return (cel * (9.0/5.0)) + 32.0;
    }



}
