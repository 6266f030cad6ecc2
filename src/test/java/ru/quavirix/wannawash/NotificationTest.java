/*
 * Starts the app the way a notification would, with a review id in the intent, and checks that the
 * review's chat opens after the city loads and that back leads to the wash card and then home.
 */
package ru.quavirix.wannawash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** A start from a notification opens the review chat it names. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private Screen screen;

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void theNamedReviewChatOpensAfterTheCityAndBackLeadsHome() throws Exception {
        // The server, a fresh process state, and the device's place are all set up before the
        // activity is built, because the start reads them.
        Screen.server();
        Screen.resetProcess();
        Screen.placeDevice(Screen.CITY_LAT, Screen.CITY_LON);
        // The to_review extra names review 102.
        Intent intent = new Intent(Screen.context(), WWActivity.class).putExtra("to_review", "102");
        // setup runs the activity's lifecycle through to resumed, as a normal start does.
        screen = new Screen(Robolectric.buildActivity(WWActivity.class, intent).setup());
        ViewGroup chat = (ViewGroup) screen.activity.findViewById(R.id.sc_review_chat_list);
        screen.waitFor("the chat", () -> screen.shown("rlReviewChatOverlay") && chat.getChildCount() == 1);
        // The city title shows that the city was loaded before the chat opened.
        assertEquals("Новосибирск", screen.title());
        assertEquals(Arrays.asList("Ольга | Пришлось долго ждать", "Мойка Сибирь | Извините за ожидание, мы открыли второй пост"),
                Screen.rows(chat));
        // The home overlay is skipped on this start.
        assertFalse(screen.shown("rlQuestionOverlay"));

        // Back goes to the review's car wash, and from there home.
        screen.back();
        // Back goes to the card of the wash the review belongs to.
        screen.waitForWasher();
        assertEquals("Мойка Сибирь", screen.text("llWasherOverlay", R.id.tv_name));
        screen.back();
        screen.waitFor("home", () -> screen.shown("rlQuestionOverlay"));
    }
}
