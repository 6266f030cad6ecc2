package com.facebook;

/**
 * Stand-in for the Facebook SDK's request task: executes its requests through the Request
 * stand-in, which sends nothing.
 */
public class RequestAsyncTask {
    private final Request[] mRequests;

    public RequestAsyncTask(Request... requests) {
        mRequests = requests;
    }

    public RequestAsyncTask execute() {
        for (Request request : mRequests) {
            request.execute();
        }
        return this;
    }
}
