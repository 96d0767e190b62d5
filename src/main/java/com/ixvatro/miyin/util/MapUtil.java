/*
 * Singleton location helper on the application context. updateSelfLocation() picks a low-power,
 * low-accuracy enabled provider and registers locationListener; the first fix is stored as a
 * "latitude,longitude" string in MiyinPreference and Setting, after which updates are removed. The
 * other methods turn such strings into GeoPoint, reverse-geocode coordinates into place names and
 * format distances in meters as localized text.
 */
package com.ixvatro.miyin.util;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.text.TextUtils;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.geocoder.Geocoder;
import com.amap.mapapi.location.LocationManagerProxy;
import com.amap.mapapi.map.MapController;
import com.ixvatro.Setting;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.MiyinApplication;
import com.ixvatro.miyin.base.MiyinPreference;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 地图相关工具类：获取当前地理位置、获取位置地址、距离的计算、测距字符串格式化
 * 
 */
public class MapUtil {
	private static MapUtil instance = null;
	private final String TAG = "地图工具类";
	private Setting mSetting = null;
	private Context mContext = null;
	private LocationManagerProxy locationManager = null;
	/**
	 * Name of the provider in use, null when stopped; the listener ignores callbacks about other
	 * providers by comparing against it.
	 */
	private String mProvider = null;
	
	private MapUtil() {
		mContext = MiyinApplication.getBaseAppContext();
		mSetting = Setting.getInstance(null);
		locationManager = LocationManagerProxy.getInstance(mContext);
	}

	public static MapUtil getInstance() {
		if (instance == null) {
			instance = new MapUtil();
		}
		return instance;
	}

	/**
	 * 更新自己地理位置
	 */
	public void updateSelfLocation() {
		Criteria crite = new Criteria();
		crite.setAccuracy(Criteria.ACCURACY_LOW);
		crite.setAltitudeRequired(false);
		crite.setBearingRequired(false);
		crite.setCostAllowed(false);
		crite.setPowerRequirement(Criteria.POWER_LOW);
		// Only enabled providers qualify; when none matches, the result is empty and no updates
		// are requested, though the name is still logged.
		mProvider = locationManager.getBestProvider(crite, true);
		if (!TextUtils.isEmpty(mProvider)) {
			// Zero minimum time and distance ask for a fix as soon as possible; onLocationChanged
			// then stops the updates.
			locationManager.requestLocationUpdates(mProvider, 0, 0,
					locationListener);
		}
		Log.d(TAG, "定位字符串：" + mProvider);
	}

	/**
	 * 位置信息变更监听
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// The provider going out of service or being disabled stops the request, so a later
			// fix needs another updateSelfLocation call.
			if (provider.equals(mProvider)) {
				if (status == LocationProvider.OUT_OF_SERVICE) {
					stopLocationService();
				}
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
			if (provider.equals(mProvider)) {
				stopLocationService();
			}
		}

		@Override
		public void onLocationChanged(Location location) {
			updateSelfLocation(location);
			stopLocationService();
		}
	};
	
    /**
     * 根据经纬度更改当前地理位置
     * 
     * @param location
     */
    public void updateSelfLocation(Location location) {
    	Double geoLog = location.getLongitude();
		Double geoLat = location.getLatitude();
    	Log.d(TAG, "经度：" + geoLog);
		Log.d(TAG, "纬度：" + geoLat);

		// Latitude comes first, the order getGeoPoint(String) expects: latitude 39.9 and longitude
		// 116.4 give "39.9,116.4".
		String selfLocation = geoLat + "," + geoLog;
		MiyinPreference.setSelfLocation(selfLocation);
		mSetting.setSelfLocation(selfLocation);
    }
	
	/**
	 * 停止定位服务
	 */
	public void stopLocationService(){
		locationManager.removeUpdates(locationListener);
		mProvider = null;
	}
    
    /**
     * 根据两个地理位置计算距离(单位：米)
     * @param startGeo 开始点
     * @param endGeo 结束点
     * @return
     */
    public float getDistance(GeoPoint startGeo, GeoPoint endGeo) {
       return MapController.calculateDistance(startGeo, endGeo);
    }
    
    /**
     * 根据经纬度信息字符串获取地理位置（示例：纬度，经度）
     * @param locationStr
     * @return
     */
    public GeoPoint getGeoPoint(String locationStr) {
    	// Index 0 is latitude and index 1 longitude; a string with no comma throws
    	// ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException, and
    	// neither is caught here.
    	String[] geo = locationStr.split(",");
		Double geoLong = Double.parseDouble(geo[1]);
		Double geoLat = Double.parseDouble(geo[0]);
		return getGeoPoint(geoLong, geoLat);
    }

    /**
     * 根据经纬度信息获取地理位置
     * @param longitude 经度
     * @param latitude 纬度
     * @return GeoPoint
     */
	public GeoPoint getGeoPoint(double longitude, double latitude) {
		// Degrees become integer microdegrees, truncated: 116.3975 becomes 116397500; ±180 degrees
		// fits easily in an int. GeoPoint takes latitude first.
		return new GeoPoint((int) (latitude * 1E6),
				(int) (longitude * 1E6));
	}
	
	/**
	 * 根据经纬度信息获取位置名称
	 * @param longitude 经度
	 * @param latitude 纬度
	 * @param maxLocation 最大返回条数
	 * @return
	 */
	public String[] getLocationText(double longitude, double latitude,int maxLocation) {
		// Stays null when the geocoder returns no addresses or anything in the try throws, so
		// callers must check for null.
		String[] locationStr = null;
		try {
			Geocoder mGeocoder = new Geocoder(mContext);
			List<Address> lstAddress = mGeocoder.getFromLocation(latitude,
					longitude, maxLocation);
			if (lstAddress.size() > 0) {
				locationStr = new String[lstAddress.size()];
			}
			for (int i = 0; i < lstAddress.size(); i++) {
				Address adsLocation = lstAddress.get(i);
				String province = adsLocation.getAdminArea();
				String city = adsLocation.getLocality();
				// The city falls back to the province when empty, then the sub-locality and
				// feature name are appended with no separator.
				if (TextUtils.isEmpty(city)) {
					locationStr[i] = province;
				} else {
					locationStr[i] = city;
				}
				locationStr[i] += adsLocation.getSubLocality();
				locationStr[i] += adsLocation.getFeatureName();
				Log.d(TAG, "地理位置" + i + ":" + locationStr[i]);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.d(TAG, "错误：" + ex.getMessage());
		}
		return locationStr;
	}
	
	/**
	 *  测距离字符串格式化
	 * @param distance 距离（单位：米）
	 * @return
	 */
	public String getDistanceText(float distance) {
		String strDistance = null;
		// At most one decimal, with a trailing zero dropped: 12.34 gives "12.3" and 12.0 gives
		// "12".
		String parten = "#.#"; 
		DecimalFormat decimalFormat = new DecimalFormat(parten);
		// Anything under one meter, including zero and negatives, shows the one-meter text.
		if(distance < 1){
			strDistance = mContext
					.getString(R.string.distance_low_meter_text, 1);
		}else {
			// Truncation to int decides the unit: 999.9 gives 999 / 1000 = 0, so it shows as
			// meters "999.9"; 1500 gives 1 and falls to kilometers.
			if ((int)distance / 1000 == 0) {
				strDistance = mContext
						.getString(R.string.distance_meter_text, decimalFormat.format(distance));
			} else {
				float km = distance / 1000.0f;
				// Above 500 km the far text is used, e.g. 600000 m becomes "600"; exactly 500000 m
				// still uses the normal kilometer text.
				if(km > 500){
					strDistance = mContext.getString(
							R.string.distance_far_kilometer_text, decimalFormat.format(km));
				}else {
					strDistance = mContext.getString(
							R.string.distance_kilometer_text, decimalFormat.format(km));
				}
			}
		}
		return strDistance;
	}
}
