/*
 * Checks the favourites tab of the main screen against its settings screen for a freshly signed-up
 * user. The tab starts empty. Ticking two idols and marking one as most is stored both on the
 * server and in the account. Returning the settings result makes the tab list the favourites, and
 * a second round that unticks one leaves only the other.
 */
package net.ib.mn.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.account.IdolAccount;
import net.ib.mn.activity.FavoriteSettingActivity;
import net.ib.mn.activity.MainActivity;
import net.ib.mn.model.IdolModel;
import net.ib.mn.model.RankingModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The favourites tab of the main screen and its settings screen. */
public class FavoritIdolFragmentTest extends AppTestBase {

    /**
     * Finds the settings row for the idol by name and returns its child view with the given id,
     * inflated fresh. A name that is not listed fails the test.
     */
    private static View settingRow(ListView list, String name, int box) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((IdolModel) list.getAdapter().getItem(i)).getName().equals(name)) {
                return list.getAdapter().getView(i, null, list).findViewById(box);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void favouritesChosenInTheSettingsShowInTheTabAndTheMostIdolIsStored() {
        IdolAccount account = signUpFresh("Favor");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication(), false)).setup().get();
        View[] tab = new View[1];
        // The tab's fragment may appear only after setup, and the last matching fragment with a
        // view is kept. The shown empty label confirms that a fresh account has no favourites.
        waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof FavoritIdolFragment && f.getView() != null) {
                    tab[0] = f.getView();
                }
            }
            return tab[0] != null && tab[0].findViewById(R.id.favorite_empty).getVisibility() == View.VISIBLE;
        });
        ListView favorites = tab[0].findViewById(android.R.id.list);

        tab[0].findViewById(R.id.favorite_btn_setting).performClick();
        Intent request = nextStarted(main);
        FavoriteSettingActivity setting = Robolectric.buildActivity(FavoriteSettingActivity.class, request).setup().get();
        ListView idols = setting.findViewById(android.R.id.list);
        waitFor(() -> idols.getAdapter().getCount() > 0);
        settingRow(idols, "Blue Wave", R.id.btn_favorite).performClick();
        settingRow(idols, "Sora", R.id.btn_favorite).performClick();
        settingRow(idols, "Blue Wave", R.id.btn_most).performClick();
        // Marking Blue Wave as most must reach the server, where most becomes 5, and then the
        // local account. Both are waited on because the calls finish later.
        waitFor(() -> "5".equals(api.userField(account.getEmail(), "most")));
        waitFor(() -> account.getMost() != null && account.getMost().getId() == 5);

        // Back on the main screen the tab shows both, in their sections (male group, female solo).
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        waitFor(() -> favorites.getAdapter().getCount() == 2);
        assertEquals("Blue Wave", ((RankingModel) favorites.getAdapter().getItem(0)).getIdol().getName());
        assertEquals("Sora", ((RankingModel) favorites.getAdapter().getItem(1)).getIdol().getName());

        // Unticking one removes it from the server's favourites.
        tab[0].findViewById(R.id.favorite_btn_setting).performClick();
        request = nextStarted(main);
        FavoriteSettingActivity again = Robolectric.buildActivity(FavoriteSettingActivity.class, request).setup().get();
        ListView idols2 = again.findViewById(android.R.id.list);
        // The settings screen reloads. Waiting until Sora's box is checked means the stored
        // favourites are shown before it is unticked.
        waitFor(() -> idols2.getAdapter().getCount() > 0
                && ((android.widget.CheckBox) settingRow(idols2, "Sora", R.id.btn_favorite)).isChecked());
        View sora = settingRow(idols2, "Sora", R.id.btn_favorite);
        sora.performClick();
        // Waiting for the box to be enabled again lets the change finish before the result goes
        // back to the main screen.
        waitFor(sora::isEnabled);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        // With Sora unticked, only Blue Wave may remain in the tab.
        waitFor(() -> favorites.getAdapter().getCount() == 1);
        assertTrue(((RankingModel) favorites.getAdapter().getItem(0)).getIdol().getName().equals("Blue Wave"));
    }
}
