/*
 * Pairs a map marker with the JSON record it was built from, so one lookup yields both; both
 * references are fixed at construction.
 */
package ru.quavirix.wannawash.library;

import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;

public class MarkerContainer {
	private JSONObject mJsonWasher;
	private Marker mMarker;
	
	public MarkerContainer(Marker marker, JSONObject jsonWasher){
		mMarker = marker;
		mJsonWasher = jsonWasher;
	}
	
	public Marker getMarker(){
		return mMarker;
	}

	public JSONObject getJsonWasher(){
		return mJsonWasher;
	}
}
