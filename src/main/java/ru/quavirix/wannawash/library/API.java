/*
 * Sends a car-wash backend's requests and geocoding lookups, and hands the results to callers
 * through static listeners. Each public request method first checks connectivity with
 * Utils.isNetworkOn. It then builds RequestParams from its arguments plus device values read
 * through Prefs, and sends them through the instance's AsyncHttpClient. Parsed results go to the
 * matching static listener field, and status codes go to AlertDialoger.sOnCompleteListener when
 * that is set. Listener fields and sHandler are static, so every API instance shares them, and
 * each setter replaces the earlier value for all instances. The callback reads the listener field
 * when the response arrives, so a listener registered or cleared after the call but before the
 * reply is the one used.
 */
package ru.quavirix.wannawash.library;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.github.snowdream.android.http.AsyncHttpClient;
import com.github.snowdream.android.http.AsyncHttpResponseHandler;
import com.github.snowdream.android.http.RequestParams;
import com.google.android.gms.maps.model.LatLng;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavirix.wannawash.R;
import ru.quavirix.wannawash.utils.Utils;

/**

 This class keeps the logic of interaction with the remote api and the Google geocoder.

 Error logic in most operations:
 - All operations start with network checking. If there is no connection, the operation stops and
   AlertDialoger's onComplete gets ERROR_TYPE_NETWORK.
 - If the connection is on, request params are set and the request is sent by the asynchronous client.
 - After sending the request the answer from the server is handled:
 1) onSuccess - json parsing begins.
 1.1) If json parsing was successful: AlertDialoger's onComplete gets ERROR_NOT_FOUND (no error)
      and the corresponding listener gets the response.
 1.2) If json parsing failed: AlertDialoger's onComplete gets ERROR_TYPE_GETTING_DATA.
 2) onFailure - AlertDialoger's onComplete gets ERROR_TYPE_CONNECTION,
    which tells that the app can't connect to the api.
 */
public class API {

    /**
     * One static slot per kind of result; the callbacks read it only when a response arrives, and
     * null means the result is dropped without error.
     */
    private static OnConversationTakenListener sOnConversationTakenListener;
    private static OnSearchedWashesTakenListener sOnSearchedWashesTakenListener;
    private static OnFavoritesTakenListener sOnFavoritesTakenListener;
    private static OnCityNameTakenListener sOnCityNameTakenListener;
    private static OnAdviceTakenListener sOnAdviceTakenListener;
    /**
     * Holds the last response from passComment that parsed as JSON; it stays null until the first
     * such success, and a later parse failure leaves the previous value in place.
     */
    private static JSONObject sLastPostReviewResponse;
    private static OnLatLngTakenListener sOnLatLngTakenListener;
    private static OnLocationDataTakenListener sOnLocationDataTakenListener;
    private static OnReviewsTakenListener sOnReviewsTakenListener;
    private static OnMyCommentTakenListener sOnMyCommentTakenListener;
    private static OnServicesTakenListener sOnServicesTakenListener;
    private static OnWasherServicedTakenListener sOnWasherServicedTakenListener;
    private static OnPassCommentListener sOnPassCommentListener;
    /**
     * Shared by all instances and replaced each time an API is constructed; toastError and
     * loadCityName post work to it, so an API must be constructed before they run.
     */
    private static Handler sHandler;

    /**
     * ERROR_NOT_FOUND (0) means "no error" and is what successful requests report to onComplete;
     * toastError only logs it.
     */
    public static final int ERROR_NOT_FOUND = 0;
    /**
     * Status codes handed to AlertDialoger.sOnCompleteListener.onComplete and mapped to messages
     * by toastError: no connectivity, unparsable response, unexpected exception, and HTTP failure
     * respectively.
     */
    protected static final int ERROR_TYPE_NETWORK = 1;
    protected static final int ERROR_TYPE_GETTING_DATA = 2;
    protected static final int ERROR_TYPE_UNKNOWN = 3;
    protected static final int ERROR_TYPE_CONNECTION = 4;
    // Settings point the API and the geocoder at another server; these are the defaults.
    private static final String HOST_URL = System.getProperty("wannawash.host_url", "https://api.carservice.example");
    /**
     * Base URL for reverse and forward geocoding; loadCityName, getLocationData and
     * getLatLngFromAddress send GET requests to it with query parameters only.
     */
    private static final String GEOCODER_GOOGLE_URL = System.getProperty("wannawash.geocoder_url", "https://maps.googleapis.com/maps/api/geocode/json");
    private static final String LOGTAG = "API";
    private static final String VERSION_URL = "/v2";
    private static final String CARWASHES_URL = "/carwashes";
    private static final String UPDATE_URL = "/update";
    private static final String COMMENT_URL = "/comment";
    private static final String CHECK_URL = "/check";
    private static final String SERVICES_URL = "/services";
    private static final String FAVORITE_URL = "/favorite";
    private static final String SEARCH_URL = "/search";
    private static final String CONVERSATION_URL = "/conversation";
    private static final String ACTION_URL = "/action";

    /**
     * Per-instance HTTP client that carries out every request; only the listeners and handler are
     * shared between instances.
     */
    private AsyncHttpClient mAsyncClient;

    /**
     * new Handler() binds to the Looper of the constructing thread, so construction needs a thread
     * that has one, and posted runnables run on that thread.
     */
    public API() {
        sHandler = new Handler ();
        mAsyncClient = new AsyncHttpClient();
    }

    /**
     * Lets a OnPassCommentListener or later code read the last comment-post response without
     * keeping its own copy; may return null.
     */
    public static JSONObject getLastPostReviewResponse() {
        return sLastPostReviewResponse;
    }


    /**
     * This method gets advice from the server
     * @param context this context
     * @param latitude current app's latitude position
     * @param longitude current app's longitude position
     */
    public void getJSONAdvice(final Context context, final String latitude, final String longitude) {

        // Logs the coordinates exactly as received; they are sent unchanged as the lat and lon
        // strings.
        Log.i(LOGTAG, "Get Advice. Lat:" + latitude + "; " + longitude);

        // Without connectivity nothing is sent, and only onComplete(ERROR_TYPE_NETWORK) is
        // reported; the advice listener is not called in that case.
        if (Utils.isNetworkOn(context)) {

            RequestParams params = new RequestParams();
            // A fresh Prefs is built for each value read; pushId and deviceId come from stored
            // preferences, not from the arguments.
            params.put("pushId", new Prefs(context).getGCMRegId());
            params.put("lat", latitude);
            params.put("lon", longitude);
            // The locale language and time-zone ID let the server localize its answer, for example
            // "ru" and "Europe/Moscow".
            params.put("systemLocalization", Locale.getDefault().getLanguage());
            params.put("systemTimeZone", TimeZone.getDefault().getID());
            params.put("deviceId", new Prefs(context).getDeviceId());
            params.put("osVersion", Build.VERSION.RELEASE);
            params.put("devicePlatform", Build.MODEL);
            try {
                // The installed app's versionName is looked up by package name; if the lookup
                // throws, the stack trace is printed and the request is still sent, only without
                // appVersion.
                String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                // replaceAll removes every "-debug" occurrence, so "2.3-debug" is sent as "2.3";
                // the pattern has no regex metacharacters, so it matches literally.
                params.put("appVersion", version.replaceAll("-debug", "")); // without '-debug' in the end
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The stored temperature-unit preference picks the weatherMode value: the "farenheit"
            // string when the Fahrenheit setting is on, otherwise "celsius".
            if (new Prefs(context).getFahrenheitDegrees())
                params.put("weatherMode", "farenheit");
            else params.put("weatherMode", "celsius");

            // Logs the full parameter set at error level, so the request shows up even when lower
            // log levels are filtered.
            Log.e(LOGTAG, params.toString());
            // GET /v2/action; the handler below reports a status and then calls the advice
            // listener whether or not parsing succeeded.
            mAsyncClient.get(HOST_URL + VERSION_URL + ACTION_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    // Stays null if parsing fails, and that null is what the advice listener then
                    // receives.
                    JSONObject json = null;
                    try {
                        json = new JSONObject(response);
                        if (AlertDialoger.sOnCompleteListener != null)
                            AlertDialoger.sOnCompleteListener.onComplete(ERROR_NOT_FOUND);
                    } catch (JSONException e) {
                        if (AlertDialoger.sOnCompleteListener != null)
                            AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_GETTING_DATA);
                    }
                    // Runs after the status report in both outcomes, so the advice listener must
                    // accept null.
                    if (sOnAdviceTakenListener != null) sOnAdviceTakenListener.onTaken(json);
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    if (content != null) {
                        Log.e(LOGTAG, content);
                    }
                    if (AlertDialoger.sOnCompleteListener != null)
                        AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_CONNECTION);
                    // Unlike the other server requests, an HTTP failure here also notifies the
                    // listener, again with null.
                    if (sOnAdviceTakenListener != null) sOnAdviceTakenListener.onTaken(null);
                }
            });
        } else
        if (AlertDialoger.sOnCompleteListener != null)
            AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_NETWORK);
    }

    /**
     * This method get current device's comment to current serviced point
     * @param context this context
     * @param carWasherId car washer point's id
     */
    public void getMyComment(final Context context, final String carWasherId) {

        // Asks the server whether this device already left a comment on the given wash, keyed by
        // carWashId plus the stored deviceId.
        Log.i(LOGTAG, "Get My Comment");

        if (Utils.isNetworkOn(context)) {

            RequestParams params = new RequestParams();
            params.put("carWashId", carWasherId);
            params.put("deviceId", new Prefs(context).getDeviceId());

            // GET /v2/comment/check; the body must be a JSON object, or the listener receives null
            // after ERROR_TYPE_GETTING_DATA.
            mAsyncClient.get(HOST_URL + VERSION_URL + COMMENT_URL + CHECK_URL,
                    params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(response);
                        if (AlertDialoger.sOnCompleteListener != null)
                            AlertDialoger.sOnCompleteListener.onComplete(ERROR_NOT_FOUND);
                    } catch (JSONException e) {
                        if (AlertDialoger.sOnCompleteListener != null)
                            AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_GETTING_DATA);
                    }
                    // Called after the status report, with the parsed object or with null when
                    // parsing failed.
                    if (sOnMyCommentTakenListener != null) sOnMyCommentTakenListener.onTaken(json);
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    if (content != null) {
                        Log.e(LOGTAG, content);
                    }
                    // On HTTP failure only the status is reported; the my-comment listener is not
                    // called.
                    if (AlertDialoger.sOnCompleteListener != null)
                        AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_CONNECTION);
                }
            });
        } else
        if (AlertDialoger.sOnCompleteListener != null)
            AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_NETWORK);
    }

    /**
     * This method get list of comment to serviced point
     * @param context this context
     * @param carWasherId car washer point's id
     */
    public void getJSONArrayReviews(final Context context, final String carWasherId) {

        // Fetches all comments for a wash; deviceId is sent as well as carWashId.
        Log.i(LOGTAG, "Get Reviews");

        if (Utils.isNetworkOn(context)) {

            RequestParams params = new RequestParams();
            params.put("carWashId", carWasherId);
            params.put("deviceId", new Prefs(context).getDeviceId());

            // GET /v2/comment; the response is expected to hold a boolean "error" field next to
            // the data.
            mAsyncClient.get(HOST_URL + VERSION_URL + COMMENT_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    // Assigned before the "error" check, so if the body parses but lacks "error",
                    // the catch reports ERROR_TYPE_GETTING_DATA and the listener still receives
                    // the parsed object.
                    JSONObject json = null;
                    try {
                        json = new JSONObject(response);
                        // When "error" is true, the server's error_message is shown as a short
                        // toast, onComplete is not called, and the listener still receives the
                        // object; when it is false, ERROR_NOT_FOUND is reported.
                        if (!json.getBoolean("error")) {
                            if (AlertDialoger.sOnCompleteListener != null)
                                AlertDialoger.sOnCompleteListener.onComplete(ERROR_NOT_FOUND);
                        }
                        else Toast.makeText(context, json.getString("error_message"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        // Reached when the body is not JSON or when "error" or "error_message" is
                        // missing or not convertible.
                        if (AlertDialoger.sOnCompleteListener != null)
                            AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_GETTING_DATA);
                    }
                    // Always runs after the branch above, so the reviews listener sees error
                    // responses and nulls as well as data.
                    if (sOnReviewsTakenListener != null) sOnReviewsTakenListener.onTaken(json);
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // The failure body, if any, is only logged; the reviews listener is not called
                    // on HTTP failure.
                    if (content != null) {
                        Log.e(LOGTAG, content);
                    }
                    if (AlertDialoger.sOnCompleteListener != null)
                        AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_CONNECTION);
                }
            });
        } else
        if (AlertDialoger.sOnCompleteListener != null)
            AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_NETWORK);
    }

    /**
     * This method pass comment to serviced point
     * @param context this context
     * @param carWasherId car washer point's id
     * @param authorName device's username
     * @param comment device's comment
     * @param rating device's rating
     */
    public void passComment(final Context context, final String carWasherId, final String authorName,
                                   final String comment, String rating) {

        // Posts this device's comment and rating; the same carWashId and deviceId pair identifies
        // the comment on the server.
        Log.i(LOGTAG, "Pass comment");

        if (Utils.isNetworkOn(context)) {

            RequestParams params = new RequestParams();
            // The stored device ID is what ties the comment to this device, matching the deviceId
            // sent by getMyComment.
            params.put("deviceId", new Prefs(context).getDeviceId());
            params.put("carWashId", carWasherId);
            params.put("author", authorName);
            // The comment is trimmed of surrounding whitespace before sending, so comment must not
            // be null; a null throws before any request is made.
            params.put("commentary", comment.trim());
            // The rating is forwarded as the caller's string without range checks.
            params.put("rating", rating);

            // POST /v2/comment/update, the only comment request that uses POST.
            mAsyncClient.post(HOST_URL + VERSION_URL + COMMENT_URL + UPDATE_URL,
                    params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {

                    try {
                        // Stored before the listener runs, so getLastPostReviewResponse already
                        // returns this object inside onPost.
                        sLastPostReviewResponse = new JSONObject(response);
                        // The listener runs inside the try, so an exception it throws is caught
                        // below and turns the report into ERROR_TYPE_GETTING_DATA.
                        if (sOnPassCommentListener != null) sOnPassCommentListener.onPost(sLastPostReviewResponse);
                        // ERROR_NOT_FOUND is reported only after the listener returns normally.
                        if (AlertDialoger.sOnCompleteListener != null)
                            AlertDialoger.sOnCompleteListener.onComplete(ERROR_NOT_FOUND);
                    } catch (Exception e) {
                        // Parse failures and listener exceptions both land here;
                        // sLastPostReviewResponse keeps its old value if parsing failed.
                        if (AlertDialoger.sOnCompleteListener != null)
                            AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_GETTING_DATA);
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    if (content != null) {
                        Log.e(LOGTAG, content);
                    }
                    if (AlertDialoger.sOnCompleteListener != null)
                        AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_CONNECTION);
                }
            });
        } else
        if (AlertDialoger.sOnCompleteListener != null)
            AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_NETWORK);
    }

    /**
     * This method get from server available services
     * @param context this context
     * @param latitude current app's latitude position
     * @param longitude current app's longitude position
     */
    public void getServices(final Context context, final String latitude, final String longitude) {

        // Fetches the services available near the given position, with locale, time zone, device
        // ID and model as context.
        Log.i(LOGTAG, "Get Services");

        if (Utils.isNetworkOn(context)) {

            RequestParams params = new RequestParams();
            params.put("lat", latitude);
            params.put("lon", longitude);
            params.put("systemLocalization", Locale.getDefault().getLanguage());
            params.put("systemTimeZone", TimeZone.getDefault().getID());
            params.put("deviceId", new Prefs(context).getDeviceId());
            params.put("devicePlatform", Build.MODEL);

            // Logs the URL and the parameters together at info level.
            Log.i(LOGTAG, HOST_URL + VERSION_URL + SERVICES_URL + params.toString());
            // GET /v2/services; the handler below reports no ERROR_NOT_FOUND on success, only the
            // parse-failure status.
            mAsyncClient.get(HOST_URL + VERSION_URL + SERVICES_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    // Stays null if parsing fails; the listener then gets null right after
                    // ERROR_TYPE_GETTING_DATA.
                    JSONObject json = null;
                    try {
                        json = new JSONObject(response);
                    } catch (JSONException e) {
                        if (AlertDialoger.sOnCompleteListener != null)
                            AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_GETTING_DATA);
                    }
                    // Reached in both outcomes, so the services listener must handle null.
                    if (sOnServicesTakenListener != null) sOnServicesTakenListener.onTaken(json);
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    if (content != null) {
                        Log.e(LOGTAG, content);
                    }
                    // On HTTP failure only the status is reported; the services listener is not
                    // called.
                    if (AlertDialoger.sOnCompleteListener != null)
                        AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_CONNECTION);
                }
            });
        } else
        if (AlertDialoger.sOnCompleteListener != null)
            AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_NETWORK);
    }

    /**
     * This method get from server available washers, which have been passed into arguments
     * @param context this context
     * @param latitude passed latitude position
     * @param longitude passed longitude position
     * @param idsList list of selected service ids, sent comma-separated
     */
    public void getWashersServiced(final Context context, final String latitude, final String longitude,
                                      final ArrayList<String> idsList) {

        // Fetches washes near the given position that offer the selected services.
        Log.i(LOGTAG, "Get Washers Serviced");

        if (Utils.isNetworkOn(context)) {

            RequestParams params = new RequestParams();
            params.put("lat", latitude);
            params.put("lon", longitude);
            params.put("systemLocalization", Locale.getDefault().getLanguage());
            params.put("systemTimeZone", TimeZone.getDefault().getID());
            params.put("deviceId", new Prefs(context).getDeviceId());
            params.put("devicePlatform", Build.MODEL);

            // Joins the IDs with commas and no spaces: ["3","7","12"] gives "3,7,12", a single ID
            // gives just "3", and an empty list gives "". idsList must not be null.
            String paramsFormed = "";
            for (int i = 0; i != idsList.size(); i++) {
                if (i == 0) paramsFormed += idsList.get(i);
                else paramsFormed += "," + idsList.get(i);
            }
            // Sent as one comma-separated parameter rather than as repeated keys.
            params.put("servicesList", paramsFormed);

            // GET /v2/carwashes; as in getServices, success does not report ERROR_NOT_FOUND, and
            // the listener gets null when parsing fails.
            mAsyncClient.get(HOST_URL + VERSION_URL + CARWASHES_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(response);
                    } catch (JSONException e) {
                        if (AlertDialoger.sOnCompleteListener != null)
                            AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_GETTING_DATA);
                    }
                    // Called in both success outcomes, after any parse-failure report.
                    if (sOnWasherServicedTakenListener != null) sOnWasherServicedTakenListener.onTaken(json);
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    if (content != null) {
                        Log.e(LOGTAG, content);
                    }
                    if (AlertDialoger.sOnCompleteListener != null)
                        AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_CONNECTION);
                }
            });
        } else
        if (AlertDialoger.sOnCompleteListener != null)
            AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_NETWORK);
    }


    /**
     * This method pass to server specified washer's favorite status
     * @param context this context
     * @param carWashId car wash id
     * @param isFavorite favorite status to set
     */
    public void setFavorite(final Context context, final String carWashId, final boolean isFavorite) {

        // Sends the new favorite state for one wash and this device.
        Log.i(LOGTAG, "Set Favorite");

        if (Utils.isNetworkOn(context)) {

            RequestParams params = new RequestParams();
            params.put("carWashId", carWashId);
            // The server receives the flag as "1" or "0" rather than "true" or "false".
            params.put("isFavorite", isFavorite ? "1" : "0");
            params.put("deviceId", new Prefs(context).getDeviceId());

            // POST /v2/favorite; the success handler does nothing, so neither onComplete nor a
            // listener hears of success, and only failures are reported.
            mAsyncClient.post(HOST_URL + VERSION_URL + FAVORITE_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {}

                @Override
                public void onFailure(Throwable error, String content) {
                    if (content != null) {
                        Log.e(LOGTAG, content);
                    }
                    if (AlertDialoger.sOnCompleteListener != null)
                        AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_CONNECTION);
                }
            });
        } else
        if (AlertDialoger.sOnCompleteListener != null)
            AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_NETWORK);
    }


    /**
     * This method get from server favorites list
     * @param context this context
     */
    public void getFavorites(final Context context) {

        // Fetches this device's favorites; deviceId identifies whose list is returned.
        Log.i(LOGTAG, "Get Favorite");

        if (Utils.isNetworkOn(context)) {

            // Sends the same device context as getJSONAdvice except coordinates and weather mode.
            RequestParams params = new RequestParams();
            params.put("systemLocalization", Locale.getDefault().getLanguage());
            params.put("systemTimeZone", TimeZone.getDefault().getID());
            params.put("deviceId", new Prefs(context).getDeviceId());
            params.put("devicePlatform", Build.MODEL);
            params.put("pushId", new Prefs(context).getGCMRegId());
            params.put("osVersion", Build.VERSION.RELEASE);
            try {
                String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                // Same "-debug" stripping as in getJSONAdvice; a failed lookup only omits
                // appVersion.
                params.put("appVersion", version.replaceAll("-debug", ""));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // GET /v2/favorite, the same path setFavorite posts to.
            mAsyncClient.get(HOST_URL + VERSION_URL + FAVORITE_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    try {
                        // If the body is not valid JSON, the JSONObject constructor throws before
                        // the listener is called, and onComplete gets ERROR_TYPE_GETTING_DATA. A
                        // successful call does not call onComplete.
                        if (sOnFavoritesTakenListener != null)
                            sOnFavoritesTakenListener.onTaken(new JSONObject(response));
                    } catch (Exception e) {
                        // Any exception, including one thrown by the listener itself, ends here
                        // and is reported as ERROR_TYPE_GETTING_DATA.
                        e.printStackTrace();
                        if (AlertDialoger.sOnCompleteListener != null)
                            AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_GETTING_DATA);
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    if (content != null) {
                        Log.e(LOGTAG, content);
                    }
                    // HTTP failure reports ERROR_TYPE_CONNECTION and leaves the favorites listener
                    // uncalled.
                    if (AlertDialoger.sOnCompleteListener != null)
                        AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_CONNECTION);
                }
            });
        } else
        if (AlertDialoger.sOnCompleteListener != null)
            AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_NETWORK);
    }

    /**
     * This method get from server search by passed query result
     * @param context this context
     * @param search search phrase
     */
    public void searchWasher(final Context context, final String search) {

        // Full-text search for washes; the last stored position is sent so the server can relate
        // results to it.
        Log.i(LOGTAG, "Search washer");

        if (Utils.isNetworkOn(context)) {

            RequestParams params = new RequestParams();
            params.put("systemLocalization", Locale.getDefault().getLanguage());
            params.put("systemTimeZone", TimeZone.getDefault().getID());
            params.put("deviceId", new Prefs(context).getDeviceId());
            params.put("devicePlatform", Build.MODEL);
            // The phrase is sent as given, with no trimming.
            params.put("searchPhrase", search);
            params.put("pushId", new Prefs(context).getGCMRegId());
            params.put("osVersion", Build.VERSION.RELEASE);
            // lat and lon come from the last stored position, not from arguments, turned into text
            // with String.valueOf.
            Prefs prefs = new Prefs(context);
            params.put("lat", String.valueOf(prefs.getLastLat()));
            params.put("lon", String.valueOf(prefs.getLastLong()));
            try {
                String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                params.put("appVersion", version.replaceAll("-debug", ""));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // GET /v2/search; the raw body is logged before parsing.
            mAsyncClient.get(HOST_URL + VERSION_URL + SEARCH_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    Log.i(LOGTAG, response);
                    try {
                        // Handled as in getFavorites: a parse failure gives onComplete
                        // ERROR_TYPE_GETTING_DATA, and the listener is not called.
                        if (sOnSearchedWashesTakenListener != null)
                            sOnSearchedWashesTakenListener.onSearched(new JSONObject(response));
                    } catch (Exception e) {
                        // Covers parse errors and exceptions thrown from onSearched alike.
                        e.printStackTrace();
                        if (AlertDialoger.sOnCompleteListener != null)
                            AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_GETTING_DATA);
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    if (content != null) {
                        Log.e(LOGTAG, content);
                    }
                    // HTTP failure reports ERROR_TYPE_CONNECTION only; onSearched is not called.
                    if (AlertDialoger.sOnCompleteListener != null)
                        AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_CONNECTION);
                }
            });
        } else
        if (AlertDialoger.sOnCompleteListener != null)
            AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_NETWORK);
    }

    /**
     * This method get from server conversation data by passed comment id
     * @param context this context
     * @param commentId id of the comment the conversation belongs to
     */
    public void getConversation(final Context context, final String commentId) {

        // Fetches the thread of replies attached to one comment.
        Log.i(LOGTAG, "Set Favorite");

        if (Utils.isNetworkOn(context)) {

            RequestParams params = new RequestParams();
            params.put("systemLocalization", Locale.getDefault().getLanguage());
            params.put("systemTimeZone", TimeZone.getDefault().getID());
            params.put("deviceId", new Prefs(context).getDeviceId());
            params.put("devicePlatform", Build.MODEL);
            // commentId selects the thread; the other parameters are the shared device and locale
            // context.
            params.put("commentId", commentId);
            params.put("pushId", new Prefs(context).getGCMRegId());
            params.put("osVersion", Build.VERSION.RELEASE);
            // As in searchWasher, the position sent is the last one stored in preferences.
            Prefs prefs = new Prefs(context);
            params.put("lat", String.valueOf(prefs.getLastLat()));
            params.put("lon", String.valueOf(prefs.getLastLong()));
            try {
                String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                params.put("appVersion", version.replaceAll("-debug", ""));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // GET /v2/comment/conversation.
            mAsyncClient.get(HOST_URL + VERSION_URL + COMMENT_URL + CONVERSATION_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    try {
                        // A parse failure gives onComplete ERROR_TYPE_GETTING_DATA, and the
                        // listener is not called.
                        if (sOnConversationTakenListener != null)
                            sOnConversationTakenListener.onTaken(new JSONObject(response));
                    } catch (Exception e) {
                        // Parse errors and listener exceptions both lead to
                        // ERROR_TYPE_GETTING_DATA.
                        e.printStackTrace();
                        if (AlertDialoger.sOnCompleteListener != null)
                            AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_GETTING_DATA);
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    if (content != null) {
                        Log.e(LOGTAG, content);
                    }
                    // HTTP failure reports ERROR_TYPE_CONNECTION; the conversation listener is not
                    // called.
                    if (AlertDialoger.sOnCompleteListener != null)
                        AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_CONNECTION);
                }
            });
        } else
        if (AlertDialoger.sOnCompleteListener != null)
            AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_NETWORK);
    }


    /**
     * This method loads the name of the city
     * in which the device lies. The result is delivered asynchronously
     * to the city name listener.
     *
     * @param context this context
     */
    public void loadCityName(final Context context) {
        // Reverse-geocodes the last stored position rather than a passed one.
        Log.i(LOGTAG, "Load city name");

        // if network is on - request the geocoder by the last device's latitude and longitude.
        // If it succeeds, parse the JSON for the city name and pass it to the listener on the handler.
        // Otherwise AlertDialoger's onComplete gets ERROR_TYPE_NETWORK
        if (Utils.isNetworkOn(context)) {

            Prefs prefs = new Prefs(context);

            RequestParams params = new RequestParams();
            // The geocoder takes one "lat,lng" string, for example "55.75,37.61"; results are
            // requested in Russian.
            params.put("latlng", prefs.getLastLat() + "," + prefs.getLastLong());
            params.put("language", "ru");
            params.put("sensor", "true");

            mAsyncClient.get(GEOCODER_GOOGLE_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    JSONArray addressArray;
                    String cityName;
                    try {
                        JSONObject json = new JSONObject(response);
                        // Only the first result is read; if "results" is empty, getJSONObject(0)
                        // throws and the catch below shows the location error instead of calling
                        // onComplete.
                        addressArray = json.getJSONArray("results").getJSONObject(0)
                                .getJSONArray("address_components");
                        // An empty component list skips the listener and reports
                        // ERROR_TYPE_GETTING_DATA.
                        if (addressArray.length() > 0) {
                            cityName = null;
                            // The whole list is scanned without breaking, so when several
                            // components match "locality", the last one's long_name wins.
                            for (int i = 0; i != addressArray.length(); i++) {
                                if (addressArray.getJSONObject(i).getString("types").contains("locality")) {
                                    cityName = addressArray.getJSONObject(i).getString("long_name");
                                }
                            }
                            // Falls back to the short_name of an administrative_area_level_2
                            // component, again the last match; if neither kind is present,
                            // cityName stays null and the listener receives null.
                            if (cityName == null) {
                                for (int i = 0; i != addressArray.length(); i++) {
                                    if (addressArray.getJSONObject(i).getString("types").contains("administrative_area_level_2")) {
                                        cityName = addressArray.getJSONObject(i).getString("short_name");
                                    }
                                }
                            }
                            // Copied to a final local so the runnable below can capture it.
                            final String finalCityName = cityName;
                            Runnable onTaken = new Runnable() {
                                @Override
                                public void run() {
                                    if (sOnCityNameTakenListener != null)
                                        sOnCityNameTakenListener.onTaken(finalCityName);
                                }
                            };
                            // onComplete runs on the response thread first; the city listener runs
                            // later, when sHandler's thread handles the posted runnable.
                            if (AlertDialoger.sOnCompleteListener != null)
                                AlertDialoger.sOnCompleteListener.onComplete(ERROR_NOT_FOUND);
                            // The listener field is read when the runnable runs, not when it is
                            // posted.
                            sHandler.post(onTaken);
                        } else if (AlertDialoger.sOnCompleteListener != null)
                            AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_GETTING_DATA);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Every parse or lookup exception in this handler goes to the
                        // location-error dialog instead of onComplete.
                        AlertDialoger.showLocationTakenError(context);
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    if (content != null) {
                        Log.e(LOGTAG, content);
                    }
                    // HTTP failure reports ERROR_TYPE_CONNECTION; the city listener is not called.
                    if (AlertDialoger.sOnCompleteListener != null)
                        AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_CONNECTION);
                }
            });
        } else if (AlertDialoger.sOnCompleteListener != null)
            AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_NETWORK);
    }


    /**
     * This method take from google maps json data about locations among this coordinates
     *
     * @param context this context
     */
    public void getLocationData(final Context context, final LatLng latlng) {
        // Reverse-geocodes the given point into labelled address parts.
        Log.i(LOGTAG, "Get location data");
        if (Utils.isNetworkOn(context)) {
            // Created per call and filled inside the callback; the listener receives this same
            // list.
            final ArrayList<AbstractMap.SimpleEntry<String, String>> list = new ArrayList<AbstractMap.SimpleEntry<String, String>>();

            RequestParams params = new RequestParams();
            // Uses the passed LatLng instead of the stored position, formatted as "lat,lng".
            params.put("latlng", latlng.latitude + "," + latlng.longitude);
            params.put("language", "ru");
            params.put("sensor", "true");

            mAsyncClient.get(GEOCODER_GOOGLE_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    JSONArray addressArray;
                    try {
                        JSONObject json = new JSONObject(response);
                        // As in loadCityName, only the first result is used; an empty "results"
                        // array throws and ends in ERROR_TYPE_UNKNOWN.
                        addressArray = json.getJSONArray("results").getJSONObject(0)
                                .getJSONArray("address_components");
                        if (addressArray.length() > 0) {
                            // Each component is tested against four kinds independently, so one
                            // component whose types include two of them adds two entries; country
                            // uses long_name and the others short_name.
                            for (int i = 0; i != addressArray.length(); i++) {
                                if (addressArray.getJSONObject(i).getString("types").contains("street_number"))
                                    list.add(new AbstractMap.SimpleEntry<String, String>
                                            ("street_number", addressArray.getJSONObject(i).getString("short_name")));
                                if (addressArray.getJSONObject(i).getString("types").contains("route"))
                                    list.add(new AbstractMap.SimpleEntry<String, String>
                                            ("route", addressArray.getJSONObject(i).getString("short_name")));
                                if (addressArray.getJSONObject(i).getString("types").contains("administrative_area_level_2"))
                                    list.add(new AbstractMap.SimpleEntry<String, String>
                                            ("administrative_area_level_2", addressArray.getJSONObject(i).getString("short_name")));
                                if (addressArray.getJSONObject(i).getString("types").contains("country"))
                                    list.add(new AbstractMap.SimpleEntry<String, String>
                                            ("country", addressArray.getJSONObject(i).getString("long_name")));
                            }
                            // Reverses the collected order; components street_number "5", route
                            // "R", administrative_area_level_2 "A", country "C" become [country C,
                            // administrative_area_level_2 A, route R, street_number 5].
                            Collections.reverse(list);
                            // Here the listener runs before onComplete, directly on the response
                            // thread, and may receive an empty list if no component matched.
                            if (sOnLocationDataTakenListener != null)
                                sOnLocationDataTakenListener.onTaken(list);
                            if (AlertDialoger.sOnCompleteListener != null)
                                AlertDialoger.sOnCompleteListener.onComplete(ERROR_NOT_FOUND);
                        } /* If no address data - AlertDialoger's onComplete gets ERROR_TYPE_GETTING_DATA */
                        else if (AlertDialoger.sOnCompleteListener != null)
                            AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_GETTING_DATA);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception in parsing or in the listener reports ERROR_TYPE_UNKNOWN
                        // rather than the parse-failure code.
                        if (AlertDialoger.sOnCompleteListener != null)
                            AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_UNKNOWN);
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    if (content != null) {
                        Log.e(LOGTAG, content);
                    }
                    // HTTP failure reports ERROR_TYPE_CONNECTION; the location-data listener is
                    // not called.
                    if (AlertDialoger.sOnCompleteListener != null)
                        AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_CONNECTION);
                }
            });
        } else if (AlertDialoger.sOnCompleteListener != null)
            AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_NETWORK);
    }

    /**
     * This method take latlng from google maps json data
     * @param context this context
     * @param address address to geocode
     */
    public void getLatLngFromAddress(final Context context, final String address) {
        // Forward-geocodes a free-text address to coordinates; unlike the reverse lookups, no
        // language is requested.
        Log.i(LOGTAG, "Get location data");
        if (Utils.isNetworkOn(context)) {
            RequestParams params = new RequestParams();
            params.put("address", address);
            params.put("sensor", "true");

            mAsyncClient.get(GEOCODER_GOOGLE_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    JSONArray resultArray;
                    try {
                        JSONObject json = new JSONObject(response);
                        resultArray = json.getJSONArray("results");
                        // With zero results neither the listener nor onComplete is called, so the
                        // caller hears nothing for an address that matches nothing.
                        if (resultArray.length() > 0) {
                            // Reads results[0].geometry.location; a missing key throws into the
                            // catch.
                            JSONObject locationJson = resultArray.getJSONObject(0)
                                    .getJSONObject("geometry")
                                    .getJSONObject("location");
                            // The listener gets the first result's lat and lng as a LatLng before
                            // ERROR_NOT_FOUND is reported.
                            if (sOnLatLngTakenListener != null)
                                sOnLatLngTakenListener.onTaken(new LatLng(
                                        locationJson.getDouble("lat"),
                                        locationJson.getDouble("lng")));
                            if (AlertDialoger.sOnCompleteListener != null)
                                AlertDialoger.sOnCompleteListener.onComplete(ERROR_NOT_FOUND);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Parse errors and listener exceptions both report ERROR_TYPE_UNKNOWN.
                        if (AlertDialoger.sOnCompleteListener != null)
                            AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_UNKNOWN);

                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    if (content != null) {
                        Log.e(LOGTAG, content);
                    }
                    // HTTP failure reports ERROR_TYPE_CONNECTION; the LatLng listener is not
                    // called.
                    if (AlertDialoger.sOnCompleteListener != null)
                        AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_CONNECTION);
                }
            });

        } else if (AlertDialoger.sOnCompleteListener != null)
            AlertDialoger.sOnCompleteListener.onComplete(ERROR_TYPE_NETWORK);
    }

    /* *************************************** Main Internal Methods *************************************** */

    /**
     * Toaster operation error depending on type
     *
     * @param errorType get type depending on constants ERROR_TYPE_NETWORK, ERROR_TYPE_GETTING_DATA, ERROR_TYPE_UNKNOWN
     */
    protected static void toastError(final Context context, final int errorType) {
        // The toast is built inside a runnable posted to sHandler, so it appears on the thread
        // that constructed the most recent API, whatever thread reports the error.
        Runnable showToast = new Runnable() {
            public void run() {
                try {
                    // Each code is tested separately; ERROR_NOT_FOUND only logs, and a code
                    // outside the five constants shows nothing.
                    if (errorType == ERROR_NOT_FOUND)
                        Log.i(LOGTAG, "No errors");
                    // Missing connectivity gets a long toast; the other error codes get short
                    // ones.
                    if (errorType == ERROR_TYPE_NETWORK)
                        Toast.makeText(context, context.getResources().getString
                                (R.string.operation_failed_check_your_connection), Toast.LENGTH_LONG).show();
                    if (errorType == ERROR_TYPE_GETTING_DATA)
                        Toast.makeText(context, context.getResources().getString
                                (R.string.error_to_getting_data_try_again), Toast.LENGTH_SHORT).show();
                    if (errorType == ERROR_TYPE_UNKNOWN)
                        Toast.makeText(context, context.getResources().getString
                                (R.string.unknown_error_try_to_restart_app), Toast.LENGTH_SHORT).show();
                    if (errorType == ERROR_TYPE_CONNECTION)
                        Toast.makeText(context, context.getResources().getString
                                (R.string.cant_connect_to_service_try_to_restart_app), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    // A failure to build or show the toast is only printed, so it never reaches
                    // the caller.
                    e.printStackTrace();
                }

            }
        };
        // sHandler must be set, meaning an API has been constructed; otherwise this post throws
        // NullPointerException.
        sHandler.post(showToast);
    }


    /* *************************************** Listeners *************************************** */

    public void setOnCityNameTakenListener(OnCityNameTakenListener onCityNameTakenListener) {
        // Each setter writes a static field, so registering replaces the listener for every
        // instance, and passing null stops delivery of that result.
        sOnCityNameTakenListener = onCityNameTakenListener;
    }
    public void setOnAdviceTakenListener(OnAdviceTakenListener onAdviceTakenListener) {
        sOnAdviceTakenListener = onAdviceTakenListener;
    }
    public void setOnLatLngTakenListener(OnLatLngTakenListener onLatLngTakenListener) {
        sOnLatLngTakenListener = onLatLngTakenListener;
    }
    public void setOnLocationDataTakenListener(OnLocationDataTakenListener onLocationDataTakenListener) {
        sOnLocationDataTakenListener = onLocationDataTakenListener;
    }
    public void setOnReviewsTakenListener(OnReviewsTakenListener onReviewsTakenListener) {
        sOnReviewsTakenListener = onReviewsTakenListener;
    }
    public void setOnMyCommentTakenListener(OnMyCommentTakenListener onMyCommentTakenListener) {
        sOnMyCommentTakenListener = onMyCommentTakenListener;
    }
    public void setOnServicesTakenListener(OnServicesTakenListener onServicesTakenListener) {
        sOnServicesTakenListener = onServicesTakenListener;
    }
    public void setOnWasherServicedTakenListener(OnWasherServicedTakenListener onWasherServicedTakenListener) {
        sOnWasherServicedTakenListener = onWasherServicedTakenListener;
    }
    public void setOnPassCommentListener(OnPassCommentListener onPassCommentListener) {
        sOnPassCommentListener = onPassCommentListener;
    }
    public void setOnFavoritesTakenListener(OnFavoritesTakenListener onFavoritesTakenListener) {
        sOnFavoritesTakenListener = onFavoritesTakenListener;
    }
    public void setOnSearchedWashesTakenListener(OnSearchedWashesTakenListener onSearchedWashesTakenListener) {
        sOnSearchedWashesTakenListener = onSearchedWashesTakenListener;
    }
    public void setOnConversationTakenListener(OnConversationTakenListener onConversationTakenListener) {
        sOnConversationTakenListener = onConversationTakenListener;
    }



    /**
     * Called on sHandler's thread; cityName is null when neither a locality nor an
     * administrative_area_level_2 component was found.
     */
    public interface OnCityNameTakenListener {
        void onTaken(String cityName);
    }
    /**
     * advice is null when the body was not JSON or the HTTP request failed.
     */
    public interface OnAdviceTakenListener {
        void onTaken(JSONObject advice);
    }
    /**
     * Receives the first geocoding result's coordinates; not called when there are no results.
     */
    public interface OnLatLngTakenListener {
        void onTaken(LatLng cityLatLng);
    }
    /**
     * Entries are ordered broadest first after the reverse, and the list may be empty.
     */
    public interface OnLocationDataTakenListener {
        void onTaken(ArrayList<AbstractMap.SimpleEntry<String, String>> addressList);
    }
    /**
     * The object may carry "error": true, in which case a toast has already shown error_message.
     */
    public interface OnReviewsTakenListener {
        void onTaken(JSONObject reviews);
    }
    public interface OnMyCommentTakenListener {
        /**
         * comment is null when the check response could not be parsed.
         */
        void onTaken(JSONObject comment);
    }
    public interface OnServicesTakenListener {
        /**
         * services is null when the body could not be parsed.
         */
        void onTaken(JSONObject services);
    }
    public interface OnWasherServicedTakenListener {
        /**
         * washersServiced is null when the body could not be parsed.
         */
        void onTaken(JSONObject washersServiced);
    }
    public interface OnPassCommentListener {
        /**
         * response is the same object that getLastPostReviewResponse returns from then on.
         */
        void onPost(JSONObject response);
    }
    public interface OnFavoritesTakenListener {
        /**
         * Called only with a parsed object; parse failures go to onComplete instead.
         */
        void onTaken(JSONObject favorites);
    }
    public interface OnSearchedWashesTakenListener {
        /**
         * Called only with a parsed object; the raw body has already been logged.
         */
        void onSearched(JSONObject searchResult);
    }
    public interface OnConversationTakenListener {
        /**
         * Called only with a parsed object; parse failures go to onComplete instead.
         */
        void onTaken(JSONObject conversation);
    }
}
