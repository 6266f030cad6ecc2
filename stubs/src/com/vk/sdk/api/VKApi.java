package com.vk.sdk.api;

import java.io.File;

/**
 * Stand-in for the VK API methods that the app calls.
 */
public class VKApi {

    /**
     * Unlike the VK SDK, nothing is uploaded to an upload server first; only photos.saveWallPhoto
     * is requested.
     */
    public static VKRequest uploadWallPhotoRequest(File image, long userId, int groupId) {
        return new VKRequest("photos.saveWallPhoto",
                VKParameters.from("user_id", userId, "group_id", groupId, "photo", image));
    }

    public static Wall wall() {
        return new Wall();
    }

    public static class Wall {
        public VKRequest post(VKParameters parameters) {
            return new VKRequest("wall.post", parameters);
        }
    }
}
