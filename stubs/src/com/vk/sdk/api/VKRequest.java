package com.vk.sdk.api;

import android.util.Log;

import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.model.VKWallPostResult;

import java.io.File;

/**
 * Stand-in for a VK API request. Nothing is sent: executing it logs the method and its parameters
 * (a photo by its size) and answers as VK would, with the saved photo or the new post's id.
 */
public class VKRequest {
    private static int sLastId;

    private final String mMethod;
    private final VKParameters mParameters;

    public VKRequest(String method, VKParameters parameters) {
        mMethod = method;
        mParameters = parameters;
    }

    public void setModelClass(Class<?> modelClass) {
    }

    public void executeWithListener(VKRequestListener listener) {
        StringBuilder line = new StringBuilder(mMethod);
        for (String key : mParameters.keySet()) {
            Object value = mParameters.get(key);
            line.append(' ').append(key).append('=')
                    .append(value instanceof File ? ((File) value).length() + " bytes" : value);
        }
        Log.i("VKRequest", line.toString());

        VKResponse response = new VKResponse();
        if (mMethod.equals("photos.saveWallPhoto")) {
            VKApiPhoto photo = new VKApiPhoto();
            photo.owner_id = Long.parseLong(String.valueOf(mParameters.get("user_id")));
            photo.id = ++sLastId;
            VKPhotoArray photos = new VKPhotoArray();
            photos.add(photo);
            response.parsedModel = photos;
        } else {
            VKWallPostResult result = new VKWallPostResult();
            result.post_id = ++sLastId;
            response.parsedModel = result;
        }
        listener.onComplete(response);
    }

    public static abstract class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }
}
