package com.vk.sdk.api.model;

/**
 * Stand-in for a VK photo.
 */
public class VKApiPhoto {
    public int id;
    public long owner_id;
}
