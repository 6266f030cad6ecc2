package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for the Play services host, which is not rebuilt here: the stand-ins beside it are
 * always there, so the answer is SUCCESS.
 */
public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
