package com.github.snowdream.android.http;

/**
 * Stand-in for snowdream's request parameters: loopj's own, which takes the same put calls.
 */
public class RequestParams extends com.loopj.android.http.RequestParams {
}
