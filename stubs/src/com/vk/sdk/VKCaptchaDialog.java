package com.vk.sdk;

import android.util.Log;

import com.vk.sdk.api.VKError;

/**
 * Stand-in for the VK captcha dialog: the stand-in SDK never asks for a captcha.
 */
public class VKCaptchaDialog {
    private final VKError mError;

    public VKCaptchaDialog(VKError error) {
        mError = error;
    }

    public void show() {
        Log.i("VKCaptchaDialog", "captcha asked: " + mError.errorMessage);
    }
}
