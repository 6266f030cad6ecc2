/*
 * Wraps the default SharedPreferences for app settings: last location and city, custom-place and
 * refresh flags, temperature unit, push registration id, device id, first-start flag and last seen
 * version code. Each instance opens one editor at construction, and every setter commits through
 * it synchronously, so values are on disk when the setter returns. Missing keys fall back to fixed
 * defaults: 0 for coordinates, null for strings, and false for every flag except first start,
 * which defaults to true.
 */
package ru.quavirix.wannawash.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

public class Prefs {
	private static final String LOGTAG = "Prefs";
	protected static final String KEY_LATITUDE = "lat";
	protected static final String KEY_LONGITUDE = "long";
	protected static final String KEY_CITY_NAME = "city";
	protected static final String KEY_FAHRENHEIT_DEGREES = "fahrenheit_degrees";
	protected static final String KEY_GCM_REG_ID = "gcm_re_id";
	protected static final String KEY_DEVICE_ID = "device_id";
	protected static final String KEY_NEW_VERSION = "new_version";
	protected static final String KEY_FIRST_START = "first_start";
	protected static final String KEY_CUSTOM_PLACE = "custom_place";
	protected static final String KEY_REFRESH_LOCATION_ON_START = "refresh_location_on_start";
	
	public SharedPreferences mPrefs;
	/**
	 * Shared by all setters of this instance; pending puts are saved only by the next commit call.
	 */
	public SharedPreferences.Editor mPrefsEditor;
	
	public Prefs(Context context) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mPrefsEditor = mPrefs.edit();
	}
	
	public boolean isLocationExist(){
		// Both coordinates must be nonzero. setLocation(null) stores 0 for each, which this method
		// reads as no location.
		if(mPrefs.getFloat(KEY_LATITUDE, 0) != 0 && mPrefs.getFloat(KEY_LONGITUDE, 0) != 0){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isCustomPlaceExist(){
		return mPrefs.getBoolean(KEY_CUSTOM_PLACE, false);
	}
	
	public boolean isRefreshLocationOnStart(){
		return mPrefs.getBoolean(KEY_REFRESH_LOCATION_ON_START, false);
	}	
	
	public void setGCMRegId(String regId){
		mPrefsEditor.putString(KEY_GCM_REG_ID, regId);
		mPrefsEditor.commit();		
	}	

	public void setCustomPlace(boolean b){
		mPrefsEditor.putBoolean(KEY_CUSTOM_PLACE, b);
		mPrefsEditor.commit();		
	}

	public void setCityName(String city_name){
		mPrefsEditor.putString(KEY_CITY_NAME, city_name);
		mPrefsEditor.commit();		
	}
	
	public void setLocation(LatLng latLng){
		if(latLng != null){
			// Coordinates are stored as float, which keeps about seven significant digits; near 55
			// degrees the step between values is about 0.000004 degrees.
			mPrefsEditor.putFloat(KEY_LATITUDE, (float)latLng.latitude);
			mPrefsEditor.putFloat(KEY_LONGITUDE, (float)latLng.longitude);
		}else{
			mPrefsEditor.putFloat(KEY_LATITUDE, (float)0);
			mPrefsEditor.putFloat(KEY_LONGITUDE, (float)0);			
		}
		mPrefsEditor.commit();
	}	

	public void setDeviceId(String deviceId){
		mPrefsEditor.putString(KEY_DEVICE_ID, deviceId);
		mPrefsEditor.commit();		
	}

	public void setFahrenheitDegrees(boolean b){
		mPrefsEditor.putBoolean(KEY_FAHRENHEIT_DEGREES, b);
		mPrefsEditor.commit();		
	}
	
	public void setRefreshLocationOnStart(boolean b){
		mPrefsEditor.putBoolean(KEY_REFRESH_LOCATION_ON_START, b);
		mPrefsEditor.commit();		
	}	
	
	public String getDeviceId(){
		// Returns null when no id was ever stored; DeviceUuidFactory uses that null to decide
		// whether to compute a new id.
		return mPrefs.getString(KEY_DEVICE_ID, null);
	}	

	public double getLastLong(){
		// Widens the stored float; the extra double digits carry no precision beyond what
		// setLocation kept.
		return mPrefs.getFloat(KEY_LONGITUDE, 0);
	}
	
	public double getLastLat(){
		return mPrefs.getFloat(KEY_LATITUDE, 0);
	}	
	
	public String getLastCityName(){
		return mPrefs.getString(KEY_CITY_NAME, null);
	}

	public String getGCMRegId(){
		return mPrefs.getString(KEY_GCM_REG_ID, null);
	}	
	
	public boolean getFahrenheitDegrees(){
		return mPrefs.getBoolean(KEY_FAHRENHEIT_DEGREES, false);
	}
	
	// stores the current version code; true unless it equals the stored one
	public boolean isNewVersion(Context context){
		try {
			// The stored value is -1 on the first run, so that call returns true. A failure to
			// read package info also returns true, without storing anything.
			int last_version = mPrefs.getInt(KEY_NEW_VERSION, -1);
			int current_version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			mPrefsEditor.putInt(KEY_NEW_VERSION, current_version);
			mPrefsEditor.commit();
			// The current code is already stored at this point, so a second call after an upgrade
			// returns false. For example, stored 4 and current 5 gives true, and calling again
			// gives false.
			if(current_version == last_version){
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return true;
	}

	public boolean isFirstStart(){
		// Stays true until setFirstStart(false) is committed.
		return mPrefs.getBoolean(KEY_FIRST_START, true);
	}

	public void setFirstStart(boolean b){
		mPrefsEditor.putBoolean(KEY_FIRST_START, b);
		mPrefsEditor.commit();		
	}	
}
