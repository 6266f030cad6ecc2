/*
 * Starts the app from scratch under different conditions. With a known place it stores the
 * location, a device id, the push id and the city name, shows the city as the title, and shows the
 * change log on the first start only. With no network it only shows a toast and stores no city.
 * With a place the geocoder does not know, or with every location provider off, a location error
 * dialog offers to cancel, to choose a place on the map, or to retry. A last check makes sure
 * device ids stay distinct when devices share ANDROID_ID and MAC and differ only in phone id.
 */
package ru.quavirix.wannawash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.HashSet;
import java.util.Set;

import ru.quavirix.wannawash.library.DeviceUuidFactory;
import ru.quavirix.wannawash.library.Prefs;

/** The start, and what it does without network or without a place the geocoder knows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The screen a test currently holds, or null if it never started one. It is replaced whenever
     * a test starts the app again.
     */
    private Screen screen;

    @After
    public void close() {
        // A test that fails before starting the app leaves this null, so there is nothing to
        // close.
        if (screen != null) {
            screen.close();
        }
    }

    @Test
    public void startStoresThePlaceNamesTheCityAndOpensHome() throws Exception {
        screen = Screen.start(Screen.CITY_LAT, Screen.CITY_LON);
        Prefs prefs = new Prefs(Screen.context());
        // The push id is registered in the background, so it is polled for rather than read
        // straight away.
        screen.waitFor("the push id", () -> prefs.getGCMRegId() != null);

        // The stored coordinates may differ from the placed ones by up to 1e-4 degrees.
        assertEquals(Screen.CITY_LAT, prefs.getLastLat(), 1e-4);
        assertEquals(Screen.CITY_LON, prefs.getLastLong(), 1e-4);
        assertNotNull(prefs.getDeviceId());
        assertEquals("Новосибирск", screen.title());
        assertEquals("Новосибирск", prefs.getLastCityName());
        // The change log is found by its message; on this first start it must be there and
        // showing.
        AlertDialog changeLog = screen.dialog(R.string.change_log);
        assertTrue(changeLog.isShowing());

        // A second start of the same version shows no change log.
        changeLog.dismiss();
        // Screen.start resets ANDROID_ID and the cached statics but leaves shared preferences as
        // they are. Anything the first start saved is still there for the second.
        screen.close();
        screen = Screen.start(Screen.CITY_LAT, Screen.CITY_LON);
        assertNull(screen.dialog(R.string.change_log));
        assertEquals("Новосибирск", screen.title());
    }

    @Test
    public void withoutNetworkTheHomeOverlayOpensWithAToast() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) Screen.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the connection check sees no connection at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        screen = Screen.start(Screen.CITY_LAT, Screen.CITY_LON);

        assertEquals(screen.activity.getString(R.string.operation_failed_check_your_connection), ShadowToast.getTextOfLatestToast());
        // No city name is saved, since the start failed before any place was resolved.
        assertNull(new Prefs(Screen.context()).getLastCityName());
    }

    @Test
    public void aPlaceTheGeocoderDoesNotKnowShowsTheLocationErrorToCancelOrChooseAPlace() throws Exception {
        screen = unknownPlace();
        // Cancel leaves the app, there being no place to work from.
        screen.dialog(R.string.unable_to_get_location).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screen.idle();
        // Cancel finishes the activity, and the home overlay never appears.
        assertTrue(screen.activity.isFinishing());
        assertFalse(screen.shown("rlQuestionOverlay"));
        // Closed before the second start, since the field is about to be replaced.
        screen.close();

        // "Choose place" shows the map to pick one; its info window saves it and opens home there.
        screen = unknownPlace();
        screen.dialog(R.string.unable_to_get_location).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Choosing a place shows the map fragment and hides the sliding panel.
        screen.waitFor("the map", () -> screen.activity.mapFragment.getView().getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.activity.rlSlidingUpPanel.getVisibility());
        // A tap on the map picks a place. The stub geocoder's address for it shows up as the
        // snippet of the new marker.
        screen.activity.map.tapMap(new LatLng(54.7583, 83.1067));
        screen.waitFor("the place's marker", () -> screen.markerWithSnippet("Россия, Бердск, ул. Ленина, 5") != null);
        screen.activity.map.tapInfoWindow(screen.markerWithSnippet("Россия, Бердск, ул. Ленина, 5"));
        // Home opens only after the info window is tapped, with the title now the picked place's
        // city.
        screen.waitFor("home in the place's city", () -> screen.shown("rlQuestionOverlay") && screen.title().equals("Бердск"));
        assertEquals(54.7583, new Prefs(Screen.context()).getLastLat(), 1e-4);
    }

    /**
     * Repeats the setup steps of Screen.start with coordinates the geocoder cannot name. It waits
     * for the error dialog instead of home, since home never appears.
     */
    private static Screen unknownPlace() throws Exception {
        Screen.server();
        Screen.resetProcess();
        Screen.placeDevice(10.5, 10.5);
        return locationError();
    }

    /** Starts the app and waits for the location error dialog. */
    private static Screen locationError() throws Exception {
        // Starts with the default launch intent and waits for the error dialog, because the home
        // overlay does not come up in these cases.
        Screen screen = new Screen(Robolectric.buildActivity(WWActivity.class).setup());
        screen.waitFor("the location error", () -> screen.dialog(R.string.unable_to_get_location) != null);
        return screen;
    }

    @Test
    public void withoutALocationProviderTheErrorDialogRepeatsOnceOneIsOn() throws Exception {
        Screen.server();
        Screen.resetProcess();
        LocationManager locations = (LocationManager) Screen.context().getSystemService(Context.LOCATION_SERVICE);
        // Every provider is turned off and no location is placed, so the start cannot get any
        // location.
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setProviderEnabled(provider, false);
        }
        screen = locationError();

        // GPS is enabled and a location placed before pressing the positive button. The retry then
        // finds the city and opens home.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Screen.placeDevice(Screen.CITY_LAT, Screen.CITY_LON);
        screen.dialog(R.string.unable_to_get_location).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.waitFor("home in the city", () -> screen.shown("rlQuestionOverlay") && screen.title().equals("Новосибирск"));
    }

    @Test
    public void devicesThatDifferOnlyInTheirPhoneIdGetTheirOwnDeviceIds() throws Exception {
        // The same ANDROID_ID, as some firmware gives every device, and a MAC whose hash is negative.
        Set<String> ids = new HashSet<String>();
        // Two phone ids that differ only in the last digit.
        for (String phoneId : new String[]{"355000000000001", "355000000000002"}) {
            // resetProcess clears DeviceUuidFactory's cached uuid, so each pass derives the id
            // anew. The ANDROID_ID it sets is overwritten just below.
            Screen.resetProcess();
            // The same ANDROID_ID in both passes, so that value alone cannot tell the devices
            // apart.
            Settings.Secure.putString(Screen.context().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
            shadowOf((TelephonyManager) Screen.context().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(phoneId);
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            // The same MAC in both passes as well, leaving the phone id as the only difference.
            shadowOf(wifi).setMacAddress("00:1a:2b:3c:00:00");
            shadowOf((WifiManager) Screen.context().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
            // The stored device id is cleared so that the factory has to derive one instead of
            // reusing the earlier pass's id.
            new Prefs(Screen.context()).setDeviceId(null);
            new DeviceUuidFactory(Screen.context());
            ids.add(new Prefs(Screen.context()).getDeviceId());
        }
        // Two distinct ids in the set: the two phone ids led to two different device ids.
        assertEquals(2, ids.size());
    }
}
