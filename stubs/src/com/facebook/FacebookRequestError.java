package com.facebook;

/**
 * Stand-in for the Facebook SDK's request error: what Graph API answered a request that failed.
 */
public class FacebookRequestError {
    private final String mErrorMessage;

    FacebookRequestError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: " + mErrorMessage + "}";
    }
}
