package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the VK SDK's activity hooks: the stand-in SDK opens no screens of its own.
 */
public class VKUIHelper {
    public static void onCreate(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
