/*
 * Shares the advice to three networks through the sharing dialog's three buttons and checks what
 * each one sends. The positive button goes to VK, logged under VKRequest as a wall photo upload
 * followed by a wall post. The neutral button posts a photo to Facebook. The negative button goes
 * to Twitter, which first logs in through its own activity and a stub redirect, and then posts a
 * tweet that the stub server records. Each post must carry the city with today's date and a
 * screenshot whose byte size the log or tweet repeats. An expired token ends in a not-sent toast
 * with no new tweet.
 */
package ru.quavirix.wannawash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.jalveno.sharinglib.twitter.TwitterLoginActivity;

/** The advice shared with its screenshot to VK, Facebook and, after its login, Twitter. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest extends CityTestBase {
    @Before
    public void openAdvice() throws Exception {
        // Makes the /sdcard directory exist on the host file system before the advice opens and
        // the screenshot file is written.
        new File("/sdcard").mkdirs();
        screen.showAdvice();
    }

    /**
     * Opens the sharing action, finds the network chooser by its message and presses one of its
     * three buttons. dialog() returns null when the chooser is not showing, so the click then
     * fails the test.
     */
    private void share(int button) {
        screen.selectMenuItem(R.id.action_sharing);
        AlertDialog choose = screen.dialog(R.string.choose_social_network);
        choose.getButton(button).performClick();
        Screen.idle();
    }

    /**
     * Takes the latest message logged under the tag. An empty log makes the index -1 and throws,
     * which fails the test.
     */
    private static String lastLog(String tag) {
        return ShadowLog.getLogsForTag(tag).get(ShadowLog.getLogsForTag(tag).size() - 1).msg;
    }

    @Test
    public void theAdviceGoesToEachNetworkWithTheScreenshot() throws Exception {
        // The expected post text: the city, a comma, and today's date with colons between day,
        // month and year.
        String text = "Новосибирск, " + new SimpleDateFormat("dd:MM:yyyy").format(new Date());
        File screenshot = new File(WWActivity.PATH_TO_SCREENSHOT);
        String sent = screen.activity.getString(R.string.message_has_been_sent);

        share(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screenshot.length() > 0);
        // The first VKRequest entry is the photo upload. Its ending in the screenshot's exact byte
        // count shows that the whole file was sent.
        String photo = ShadowLog.getLogsForTag("VKRequest").get(0).msg;
        assertTrue(photo, photo.startsWith("photos.saveWallPhoto") && photo.endsWith("photo=" + screenshot.length() + " bytes"));
        String post = lastLog("VKRequest");
        assertTrue(post, post.startsWith("wall.post") && post.contains("attachments=photo") && post.contains(text));
        assertEquals(sent, ShadowToast.getTextOfLatestToast());

        share(AlertDialog.BUTTON_NEUTRAL);
        post = lastLog("FacebookRequest");
        // The pattern needs " picture=" followed by a positive number with no leading zero, then "
        // bytes" at the very end.
        assertTrue(post, post.startsWith("POST me/photos") && post.contains(text) && post.matches(".* picture=[1-9][0-9]* bytes"));
        assertEquals(sent, ShadowToast.getTextOfLatestToast());

        // Twitter logs in first: its page is handed the authorize address, which returns to the app.
        share(AlertDialog.BUTTON_NEGATIVE);
        // Without a login, the Twitter share starts TwitterLoginActivity instead of posting. The
        // intent it started is taken here.
        Intent login = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(TwitterLoginActivity.class.getName(), login.getComponent().getClassName());
        // Robolectric does not launch a started activity by itself, so the login activity is built
        // from that intent and set up by hand.
        ActivityController<TwitterLoginActivity> loginScreen = Robolectric.buildActivity(TwitterLoginActivity.class, login).setup();
        WebView page = (WebView) loginScreen.get().findViewById(ru.jalveno.sharinglib.R.id.twitterLoginWebView);
        // The login page is loaded asynchronously, so the test polls until the web view has been
        // handed an address.
        screen.waitFor("the authorize page", () -> shadowOf(page).getLastLoadedUrl() != null);
        HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        // Redirects are turned off, so the 302 reply and its Location header stay readable instead
        // of being followed.
        authorize.setInstanceFollowRedirects(false);
        assertEquals(302, authorize.getResponseCode());
        // Hands the redirect target to the page's client as the web view would. A true result
        // means the client takes over that address itself.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, authorize.getHeaderField("Location")));
        screen.waitFor("the login", () -> loginScreen.get().isFinishing());
        // The finished login is now recorded, so the next Twitter share posts directly.
        assertTrue(TwitterLoginActivity.isActive(screen.activity));

        share(AlertDialog.BUTTON_NEGATIVE);
        // The tweet goes out in the background, so the stub server's record is polled until
        // exactly one tweet is there.
        screen.waitFor("the tweet", () -> Screen.server().tweets().size() == 1);
        screen.waitFor("the sent toast", () -> sent.equals(ShadowToast.getTextOfLatestToast()));
        String tweet = Screen.server().tweets().get(0);
        // The stub records the attached picture as a bracketed byte count at the end, which must
        // equal the screenshot's length.
        assertTrue(tweet, tweet.contains(text) && tweet.endsWith("[picture " + screenshot.length() + " bytes]"));

        // A token that Twitter no longer takes: nothing is posted, and the user is told so.
        Screen.context().getSharedPreferences("twitter_login", Context.MODE_PRIVATE).edit().putString("oauth_token", "expired").commit();
        // commit() above wrote the expired token synchronously, so this share already reads it.
        share(AlertDialog.BUTTON_NEGATIVE);
        String notSent = screen.activity.getString(R.string.message_has_not_been_sent);
        screen.waitFor("the not sent toast", () -> notSent.equals(ShadowToast.getTextOfLatestToast()));
        // Still one tweet: the rejected token posted nothing new.
        assertEquals(1, Screen.server().tweets().size());
    }
}
