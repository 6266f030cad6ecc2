/*
 * Opens the car-wash card from the advice in two ways: through the first row of the washes list
 * and through a wash's marker. It checks what the card shows: name, address, working hours,
 * phones, review count, rating as checked radio buttons, service rows, the offer and the favorite
 * action. It also checks the route that the wash marker's info window starts, with and without a
 * saved place. Finally, a service row opens its detail, and back returns to the card.
 */
package ru.quavirix.wannawash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ru.quavirix.wannawash.library.Prefs;

/** The car-wash card, from a row and from a marker, and a service's detail. */
@RunWith(RobolectricTestRunner.class)
public class WasherTest extends CityTestBase {
    @Before
    public void openAdvice() throws Exception {
        screen.showAdvice();
    }

    @Test
    public void aRowOpensTheCardWithPhonesRatingServicesOfferAndFavoriteMenu() throws Exception {
        ((ViewGroup) screen.activity.findViewById(R.id.tl_carwash_list)).getChildAt(0).performClick();
        // waitForWasher holds until the card is visible and its services list has its one child
        // group.
        screen.waitForWasher();

        assertEquals("Автомойка Блеск", screen.text("llWasherOverlay", R.id.tv_name));
        assertEquals("улица Ватутина, 27", screen.text("llWasherOverlay", R.id.tv_address));
        assertEquals("Новосибирск", screen.title());
        assertEquals("Режим работы: 9:00–21:00", screen.text(R.id.tv_workmode));
        // The second phone is hidden for a wash with a single phone number.
        assertEquals(View.GONE, screen.activity.findViewById(R.id.tv_second_phone).getVisibility());
        assertEquals("Отзывы (1)", screen.text(R.id.btn_reviews));
        // Four of the five radio buttons are checked.
        assertEquals(4, screen.checked(R.id.radioButton001, R.id.radioButton002, R.id.radioButton003, R.id.radioButton004,
                R.id.radioButton005));
        // rows() joins the visible texts with " | ", so one service shows as two parts and the
        // other as three.
        assertEquals(Arrays.asList("Комплексная мойка | 450 руб.", "Химчистка салона | 350 руб. | Химчистка сидений и потолка"),
                Screen.rows((ViewGroup) screen.activity.findViewById(R.id.ll_washer_services_list)));
        assertNotNull(screen.menuItem(R.id.action_favorite));

        // Tapping the first phone starts a call intent with the number as a tel: URI.
        screen.click(R.id.tv_first_phone);
        Intent call = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+73832000003", call.getDataString());

        // The offer button shows the offer text as a toast.
        screen.click(R.id.btn_action);
        assertEquals("Третья мойка бесплатно", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMarkerOpensTheCardWhoseInfoWindowLeadsTheRoute() throws Exception {
        screen.openWasher("Мойка на Вокзальной");
        assertEquals("Мойка на Вокзальной", screen.text("llWasherOverlay", R.id.tv_name));
        // Both the first phone and the offer button are hidden for this wash.
        assertEquals(View.GONE, screen.activity.findViewById(R.id.tv_first_phone).getVisibility());
        assertEquals(View.GONE, screen.activity.findViewById(R.id.btn_action).getVisibility());
        // A service priced only as a range still has its row, with no plain price.
        assertEquals(Arrays.asList("Мойка кузова | 280 руб.", "Химчистка салона | "),
                Screen.rows((ViewGroup) screen.activity.findViewById(R.id.ll_washer_services_list)));

        // Without a saved place the route starts at once from the device's location.
        Marker washer = screen.marker(screen.activity.getString(R.string.pave_a_route));
        // The wash marker is the one titled with the route prompt, drawn with the red point icon.
        assertEquals(R.drawable.ic_red_point, washer.getIcon().getResourceId());
        // The camera has zoomed to exactly 17 on the wash.
        assertEquals(17, screen.activity.map.getCameraPosition().zoom, 0);
        // Without a saved place, the info window starts the maps intent right away. The source is
        // CITY_LAT,CITY_LON and the destination is the wash.
        screen.activity.map.tapInfoWindow(washer);
        assertEquals("http://maps.google.com/maps?saddr=55.0302,82.9204&daddr= +55.036,82.899",
                shadowOf(screen.activity).getNextStartedActivity().getDataString());

        // With a saved place the user chooses where it starts.
        new Prefs(Screen.context()).setCustomPlace(true);
        // With a saved place flagged, the info window asks where the route starts instead of
        // starting it.
        screen.activity.map.tapInfoWindow(washer);
        AlertDialog route = screen.dialog(R.string.draw_route_from);
        route.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.idle();
        // The positive choice gives a source matching CITY_LAT to three decimals.
        assertTrue(shadowOf(screen.activity).getNextStartedActivity().getDataString().startsWith("http://maps.google.com/maps?saddr=55.030"));
    }

    @Test
    public void aServiceRowShowsItsDetailAndBackReturnsToTheCard() throws Exception {
        screen.openWasher("Мойка Сибирь");

        // The services list holds one group. Its third child is clicked to open that service's
        // detail.
        ViewGroup services = (ViewGroup) ((ViewGroup) screen.activity.findViewById(R.id.ll_washer_services_list)).getChildAt(0);
        services.getChildAt(2).performClick();
        screen.waitFor("the detail", () -> screen.shown("llDetailInfoOverlay"));
        assertEquals("Комплексная мойка", screen.text(R.id.tv_title));
        // The detail shows the service's price as a range.
        assertEquals("от 500 до 700 руб.", screen.text(R.id.tv_description_1));
        assertEquals("Кузов, салон, коврики", screen.text(R.id.tv_description_2));

        // back() sends the back key through onKeyDown, which closes the detail and shows the card
        // again.
        screen.back();
        screen.waitFor("the card again", () -> screen.shown("llWasherOverlay"));
        assertEquals("Мойка Сибирь", screen.text("llWasherOverlay", R.id.tv_name));
    }
}
