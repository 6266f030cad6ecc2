/*
 * Each request is handled under one lock, so kept favorites, reviews, tokens and the id counter
 * change one request at a time. Query parameters are merged with the form body unless the body is
 * multipart. Paths under /oauth/ and /1.1/ go to the Twitter part, and the others are matched
 * exactly, with 404 for an unknown path. Any exception becomes a 500 carrying its text.
 */
package ru.quavirix.wannawash.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's servers, which can't be had here: the API (HOST_URL), the Google geocoder
 * and Twitter's OAuth and status endpoints, on a free port of 127.0.0.1. Every answer is worked out
 * from stubs/data.json and the request; favorites, reviews and tweets are kept while it runs.
 * start() points the app's settings at it.
 */
public class StubServer {
    private static final String[] WEEK_DAYS = {"Вс", "Пн", "Вт", "Ср", "Чт", "Пт", "Сб"};
    private static StubServer sServer;

    private final HttpServer mServer;
    private final JSONObject mData;
    private final List<JSONObject> mComments = new ArrayList<JSONObject>();
    private final Map<String, Set<String>> mFavorites = new HashMap<String, Set<String>>();
    private final Map<String, String[]> mRequestTokens = new HashMap<String, String[]>();
    private final Map<String, String> mAccessTokens = new HashMap<String, String>();
    private final List<String> mTweets = Collections.synchronizedList(new ArrayList<String>());
    private int mLastId = 1000;

    /** Starts the one server of this JVM, once, and points the app's settings at it. */
    public static synchronized StubServer start() throws IOException, JSONException {
        if (sServer == null) {
            sServer = new StubServer(new String(Files.readAllBytes(Paths.get("stubs", "data.json")), StandardCharsets.UTF_8));
            String base = "http://127.0.0.1:" + sServer.mServer.getAddress().getPort();
            System.setProperty("wannawash.host_url", base);
            System.setProperty("wannawash.geocoder_url", base + "/maps/api/geocode/json");
            System.setProperty("wannawash.twitter_url", base + "/");
        }
        return sServer;
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.mServer.stop(0);
            sServer = null;
        }
    }

    /** Each accepted status: its text, and the size of its picture when it had one. */
    public List<String> tweets() {
        return new ArrayList<String>(mTweets);
    }

    private StubServer(String data) throws IOException, JSONException {
        mData = new JSONObject(data);
        JSONArray comments = mData.getJSONArray("comments");
        for (int i = 0; i < comments.length(); i++) {
            mComments.add(comments.getJSONObject(i));
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e));
            }
        });
        mServer.start();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = read(exchange.getRequestBody());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        if (!contentType.startsWith("multipart/")) {
            params.putAll(form(new String(body, StandardCharsets.UTF_8)));
        }
        if (path.startsWith("/oauth/") || path.startsWith("/1.1/")) {
            twitter(exchange, path, params, contentType, body);
            return;
        }
        JSONObject answer;
        switch (path) {
            case "/maps/api/geocode/json": answer = geocode(params); break;
            case "/v2/action": answer = action(params); break;
            case "/v2/services": answer = services(params); break;
            case "/v2/carwashes": answer = washesServiced(params); break;
            case "/v2/comment": answer = reviews(params); break;
            case "/v2/comment/check": answer = myReview(params); break;
            case "/v2/comment/update": answer = postReview(params); break;
            case "/v2/comment/conversation": answer = conversation(params); break;
            case "/v2/favorite": answer = favorites(exchange.getRequestMethod(), params); break;
            case "/v2/search": answer = search(params); break;
            default:
                send(exchange, 404, "text/plain", "not found: " + path);
                return;
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }

    // ------------------------------------------------------------------ geocoder

    private JSONObject geocode(Map<String, String> params) throws JSONException {
        // Unlike Google's geocoder, no key is asked for and at most one result comes back. For
        // latlng it is the nearest place within geocoderKm, with its address components but no
        // geometry. For address it is the first place that has a component whose name contains the
        // text.
        JSONArray results = new JSONArray();
        JSONArray places = mData.getJSONArray("places");
        if (params.containsKey("latlng")) {
            String[] latLng = params.get("latlng").split(",");
            double lat = Double.parseDouble(latLng[0]), lng = Double.parseDouble(latLng[1]);
            JSONObject nearest = null;
            double nearestKm = mData.getDouble("geocoderKm");
            for (int i = 0; i < places.length(); i++) {
                double km = km(lat, lng, places.getJSONObject(i).getDouble("lat"), places.getJSONObject(i).getDouble("lng"));
                if (km <= nearestKm) {
                    nearest = places.getJSONObject(i);
                    nearestKm = km;
                }
            }
            if (nearest != null) {
                results.put(new JSONObject().put("address_components", nearest.getJSONArray("components")));
            }
        } else {
            String address = params.get("address").toLowerCase(Locale.ROOT).trim();
            for (int i = 0; i < places.length() && results.length() == 0; i++) {
                JSONObject place = places.getJSONObject(i);
                JSONArray components = place.getJSONArray("components");
                for (int k = 0; k < components.length(); k++) {
                    if (!address.isEmpty() && components.getJSONObject(k).getString("long_name").toLowerCase(Locale.ROOT).contains(address)) {
                        results.put(new JSONObject().put("address_components", components).put("geometry",
                                new JSONObject().put("location", new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng")))));
                        break;
                    }
                }
            }
        }
        return new JSONObject().put("results", results).put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS");
    }

    // ------------------------------------------------------------------ API

    private JSONObject action(Map<String, String> params) throws JSONException {
        boolean fahrenheit = "farenheit".equals(params.get("weatherMode"));
        JSONArray weather = mData.getJSONArray("weather");
        List<String> wetLabels = strings(mData.getJSONArray("wetLabels"));
        JSONArray forecasts = new JSONArray();
        boolean wetSoon = false;
        Calendar day = Calendar.getInstance();
        for (int i = 0; i < weather.length(); i++) {
            JSONObject w = weather.getJSONObject(i);
            wetSoon |= i < mData.getInt("soonDays") && wetLabels.contains(w.getString("weatherLabel"));
            forecasts.put(new JSONObject()
                    .put("weatherLabel", w.getString("weatherLabel"))
                    .put("weekDay", WEEK_DAYS[day.get(Calendar.DAY_OF_WEEK) - 1])
                    .put("nightTemperature", degrees(w.getInt("nightTemperature"), fahrenheit))
                    .put("dayTemperature", degrees(w.getInt("dayTemperature"), fahrenheit)));
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        JSONObject advice = mData.getJSONObject("advice");
        String version = params.containsKey("appVersion") ? params.get("appVersion") : "0";
        return new JSONObject()
                .put("advice", new JSONObject()
                        .put("adviceString", advice.getString(wetSoon ? "dontWash" : "wash"))
                        .put("adviceOffer", advice.getString("offer"))
                        .put("adviceReserve", advice.getString("reserve")))
                .put("weatherForecasts", forecasts)
                .put("carWashes", washes(near(params), params.get("deviceId"), null))
                .put("isAppVersionDeprecated", older(version, mData.getString("minVersion")) ? "1" : "0")
                .put("hasNewVersion", older(version, mData.getString("latestVersion")) ? "1" : "0");
    }

    private JSONObject services(Map<String, String> params) throws JSONException {
        Set<String> offered = new HashSet<String>();
        for (JSONObject wash : near(params)) {
            offered.addAll(serviceCosts(wash).keySet());
        }
        JSONArray results = new JSONArray();
        JSONArray services = mData.getJSONArray("services");
        for (int i = 0; i < services.length(); i++) {
            if (offered.contains(services.getJSONObject(i).getString("id"))) {
                results.put(services.getJSONObject(i));
            }
        }
        return new JSONObject().put("results", results);
    }

    private JSONObject washesServiced(Map<String, String> params) throws JSONException {
        List<String> ids = new ArrayList<String>();
        for (String id : params.get("servicesList").split(",")) {
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }
        List<JSONObject> serviced = new ArrayList<JSONObject>();
        for (JSONObject wash : near(params)) {
            if (!ids.isEmpty() && serviceCosts(wash).keySet().containsAll(ids)) {
                serviced.add(wash);
            }
        }
        return new JSONObject().put("carWashes", washes(serviced, params.get("deviceId"), ids));
    }

    private JSONObject reviews(Map<String, String> params) throws JSONException {
        JSONObject wash = wash(params.get("carWashId"));
        if (wash == null) {
            return new JSONObject().put("error", true).put("error_message", "Мойка не найдена");
        }
        JSONArray dictionary = new JSONArray();
        for (JSONObject comment : comments(wash.getString("carWashId"))) {
            dictionary.put(comment(comment, params.get("deviceId"), true));
        }
        return new JSONObject().put("error", false).put("rating", rating(wash)).put("Dictionary", dictionary);
    }

    private JSONObject myReview(Map<String, String> params) throws JSONException {
        JSONObject mine = myComment(params.get("carWashId"), params.get("deviceId"));
        return new JSONObject()
                .put("isCommented", mine == null ? 0 : 1)
                .put("userName", mine == null ? "" : mine.getString("author"))
                .put("commentary", mine == null ? "" : mine.getString("commentary"))
                .put("rating", mine == null ? 0 : mine.getInt("rating"));
    }

    /** Keeps the device's review of the wash; a wash with a reply answers a review it has not answered. */
    private JSONObject postReview(Map<String, String> params) throws JSONException {
        JSONObject wash = wash(params.get("carWashId"));
        if (wash == null) {
            return new JSONObject().put("error", true).put("error_message", "Мойка не найдена");
        }
        JSONObject mine = myComment(params.get("carWashId"), params.get("deviceId"));
        if (mine == null) {
            mine = new JSONObject().put("commentId", String.valueOf(++mLastId)).put("carWashId", params.get("carWashId"))
                    .put("deviceId", params.get("deviceId")).put("answers", new JSONArray());
            mComments.add(mine);
        }
        mine.put("author", params.get("author")).put("commentary", params.get("commentary"))
                .put("rating", Integer.parseInt(params.get("rating")));
        if (wash.has("reply") && mine.getJSONArray("answers").length() == 0) {
            mine.getJSONArray("answers").put(wash.getString("reply"));
        }
        return comment(mine, params.get("deviceId"), mine.getJSONArray("answers").length() > 0);
    }

    private JSONObject conversation(Map<String, String> params) throws JSONException {
        for (JSONObject comment : mComments) {
            if (comment.getString("commentId").equals(params.get("commentId"))) {
                JSONObject wash = wash(comment.getString("carWashId"));
                return new JSONObject()
                        .put("carWash", washes(Collections.singletonList(wash), params.get("deviceId"), null).get(0))
                        .put("comment", comment(comment, params.get("deviceId"), true));
            }
        }
        return new JSONObject().put("error", true).put("error_message", "Отзыв не найден");
    }

    private JSONObject favorites(String method, Map<String, String> params) throws JSONException {
        Set<String> favorites = mFavorites.get(params.get("deviceId"));
        if (favorites == null) {
            favorites = new HashSet<String>();
            mFavorites.put(params.get("deviceId"), favorites);
        }
        if (method.equals("POST")) {
            if (wash(params.get("carWashId")) == null) {
                return new JSONObject().put("error", true).put("error_message", "Мойка не найдена");
            }
            if ("1".equals(params.get("isFavorite"))) {
                favorites.add(params.get("carWashId"));
            } else {
                favorites.remove(params.get("carWashId"));
            }
            return new JSONObject().put("error", false);
        }
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject wash : all()) {
            if (favorites.contains(wash.getString("carWashId"))) {
                list.add(wash);
            }
        }
        return new JSONObject().put("carWashes", washes(list, params.get("deviceId"), null));
    }

    private JSONObject search(Map<String, String> params) throws JSONException {
        String phrase = params.containsKey("searchPhrase") ? params.get("searchPhrase").toLowerCase(Locale.ROOT).trim() : "";
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject wash : all()) {
            if (!phrase.isEmpty() && (wash.getString("name").toLowerCase(Locale.ROOT).contains(phrase)
                    || wash.getString("address").toLowerCase(Locale.ROOT).contains(phrase))) {
                found.add(wash);
            }
        }
        return new JSONObject().put("carWashes", washes(found, params.get("deviceId"), null));
    }

    // ------------------------------------------------------------------ washes and comments

    private List<JSONObject> all() throws JSONException {
        List<JSONObject> washes = new ArrayList<JSONObject>();
        JSONArray array = mData.getJSONArray("carWashes");
        for (int i = 0; i < array.length(); i++) {
            washes.add(array.getJSONObject(i));
        }
        return washes;
    }

    private JSONObject wash(String id) throws JSONException {
        for (JSONObject wash : all()) {
            if (wash.getString("carWashId").equals(id)) {
                return wash;
            }
        }
        return null;
    }

    /** The washes within nearKm of the request's lat and lon, nearest first. */
    private List<JSONObject> near(Map<String, String> params) throws JSONException {
        final double lat = Double.parseDouble(params.get("lat")), lon = Double.parseDouble(params.get("lon"));
        final Map<JSONObject, Double> distance = new HashMap<JSONObject, Double>();
        for (JSONObject wash : all()) {
            double km = km(lat, lon, wash.getDouble("latitude"), wash.getDouble("longitude"));
            if (km <= mData.getDouble("nearKm")) {
                distance.put(wash, km);
            }
        }
        List<JSONObject> near = new ArrayList<JSONObject>(distance.keySet());
        Collections.sort(near, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(distance.get(a), distance.get(b));
            }
        });
        return near;
    }

    private Map<String, JSONObject> serviceCosts(JSONObject wash) throws JSONException {
        Map<String, JSONObject> costs = new LinkedHashMap<String, JSONObject>();
        JSONArray services = wash.getJSONArray("services");
        for (int i = 0; i < services.length(); i++) {
            costs.put(services.getJSONObject(i).getString("id"), services.getJSONObject(i));
        }
        return costs;
    }

    /** The washes as the app reads them, with the sum of the asked services when there are some. */
    private JSONArray washes(List<JSONObject> washes, String deviceId, List<String> summedIds) throws JSONException {
        Set<String> favorites = mFavorites.containsKey(deviceId) ? mFavorites.get(deviceId) : Collections.<String>emptySet();
        JSONArray services = mData.getJSONArray("services");
        JSONArray array = new JSONArray();
        for (JSONObject wash : washes) {
            JSONObject out = new JSONObject();
            for (String key : new String[]{"carWashId", "name", "address", "latitude", "longitude", "status",
                    "city_name", "firstPhone", "secondPhone", "workMode"}) {
                out.put(key, wash.get(key));
            }
            if (wash.has("offer")) {
                out.put("offer", wash.getJSONObject("offer"));
            }
            out.put("isFavorite", favorites.contains(wash.getString("carWashId")) ? "1" : "0");
            out.put("commentsCount", comments(wash.getString("carWashId")).size());
            out.put("rating", rating(wash));
            JSONArray offered = new JSONArray();
            Map<String, JSONObject> costs = serviceCosts(wash);
            for (int i = 0; i < services.length(); i++) {
                JSONObject cost = costs.get(services.getJSONObject(i).getString("id"));
                if (cost != null) {
                    JSONObject service = new JSONObject().put("title", services.getJSONObject(i).getString("title"));
                    if (cost.has("cost")) {
                        service.put("cost", cost.getInt("cost") + " руб.");
                    }
                    if (cost.has("description")) {
                        service.put("description", cost.getString("description"));
                    }
                    if (cost.has("extendedCost")) {
                        service.put("extendedCost", cost.getString("extendedCost") + " руб.");
                    }
                    offered.put(service);
                }
            }
            out.put("services", offered);
            if (summedIds != null) {
                int sum = 0;
                for (String id : summedIds) {
                    sum += costs.get(id).optInt("cost");
                }
                out.put("servicesSum", sum + " руб.");
            }
            array.put(out);
        }
        return array;
    }

    private List<JSONObject> comments(String carWashId) throws JSONException {
        List<JSONObject> comments = new ArrayList<JSONObject>();
        for (JSONObject comment : mComments) {
            if (comment.getString("carWashId").equals(carWashId)) {
                comments.add(comment);
            }
        }
        return comments;
    }

    private JSONObject myComment(String carWashId, String deviceId) throws JSONException {
        for (JSONObject comment : comments(carWashId)) {
            if (comment.getString("deviceId").equals(deviceId)) {
                return comment;
            }
        }
        return null;
    }

    private int rating(JSONObject wash) throws JSONException {
        List<JSONObject> comments = comments(wash.getString("carWashId"));
        int sum = 0;
        for (JSONObject comment : comments) {
            sum += comment.getInt("rating");
        }
        return comments.isEmpty() ? 0 : Math.round((float) sum / comments.size());
    }

    /** A review as the app reads it; its chat is the review and the wash's answers. */
    private JSONObject comment(JSONObject comment, String deviceId, boolean withChat) throws JSONException {
        JSONObject out = new JSONObject()
                .put("commentId", comment.getString("commentId"))
                .put("author", comment.getString("author"))
                .put("commentary", comment.getString("commentary"))
                .put("rating", comment.getInt("rating"))
                .put("isAuthor", comment.getString("deviceId").equals(deviceId) ? "1" : "0");
        if (withChat) {
            String washName = wash(comment.getString("carWashId")).getString("name");
            JSONArray chat = new JSONArray().put(new JSONObject().put("author", comment.getString("author"))
                    .put("commentary", comment.getString("commentary")).put("isAnswer", "0"));
            JSONArray answers = comment.getJSONArray("answers");
            for (int i = 0; i < answers.length(); i++) {
                chat.put(new JSONObject().put("author", washName).put("commentary", answers.getString(i)).put("isAnswer", "1"));
            }
            out.put("chat", chat);
        }
        return out;
    }

    // ------------------------------------------------------------------ Twitter

    private void twitter(HttpExchange exchange, String path, Map<String, String> params, String contentType,
                         byte[] body) throws IOException {
        // OAuth parameters come in the Authorization header or with the form's own.
        Map<String, String> oauth = new HashMap<String, String>(params);
        oauth.putAll(oauthHeader(exchange.getRequestHeaders().getFirst("Authorization")));
        String token = oauth.get("oauth_token");
        // Twitter verifies the signature, timestamp and nonce of every signed OAuth call, but none
        // of them is checked here. A request token goes to any request that has a consumer key,
        // whatever its value.
        if (path.equals("/oauth/request_token") && oauth.containsKey("oauth_consumer_key")) {
            String requestToken = "request-" + (++mLastId);
            mRequestTokens.put(requestToken, new String[]{oauth.get("oauth_callback"), null});
            send(exchange, 200, "text/plain", "oauth_token=" + requestToken + "&oauth_token_secret=secret-" + requestToken
                    + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authorize") && mRequestTokens.containsKey(params.get("oauth_token"))) {
            // The user allows the app at once: the browser goes on to the app's callback.
            String[] request = mRequestTokens.get(params.get("oauth_token"));
            request[1] = "verifier-" + (++mLastId);
            exchange.getResponseHeaders().set("Location", request[0] + "?oauth_token=" + params.get("oauth_token")
                    + "&oauth_verifier=" + request[1]);
            send(exchange, 302, "text/plain", "");
        } else if (path.equals("/oauth/access_token") && mRequestTokens.containsKey(token)
                && mRequestTokens.get(token)[1] != null && mRequestTokens.get(token)[1].equals(oauth.get("oauth_verifier"))) {
            mRequestTokens.remove(token);
            String accessToken = "access-" + (++mLastId);
            mAccessTokens.put(accessToken, "user-" + mLastId);
            send(exchange, 200, "text/plain", "oauth_token=" + accessToken + "&oauth_token_secret=secret-" + accessToken
                    + "&user_id=" + mLastId + "&screen_name=" + mAccessTokens.get(accessToken));
        } else if (path.startsWith("/1.1/statuses/update") && mAccessTokens.containsKey(token)) {
            // Only the access token is checked. Twitter would also verify the signature, limit the
            // status length and refuse a status that repeats the account's last one, while here
            // every status is accepted and kept. The path prefix also lets update_with_media.json
            // through, which is where a media[] part can arrive.
            String status = params.get("status");
            int picture = -1;
            if (contentType.startsWith("multipart/")) {
                Map<String, byte[]> parts = multipart(contentType, body);
                status = new String(parts.get("status"), StandardCharsets.UTF_8);
                picture = parts.containsKey("media[]") ? parts.get("media[]").length : -1;
            }
            String tweet = status + (picture < 0 ? "" : " [picture " + picture + " bytes]");
            mTweets.add(tweet);
            System.out.println("stub twitter: " + mAccessTokens.get(token) + " tweeted: " + tweet);
            String date = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(new java.util.Date());
            // Only a few of a real tweet's fields are returned. The user object always has id 1,
            // whatever user_id was given with the access token.
            send(exchange, 200, "application/json; charset=utf-8", "{\"id\":" + (++mLastId) + ",\"id_str\":\"" + mLastId
                    + "\",\"created_at\":\"" + date + "\",\"text\":" + JSONObject.quote(status) + ",\"user\":{\"id\":1,\"name\":\""
                    + mAccessTokens.get(token) + "\",\"screen_name\":\"" + mAccessTokens.get(token) + "\",\"created_at\":\"" + date + "\"}}");
        } else {
            // Any request that fits none of the branches above gets this 401 with code 89, even a
            // path Twitter would answer with not found.
            send(exchange, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
        }
    }

    private static Map<String, String> oauthHeader(String header) {
        Map<String, String> oauth = new HashMap<String, String>();
        if (header != null && header.startsWith("OAuth ")) {
            for (String pair : header.substring(6).split(",")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2) {
                    oauth.put(kv[0], decode(kv[1].replace("\"", "")));
                }
            }
        }
        return oauth;
    }

    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int next = indexOf(body, boundary, start + boundary.length);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            int nameAt = headers.indexOf("name=\"") + 6;
            byte[] content = new byte[next - 2 - (headersEnd + 4)];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            parts.put(headers.substring(nameAt, headers.indexOf('"', nameAt)), content);
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int k = 0; k < pattern.length; k++) {
                if (data[i + k] != pattern[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ helpers

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static String degrees(int celsius, boolean fahrenheit) {
        return String.valueOf(fahrenheit ? Math.round(celsius * 9 / 5.0 + 32) : celsius);
    }

    /** True when version a is before version b, part by part: 1.0 before 1.1, 1.9 before 1.10. */
    private static boolean older(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) {
                return p < q;
            }
        }
        return false;
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<String, String>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        return params;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
