/*
 * Drives the drawer's pages from the city's home overlay. The tests cover the Fahrenheit setting
 * and its effect on the next advice, the offer and encyclopedia pages in the shared web overlay,
 * and the rate item, which sends the user to the store.
 */
package ru.quavirix.wannawash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.quavirix.wannawash.library.Prefs;

/** Settings, the offer and encyclopedia pages, and rating the app. */
@RunWith(RobolectricTestRunner.class)
public class DrawerPagesTest extends CityTestBase {
    @Test
    public void theFahrenheitBoxIsStoredAndTheAdviceAsksForFahrenheit() throws Exception {
        screen.clickButton(screen.activity.getString(R.string.settings));
        screen.waitFor("the settings", () -> screen.shown("llAppSettingsOverlay"));
        assertEquals(screen.activity.getString(R.string.settings), screen.title());
        CheckBox fahrenheit = (CheckBox) screen.activity.findViewById(R.id.cb_fahrenheit_degrees);
        // The box stores its value as soon as it is clicked; no save step is needed.
        fahrenheit.performClick();
        assertTrue(new Prefs(Screen.context()).getFahrenheitDegrees());

        screen.back();
        screen.waitFor("home", () -> screen.shown("rlQuestionOverlay"));
        // The advice is fetched after the setting changed, so it uses Fahrenheit: -2 °C gives -2 ×
        // 9/5 + 32 = 28.4, shown as 28, and 5 °C gives 41.
        screen.showAdvice();
        // -2 °C at night and 5 °C by day.
        assertTrue(Screen.rows((LinearLayout) screen.activity.findViewById(R.id.tl_weather_list)).get(0).endsWith(" | 28° | 41°"));
    }

    @Test
    public void offerAndEncyclopediaOpenInTheWebOverlayAndBackClosesIt() throws Exception {
        WebView page = (WebView) screen.activity.findViewById(R.id.wv_page);
        screen.clickButton(screen.activity.getString(R.string.public_offer));
        screen.waitFor("the offer", () -> screen.shown("llWebOverlay"));
        // Both pages use the same web view, so the last loaded URL tells which page opened.
        assertEquals("http://carcare.example/offerta_apps.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(screen.activity.getString(R.string.public_offer), screen.title());

        screen.back();
        screen.waitFor("the page closed", () -> !screen.shown("llWebOverlay"));
        // Closing the overlay loads about:blank into the web view and puts the city back as the
        // title.
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
        assertEquals("Новосибирск", screen.title());

        screen.clickButton(screen.activity.getString(R.string.encyclopedia));
        screen.waitFor("the encyclopedia", () -> screen.shown("llWebOverlay"));
        assertEquals("https://wiki.carcare.example/", shadowOf(page).getLastLoadedUrl());
        assertEquals(screen.activity.getString(R.string.encyclopedia), screen.title());
    }

    @Test
    public void rateAppOpensTheStorePage() throws Exception {
        screen.clickButton(screen.activity.getString(R.string.rate_app));
        // Rating only starts an activity, so the test reads the intent that was queued instead of
        // an overlay.
        Intent store = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // A view intent on the store URI for the app's own package.
        assertEquals("market://details?id=ru.quavirix.wannawash", store.getDataString());
    }
}
