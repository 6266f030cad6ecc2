/*
 * Tests the extended advice overlay from two starting points, near washes with offers and away
 * from them. These tests do not use the shared city base class because each one starts the app at
 * its own coordinates, and close shuts down whichever screen the test started.
 */
package ru.quavirix.wannawash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** The offer text whose links open the web overlay, and the best offers or the reserve. */
@RunWith(RobolectricTestRunner.class)
public class ExtendedAdviceTest {
    /**
     * Each test assigns this by starting the app itself.
     */
    private Screen screen;

    @After
    public void close() {
        screen.close();
    }

    /**
     * Asks for the advice, opens the extended advice, and waits until the offers list holds its
     * single container, whose children are the rows.
     */
    private ViewGroup openExtendedAdvice() throws Exception {
        screen.showAdvice();
        screen.clickButton(screen.activity.getString(R.string.extended_advice));
        ViewGroup offers = (ViewGroup) screen.activity.findViewById(R.id.ll_best_ofers_list);
        screen.waitFor("the offers", () -> screen.shown("llExtendedAdviceOverlay") && offers.getChildCount() == 1);
        return offers;
    }

    @Test
    public void offersOfTheWashesNearAndALinkOpensInTheWebOverlay() throws Exception {
        screen = Screen.start(Screen.CITY_LAT, Screen.CITY_LON);
        ViewGroup offers = openExtendedAdvice();
        assertEquals(Arrays.asList("Скидка 20% ночью | Мойка Сибирь", "Третья мойка бесплатно | Автомойка Блеск"),
                Screen.rows(offers));

        TextView offer = (TextView) screen.activity.findViewById(R.id.tv_offer);
        assertEquals("Пока сухо, загляните на мойки с акциями поблизости.", offer.getText().toString());
        // The offer text carries clickable spans, and the first one leads to the encyclopedia page
        // for offers.
        ClickableSpan[] links = ((Spanned) offer.getText()).getSpans(0, offer.length(), ClickableSpan.class);
        links[0].onClick(offer);
        screen.waitFor("the web page", () -> screen.shown("llWebOverlay"));
        WebView page = (WebView) screen.activity.findViewById(R.id.wv_page);
        assertEquals("https://wiki.carcare.example/offers", shadowOf(page).getLastLoadedUrl());
        // The web overlay takes the encyclopedia's title even when it is opened from an offer
        // link.
        assertEquals(screen.activity.getString(R.string.encyclopedia), screen.title());
    }

    @Test
    public void withNoOfferNearTheReserveRowLeadsBackToTheWashes() throws Exception {
        // A point outside the city: the title is the district's, and no wash with an offer is
        // near.
        screen = Screen.start(54.9700, 82.6800);
        assertEquals("Новосибирский р-н", screen.title());
        ViewGroup offers = openExtendedAdvice();
        // With no offers, the list holds only the reserve row.
        assertEquals(Collections.singletonList("Акций поблизости нет, вернитесь к списку моек"), Screen.rows(offers));

        ((ViewGroup) offers.getChildAt(0)).getChildAt(0).performClick();
        screen.waitFor("the advice", () -> screen.shown("llAdviceOverlay"));
        // The advice opens on tab 1, the washes tab.
        assertEquals(1, screen.activity.tabHost.getCurrentTab());
    }
}
