package com.vk.sdk;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Stand-in for the VK SDK 1 access token: the token and its user, kept in the default preferences
 * under the caller's key.
 */
public class VKAccessToken {
    public String accessToken;
    public String userId;

    public VKAccessToken(String accessToken, String userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }

    public static VKAccessToken tokenFromSharedPreferences(Context context, String key) {
        String stored = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        if (stored == null) {
            return null;
        }
        String[] parts = stored.split(" ", 2);
        return new VKAccessToken(parts[0], parts[1]);
    }

    public void saveTokenToSharedPreferences(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(key, accessToken + " " + userId).commit();
    }
}
