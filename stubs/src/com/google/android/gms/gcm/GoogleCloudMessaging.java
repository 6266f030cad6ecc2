package com.google.android.gms.gcm;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging, a push service that is not rebuilt here: registering gives
 * a new registration id of this device, and nothing is ever pushed to it.
 */
public class GoogleCloudMessaging {
    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) {
        String regId = mContext.getPackageName() + ":" + UUID.randomUUID();
        Log.i("GoogleCloudMessaging", "registered for " + senderIds.length + " sender(s): " + regId);
        return regId;
    }
}
