package ru.jalveno.sharinglib.twitter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;

import ru.jalveno.sharinglib.Sharing;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Posts to Twitter with the token that TwitterLoginActivity keeps. The post runs off the main
 * thread and the callback on it.
 */
public class HelperMethods {
    private static final String LOGTAG = "HelperMethods";
    // The setting points the client at another server; Twitter's own is the default.
    private static final String TWITTER_URL = System.getProperty("wannawash.twitter_url", "https://api.twitter.com/");

    public interface TwitterCallback {
        void onFinished(Boolean response);
    }

    /**
     * A client of the app's consumer key, signed in with the given token, or with none while
     * logging in.
     */
    static Twitter getTwitter(AccessToken accessToken) {
        ConfigurationBuilder builder = new ConfigurationBuilder()
                .setOAuthConsumerKey(Sharing.TWITTER_CONSUMER_KEY)
                .setOAuthConsumerSecret(Sharing.TWITTER_SECRET_KEY)
                .setOAuthRequestTokenURL(TWITTER_URL + "oauth/request_token")
                .setOAuthAccessTokenURL(TWITTER_URL + "oauth/access_token")
                .setRestBaseURL(TWITTER_URL + "1.1/");
        Twitter twitter = new TwitterFactory(builder.build()).getInstance();
        if (accessToken != null) {
            twitter.setOAuthAccessToken(accessToken);
        }
        return twitter;
    }

    /**
     * The page where the user allows the app. RequestToken.getAuthorizationURL() would read
     * twitter4j's global configuration instead of this client's.
     */
    static String getAuthorizationURL(RequestToken requestToken) {
        return TWITTER_URL + "oauth/authorize?oauth_token=" + requestToken.getToken();
    }

    public static void postToTwitter(Context context, Activity activity, String message,
                                     TwitterCallback callback) {
        post(context, activity, null, message, callback);
    }

    public static void postToTwitterWithImage(Context context, Activity activity, String imagePath,
                                              String message, TwitterCallback callback) {
        post(context, activity, imagePath, message, callback);
    }

    private static void post(Context context, final Activity activity, final String imagePath,
                             final String message, final TwitterCallback callback) {
        final Twitter twitter = getTwitter(TwitterLoginActivity.getAccessToken(context));
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sent = false;
                try {
                    StatusUpdate update = new StatusUpdate(message);
                    if (imagePath != null) {
                        update.setMedia(new File(imagePath));
                    }
                    twitter.updateStatus(update);
                    sent = true;
                } catch (Exception e) {
                    Log.e(LOGTAG, "Post failed", e);
                }
                final boolean result = sent;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinished(result);
                    }
                });
            }
        }).start();
    }
}
