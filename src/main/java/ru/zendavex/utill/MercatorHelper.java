/*
 * Converts between a coordinate pair and a 256-unit Mercator world square, and between that square
 * and pixels at a zoom level where each zoom step doubles the scale. In fromLatLngToPoint the
 * first argument maps linearly to x and the second, through its sine, to y. fromPointToLatLng
 * inverts this and returns the degrees derived from y in the point's x.
 */
package ru.zendavex.utill;

import android.graphics.PointF;

public class MercatorHelper {

	private static final float _RANGE = 256;

	/**
	 * 256/360 units per degree and 256/(2π) per radian, shared by both directions.
	 */
	private static float pixelsPerLonDegree_ = _RANGE / 360;
	private static float pixelsPerLonRadian_ = _RANGE / (float)(2 * Math.PI);

	private static PointF pixelOrigin_ = new PointF(_RANGE / 2, _RANGE / 2);

	public static float bound(float value, float opt_min, float opt_max) {
		return Math.min(Math.max(value, opt_min), opt_max);
	}

	public static PointF fromLatLngToPoint(float lat, float lng) {
		float siny;
		PointF point = new PointF(0, 0);

		// Wraps the first value into 0 to 360. For example, -90 becomes 270, giving x = 128 +
		// 270*256/360 = 320, while 90 gives 192.
		while (lat > 360) {
			lat -= 360;
		}

		while (lat < 0) {
			lat += 360;
		}

		point.x = pixelOrigin_.x + lat * pixelsPerLonDegree_;
		// Clamping keeps the log finite, since a sine of ±1 would divide by zero or take log of
		// zero. An input of 0 degrees gives y = 128, the middle of the square.
		siny = bound((float) Math.sin(degreesToRadians(lng)), -0.9999f, 0.9999f);
		point.y = (float) (pixelOrigin_.y + 0.5 * Math.log((1 + siny) / (1 - siny)) * -pixelsPerLonRadian_);

		return point;
	}

	public static PointF fromPointToLatLng(PointF point) {
		float lat = (point.x - pixelOrigin_.x) / pixelsPerLonDegree_;
		float lngRadians = 2 * (float) Math.atan((float) Math.exp((point.y - pixelOrigin_.y) / -pixelsPerLonRadian_)) - (float) (Math.PI / 2);
		return new PointF(radiansToDegrees(lngRadians), lat);
	}

	public static PointF fromPixelToLatLng(int x, int y, float zoom) {
		// Zoom 1 gives 2 tiles, so pixel (256, 256) becomes world point (128, 128).
		double numTiles = Math.pow(2.0, zoom);
		return fromPointToLatLng(new PointF((float)(x / numTiles), (float)(y / numTiles)));
	}

	public static PointF fromLatLngToPixel(float lng, float lat, float zoom) {
		PointF point = fromLatLngToPoint(lng, lat);
		double numTiles = Math.pow(2.0, zoom);
		// Rounded to whole pixels after scaling.
		point.x = (float) Math.round(point.x * numTiles);
		point.y = (float) Math.round(point.y * numTiles);
		return point;
	}

	public static float degreesToRadians(float degrees) {
		return degrees * (float) (Math.PI / 180);
	}

	public static float radiansToDegrees(float rad) {
		return rad / (float) (Math.PI / 180);
	}
}
