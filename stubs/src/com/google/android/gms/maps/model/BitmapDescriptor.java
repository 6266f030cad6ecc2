package com.google.android.gms.maps.model;

/**
 * Stand-in for a marker icon: the drawable resource it is made from.
 */
public class BitmapDescriptor {
    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    public int getResourceId() {
        return mResourceId;
    }
}
