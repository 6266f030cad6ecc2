package com.google.android.gms.maps;

/**
 * Stand-in for the map's UI settings: the map stand-in draws no controls, so they are only kept.
 */
public class UiSettings {
    private boolean mZoomControlsEnabled = true;
    private boolean mMyLocationButtonEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }
}
