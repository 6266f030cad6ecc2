/*
 * Checks the services search that starts from the advice. The services overlay lists one checkbox
 * per service, and accepting with none ticked only shows a toast. Accepting with one box ticked
 * lists the washes that offer that service with their prices and shows only those washes on the
 * map. Changing services reopens the same list with the accept action. Leaving services returns to
 * the advice with every wash's marker again.
 */
package ru.quavirix.wannawash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The washes that offer the services ticked. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends CityTestBase {
    /**
     * Every test here starts from the advice, because the select-services button is only found
     * when it sits in the drawer or on a visible overlay.
     */
    @Before
    public void openAdvice() throws Exception {
        screen.showAdvice();
    }

    @Test
    public void tickedServicesGiveTheWashesOfferingThemWithTheirSums() throws Exception {
        screen.clickButton(screen.activity.getString(R.string.select_services));
        ViewGroup list = (ViewGroup) screen.activity.findViewById(R.id.ll_services_list);
        // The list gets a single child group once the services arrive. The checkboxes sit below
        // that group, so waitFor retries until both the overlay and the group are there.
        screen.waitFor("the services", () -> screen.shown("llServicesOverlay") && list.getChildCount() == 1);
        List<CheckBox> boxes = new ArrayList<CheckBox>();
        // Screen.views walks depth first and includes the list itself, so the boxes come out in
        // layout order and index 0 is the first service shown.
        for (View view : Screen.views(list)) {
            if (view instanceof CheckBox) {
                boxes.add((CheckBox) view);
            }
        }
        assertEquals("Мойка кузова", boxes.get(0).getText().toString());
        assertEquals(3, boxes.size());

        // Accepting with no box ticked starts no search; the only visible result is the toast
        // checked next.
        screen.selectMenuItem(R.id.action_accept);
        assertEquals(screen.activity.getString(R.string.need_to_select_services), ShadowToast.getTextOfLatestToast());

        // Ticks the second of the three services; the washes below are the ones that offer it.
        boxes.get(1).performClick();
        screen.selectMenuItem(R.id.action_accept);
        ViewGroup washes = (ViewGroup) screen.activity.findViewById(R.id.ll_washers_list);
        // Four children are awaited but rows() reports only two, because it keeps only child
        // groups whose first child is a text view.
        screen.waitFor("the serviced washes", () -> screen.shown("llWashersServicedOverlay") && washes.getChildCount() == 4);
        assertEquals(Arrays.asList("Мойка Сибирь | 500 руб. | Красный проспект, 10", "Автомойка Блеск | 450 руб. | улица Ватутина, 27"),
                Screen.rows(washes));
        assertEquals(R.drawable.ic_yellow_marker, screen.marker("Мойка Сибирь").getIcon().getResourceId());
        // markerCount skips the untitled device marker, so 2 means the map holds only the two
        // washes listed.
        assertEquals(2, screen.markerCount());

        // Change services: the same ticks, and the search again.
        screen.clickButton(screen.activity.getString(R.string.change_services));
        screen.waitFor("the services again", () -> screen.shown("llServicesOverlay"));
        // The accept action is back in the menu on reopening, and pressing it repeats the search
        // with the ticks kept.
        assertNotNull(screen.menuItem(R.id.action_accept));
        screen.selectMenuItem(R.id.action_accept);
        screen.waitFor("the serviced washes", () -> screen.shown("llWashersServicedOverlay") && washes.getChildCount() == 4);

        // Without services: the advice with all its washes.
        screen.clickButton(screen.activity.getString(R.string.without_services));
        // Four titled markers is the full set of washes the advice had before any service was
        // ticked.
        screen.waitFor("the advice", () -> screen.shown("llAdviceOverlay") && screen.markerCount() == 4);
        assertEquals("Новосибирск", screen.title());
    }
}
