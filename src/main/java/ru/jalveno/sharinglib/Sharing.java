/*
 * Lets an Activity share a text message, optionally with an image file, to Twitter, VKontakte or
 * Facebook through their Android SDKs. The caller constructs the object with an Activity context
 * and stores each network's data through the set...PostData methods. It then calls
 * showChooseSharing, or a push method directly. Each push method checks for an existing login (the
 * Twitter login state, a VK token in shared preferences, an open Facebook session). It either
 * posts at once or starts a login whose callback leads on to the post. Results reach the user as
 * toasts built from the stored context, and the last constructed instance is kept in a static
 * field for getInstance.
 */
package ru.jalveno.sharinglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCaptchaDialog;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.model.VKWallPostResult;

import java.io.ByteArrayOutputStream;
import java.io.File;

import ru.jalveno.sharinglib.twitter.HelperMethods;
import ru.jalveno.sharinglib.twitter.TwitterLoginActivity;

public class Sharing {

    public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    public static final String TWITTER_SECRET_KEY = "YOUR_TWITTER_SECRET_KEY";

    /**
     * VK_APP_ID is passed to VKSdk.initialize; VK_ACCESS_TOKEN is the shared preferences key under
     * which the VK token is both loaded in pushVKPost and saved in onReceiveNewToken.
     */
    public static final String VK_APP_ID = "YOUR_VK_APP_ID";
    public static final String VK_ACCESS_TOKEN = "VK_ACCESS_TOKEN";
    /**
     * Permissions asked for by VKSdk.authorize: posting to the wall and uploading photos, the two
     * VK requests made in vKPost.
     */
    private final static String[] sVKScope = new String[]{"wall",
            "photos"};

    /**
     * Overwritten by every constructor call, so getInstance returns the most recently constructed
     * instance, or null if none has been built yet.
     */
    private static Sharing mSharing;

    /**
     * Cast to Activity in showChooseSharing, twitterPost and the Facebook login, so callers must
     * pass an Activity; any other Context makes those casts throw ClassCastException.
     */
    private Context mContext;
    /**
     * Each network keeps its own message and image pair: a null message hides that network's
     * button in the chooser, and a null image means a text-only post.
     */
    private File mTwitterImageFile;
    private String mTwitterPostMessage;
    private File mVKontakteImageFile;
    private String mVKontaktePostMessage;
    private File mFacebookImageFile;
    private String mFacebookPostMessage;
    private static final String LOGTAG = "Sharing";


    public Sharing(Context context) {
        mSharing = this;
        mContext = context;


    }

    public static Sharing getInstance() {
        return mSharing;
    }


    /**
     * Builds a dialog with one button per network whose message has been set: positive for VK,
     * negative for Twitter, neutral for Facebook. With no message set, the dialog still appears
     * with only its title and prompt. Nothing is shown while the Activity is finishing, so no
     * window is opened for an Activity that is going away.
     */
    public void showChooseSharing() {

        if (!((Activity) mContext).isFinishing()) {

            AlertDialog.Builder dialog_build = new AlertDialog.Builder(mContext);
            dialog_build.setMessage(mContext.getResources().getString(
                    R.string.choose_social_network)).setTitle(R.string.share);

            if (mVKontaktePostMessage != null) {
                dialog_build.setPositiveButton(R.string.vkontakte,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                pushVKPost();

                            }
                        });
            }

            if (mTwitterPostMessage != null) {
                dialog_build.setNegativeButton(R.string.twitter,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                pushTwitterPost();
                            }
                        });
            }

            if (mFacebookPostMessage != null) {
                dialog_build.setNeutralButton(R.string.facebook,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                pushFacebookPost();
                            }
                        });
            }

            dialog_build.show();

        }
    }


    /**
     * Only the message changes; an image set by an earlier two-argument call stays and is still
     * attached to the next post.
     */
    public void setTwitterPostData(String msg) {
        mTwitterPostMessage = msg;
    }

    public void setTwitterPostData(String msg, File imageFile) {

        mTwitterPostMessage = msg;
        mTwitterImageFile = imageFile;
    }

    /**
     * With an active login the post is sent at once, and any exception thrown while starting it is
     * shown as a toast of its text. Without one, this only opens TwitterLoginActivity and posts
     * nothing itself.
     */
    public void pushTwitterPost() {
        if (TwitterLoginActivity.isActive(mContext)) {
            try {
                twitterPost();
            } catch (Exception e) {
                Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
            }
        } else {
            mContext.startActivity(new Intent(mContext, TwitterLoginActivity.class));
        }
    }

    /**
     * The Boolean passed to onFinished tells the sent toast from the not sent one.
     */
    private void twitterPost() {

        // The image path decides the helper: with a file its path is sent along with the message,
        // otherwise the text-only helper is used.
        if (mTwitterImageFile != null) {
            // post message and image to twitter
            HelperMethods.postToTwitterWithImage(mContext, (Activity) mContext,
                    mTwitterImageFile.getPath(), mTwitterPostMessage,
                    new HelperMethods.TwitterCallback() {
                        @Override
                        public void onFinished(Boolean response) {
                            Toast.makeText(mContext,
                                    mContext.getString(response ? R.string.message_has_been_sent
                                            : R.string.message_has_not_been_sent),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

            );
        } else {
            // no image: post message only

            HelperMethods.postToTwitter(mContext, (Activity) mContext, mTwitterPostMessage,
                    new HelperMethods.TwitterCallback() {
                        @Override
                        public void onFinished(Boolean response) {

                            Toast.makeText(mContext,
                                    mContext.getString(response ? R.string.message_has_been_sent
                                            : R.string.message_has_not_been_sent),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
            );
        }
    }

    /**
     * As with Twitter, a text-only call keeps any VK image set earlier.
     */
    public void setVKontaktePostData(String msg) {
        mVKontaktePostMessage = msg;
    }

    public void setVKontaktePostData(String msg, File imageFile) {

        mVKontaktePostMessage = msg;
        mVKontakteImageFile = imageFile;
    }

    /**
     * The SDK is initialized on every call with the listener and the saved token. With a saved
     * token the post goes out at once as that token's user id. Without one, authorization starts,
     * and onReceiveNewToken sends the post once a token arrives.
     */
    public void pushVKPost() {

        VKSdk.initialize(mSdkListener, VK_APP_ID, VKAccessToken.tokenFromSharedPreferences(mContext, VK_ACCESS_TOKEN));
        if (VKAccessToken.tokenFromSharedPreferences(mContext, VK_ACCESS_TOKEN) != null) {

            String myId = VKAccessToken.tokenFromSharedPreferences(mContext, VK_ACCESS_TOKEN).userId;
            vKPost(myId);

        } else {
            VKSdk.authorize(sVKScope, true, true);
        }
    }

    /**
     * SDK events: a captcha request shows the SDK's captcha dialog, an expired token starts
     * authorization again and a denied login shows the error message in a dialog.
     */
    private VKSdkListener mSdkListener = new VKSdkListener() {
        @Override
        public void onCaptchaError(VKError captchaError) {
            new VKCaptchaDialog(captchaError).show();
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
            VKSdk.authorize(sVKScope);
        }

        @Override
        public void onAccessDenied(VKError authorizationError) {
            new AlertDialog.Builder(mContext).setMessage(authorizationError.errorMessage).show();
        }

        // The post is sent first, then the token is saved under VK_ACCESS_TOKEN so the next
        // pushVKPost finds it and skips authorization.
        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
            vKPost(newToken.userId);
            newToken.saveTokenToSharedPreferences(mContext, VK_ACCESS_TOKEN);
        }

        @Override
        public void onAcceptUserToken(VKAccessToken token) {
        }
    };

    /**
     * An image post takes two chained requests: the file is uploaded as a wall photo for this
     * user, then a wall post refers to it as an attachment. myId must be numeric, since
     * Long.parseLong throws NumberFormatException on anything else.
     */
    private void vKPost(final String myId) {
        if (mVKontakteImageFile != null) {
            final VKRequest request = VKApi.uploadWallPhotoRequest(mVKontakteImageFile, Long.parseLong(myId), 0);
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    // A failure reading the upload result (a cast or index error) is only printed;
                    // the wall post is then never sent and no toast appears.
                    try {
                        VKApiPhoto photoModel = ((VKPhotoArray) response.parsedModel).get(0);
                        // For example, owner 123 and photo 456 give the attachment string
                        // photo123_456.
                        final String photo = String.format("photo%s_%s", photoModel.owner_id, photoModel.id);
                        VKRequest request2 = VKApi.wall().post(VKParameters.from("owner_id", myId, "attachments", photo, "message", mVKontaktePostMessage));
                        request2.setModelClass(VKWallPostResult.class);
                        request2.executeWithListener(new VKRequest.VKRequestListener() {
                            @Override
                            public void onComplete(VKResponse response) {
                                super.onComplete(response);
                                Toast.makeText(mContext,
                                        mContext.getString(R.string.message_has_been_sent),
                                        Toast.LENGTH_SHORT).show();
                            }

                            // A failed wall post goes only to the base listener; the user sees no
                            // toast.
                            @Override
                            public void onError(VKError error) {
                                super.onError(error);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(VKError error) {
                    super.onError(error);
                }
            });
        } else {
            // Text-only path: a single wall post to the user's own wall, with a toast on success.
            VKRequest request = VKApi.wall().post(VKParameters.from("owner_id", myId, "message", mVKontaktePostMessage));
            request.setModelClass(VKWallPostResult.class);
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    Toast.makeText(mContext,
                            mContext.getString(R.string.message_has_been_sent),
                            Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(VKError error) {
                    super.onError(error);
                }
            });
        }
    }

    /**
     * As with the other networks, a text-only call keeps any Facebook image set earlier.
     */
    public void setFacebookPostData(String msg) {

        mFacebookPostMessage = msg;
    }

    public void setFacebookPostData(String msg, File imageFile) {

        mFacebookPostMessage = msg;
        mFacebookImageFile = imageFile;
    }

    /**
     * An already open active session is reused. Otherwise a new session is opened for publishing
     * with the publish_actions permission. SUPPRESS_SSO keeps the login out of the installed
     * Facebook app and in the SDK's own dialog. The post is then made from the status callback.
     */
    public void pushFacebookPost() {

        if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {

            makeFBPostRequest();

        } else {

            Session session = new Session(mContext);

            Session.OpenRequest openRequest = new Session.OpenRequest(
                    (Activity) mContext);

            openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);

            String[] permissions = {"publish_actions"};
            openRequest.setPermissions(permissions);
            openRequest.setCallback(new Session.StatusCallback() {

                // The callback can run on any state change, including failed logins, and the
                // exception is not checked. Setting the session active first lets
                // makeFBPostRequest find it, and its isOpened check means nothing is posted unless
                // the session really opened.
                public void call(Session session, SessionState state,Exception exception) {

                    Session.setActiveSession(session);
                    makeFBPostRequest();

                }
            });

            session.openForPublish(openRequest);
        }

    }

    /**
     * Posting starts with a /me request for the current user, and the actual post is made only
     * inside that request's callback. With an image the bytes and message go to me/photos; without
     * one the message goes to me/feed.
     */
    private void makeFBPostRequest() {

        if (Session.getActiveSession() != null
                && Session.getActiveSession().isOpened()) {


            Request.executeMeRequestAsync(Session.getActiveSession(),
                    new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser user, Response response) {

                            try {
                                // A null user (the /me request failed) or an unset message ends
                                // here with no post and no toast.
                                if (user != null && mFacebookPostMessage != null) {
                                    Bundle parameters = new Bundle();
                                    parameters.putString("message", mFacebookPostMessage);

                                    if (mFacebookImageFile != null) {

                                        // get image
                                        Bitmap bi = BitmapFactory.decodeFile(mFacebookImageFile.getPath());
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        // The image is recompressed as JPEG at quality 50 whatever
                                        // its source format. If the file cannot be decoded,
                                        // decodeFile returns null and compress throws; the outer
                                        // catch prints it, nothing is posted and the user is told.
                                        bi.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                                        parameters.putByteArray("picture", baos.toByteArray());

                                        Request.Callback photoCallback = new Request.Callback() {
                                            @Override
                                            public void onCompleted(Response response) {
                                                try {

                                                    // A failed upload gets the not sent toast.
                                                    Log.i(LOGTAG, response.toString());

                                                    Toast.makeText(mContext, mContext.getString(response.getError() == null
                                                            ? R.string.message_has_been_sent : R.string.message_has_not_been_sent), Toast.LENGTH_SHORT).show();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        };


                                        // RequestAsyncTask runs the upload in the background, and
                                        // photoCallback reports the outcome as a toast.
                                        Request request = new Request(Session.getActiveSession(), "me/photos", parameters, HttpMethod.POST, photoCallback);
                                        RequestAsyncTask task = new RequestAsyncTask(request);
                                        task.execute();

                                    } else {

                                        Request.Callback callback = new Request.Callback() {
                                            @Override
                                            public void onCompleted(Response response) {
                                                try {

                                                    // A failed post gets the not sent toast.
                                                    Log.i(LOGTAG, response.toString());

                                                    Toast.makeText(mContext, mContext.getString(response.getError() == null
                                                            ? R.string.message_has_been_sent : R.string.message_has_not_been_sent), Toast.LENGTH_SHORT).show();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        };


                                        // Same background execution as the photo path, posting
                                        // only the message to the user's feed.
                                        Request request = new Request(Session.getActiveSession(), "me/feed", parameters, HttpMethod.POST, callback);
                                        RequestAsyncTask task = new RequestAsyncTask(request);
                                        task.execute();
                                    }

                                }
                            } catch (Exception e) {
                                // Any exception while building or starting either request is
                                // printed and reported as not sent.
                                e.printStackTrace();
                                Toast.makeText(mContext, mContext.getString(R.string.message_has_not_been_sent), Toast.LENGTH_SHORT).show();
                            }
                        }

                    });

        }

    }


}
