package com.github.snowdream.android.http;

import cz.msebera.android.httpclient.Header;

/**
 * Stand-in for snowdream's response handler: turns loopj's text callbacks into the two forms that
 * the app overrides, onSuccess(body) and onFailure(error, body).
 */
public class AsyncHttpResponseHandler extends com.loopj.android.http.TextHttpResponseHandler {

    public void onSuccess(String content) {
    }

    public void onFailure(Throwable error, String content) {
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        onSuccess(responseString);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        onFailure(throwable, responseString);
    }
}
