/*
 * Checks the back key and the home button stepping back through the overlays, from reviews to the
 * wash card, the advice, and home. On the home overlay the home button opens the drawer and back
 * finishes the activity.
 */
package ru.quavirix.wannawash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The back key and the home button step back through the overlays. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends CityTestBase {
    /**
     * Sends the home item straight to the activity's handler, then lets pending main-thread work
     * run before the test checks anything.
     */
    private void home() {
        screen.activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Screen.idle();
    }

    @Test
    public void backAndHomeStepBackInTheCodesOrder() throws Exception {
        screen.showAdvice();
        ((ViewGroup) screen.activity.findViewById(R.id.tl_carwash_list)).getChildAt(0).performClick();
        screen.waitForWasher();
        screen.clickButton("Отзывы (1)");
        screen.waitFor("the reviews", () -> screen.shown("llReviewsOverlay"));

        screen.back();
        screen.waitFor("reviews -> washer", () -> screen.shown("llWasherOverlay"));
        // The home button steps back one overlay, as back does.
        home();
        screen.waitFor("washer -> advice", () -> screen.shown("llAdviceOverlay"));

        screen.clickButton(screen.activity.getString(R.string.select_services));
        screen.waitFor("the services", () -> screen.shown("llServicesOverlay"));
        screen.back();
        screen.waitFor("services -> advice", () -> screen.shown("llAdviceOverlay"));
        screen.back();
        screen.waitFor("advice -> home", () -> screen.shown("rlQuestionOverlay"));

        // On the home overlay the home button opens the drawer, and back leaves the app.
        // (The drawer's slide never settles without native graphics, so the test sees it start.)
        final int[] drawerState = {DrawerLayout.STATE_IDLE};
        // The listener records the last state the drawer reported.
        screen.activity.drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                drawerState[0] = newState;
            }
        });
        home();
        // STATE_SETTLING shows that the drawer has started to open.
        assertEquals(DrawerLayout.STATE_SETTLING, drawerState[0]);
        assertFalse(screen.activity.isFinishing());
        screen.back();
        // Back on the home overlay finishes the activity.
        assertTrue(screen.activity.isFinishing());
    }
}
