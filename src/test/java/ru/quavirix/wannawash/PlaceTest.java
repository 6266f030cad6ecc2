/*
 * Covers choosing a place on the map, by typed city or by tap, and returning to the device's
 * current location. Each path is checked through the stored preferences and the city shown in the
 * title.
 */
package ru.quavirix.wannawash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.quavirix.wannawash.library.Prefs;

/** Changing the place, and going back to the current location. */
@RunWith(RobolectricTestRunner.class)
public class PlaceTest extends CityTestBase {
    /**
     * Reads the same preferences that the app writes, so the tests can check the stored place.
     */
    private final Prefs prefs = new Prefs(Screen.context());

    @Test
    public void aCityTypedOrAMapTapGivesAPlaceWhoseInfoWindowSavesIt() throws Exception {
        screen.clickButton(screen.activity.getString(R.string.choose_place));
        screen.waitFor("the map", () -> screen.activity.mapFragment.getView().getVisibility() == View.VISIBLE);
        // While a place is being chosen, the sliding panel is gone and the map starts at zoom 12.
        assertEquals(View.GONE, screen.activity.rlSlidingUpPanel.getVisibility());
        assertEquals(12, screen.activity.map.getCameraPosition().zoom, 0);

        // A city typed in the search menu: the map moves there, once the user has stopped typing.
        SearchView search = (SearchView) MenuItemCompat.getActionView(screen.menuItem(R.id.action_search));
        assertEquals(screen.activity.getString(R.string.write_your_city), search.getQueryHint().toString());
        search.setQuery("Бердск", false);
        // The city marker is found by its address snippet once the typed search has run.
        screen.waitFor("the city's marker", () -> screen.markerWithSnippet("Россия, Бердск, ул. Ленина, 5") != null);
        // The camera moves to the city, at latitude 54.7583.
        assertEquals(54.7583, screen.activity.map.getCameraPosition().target.latitude, 1e-6);

        // A tap on the map: the address the geocoder gives.
        screen.activity.map.tapMap(new LatLng(54.9710, 82.6810));
        screen.waitFor("the tapped place", () -> screen.markerWithSnippet("Россия, Новосибирский р-н, Садовая ул.") != null);
        // A tapped place gets a gray point marker carrying the geocoder's address.
        assertEquals(R.drawable.ic_gray_point, screen.markerWithSnippet("Россия, Новосибирский р-н, Садовая ул.").getIcon().getResourceId());

        // Tapping the info window saves the place at once and shows a dialog about keeping it
        // until next time.
        screen.activity.map.tapInfoWindow(screen.markerWithSnippet("Россия, Новосибирский р-н, Садовая ул."));
        assertNotNull(screen.dialog(R.string.do_you_want_to_save_custom_place_until_the_next_time_));
        assertTrue(prefs.isCustomPlaceExist());
        // The stored latitude is the tapped one, 54.9710.
        assertEquals(54.9710, prefs.getLastLat(), 1e-4);
        // The app reloads for the new place, and the title becomes its district.
        screen.waitFor("the new city", () -> screen.shown("rlQuestionOverlay") && screen.title().equals("Новосибирский р-н"));
    }

    @Test
    public void currentLocationDropsTheCustomPlaceAndReloadsTheCity() throws Exception {
        // Starts from a custom place, with the device in another city.
        prefs.setCustomPlace(true);
        Screen.placeDevice(54.7590, 83.1080);
        screen.clickButton(screen.activity.getString(R.string.current_location));
        screen.waitFor("the city", () -> screen.title().equals("Бердск"));
        // Current location clears the custom flag and stores the device's own coordinates.
        assertFalse(prefs.isCustomPlaceExist());
        assertEquals(54.7590, prefs.getLastLat(), 1e-4);
        assertEquals(83.1080, prefs.getLastLong(), 1e-4);
    }
}
