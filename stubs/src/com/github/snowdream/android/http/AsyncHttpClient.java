package com.github.snowdream.android.http;

/**
 * Stand-in for snowdream's android-http client, which no registry serves: hands each request on to
 * loopj's android-async-http, whose callbacks reach the looper of the thread that made the handler.
 */
public class AsyncHttpClient {
    private final com.loopj.android.http.AsyncHttpClient mClient = new com.loopj.android.http.AsyncHttpClient();

    public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        mClient.get(url, params, responseHandler);
    }

    public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        mClient.post(url, params, responseHandler);
    }
}
