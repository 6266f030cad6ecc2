package ru.quavirix.wannawash;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.quavirix.wannawash.stub.StubServer;

/**
 * The README's start: the stub server, then WWActivity started the way Android starts it with the
 * device in the city of the stub data; prints the action bar title and the texts on the screen,
 * and stops it all. Not a test: run with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Screen screen = Screen.start(Screen.CITY_LAT, Screen.CITY_LON);
        System.out.println("Title: " + screen.title());
        for (View view : Screen.views(screen.activity.findViewById(R.id.drawer_layout))) {
            if (view instanceof TextView && view.isShown()
                    && ((TextView) view).getText().length() > 0 && !isInDrawer(screen, view)) {
                System.out.println("  " + ((TextView) view).getText());
            }
        }
        screen.close();
        StubServer.stop();
    }

    private static boolean isInDrawer(Screen screen, View view) {
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v == screen.activity.llDrawer) {
                return true;
            }
        }
        return false;
    }
}
