/*
 * Runs Twitter's OAuth login inside a web view and keeps the resulting access token. onCreate
 * builds a client with no token, fetches a request token on a background thread, and then loads
 * the authorization page on the UI thread. When the page redirects to the callback URL,
 * finishLogin exchanges the verifier for an access token on another thread, writes the token and
 * secret to private preferences, and closes the activity. Any failure is logged and also closes
 * the activity, so a caller learns the outcome only through isActive or getAccessToken. The client
 * and the request token are shared between the two background steps, and the second step needs the
 * first to have finished.
 */
package ru.jalveno.sharinglib.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.jalveno.sharinglib.R;
import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter's OAuth login in a web view. The access token is kept in preferences, and while one is
 * kept the user counts as logged in.
 */
public class TwitterLoginActivity extends Activity {
    private static final String LOGTAG = "TwitterLoginActivity";
    /**
     * This is sent as the callback when the request token is fetched, and the web view client
     * matches it as a prefix to spot the redirect.
     */
    private static final String CALLBACK_URL = "oauth://ru.jalveno.sharinglib.twitter";
    private static final String PREFS_NAME = "twitter_login";
    /**
     * The token and its secret are stored under separate keys, and getAccessToken treats the token
     * key alone as the sign that a login happened.
     */
    private static final String KEY_TOKEN = "oauth_token";
    private static final String KEY_TOKEN_SECRET = "oauth_token_secret";

    /**
     * The same unauthenticated client is used for both the request-token step and the access-token
     * step.
     */
    private Twitter mTwitter;
    /**
     * This is set on the background thread before the authorization page is loaded, so it is
     * already present when the callback arrives.
     */
    private RequestToken mRequestToken;
    private WebView mWebView;

    public static boolean isActive(Context context) {
        return getAccessToken(context) != null;
    }

    /**
     * Returns null when no token is stored; otherwise it pairs the token with whatever secret is
     * stored.
     */
    static AccessToken getAccessToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        return token == null ? null : new AccessToken(token, prefs.getString(KEY_TOKEN_SECRET, null));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter_login);
        mWebView = (WebView) findViewById(R.id.twitterLoginWebView);
        // Returning true for the callback URL keeps the web view from trying to load it; every
        // other URL loads normally.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Twitter sends the browser to the callback once the user has allowed the app.
                if (url.startsWith(CALLBACK_URL)) {
                    // The verifier is taken from the callback's query string and passed on to the
                    // exchange with the stored request token.
                    finishLogin(Uri.parse(url).getQueryParameter("oauth_verifier"));
                    return true;
                }
                return false;
            }
        });

        // Passing null gives a client with only the consumer key, which is what the request-token
        // call needs.
        mTwitter = HelperMethods.getTwitter(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // These are network calls, so they run on this thread; Android rejects network
                    // access on the main thread.
                    mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The WebView must be driven from the UI thread, so the page load is
                            // posted back to it.
                            mWebView.loadUrl(HelperMethods.getAuthorizationURL(mRequestToken));
                        }
                    });
                } catch (Exception e) {
                    // A failed request leaves no page to show, so the activity closes.
                    fail(e);
                }
            }
        }).start();
    }

    private void finishLogin(final String verifier) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both the token and the secret are needed later to rebuild the access token
                    // in getAccessToken.
                    AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
                    // commit writes synchronously, so the token is stored before finish runs, and
                    // isActive sees it as soon as the activity closes.
                    getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                            .putString(KEY_TOKEN, accessToken.getToken())
                            .putString(KEY_TOKEN_SECRET, accessToken.getTokenSecret())
                            .commit();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                } catch (Exception e) {
                    fail(e);
                }
            }
        }).start();
    }

    /**
     * Called from the background threads; finish is posted to the UI thread.
     */
    private void fail(Exception e) {
        Log.e(LOGTAG, "Login failed", e);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }
}
