package com.vk.sdk.api;

/**
 * Stand-in for a VK API error.
 */
public class VKError {
    public String errorMessage;
}
