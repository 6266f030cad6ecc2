package com.vk.sdk.api.model;

/**
 * Stand-in for the result of a VK wall post.
 */
public class VKWallPostResult {
    public int post_id;
}
