package com.facebook.model;

/**
 * Stand-in for the Facebook SDK's signed-in user.
 */
public interface GraphUser {
    String getId();
}
