package com.vk.sdk.api;

/**
 * Stand-in for a VK API response: the model that the stand-in request made.
 */
public class VKResponse {
    public Object parsedModel;
}
