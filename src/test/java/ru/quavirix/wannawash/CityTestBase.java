package ru.quavirix.wannawash;

import org.junit.After;
import org.junit.Before;

/** A test that drives the app started with the device in the stub data's city, closed after. */
public abstract class CityTestBase {
    protected Screen screen;

    @Before
    public void startInTheCity() throws Exception {
        screen = Screen.start(Screen.CITY_LAT, Screen.CITY_LON);
    }

    @After
    public void close() {
        screen.close();
    }
}
