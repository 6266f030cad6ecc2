package com.facebook;

/**
 * Stand-in for a Graph API response: the request it answers and the body that the stand-in gave.
 */
public class Response {
    private final Request mRequest;
    private final String mBody;

    Response(Request request, String body) {
        mRequest = request;
        mBody = body;
    }

    @Override
    public String toString() {
        return "{Response: " + mBody + " for " + mRequest + "}";
    }
}
