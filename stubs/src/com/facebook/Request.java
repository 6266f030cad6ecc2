package com.facebook;

import android.os.Bundle;
import android.util.Log;

import com.facebook.model.GraphUser;

/**
 * Stand-in for a Facebook SDK 3 Graph API request. Nothing is sent: executing it logs the method,
 * the graph path, the message and the picture's size, and answers with a new post id, or with an
 * error when its session is not open.
 */
public class Request {
    private static final String LOGTAG = "FacebookRequest";
    private static int sLastPostId;

    private final Session mSession;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mSession = session;
        mGraphPath = graphPath;
        mParameters = parameters;
        mHttpMethod = httpMethod;
        mCallback = callback;
    }

    /** The signed-in user of an open session, or no user. */
    public static void executeMeRequestAsync(final Session session, GraphUserCallback callback) {
        Request request = new Request(session, "me", new Bundle(), HttpMethod.GET, null);
        GraphUser user = null;
        if (session != null && session.isOpened()) {
            user = new GraphUser() {
                @Override
                public String getId() {
                    return String.valueOf(session.hashCode());
                }
            };
        }
        callback.onCompleted(user, new Response(request, user == null ? "{}" : "{\"id\":\"" + user.getId() + "\"}", null));
    }

    void execute() {
        byte[] picture = mParameters.getByteArray("picture");
        Log.i(LOGTAG, mHttpMethod + " " + mGraphPath + " message=" + mParameters.getString("message")
                + (picture == null ? "" : " picture=" + picture.length + " bytes"));
        if (mCallback != null) {
            mCallback.onCompleted(mSession != null && mSession.isOpened()
                    ? new Response(this, "{\"id\":\"" + (++sLastPostId) + "\"}", null)
                    : new Response(this, null, new FacebookRequestError("An active access token must be used")));
        }
    }

    @Override
    public String toString() {
        return mHttpMethod + " " + mGraphPath + (mSession != null && mSession.isOpened() ? "" : " (no session)");
    }
}
