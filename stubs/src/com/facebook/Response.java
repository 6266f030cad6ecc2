package com.facebook;

/**
 * Stand-in for a Graph API response: the request it answers, and the body or the error that the
 * stand-in gave.
 */
public class Response {
    private final Request mRequest;
    private final String mBody;
    private final FacebookRequestError mError;

    Response(Request request, String body, FacebookRequestError error) {
        mRequest = request;
        mBody = body;
        mError = error;
    }

    public FacebookRequestError getError() {
        return mError;
    }

    @Override
    public String toString() {
        return "{Response: " + (mError == null ? mBody : mError) + " for " + mRequest + "}";
    }
}
