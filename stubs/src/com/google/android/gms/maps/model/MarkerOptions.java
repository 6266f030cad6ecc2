/*
 * Only four options, while the library's also include anchor, draggable and visible.
 */
package com.google.android.gms.maps.model;

/**
 * Stand-in for the options of a new marker.
 */
public class MarkerOptions {
    private String mTitle;
    private String mSnippet;
    private BitmapDescriptor mIcon;
    private LatLng mPosition;

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        mSnippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
