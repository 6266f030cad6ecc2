package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for BugSense, a crash-report service that is not rebuilt here: it logs the session start
 * instead of opening one.
 */
public class BugSenseHandler {
    public static void initAndStartSession(Context context, String apiKey) {
        Log.i("BugSenseHandler", "session started for " + context.getPackageName());
    }
}
