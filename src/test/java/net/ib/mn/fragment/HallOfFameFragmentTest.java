/*
 * Drives the main screen's hall of fame page through Robolectric against the app's test server,
 * and checks its three lists and the history screens they open. openHallOfFame signs in, builds
 * MainActivity, turns the pager and waits until the fragment has a view. Each test starts from
 * there and keeps the activity in the main field, which follow and screenText use to read the next
 * screen. The seed records are dated relative to now, so the test works out the 30-day window and
 * the month buttons from the clock.
 */
package net.ib.mn.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.activity.HallOfFameAggHistoryActivity;
import net.ib.mn.activity.HallOfFameTopHistoryActivity;
import net.ib.mn.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The hall of fame tab of the main screen and the two history screens it opens. */
public class HallOfFameFragmentTest extends AppTestBase {

    /**
     * Set by openHallOfFame and read by the wait conditions that scan the screen text and by
     * follow's check of the next started activity.
     */
    private MainActivity main;

    /** Opens the main screen and turns to the hall of fame tab, as the user does. */
    private HallOfFameFragment openHallOfFame() {
        signIn("fan1@example.com", "fanpass1");
        main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication(), false)).setup().get();
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(3);
        // A one-slot array, because the lambda can only capture effectively final locals; the loop
        // writes the match into it.
        HallOfFameFragment[] fragment = new HallOfFameFragment[1];
        waitFor(() -> {
            // Fragments are scanned again on each poll because the page may come after
            // setCurrentItem. One whose view is still null isn't taken, so later findViewById
            // calls never run on a missing view.
            for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof HallOfFameFragment && f.getView() != null) {
                    fragment[0] = (HallOfFameFragment) f;
                }
            }
            return fragment[0] != null;
        });
        return fragment[0];
    }

    /**
     * Looks up one of the fragment's lists by id; the fragment must already have its view, which
     * openHallOfFame waits for.
     */
    private static ListView list(HallOfFameFragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    /**
     * Takes the next activity started from the given one and fails if it isn't of the expected
     * class. It then builds and sets up that activity from the same intent, so the intent's extras
     * reach it.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = nextStarted(from);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    @Test
    public void personAggregatedLeaderOpensTheIdolsDailyRecords() {
        HallOfFameFragment fragment = openHallOfFame();
        ListView aggregated = list(fragment, R.id.list_person_aggregated);
        // Solo idols by the hearts of their daily records of the last 30 days: Minho (4300) leads, in the header;
        // Hana's record of 40 days ago doesn't count.
        waitFor(() -> aggregated.getAdapter().getCount() > 1 && screenText(main).contains("Minho / 4300"));
        // The aggregated list is the one shown at first, with the group list hidden.
        assertTrue(aggregated.isShown());
        assertFalse(list(fragment, R.id.list_group).isShown());

        ((ListAdapter) aggregated.getAdapter()).getView(0, null, aggregated).findViewById(R.id.btn_idol).performClick();
        // The click went through a row view built fresh by the adapter for position 0, the leader.
        // The screen it starts lists that idol's daily records, and the wait expects exactly one.
        HallOfFameAggHistoryActivity history = follow(main, HallOfFameAggHistoryActivity.class);
        ListView records = history.findViewById(android.R.id.list);
        waitFor(() -> records.getAdapter().getCount() == 1);
        assertTrue(screenText(history).contains("Minho"));
    }

    @Test
    public void aMonthButtonListsThatMonthsRecords() {
        HallOfFameFragment fragment = openHallOfFame();
        ListView daily = list(fragment, R.id.list_person);
        // the newest month holds Minho's and Hana's days; the seed's older solo record (Hana's) is 40 days old
        waitFor(() -> listText(daily).contains("Minho"));
        // Switches to the solo tab before btn_history brings up the month buttons.
        fragment.getView().findViewById(R.id.tabbtn_person).performClick();
        fragment.getView().findViewById(R.id.btn_history).performClick();
        SimpleDateFormat month = new SimpleDateFormat("yyyy-MM", Locale.US);
        // The month is formatted in Seoul time, not the device zone, so near a month's edge the
        // computed month follows that zone.
        month.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        // The long literal keeps 40 * 24 * 3600 * 1000 = 3,456,000,000 ms from overflowing int,
        // whose top is about 2,147,000,000. The text comes out in yyyy-MM form.
        String older = month.format(new Date(System.currentTimeMillis() - 40L * 24 * 3600 * 1000));
        LinearLayout months = fragment.getView().findViewById(R.id.ll_history_list);
        // Clicks the button whose label equals that month; if none matches, nothing is clicked and
        // the wait below fails.
        for (int i = 0; i < months.getChildCount(); i++) {
            if (older.equals(((Button) months.getChildAt(i)).getText().toString())) {
                months.getChildAt(i).performClick();
            }
        }
        // Once the older month is loaded, Minho's newer days leave the list and Hana's older
        // record stays.
        waitFor(() -> !listText(daily).contains("Minho"));
        assertTrue(listText(daily).contains("Hana"));
    }

    @Test
    public void groupTabShowsTheDailyRecordsAndARecordOpensThatDaysTop() {
        HallOfFameFragment fragment = openHallOfFame();
        ListView daily = list(fragment, R.id.list_group);
        // Waits until the group list has an adapter with more than one item before the tab is
        // switched.
        waitFor(() -> daily.getAdapter() != null && daily.getAdapter().getCount() > 1);
        fragment.getView().findViewById(R.id.tabbtn_group).performClick();
        assertTrue(daily.isShown());
        assertFalse(list(fragment, R.id.list_person_aggregated).isShown());

        // The newest month of group records holds Starlight's day; its row opens that day's top ranking.
        int row = daily.getAdapter().getCount() - 1;
        // Both the position and the id passed are the index of the last row.
        daily.performItemClick(daily.getAdapter().getView(row, null, daily), row, row);
        HallOfFameTopHistoryActivity top = follow(main, HallOfFameTopHistoryActivity.class);
        ListView ranking = top.findViewById(android.R.id.list);
        waitFor(() -> ranking.getAdapter().getCount() > 0);
        assertTrue(screenText(top).contains("Starlight"));
    }
}
