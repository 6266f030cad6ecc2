/*
 * Checks the advice overlay against the server's data. Each test starts with the device in the
 * city and the app on its home overlay. The tests cover the advice text, the weather and wash
 * rows, the marker icons, the way the tabs toggle the map and the share menu, and the two cases in
 * which no advice is requested at all.
 */
package ru.quavirix.wannawash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import ru.quavirix.wannawash.library.Prefs;

/** The advice, and the weather and washes tabs. */
@RunWith(RobolectricTestRunner.class)
public class AdviceTest extends CityTestBase {
    @Test
    public void adviceShowsWeatherWashesMarkersAndTheShareMenu() throws Exception {
        // Runs the app's advice request and waits until the overlay shows, so everything below
        // reads a filled screen.
        screen.showAdvice();

        assertEquals("Можно мыть машину: ближайшие дни без дождя и снега", screen.text(R.id.tv_advice));
        LinearLayout weather = (LinearLayout) screen.activity.findViewById(R.id.tl_weather_list);
        // rows gives each row as its texts joined with " | ", as the expected strings here show.
        List<String> days = Screen.rows(weather);
        assertEquals(5, days.size());
        // The first day ends with its night and day temperatures, -2° and 5°, in Celsius by
        // default.
        assertTrue(days.get(0), days.get(0).endsWith(" | -2° | 5°"));
        ImageView icon = (ImageView) weather.findViewById(R.id.iv_weather_icon);
        // The first weather row's icon must be built from the ic_weather_1 drawable.
        assertEquals(R.drawable.ic_weather_1, shadowOf(icon.getBackground()).getCreatedFromResId());

        // Status "1" washes come first, in reverse of the order the server gave them.
        assertEquals(Arrays.asList("Автомойка Блеск | улица Ватутина, 27", "Мойка Сибирь | Красный проспект, 10",
                        "Мойка на Вокзальной | Вокзальная магистраль, 2", "Чистый кузов | улица Гоголя, 15"),
                Screen.rows((LinearLayout) screen.activity.findViewById(R.id.tl_carwash_list)));
        // findViewById returns the first match in the list, so this is the first row's name, whose
        // orange color marks a first-group wash.
        TextView firstName = (TextView) screen.activity.findViewById(R.id.tl_carwash_list).findViewById(R.id.tv_name);
        assertEquals(screen.activity.getResources().getColor(R.color.base_text_orange), firstName.getCurrentTextColor());
        // The two washes listed first get yellow markers. The third and fourth get a red point and
        // a red marker.
        assertEquals(R.drawable.ic_yellow_marker, screen.marker("Автомойка Блеск").getIcon().getResourceId());
        assertEquals(R.drawable.ic_yellow_marker, screen.marker("Мойка Сибирь").getIcon().getResourceId());
        assertEquals(R.drawable.ic_red_point, screen.marker("Мойка на Вокзальной").getIcon().getResourceId());
        assertEquals(R.drawable.ic_red_marker, screen.marker("Чистый кузов").getIcon().getResourceId());
        // Index 4 is a fifth marker beyond the four washes, drawn with a blue point.
        assertEquals(R.drawable.ic_blue_point, screen.markers().get(4).getIcon().getResourceId());

        // The share item is offered while the weather tab is current.
        assertNotNull(screen.menuItem(R.id.action_sharing));
        // The outdated-version toast is the last toast shown during the advice request.
        assertEquals(screen.activity.getString(R.string.your_version_is_outdated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAStoredPlaceOrNetworkTheAdviceIsNotAsked() throws Exception {
        // With no stored location the button only shows a toast, and the app asks the location
        // client again.
        new Prefs(Screen.context()).setLocation(null);
        screen.clickButton(screen.activity.getString(R.string.wash_or_not));
        screen.waitFor("home again", () -> screen.shown("rlQuestionOverlay"));
        assertEquals(screen.activity.getString(R.string.you_have_not_location_please_wait_application),
                ShadowToast.getTextOfLatestToast());
        // The location client was asked again and stored the device's place.
        screen.waitFor("the place", () -> new Prefs(Screen.context()).isLocationExist());

        ConnectivityManager connectivity = (ConnectivityManager) Screen.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection, so the second attempt fails
        // before any advice is shown.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        screen.clickButton(screen.activity.getString(R.string.wash_or_not));
        screen.waitFor("home again", () -> screen.shown("rlQuestionOverlay"));
        assertEquals(screen.activity.getString(R.string.operation_failed_check_your_connection),
                ShadowToast.getTextOfLatestToast());
        // Neither attempt may leave the advice overlay open.
        assertFalse(screen.shown("llAdviceOverlay"));
    }

    @Test
    public void tabsHideOrShowTheMapAndFitTheMarkers() throws Exception {
        screen.showAdvice();
        View map = screen.activity.mapFragment.getView();
        // On the weather tab, index 0, the map is hidden but still laid out.
        assertEquals(View.INVISIBLE, map.getVisibility());

        // Tab 1 is the washes tab, which shows the map.
        screen.activity.tabHost.setCurrentTab(1);
        screen.waitFor("the washes tab", () -> map.getVisibility() == View.VISIBLE);
        TextView washesTab = (TextView) screen.activity.tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        TextView weatherTab = (TextView) screen.activity.tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        // The current tab's title uses base_text and the other tab's title uses base_text_light.
        assertEquals(screen.activity.getResources().getColor(R.color.base_text), washesTab.getCurrentTextColor());
        assertEquals(screen.activity.getResources().getColor(R.color.base_text_light), weatherTab.getCurrentTextColor());
        // The camera is fitted to the four washes' markers.
        assertEquals((54.9870 + 55.0410) / 2, screen.activity.map.getCameraPosition().target.latitude, 1e-6);
        assertEquals((82.8780 + 82.9350) / 2, screen.activity.map.getCameraPosition().target.longitude, 1e-6);
        // The share item is removed on the washes tab and comes back on the weather tab.
        assertNull(screen.menuItem(R.id.action_sharing));

        screen.activity.tabHost.setCurrentTab(0);
        screen.waitFor("the weather tab", () -> map.getVisibility() == View.INVISIBLE);
        assertEquals(screen.activity.getResources().getColor(R.color.base_text), weatherTab.getCurrentTextColor());
        assertNotNull(screen.menuItem(R.id.action_sharing));
    }
}
