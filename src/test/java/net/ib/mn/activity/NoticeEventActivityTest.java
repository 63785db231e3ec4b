/*
 * Robolectric tests of the notice and event read marks, and of the daily heart box. myInfoTab
 * builds the main screen, moves it to the "my info" tab, clears the stored notice and event id
 * lists and waits until they are filled again. open clicks a menu button, checks which screen it
 * started, builds that screen and waits for rows. clickRow expands a row and forces a layout, so
 * the row can be read after it rebinds. openHeartBox opens an article's photo screen with the
 * heart box enabled, taps the box and returns the dialog text.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import java.util.concurrent.TimeUnit;

import net.ib.mn.AppTestBase;
import net.ib.mn.account.IdolAccount;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.ArticleModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.utils.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class NoticeEventActivityTest extends AppTestBase {

    /** The main screen on its "my info" tab, once the notice and event id lists have come. */
    private MainActivity myInfoTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(4);
        // Emptying both preferences lets the wait below tell a fresh fetch from values left by an
        // earlier call.
        Util.setPreference(main, "notice_list", "");
        Util.setPreference(main, "event_list", "");
        waitFor(() -> !Util.getPreference(main, "notice_list").isEmpty()
                && !Util.getPreference(main, "event_list").isEmpty());
        return main;
    }

    /** Opens the screen that a menu button of the "my info" tab starts, and waits for its list. */
    private ListView open(MainActivity main, int button, Class<? extends Activity> expected) {
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails at once, and clearly, if the button opened a different screen.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(expected, intent).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        // Waits for laid-out children, not adapter items, because clickRow searches child views.
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    /** Clicks the header of the row with this title; returns the row after the list rebinds. */
    private static View clickRow(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // contentEquals compares against the CharSequence directly, so styled text matches
            // too.
            if (title.contentEquals(((TextView) row.findViewById(R.id.title)).getText())) {
                row.findViewById(R.id.header).performClick();
                waitFor(() -> true);
                // A fixed 480×800 measure and layout pass makes the list rebind its children, so
                // getChildAt(i) shows the expanded state.
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void readNoticesLoseTheirMarkOnMyInfo() {
        signIn("fan1@example.com", "fanpass1");
        MainActivity main = myInfoTab();
        assertEquals(View.VISIBLE, main.findViewById(R.id.new_notice).getVisibility());

        ListView list = open(main, R.id.btn_menu_notice, NoticeActivity.class);
        View row = list.getChildAt(0);
        // An unread notice shows its new mark, and its content starts collapsed.
        assertEquals(View.VISIBLE, row.findViewById(R.id.new_event).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.content).getVisibility());
        row = clickRow(list, "Welcome");
        TextView content = row.findViewById(R.id.content);
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals("Vote for your idol every day with your free hearts.", content.getText().toString());
        // one of two read: the mark stays
        assertEquals(View.VISIBLE, myInfoTab().findViewById(R.id.new_notice).getVisibility());

        clickRow(list, "Maintenance");
        // After the second notice is read, a fresh tab must drop the mark.
        assertEquals(View.GONE, myInfoTab().findViewById(R.id.new_notice).getVisibility());
    }

    @Test
    public void readEventLosesItsMarkOnMyInfo() {
        signIn("fan2@example.com", "fanpass2");
        MainActivity main = myInfoTab();
        assertEquals(View.VISIBLE, main.findViewById(R.id.new_event).getVisibility());

        ListView list = open(main, R.id.btn_menu_event, EventActivity.class);
        View row = clickRow(list, "Heart box week");
        assertEquals("Open the heart box every day for bonus hearts.",
                ((TextView) row.findViewById(R.id.content)).getText().toString());
        assertEquals(View.GONE, myInfoTab().findViewById(R.id.new_event).getVisibility());
    }

    /** Opens an article's photo with the heart box shown, taps the box and returns the dialog's message. */
    private static String openHeartBox(ArticleModel article) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // set by a rewarded video, which the ad stand-in never gives
        Util.setPreference(main, "heart_box_viewable", true);
        WidePhotoActivity photo = Robolectric.buildActivity(WidePhotoActivity.class,
                WidePhotoActivity.createIntent(main, article)).setup().get();
        View box = photo.findViewById(R.id.btn_heart_box);
        assertEquals(View.VISIBLE, box.getVisibility());
        // Dismisses any dialog already showing, so the dialog read after the tap belongs to the
        // box.
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        box.performClick();
        // Advances the main looper one second, so delayed work from the tap can run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitFor(() -> !dialogText().isEmpty());
        return dialogText();
    }

    @Test
    public void heartBoxGivesHeartsOnceADay() {
        IdolAccount account = signUpFresh("Box");
        // Kept so the gain can be checked as exactly 5 hearts later.
        long before = account.getHeartCount();
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        JSONObject[] answer = new JSONObject[1];
        // an article without a picture: with one, the photo screen lays its date label out again after every layout
        ApiResources.getArticle(activity, "articles/2/", r -> answer[0] = r, null);
        waitFor(() -> answer[0] != null);
        // Turns the raw article JSON into the model that the photo screen's intent takes.
        ArticleModel article = IdolGson.getInstance().fromJson(answer[0].toString(), ArticleModel.class);

        assertTrue(openHeartBox(article).contains("You found 5 hearts in the heart box!"));
        // The account is refreshed before the comparison, so its count reflects the server.
        refresh(account);
        assertEquals(before + 5, account.getHeartCount());

        // A second open on the same day must find the box empty.
        assertTrue(openHeartBox(article).contains(activity.getString(R.string.util_heart_box_empty)));
    }
}
