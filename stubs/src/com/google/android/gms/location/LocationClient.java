package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

/**
 * Stand-in for Play services' location client, the device's location service that is not rebuilt
 * here: it reads the newest last known location of the device's enabled providers from
 * LocationManager, and calls back on the main looper. With no provider enabled the connection
 * fails.
 */
public class LocationClient implements GooglePlayServicesClient {
    private final LocationManager mLocationManager;
    private final ConnectionCallbacks mConnectionCallbacks;
    private final OnConnectionFailedListener mOnConnectionFailedListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnected;

    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
                          OnConnectionFailedListener onConnectionFailedListener) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mConnectionCallbacks = connectionCallbacks;
        mOnConnectionFailedListener = onConnectionFailedListener;
    }

    /**
     * Decides on the main looper, not through Play services: any enabled provider gives
     * onConnected(null), and none gives INTERNAL_ERROR.
     */
    public void connect() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mLocationManager.getProviders(true).isEmpty()) {
                    mConnected = false;
                    mOnConnectionFailedListener.onConnectionFailed(
                            new ConnectionResult(ConnectionResult.INTERNAL_ERROR));
                } else {
                    mConnected = true;
                    mConnectionCallbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Answers even when not connected, where the library throws IllegalStateException, and gives
     * null when no enabled provider has a fix.
     */
    public Location getLastLocation() {
        Location newest = null;
        for (String provider : mLocationManager.getProviders(true)) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
