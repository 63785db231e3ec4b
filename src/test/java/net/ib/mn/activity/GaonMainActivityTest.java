/*
 * Walks from the stats screen to the 2017 ranking screen, opens its second tab, and checks that
 * the loaded list ranks two idols below a header row. Clicking an idol row starts that idol's
 * history screen, whose line chart must load one data set with a point per record. Fragments are
 * looked up on every poll because the tab's fragment and its view only exist once the tab switch
 * has run.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.exodus.myloveidol.R;
import com.github.mikephil.charting.charts.LineChart;

import net.ib.mn.AppTestBase;
import net.ib.mn.fragment.GaonAggregatedGirlFragment;
import net.ib.mn.model.HallModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The 2017 Gaon screen, opened from the stats menu, and an idol's Gaon history with its chart. */
public class GaonMainActivityTest extends AppTestBase {

    @Test
    public void femaleTabRanksByScoreAndARowOpensTheIdolsHistoryChart() {
        signIn("fan1@example.com", "fanpass1");
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class,
                StatsActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        stats.findViewById(R.id.stats_gaon_2017).performClick();
        Intent next = nextStarted(stats);
        GaonMainActivity gaon = Robolectric.buildActivity(GaonMainActivity.class, next).setup().get();

        ((ViewGroup) gaon.findViewById(R.id.tab_container)).getChildAt(1).performClick();
        ListView[] list = new ListView[1];
        waitFor(() -> {
            for (Fragment f : gaon.getSupportFragmentManager().getFragments()) {
                if (f instanceof GaonAggregatedGirlFragment && f.getView() != null) {
                    list[0] = f.getView().findViewById(android.R.id.list);
                }
            }
            // Three rows are expected: the header at position 0, then the first and second ranked
            // idols.
            return list[0] != null && list[0].getAdapter().getCount() == 3; // the header and two idols
        });
        assertEquals("Starlight", ((HallModel) list[0].getAdapter().getItem(1)).getIdol().getName());
        assertEquals("Hana", ((HallModel) list[0].getAdapter().getItem(2)).getIdol().getName());

        // Clicks position 2, the second-ranked idol, passing a freshly built row view for
        // performItemClick.
        list[0].performItemClick(list[0].getAdapter().getView(2, null, list[0]), 2, 2);
        GaonHistoryActivity history = Robolectric.buildActivity(GaonHistoryActivity.class, nextStarted(gaon))
                .setup().get();
        LineChart chart = history.findViewById(R.id.chart);
        waitFor(() -> chart.getData() != null);
        // Hana's two daily Gaon records, one point each.
        assertEquals(2, ((com.github.mikephil.charting.data.i) chart.getData().getDataSets().get(0)).getEntries().size());
    }
}
