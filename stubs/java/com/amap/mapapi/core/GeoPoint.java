// Stand-in for AMap's com.amap.mapapi.core.GeoPoint (the vendor SDK is not available here); latitude first, as the SDK's constructor takes them.
package com.amap.mapapi.core;

public class GeoPoint {
	private final int latE6;
	private final int lonE6;

	public GeoPoint(int latE6, int lonE6) {
		this.latE6 = latE6;
		this.lonE6 = lonE6;
	}

	public int getLongitudeE6() {
		return lonE6;
	}

	public int getLatitudeE6() {
		return latE6;
	}
}
