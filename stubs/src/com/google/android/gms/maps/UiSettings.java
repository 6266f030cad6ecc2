package com.google.android.gms.maps;

/**
 * Stand-in for the map's UI settings: the map stand-in draws no controls.
 */
public class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
