package com.google.android.gms.maps.model;

/**
 * Stand-in for a marker on the map stand-in: what it was made with, and whether its info window
 * shows.
 */
public class Marker {
    private final String mTitle;
    private final String mSnippet;
    private final LatLng mPosition;
    private final BitmapDescriptor mIcon;
    private boolean mInfoWindowShown;

    /**
     * Public here, with fixed fields; library markers come only from addMarker and can move or be
     * removed.
     */
    public Marker(MarkerOptions options) {
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
        mPosition = options.getPosition();
        mIcon = options.getIcon();
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }
}
