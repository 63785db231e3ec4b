/*
 * Opens each records screen of the stats menu against seeded data and reads its list as plain text
 * to check order and counts. open signs in, builds StatsActivity, clicks a row and builds
 * whichever activity that click started. rows turns a list into one line of visible text per row,
 * using collect's walk of each row's view tree. Every test but the menu one gets its screen
 * through open, so they all run as the same fan.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The records screens that the stats menu opens (reached from the main screen's my info tab). */
public class StatsActivityTest extends AppTestBase {

    /** Clicks the stats row and opens the screen it starts. */
    private static Activity open(int row) {
        // Signing in here means each records test starts from the same seeded fan.
        signIn("fan1@example.com", "fanpass1");
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class,
                StatsActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        stats.findViewById(row).performClick();
        Intent next = nextStarted(stats);
        try {
            // The started class is looked up by name, so one helper serves every row. A class that
            // cannot be found fails the test as an AssertionError instead of a checked exception.
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of every row of the list, one row a line, once it has at least the given rows. */
    private static String rows(Activity screen, int listId, int atLeast) {
        ListView list = screen.findViewById(listId);
        // While the data loads, the adapter may be unset or short. Waiting for atLeast rows keeps
        // the text from being read too early.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= atLeast);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is inflated with no recycled view, so its text comes only from the
            // adapter's data for that position.
            collect(list.getAdapter().getView(i, null, list), sb);
            sb.append('\n');
        }
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // Appends the text of each visible TextView, followed by a space, depth first in child
        // order. A hidden group is skipped along with all its children, so hidden labels never
        // reach the text.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            sb.append(((TextView) view).getText()).append(' ');
        } else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    @Test
    public void myInfoTabsStatsMenuOpensTheStats() {
        signIn("fan1@example.com", "fanpass1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication(), false)).setup().get();
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(4);
        waitFor(() -> main.findViewById(R.id.btn_menu_stats) != null);
        main.findViewById(R.id.btn_menu_stats).performClick();
        assertEquals(StatsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void highestVotesListsTheBiggestDailyRecordsFirst() {
        Activity screen = open(R.id.stats_highest_votes);
        assertEquals(HighestVotesActivity.class, screen.getClass());
        String text = rows(screen, R.id.list_person_aggregated, 3);
        // The whole text is the failure message, so a wrong order shows what was actually listed.
        assertTrue(text, text.indexOf("4,800") < text.indexOf("4,300") && text.indexOf("4,300") < text.indexOf("4,100"));
    }

    @Test
    public void firstPlaceCountsRankTheIdolsByDaysAtTheTop() {
        Activity screen = open(R.id.stats_top1);
        assertEquals(Top1CountActivity.class, screen.getClass());
        // The person list is read until Starlight appears, which shows the data has arrived. After
        // the group tab is clicked, the same list must still be shown.
        waitFor(() -> rows(screen, R.id.list_group_aggregated, 1).contains("Starlight"));
        screen.findViewById(R.id.tabbtn_group_aggregated).performClick();
        assertTrue(screen.findViewById(R.id.list_group_aggregated).isShown());
        String text = rows(screen, R.id.list_group_aggregated, 1);
        // (?s) lets .* cross the newlines between rows. The row text must read the name, the count
        // with "times", then the rank, for example "Starlight 2 times #1".
        assertTrue(text, text.matches("(?s).*Starlight 2 times #1 .*"));
    }

    @Test
    public void donationCountsRankTheIdolsByAngelsMostFirst() {
        Activity screen = open(R.id.stats_donation);
        assertEquals(CharityCountActivity.class, screen.getClass());
        String text = rows(screen, R.id.list_person_aggregated, 4);
        // Seed angels: Starlight 5, Hana 3, Blue Wave 2, Minho 1.
        assertTrue(text, text.matches("(?s).*Starlight 5 times #1 .*Hana 3 times #2 .*Blue Wave 2 times #3 .*Minho 1 times #4 .*"));
    }

    @Test
    public void gaon2016ShowsTheSoloGaonScores() {
        Activity screen = open(R.id.stats_gaon_2016);
        assertEquals(GaonActivity.class, screen.getClass());
        String text = rows(screen, R.id.list_person_aggregated, 2);
        // Hana's index must be zero or more and below Sora's. This also rules out Sora's -1, so
        // both must be listed with Hana above Sora.
        assertTrue(text, text.indexOf("Hana") >= 0 && text.indexOf("Hana") < text.indexOf("Sora"));
    }
}
