package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' EasyTracker, an analytics service that is not rebuilt here: it
 * logs each hit, with the fields set on the tracker, instead of sending it.
 */
public class EasyTracker {
    private static final String LOGTAG = "EasyTracker";
    private static EasyTracker sInstance;
    private final Map<String, String> mFields = new HashMap<String, String>();

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public void activityStart(Activity activity) {
        Log.i(LOGTAG, "activity start: " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.i(LOGTAG, "activity stop: " + activity.getClass().getSimpleName());
    }

    public void set(String key, String value) {
        mFields.put(key, value);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>(mFields);
        sent.putAll(hit);
        Log.i(LOGTAG, "send: " + sent);
    }
}
