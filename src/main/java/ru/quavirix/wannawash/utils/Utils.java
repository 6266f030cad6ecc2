/*
 * Groups static helpers for the main activity: a connectivity check, a JPEG snapshot of the
 * ll_main view written to WWActivity.PATH_TO_SCREENSHOT, a lookup from weather code strings to
 * drawable ids, and a map from overlay names to OverlayViewContainer wrappers. The helpers share
 * no state, and each call builds fresh objects. initOverlays and makeScreenshot look views up in
 * an activity, so they only work once that activity's layout with these ids has been inflated.
 */
package ru.quavirix.wannawash.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import ru.quavirix.wannawash.R;
import ru.quavirix.wannawash.WWActivity;
import ru.quavirix.wannawash.utils.view.OverlayViewContainer;


public class Utils {

    /**
     * Returns true only when an active network is connected or connecting. Any exception thrown in
     * this block leaves the result false.
     */
    public static boolean isNetworkOn(Context context) {

        boolean ok = false;
        try{
            // A null service or a failed cast throws inside the try, so it is reported as no
            // network rather than crashing.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnectedOrConnecting()) {

                ok = true;
            }


        }catch(Exception e){}
        return ok;
    }

    /**
     * The context must be an Activity. The cast sits outside the try, so any other Context throws
     * ClassCastException to the caller, and so does a missing ll_main view, which fails when its
     * cache is enabled.
     */
    public static void makeScreenshot(Context context){
        View v = ((Activity) context).findViewById(R.id.ll_main);
        v.setDrawingCacheEnabled(true);
        // The bitmap is taken from the drawing cache while the cache is still enabled, because
        // turning the cache off on the next line discards the cached image.
        Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        try {
            File file = new File(WWActivity.PATH_TO_SCREENSHOT);
            FileOutputStream ostream = new FileOutputStream(file);
            // The image is JPEG at quality 50 on the 0 to 100 scale. The file at the fixed path is
            // overwritten on each call, and write errors are only printed.
            b.compress(Bitmap.CompressFormat.JPEG, 50, ostream);
            ostream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Keys run from "1" to "22" with "15" absent, so get("15"), get("23") or a padded key such as
     * "07" returns null, and callers must check the result before using it as a drawable id.
     */
    public static HashMap<String, Integer> initWeatherIconArray(){
        HashMap<String, Integer> weatherIcons = new HashMap<String, Integer>();
        weatherIcons.put("1", R.drawable.ic_weather_1);
        weatherIcons.put("2", R.drawable.ic_weather_2);
        weatherIcons.put("3", R.drawable.ic_weather_3);
        weatherIcons.put("4", R.drawable.ic_weather_4);
        weatherIcons.put("5", R.drawable.ic_weather_5);
        weatherIcons.put("6", R.drawable.ic_weather_6);
        weatherIcons.put("7", R.drawable.ic_weather_7);
        weatherIcons.put("8", R.drawable.ic_weather_8);
        weatherIcons.put("9", R.drawable.ic_weather_9);
        weatherIcons.put("10", R.drawable.ic_weather_10);
        weatherIcons.put("11", R.drawable.ic_weather_11);
        weatherIcons.put("12", R.drawable.ic_weather_12);
        weatherIcons.put("13", R.drawable.ic_weather_13);
        weatherIcons.put("14", R.drawable.ic_weather_14);
        weatherIcons.put("16", R.drawable.ic_weather_16);
        weatherIcons.put("17", R.drawable.ic_weather_17);
        weatherIcons.put("18", R.drawable.ic_weather_18);
        weatherIcons.put("19", R.drawable.ic_weather_19);
        weatherIcons.put("20", R.drawable.ic_weather_20);
        weatherIcons.put("21", R.drawable.ic_weather_21);
        weatherIcons.put("22", R.drawable.ic_weather_22);
        return weatherIcons;
    }

    /**
     * Each entry wraps one overlay layout under the name that AnalyticsManager.openOverlay later
     * looks up. Names starting with rl are stored via setRl and must be read with getRl, and the
     * others use setLl and getLl. A view missing from the current layout is stored as null, and a
     * view of another layout type throws ClassCastException here.
     */
    public static HashMap<String, OverlayViewContainer> initOverlays(Activity activity){
        HashMap<String, OverlayViewContainer> returnMap = new HashMap<String, OverlayViewContainer>();
        returnMap.put("rlQuestionOverlay", new OverlayViewContainer().setRl((RelativeLayout) activity.findViewById(R.id.rl_question_overlay)));
        returnMap.put("llAdviceOverlay", new OverlayViewContainer().setLl((LinearLayout) activity.findViewById(R.id.ll_advice_overlay)));
        returnMap.put("llWasherOverlay", new OverlayViewContainer().setLl((LinearLayout) activity.findViewById(R.id.ll_washer_overlay)));
        returnMap.put("llWriteReviewOverlay", new OverlayViewContainer().setLl((LinearLayout) activity.findViewById(R.id.ll_review_overlay)));
        returnMap.put("llReviewsOverlay", new OverlayViewContainer().setLl((LinearLayout) activity.findViewById(R.id.ll_reviews_overlay)));
        returnMap.put("llServicesOverlay", new OverlayViewContainer().setLl((LinearLayout) activity.findViewById(R.id.ll_services_overlay)));
        returnMap.put("llWashersServicedOverlay", new OverlayViewContainer().setLl((LinearLayout) activity.findViewById(R.id.ll_washers_serviced_overlay)));
        returnMap.put("llExtendedAdviceOverlay", new OverlayViewContainer().setLl((LinearLayout) activity.findViewById(R.id.ll_extended_advice_overlay)));
        returnMap.put("llWebOverlay", new OverlayViewContainer().setLl((LinearLayout) activity.findViewById(R.id.ll_web_overlay)));
        returnMap.put("llAppSettingsOverlay", new OverlayViewContainer().setLl((LinearLayout) activity.findViewById(R.id.ll_app_settings_overlay)));
        returnMap.put("llDetailInfoOverlay", new OverlayViewContainer().setLl((LinearLayout) activity.findViewById(R.id.ll_detail_info_overlay)));
        returnMap.put("rlReviewChatOverlay", new OverlayViewContainer().setRl((RelativeLayout) activity.findViewById(R.id.rl_review_chat_overlay)));
        returnMap.put("llCustomWashesOverlay", new OverlayViewContainer().setLl((LinearLayout) activity.findViewById(R.id.ll_custom_carwash_overlay)));

        return returnMap;
    }

}
