package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3 session, a sign-in service that is not rebuilt here: opening
 * signs in at once, with the permissions asked for, and reports OPENED to the callback.
 */
public class Session {
    private static Session sActiveSession;

    private final String mApplicationId;
    private SessionState mState = SessionState.CREATED;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public Session(Context context) {
        mApplicationId = context.getPackageName();
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    /**
     * Opens at once with no sign-in screen and calls back OPENED, while the library's session
     * first runs a sign-in flow from the activity.
     */
    public void openForPublish(OpenRequest openRequest) {
        mState = SessionState.OPENED;
        Log.i("FacebookSession", "opened for " + mApplicationId + " with " + openRequest.mPermissions
                + " (" + openRequest.mLoginBehavior + ")");
        if (openRequest.mCallback != null) {
            openRequest.mCallback.call(this, mState, null);
        }
    }

    /**
     * Always false, unlike the library, which takes up the sign-in result here.
     */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class OpenRequest {
        private SessionLoginBehavior mLoginBehavior = SessionLoginBehavior.SSO_WITH_FALLBACK;
        private List<String> mPermissions;
        private StatusCallback mCallback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            mLoginBehavior = loginBehavior;
            return this;
        }

        public OpenRequest setPermissions(String... permissions) {
            mPermissions = Arrays.asList(permissions);
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }
    }
}
