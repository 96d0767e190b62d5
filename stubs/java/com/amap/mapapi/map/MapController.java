// Stand-in for AMap's com.amap.mapapi.map.MapController (the vendor SDK is not available here): distance via android.location.Location.
package com.amap.mapapi.map;

import android.location.Location;

import com.amap.mapapi.core.GeoPoint;

public class MapController {
	// metres between two points
	public static float calculateDistance(GeoPoint start, GeoPoint end) {
		float[] results = new float[1];
		Location.distanceBetween(start.getLatitudeE6() / 1E6, start.getLongitudeE6() / 1E6, end.getLatitudeE6() / 1E6,
				end.getLongitudeE6() / 1E6, results);
		return results[0];
	}
}
