/*
 * Covers favorites and search by name. Favorites are set from a wash card's menu, sent to the
 * server under the device id, and listed by the drawer's favorites page. Search runs from the
 * action view of the search page after typing stops.
 */
package ru.quavirix.wannawash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import ru.quavirix.wannawash.library.Prefs;

/** Favorites, and searching a car wash by name. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesSearchTest extends CityTestBase {
    /**
     * Opens the named wash's card, applies the menu item, and returns to the advice so that the
     * next wash can be opened.
     */
    private void toggleFavorite(String name, int menuItem) throws Exception {
        screen.openWasher(name);
        screen.selectMenuItem(menuItem);
        screen.back();
        screen.waitFor("the advice", () -> screen.shown("llAdviceOverlay"));
    }

    @Test
    public void theMenuStarMarksAndUnmarksAndTheDrawerListsTheMarked() throws Exception {
        screen.showAdvice();
        // Marks two washes and then unmarks the first, so only the second should remain a
        // favorite.
        toggleFavorite("Мойка Сибирь", R.id.action_favorite);
        toggleFavorite("Автомойка Блеск", R.id.action_favorite);
        screen.openWasher("Мойка Сибирь");
        // While a wash is a favorite its card offers the unmark item; selecting it switches back
        // to the mark item.
        assertNotNull(screen.menuItem(R.id.action_not_favorite));
        screen.selectMenuItem(R.id.action_not_favorite);
        assertNotNull(screen.menuItem(R.id.action_favorite));
        // The server keys favorites by this device id.
        String device = new Prefs(Screen.context()).getDeviceId();
        // Favorites reach the server asynchronously, so the test polls it until the marked wash
        // appears and the unmarked one is gone.
        screen.waitFor("the server's favorites", () -> Screen.get("/v2/favorite?deviceId=" + device).contains("Автомойка Блеск")
                && !Screen.get("/v2/favorite?deviceId=" + device).contains("Мойка Сибирь"));

        screen.clickButton(screen.activity.getString(R.string.favorite_washes));
        ViewGroup list = (ViewGroup) screen.activity.findViewById(R.id.ll_custom_carwash_list);
        // The filled list has two children, and rows yields the one favorite wash from them.
        screen.waitFor("the favorites", () -> screen.shown("llCustomWashesOverlay") && list.getChildCount() == 2);
        assertEquals(Arrays.asList("Автомойка Блеск | улица Ватутина, 27"), Screen.rows(list));
        assertEquals(screen.activity.getString(R.string.favorite_washes), screen.title());
    }

    @Test
    public void aNameTypedInTheSearchMenuListsTheWashesHoldingIt() throws Exception {
        screen.clickButton(screen.activity.getString(R.string.search_washer));
        screen.waitFor("the search", () -> screen.shown("llCustomWashesOverlay"));
        SearchView search = (SearchView) MenuItemCompat.getActionView(screen.menuItem(R.id.action_search));
        // Opening the search page expands the search action view at once.
        assertTrue(MenuItemCompat.isActionViewExpanded(screen.menuItem(R.id.action_search)));

        // Typing alone searches once the user has stopped for three seconds.
        search.setQuery("ленина", false);
        ViewGroup list = (ViewGroup) screen.activity.findViewById(R.id.ll_custom_carwash_list);
        // The query is lowercase, yet it matches the capitalized street in the address.
        screen.waitFor("the results", () -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("Бердская мойка | улица Ленина, 40, Бердск"), Screen.rows(list));
    }
}
