package com.vk.sdk.api.model;

import java.util.ArrayList;

/**
 * Stand-in for a list of VK photos.
 */
public class VKPhotoArray extends ArrayList<VKApiPhoto> {
}
