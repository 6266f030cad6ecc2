package ru.quavirix.wannawash;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.quavirix.wannawash.library.DeviceUuidFactory;
import ru.quavirix.wannawash.stub.StubServer;
import ru.quavirix.wannawash.utils.view.AnimationManager;
import ru.quavirix.wannawash.utils.view.OverlayViewContainer;
import ru.quavirix.wannawash.utils.view.OverlaysManager;

/**
 * Drives WWActivity as a user would, under Robolectric, against the stub server: the device at a
 * place, a start the way Android starts the app, and waits for what the screen then shows.
 */
public class Screen {
    public static final double CITY_LAT = 55.0302, CITY_LON = 82.9204;

    public final ActivityController<WWActivity> controller;
    public final WWActivity activity;

    Screen(ActivityController<WWActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    public static StubServer server() throws Exception {
        return StubServer.start();
    }

    /** What the stub server answers a GET of the path. */
    public static String get(String path) throws Exception {
        java.net.URLConnection connection = new java.net.URL(System.getProperty("wannawash.host_url") + path).openConnection();
        try (java.io.InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts the device at a place, as its location provider reports it. */
    public static void placeDevice(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Starts the app as the launcher does, with the device at a place, and waits for the home screen. */
    public static Screen start(double lat, double lon) throws Exception {
        return start(lat, lon, new Intent(context(), WWActivity.class));
    }

    public static Screen start(double lat, double lon, Intent intent) throws Exception {
        server();
        resetProcess();
        placeDevice(lat, lon);
        Screen screen = new Screen(Robolectric.buildActivity(WWActivity.class, intent).setup());
        screen.waitFor("the home overlay", () -> screen.shown("rlQuestionOverlay"));
        return screen;
    }

    /** A new process holds none of the last one's statics; each test is another device. */
    static void resetProcess() throws Exception {
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
        Field uuid = DeviceUuidFactory.class.getDeclaredField("uuid");
        uuid.setAccessible(true);
        uuid.set(null, null);
        Field running = AnimationManager.class.getDeclaredField("isAnimationRunning");
        running.setAccessible(true);
        running.set(null, false);
    }

    public void close() {
        controller.pause().stop().destroy();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, and lets background work come in, until the condition holds (10 s at most). */
    public void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            try {
                if (!AnimationManager.isAnimationRunning() && condition.call()) {
                    return;
                }
            } catch (Exception notYet) {
                // a view or reply that is not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Asks whether to wash, and waits for the advice with its weather and washes. */
    public void showAdvice() throws Exception {
        clickButton(activity.getString(R.string.wash_or_not));
        waitForAdvice();
    }

    /** Waits for the advice with its weather and washes. */
    public void waitForAdvice() throws Exception {
        waitFor("the advice", () -> shown("llAdviceOverlay")
                && ((ViewGroup) activity.findViewById(R.id.tl_weather_list)).getChildCount() == 10
                && ((ViewGroup) activity.findViewById(R.id.tl_carwash_list)).getChildCount() == 2 * markerCount());
    }

    /** The washes' markers, without the device's own. */
    public int markerCount() {
        int count = 0;
        for (Marker marker : markers()) {
            count += marker.getTitle() != null ? 1 : 0;
        }
        return count;
    }

    /** Taps a wash's marker on the washes tab, and waits for its card. */
    public void openWasher(String name) throws Exception {
        activity.tabHost.setCurrentTab(1);
        idle();
        activity.map.tapMarker(marker(name));
        waitForWasher();
    }

    /** Waits for a car wash's card with its services. */
    public void waitForWasher() throws Exception {
        waitFor("the car wash", () -> shown("llWasherOverlay")
                && ((ViewGroup) activity.findViewById(R.id.ll_washer_services_list)).getChildCount() == 1);
    }

    /** Whether the overlay of that name is on the screen. */
    public boolean shown(String overlay) {
        return overlay(overlay).getVisibility() == View.VISIBLE;
    }

    public void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Clicks the drawer's or an overlay's button whose onClick names the method. */
    public void clickButton(String text) {
        for (View view : views(activity.findViewById(R.id.drawer_layout))) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)
                    && (view.getParent() == activity.llDrawer || isShownOverlayButton(view))) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private boolean isShownOverlayButton(View view) {
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /** The showing dialog of this activity whose message is that string, or null. */
    public AlertDialog dialog(int messageId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && activity.getString(messageId).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** The text of a view inside an overlay, as the app finds it there. */
    public String text(String overlay, int id) {
        return ((TextView) overlay(overlay).findViewById(id)).getText().toString();
    }

    /** The overlay of that name, by the kind of layout the app stored it as. */
    private static View overlay(String name) {
        OverlayViewContainer container = OverlaysManager.sOverlaysMap.get(name);
        return container.contains().equals(OverlayViewContainer.KEY_RL) ? container.getRl() : container.getLl();
    }

    /** Types into a field as a user does: it takes the focus first. */
    public void type(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
        idle();
    }

    public void back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    public int checked(int... ids) {
        int count = 0;
        for (int id : ids) {
            count += ((RadioButton) activity.findViewById(id)).isChecked() ? 1 : 0;
        }
        return count;
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public String title() {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    /** The texts of a list's rows, one line a row. */
    public static List<String> rows(ViewGroup list) {
        List<String> rows = new ArrayList<String>();
        for (View view : views(list)) {
            if (view != list && view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0
                    && ((ViewGroup) view).getChildAt(0) instanceof TextView) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View child = ((ViewGroup) view).getChildAt(i);
                    if (child instanceof TextView && child.getVisibility() == View.VISIBLE) {
                        row.append(row.length() > 0 ? " | " : "").append(((TextView) child).getText());
                    }
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    public static List<View> views(View root) {
        List<View> all = new ArrayList<View>();
        all.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                all.addAll(views(((ViewGroup) root).getChildAt(i)));
            }
        }
        return all;
    }

    public MenuItem menuItem(int id) {
        return activity.menuShell == null ? null : activity.menuShell.findItem(id);
    }

    public void selectMenuItem(int id) {
        MenuItem item = menuItem(id);
        if (item == null) {
            throw new AssertionError("no menu item " + activity.getResources().getResourceEntryName(id));
        }
        activity.onOptionsItemSelected(item);
        idle();
    }

    public List<Marker> markers() {
        return activity.map.getMarkers();
    }

    public Marker markerWithSnippet(String snippet) {
        for (Marker marker : markers()) {
            if (snippet.equals(marker.getSnippet())) {
                return marker;
            }
        }
        return null;
    }

    public Marker marker(String title) {
        for (Marker marker : markers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title + " among " + markers().size());
    }
}
