/*
 * Covers a wash's reviews, a review's chat, the jump to the other washes, and writing a review
 * with its checks. The shared @Before opens the advice after the base class has started the app,
 * so each test starts from the washes list.
 */
package ru.quavirix.wannawash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The reviews, a review's chat and the other washes, and writing a review. */
@RunWith(RobolectricTestRunner.class)
public class ReviewsTest extends CityTestBase {
    @Before
    public void openAdvice() throws Exception {
        screen.showAdvice();
    }

    @Test
    public void reviewsShowRatingAndRowsAndARowOpensItsChat() throws Exception {
        screen.openWasher("Мойка Сибирь");
        // The button's label carries the review count, 2 for this wash.
        screen.clickButton("Отзывы (2)");
        ViewGroup list = (ViewGroup) screen.activity.findViewById(R.id.tl_reviews_list);
        // The filled list has four children, and rows yields the two reviews from them.
        screen.waitFor("the reviews", () -> screen.shown("llReviewsOverlay") && list.getChildCount() == 4);

        // The rating shown across the five rating buttons must read 4.
        assertEquals(4, screen.checked(R.id.radioButton01, R.id.radioButton02, R.id.radioButton03, R.id.radioButton04,
                R.id.radioButton05));
        assertEquals(Arrays.asList("Андрей | Хорошо моют, быстро", "Ольга | Пришлось долго ждать"), Screen.rows(list));

        // The child at index 2 is the second review's row; the chat opens with that review and the
        // wash's answer.
        list.getChildAt(2).performClick();
        ViewGroup chat = (ViewGroup) screen.activity.findViewById(R.id.sc_review_chat_list);
        screen.waitFor("the chat", () -> screen.shown("rlReviewChatOverlay") && chat.getChildCount() == 1);
        assertEquals(Arrays.asList("Ольга | Пришлось долго ждать", "Мойка Сибирь | Извините за ожидание, мы открыли второй пост"),
                Screen.rows(chat));
        LinearLayout answer = (LinearLayout) ((ViewGroup) chat.getChildAt(0)).getChildAt(1);
        // The wash's answer is aligned to the right.
        assertEquals(Gravity.RIGHT, answer.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        // The reply button stays hidden for this review but shows in the next test for a review
        // written on this device.
        assertEquals(View.GONE, screen.activity.findViewById(R.id.btn_send_answer).getVisibility());

        screen.back();
        screen.waitFor("the reviews again", () -> screen.shown("llReviewsOverlay") && list.getChildCount() == 4);

        // "Other washes" gives the advice's washes tab, and a marker opens its car wash again.
        screen.clickButton(screen.activity.getString(R.string.more_washers));
        // The other-washes button opens the advice on tab 1 with the map showing the four wash
        // markers.
        screen.waitForAdvice();
        assertEquals(1, screen.activity.tabHost.getCurrentTab());
        assertEquals(4, screen.markerCount());
        screen.activity.map.tapMarker(screen.marker("Чистый кузов"));
        screen.waitForWasher();
        assertEquals("Чистый кузов", screen.text("llWasherOverlay", R.id.tv_name));
    }

    @Test
    public void aReviewIsCheckedSentAndAnsweredInItsChatOrBackToTheAdvice() throws Exception {
        screen.openWasher("Мойка Сибирь");
        screen.clickButton(screen.activity.getString(R.string.write_review));
        screen.waitFor("the review form", () -> screen.shown("llWriteReviewOverlay"));
        EditText name = (EditText) screen.activity.findViewById(R.id.et_author_name);
        EditText comment = (EditText) screen.activity.findViewById(R.id.et_comment);
        // The form opens with an empty name.
        assertEquals("", name.getText().toString());

        // Checks run in order: empty fields first, then the missing rating, and only then is the
        // review sent.
        screen.selectMenuItem(R.id.action_accept);
        assertEquals(screen.activity.getString(R.string.there_is_empty_fields), ShadowToast.getTextOfLatestToast());
        screen.type(name, "Иван");
        // The surrounding spaces are trimmed: the chat and the prefilled form both show the text
        // without them.
        screen.type(comment, "  Чисто и быстро ");
        screen.selectMenuItem(R.id.action_accept);
        assertEquals(screen.activity.getString(R.string.select_rating), ShadowToast.getTextOfLatestToast());

        screen.click(R.id.radioButton4);
        screen.selectMenuItem(R.id.action_accept);
        // This wash answers, so after the made_review toast the chat opens with the review and the
        // answer, and the reply button is visible.
        assertEquals(screen.activity.getString(R.string.made_review), ShadowToast.getTextOfLatestToast());
        // The wash answers, so the chat opens with the review and the answer, and the author may reply.
        ViewGroup chat = (ViewGroup) screen.activity.findViewById(R.id.sc_review_chat_list);
        screen.waitFor("the chat", () -> screen.shown("rlReviewChatOverlay") && chat.getChildCount() == 1);
        assertEquals(Arrays.asList("Иван | Чисто и быстро", "Мойка Сибирь | Спасибо за отзыв, ждём вас снова!"),
                Screen.rows(chat));
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.btn_send_answer).getVisibility());

        // Writing again starts from the server's copy.
        screen.click(R.id.btn_send_answer);
        // The form is refilled from the server's copy, which takes a moment, so the test waits
        // until the name arrives.
        screen.waitFor("the prefilled form", () -> screen.shown("llWriteReviewOverlay") && name.length() > 0);
        assertEquals("Чисто и быстро", comment.getText().toString());
        // The stored rating, 4, is checked again.
        assertTrue(((RadioButton) screen.activity.findViewById(R.id.radioButton4)).isChecked());

        // A wash that does not answer sends the author back to the advice.
        screen.back();
        screen.waitFor("the chat", () -> screen.shown("rlReviewChatOverlay"));
        screen.back();
        screen.waitFor("the reviews", () -> screen.shown("llReviewsOverlay"));
        screen.back();
        screen.waitFor("the card", () -> screen.shown("llWasherOverlay"));
        screen.back();
        screen.waitFor("the advice", () -> screen.shown("llAdviceOverlay"));
        // Another wash that does not answer, so sending a review returns straight to the advice.
        screen.openWasher("Чистый кузов");
        screen.clickButton(screen.activity.getString(R.string.write_review));
        screen.waitFor("the review form", () -> screen.shown("llWriteReviewOverlay"));
        screen.type(name, "Иван");
        screen.type(comment, "Нормально");
        screen.click(R.id.radioButton3);
        screen.selectMenuItem(R.id.action_accept);
        screen.waitFor("the advice", () -> screen.shown("llAdviceOverlay"));
        // The washes' markers are still on the map after the return.
        assertNotNull(screen.marker("Чистый кузов"));
    }
}
