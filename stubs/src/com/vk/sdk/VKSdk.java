package com.vk.sdk;

import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the VK SDK 1, a sign-in service that is not rebuilt here: authorizing signs in at
 * once as the app's own user and hands the new token to the listener.
 */
public class VKSdk {
    private static VKSdkListener sListener;
    private static String sAppId;
    private static VKAccessToken sAccessToken;

    public static void initialize(VKSdkListener listener, String appId, VKAccessToken token) {
        sListener = listener;
        sAppId = appId;
        sAccessToken = token;
    }

    public static void authorize(String[] scope) {
        authorize(scope, false, false);
    }

    public static void authorize(String[] scope, boolean revokeAccess, boolean forceOAuth) {
        String userId = String.valueOf(Math.abs((long) sAppId.hashCode()));
        sAccessToken = new VKAccessToken(UUID.randomUUID().toString(), userId);
        Log.i("VKSdk", "signed in as " + userId + " for " + Arrays.toString(scope));
        sListener.onReceiveNewToken(sAccessToken);
    }
}
