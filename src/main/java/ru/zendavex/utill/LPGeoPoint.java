/*
 * Projects an Android Location with the Mercator formula onto a 256-unit square and keeps the
 * result scaled by 2^20 and rounded to longs. A null location leaves the previous values, which
 * start at 0.
 */
package ru.zendavex.utill;

import android.location.Location;

public class LPGeoPoint {

    private static final double PIXEL_ORIGIN = 128.0;
    private static final double RANGE = 256.0;
    private static double PIXELS_PER_LONG_DEGREE = RANGE / 360.0;
    private static double PIXELS_PER_LON_RADIAN = RANGE / (2 * Math.PI);

    private long mPosX;
    private long mPosY;

    public void setNewLocation(Location l) {
        if (l == null) {
            return;
        }
        double[] res = fromLatLngToPoint(l);

        // Scaling by 2^20 (1048576) keeps sub-unit precision as integers, for example x = 128.5
        // becomes 134742016.
        mPosX = Math.round(res[0] * Math.pow(2, 20));
        mPosY = Math.round(res[1] * Math.pow(2, 20));
    }

    public long getX() {
        return mPosX;
    }

    public long getY() {
        return mPosY;
    }

    private double bound(double value, double opt_min, double opt_max) {
        return Math.min(Math.max(value, opt_min), opt_max);
    }

    private double[] fromLatLngToPoint(Location l) {
        double siny;
        double x, y;
        double lng = l.getLongitude();
        // Wraps longitude into 0..360, so -90 becomes 270 and x = 128 + 270 * 256 / 360 = 320; x
        // therefore runs from 128 to 384.
        while (lng > 360) {
            lng -= 360;
        }
        while (lng < 0) {
            lng += 360;
        }
        x = PIXEL_ORIGIN + lng * PIXELS_PER_LONG_DEGREE;
        // Clamping sin(lat) to ±0.9999 keeps the logarithm finite near the poles, limiting
        // latitude to about ±89.2 degrees.
        siny = bound(Math.sin(degreesToRadians(l.getLatitude())), -0.9999, 0.9999);
        // The negative scale puts north at smaller y, and the equator gives sin 0, so y = 128.
        y = PIXEL_ORIGIN + 0.5 * Math.log((1 + siny) / (1 - siny)) * (-PIXELS_PER_LON_RADIAN);
        double[] res = new double[2];
        res[0] = x;
        res[1] = y;
        return res;
    }

    private double degreesToRadians(double deg) {
        return deg * (Math.PI / 180);
    }
}
