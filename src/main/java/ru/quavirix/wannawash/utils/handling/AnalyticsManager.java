/*
 * Reports screen views and UI events to Google Analytics through the EasyTracker of the instance
 * returned by WWActivity.getInstance(), which must be non-null whenever any method runs.
 * openOverlay turns an overlay view into a screen name by comparing it with the views stored in
 * OverlaysManager.sOverlaysMap, so that map must already hold every key it reads. The other
 * methods each send one event with category ui_action_android, a fixed action per method, the
 * caller's string as label and no value.
 */
package ru.quavirix.wannawash.utils.handling;

import android.util.Log;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import ru.quavirix.wannawash.WWActivity;
import ru.quavirix.wannawash.utils.view.OverlaysManager;

public class AnalyticsManager {

    private static final String LOGTAG = "AnalyticsManager";

    /**
     * Views are matched by reference, not by equality. The entries are tested in order and only
     * the first hit is reported, and a view that matches none sends nothing. Each test calls get
     * on a fixed key, so if a key tested before the match is absent from sOverlaysMap, that call
     * throws NullPointerException.
     */
    public static void openOverlay(View view){
        WWActivity wwActivity = WWActivity.getInstance();

        EasyTracker easyTracker = EasyTracker.getInstance(wwActivity);

        if (OverlaysManager.sOverlaysMap.get("rlQuestionOverlay").getRl() == view) {
            Log.i(LOGTAG, "Home Screen");
            // &cd is the screen-name field. set stores it on the tracker so that the app-view hit
            // sent next carries it, and every branch repeats these two steps with a different
            // name.
            easyTracker.set("&cd", "Home Screen");
            easyTracker.send(MapBuilder.createAppView().build());

        } else
        if (OverlaysManager.sOverlaysMap.get("llAdviceOverlay").getLl() == view) {
            Log.i(LOGTAG, "Advice Screen");
            easyTracker.set("&cd", "Advice Screen");
            easyTracker.send(MapBuilder.createAppView().build());

        } else
        if (OverlaysManager.sOverlaysMap.get("llWasherOverlay").getLl() == view) {
            Log.i(LOGTAG, "Washer Screen");
            easyTracker.set("&cd", "Washer Screen");
            easyTracker.send(MapBuilder.createAppView().build());

        } else
        if (OverlaysManager.sOverlaysMap.get("llWriteReviewOverlay").getLl() == view) {
            Log.i(LOGTAG, "Write_Review Screen");
            easyTracker.set("&cd", "Write_Review Screen");
            easyTracker.send(MapBuilder.createAppView().build());

        } else
        if (OverlaysManager.sOverlaysMap.get("llReviewsOverlay").getLl() == view) {
            Log.i(LOGTAG, "Reviews Screen");
            easyTracker.set("&cd", "Reviews Screen");
            easyTracker.send(MapBuilder.createAppView().build());

        } else
        if (OverlaysManager.sOverlaysMap.get("llServicesOverlay").getLl() == view) {
            Log.i(LOGTAG, "Choose_Services Screen");
            easyTracker.set("&cd", "Choose_Services Screen");
            easyTracker.send(MapBuilder.createAppView().build());

        } else
        if (OverlaysManager.sOverlaysMap.get("llWashersServicedOverlay").getLl() == view) {
            Log.i(LOGTAG, "Serviced_Washers Screen");
            easyTracker.set("&cd", "Serviced_Washers Screen");
            easyTracker.send(MapBuilder.createAppView().build());

        } else
        if (OverlaysManager.sOverlaysMap.get("llExtendedAdviceOverlay").getLl() == view) {
            Log.i(LOGTAG, "Extended_Advice Screen");
            easyTracker.set("&cd", "Extended_Advice Screen");
            easyTracker.send(MapBuilder.createAppView().build());

        } else
        if (OverlaysManager.sOverlaysMap.get("llWebOverlay").getLl() == view) {
            Log.i(LOGTAG, "Web Screen");
            easyTracker.set("&cd", "Web Screen");
            easyTracker.send(MapBuilder.createAppView().build());

        } else
        if (OverlaysManager.sOverlaysMap.get("llAppSettingsOverlay").getLl() == view) {
            Log.i(LOGTAG, "Settings Screen");
            easyTracker.set("&cd", "Settings Screen");
            easyTracker.send(MapBuilder.createAppView().build());

        } else
        if (OverlaysManager.sOverlaysMap.get("llDetailInfoOverlay").getLl() == view) {
            Log.i(LOGTAG, "Detail_Info Screen");
            easyTracker.set("&cd", "Detail_Info Screen");
            easyTracker.send(MapBuilder.createAppView().build());

        } else
        if (OverlaysManager.sOverlaysMap.get("rlReviewChatOverlay").getRl() == view) {
            Log.i(LOGTAG, "Review_Chat Screen");
            easyTracker.set("&cd", "Review_Chat Screen");
            easyTracker.send(MapBuilder.createAppView().build());

        } else
        if (OverlaysManager.sOverlaysMap.get("llCustomWashesOverlay").getLl() == view) {
            Log.i(LOGTAG, "Custom_Washes Screen");
            easyTracker.set("&cd", "Custom_Washes Screen");
            easyTracker.send(MapBuilder.createAppView().build());

        }

    }

    /**
     * For example, buttonPress("share") yields category ui_action_android, action button_press,
     * label share and a null value.
     */
    public static void buttonPress(String action){
        EasyTracker easyTracker = EasyTracker.getInstance(WWActivity.getInstance());
        easyTracker.send(MapBuilder.createEvent(
                "ui_action_android",
                "button_press",
                action,
                null)
                .build());
    }

    /**
     * This has the same event shape as buttonPress and differs only in the action name
     * navigation_item_press.
     */
    public static void navigationItemPress(String action){
        EasyTracker easyTracker = EasyTracker.getInstance(WWActivity.getInstance());
        easyTracker.send(MapBuilder.createEvent(
                "ui_action_android",
                "navigation_item_press",
                action,
                null)
                .build());
    }

    /**
     * ListenersManager passes "weather tab" or "washers tab" as the label for this tab_press
     * event.
     */
    public static void tabPress(String action){
        EasyTracker easyTracker = EasyTracker.getInstance(WWActivity.getInstance());
        easyTracker.send(MapBuilder.createEvent(
                "ui_action_android",
                "tab_press",
                action,
                null)
                .build());
    }

    /**
     * ListenersManager's marker listener sends the label "washer marker" once for each matched
     * marker.
     */
    public static void mapMarkerPress(String action){
        EasyTracker easyTracker = EasyTracker.getInstance(WWActivity.getInstance());
        easyTracker.send(MapBuilder.createEvent(
                "ui_action_android",
                "map_marker_press",
                action,
                null)
                .build());
    }

    /**
     * The action sent is main_menu_item_press, which does not match the method's own name.
     */
    public static void frontButtonMenuPress(String action){
        EasyTracker easyTracker = EasyTracker.getInstance(WWActivity.getInstance());
        easyTracker.send(MapBuilder.createEvent(
                "ui_action_android",
                "main_menu_item_press",
                action,
                null)
                .build());
    }

    /**
     * The flag is joined into the label as text, so expanding sends the label "expanded: true" and
     * collapsing sends "expanded: false".
     */
    public static void panelScroll(boolean expanded){
        EasyTracker easyTracker = EasyTracker.getInstance(WWActivity.getInstance());
        easyTracker.send(MapBuilder.createEvent(
                "ui_action_android",
                "panel_scroll",
                "expanded: "+expanded,
                null)
                .build());
    }

    /**
     * The user's query text is sent unchanged as the label.
     */
    public static void search(String query){
        EasyTracker easyTracker = EasyTracker.getInstance(WWActivity.getInstance());
        easyTracker.send(MapBuilder.createEvent(
                "ui_action_android",
                "search",
                query,
                null)
                .build());
    }



}
