// Stand-in for AMap's com.amap.mapapi.location.LocationManagerProxy (the vendor SDK is not available here): hands on to android.location.LocationManager.
package com.amap.mapapi.location;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;

public class LocationManagerProxy {
	private static LocationManagerProxy instance;
	private final LocationManager manager;

	private LocationManagerProxy(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static synchronized LocationManagerProxy getInstance(Context context) {
		if (instance == null) {
			instance = new LocationManagerProxy(context.getApplicationContext());
		}
		return instance;
	}

	public String getBestProvider(Criteria criteria, boolean enabledOnly) {
		return manager.getBestProvider(criteria, enabledOnly);
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
		manager.requestLocationUpdates(provider, minTime, minDistance, listener);
	}

	public void removeUpdates(LocationListener listener) {
		manager.removeUpdates(listener);
	}
}
