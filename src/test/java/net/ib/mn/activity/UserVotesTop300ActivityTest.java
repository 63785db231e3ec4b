/*
 * Covers the ranking of users by hearts voted, reached from the stats menu's top 300 and from an
 * idol's fans screen, together with the profile and present dialogs opened from a row. rankedUsers
 * checks the descending order that later steps rely on. openProfile walks from stats to top 300,
 * to a user's row, to the profile dialog and its gift button, and returns the present dialog.
 * Heart balances are read from the test server's user fields before and after, so a present is
 * checked where it is stored.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.account.IdolAccount;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.model.IdolModel;
import net.ib.mn.model.UserModel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Users ranked by hearts voted (top 300 from the stats menu, an idol's fans), their profile and a present of hearts. */
public class UserVotesTop300ActivityTest extends AppTestBase {

    /**
     * Returns the list once at least two users are loaded. Each row's level hearts must be no less
     * than the next row's; with three rows that is two comparisons.
     */
    private static ListView rankedUsers(FragmentActivity screen) {
        ListView list = screen.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() >= 2);
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            assertTrue(((UserModel) list.getAdapter().getItem(i - 1)).getLevelHeart()
                    >= ((UserModel) list.getAdapter().getItem(i)).getLevelHeart());
        }
        return list;
    }

    /** Opens the top 300 from the stats menu, then the profile of the user with the nickname. */
    private static DialogFragment openProfile(String nickname) {
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class,
                StatsActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        stats.findViewById(R.id.stats_top300).performClick();
        Intent next = nextStarted(stats);
        UserVotesTop300Activity top = Robolectric.buildActivity(UserVotesTop300Activity.class, next).setup().get();
        ListView list = rankedUsers(top);
        int row = 0;
        // Takes the first row whose nickname matches.
        while (!nickname.equals(((UserModel) list.getAdapter().getItem(row)).getNickname())) {
            row++;
        }
        // Acts as a tap on that row, passing its position as both the position and the id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // One-element arrays let the waitFor lambda store the fragment it finds, because a lambda
        // can only capture effectively final locals.
        DialogFragment[] profile = new DialogFragment[1];
        // The profile counts as open only when its fragment is added, its view exists and its body
        // is shown.
        waitFor(() -> (profile[0] = (DialogFragment) top.getSupportFragmentManager().findFragmentByTag("profile")) != null
                && profile[0].getView() != null && profile[0].getView().findViewById(R.id.body).isShown());
        assertTrue(dialogText().contains(nickname));
        // The gift button opens the present dialog with the user's ever hearts.
        profile[0].getView().findViewById(R.id.gift_btn).performClick();
        DialogFragment[] present = new DialogFragment[1];
        waitFor(() -> (present[0] = (DialogFragment) top.getSupportFragmentManager()
                .findFragmentByTag("present_heart")) != null && present[0].getView() != null);
        return present[0];
    }

    @Test
    public void presentFromAProfileMovesEverHeartsToTheFriend() {
        signIn("fan1@example.com", "fanpass1");
        // strong_heart holds the ever hearts, read on the server before the present as the
        // baseline for the 10-heart transfer.
        long mine = Long.parseLong(api.userField("fan1@example.com", "strong_heart"));
        long theirs = Long.parseLong(api.userField("fan2@example.com", "strong_heart"));
        DialogFragment present = openProfile("WaveRider");
        // heart10 adds 10 to the amount. The OK of the follow-up confirm dialog sends the present.
        present.getView().findViewById(R.id.heart10).performClick();
        present.getView().findViewById(R.id.btn_confirm).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.util_dialog_ok).performClick();

        // The done toast marks the end of the server call. Then, for example, balances of 50 and
        // 20 must have become 40 and 30.
        waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.present_heart_done)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(String.valueOf(mine - 10), api.userField("fan1@example.com", "strong_heart"));
        assertEquals(String.valueOf(theirs + 10), api.userField("fan2@example.com", "strong_heart"));
    }

    @Test
    public void presentCannotAddMoreThanTheEverHeartsTheUserHas() {
        signUpFresh("Giver"); // no ever hearts
        DialogFragment present = openProfile("StarFan");
        present.getView().findViewById(R.id.heart1).performClick();
        present.getView().findViewById(R.id.heart100).performClick();
        // A user with no ever hearts gets no amount from either the 1 or the 100 button, so the
        // field stays empty.
        assertEquals("", ((EditText) present.getView().findViewById(R.id.heart_count)).getText().toString());
    }

    @Test
    public void theUsersOwnRowClosingTheListIsMarked() {
        IdolAccount me = signUpFresh("Low");
        // One heart voted: the fewest of the ranked users, so the user's row closes the list.
        JSONObject[] voted = new JSONObject[1];
        // Votes one heart for idol 1 directly through the API. The error callback stores an empty
        // object, so the wait ends and the success check fails with the response as its message.
        ApiResources.voteIdol(RuntimeEnvironment.getApplication(), 1, 1, r -> voted[0] = r, e -> voted[0] = new JSONObject());
        waitFor(() -> voted[0] != null);
        assertTrue(voted[0].toString(), voted[0].optBoolean("success"));

        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class,
                StatsActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        stats.findViewById(R.id.stats_top300).performClick();
        UserVotesTop300Activity top = Robolectric.buildActivity(UserVotesTop300Activity.class, nextStarted(stats)).setup().get();
        ListView list = rankedUsers(top);
        // The fresh user with a single voted heart must be the last row, and that row's divider
        // must carry the parsed colour.
        int last = list.getAdapter().getCount() - 1;
        assertEquals(me.getUserModel().getNickname(), ((UserModel) list.getAdapter().getItem(last)).getNickname());
        assertEquals(Color.parseColor("#ff7676"),
                ((ColorDrawable) row(list, last).findViewById(R.id.divider_view).getBackground()).getColor());
    }

    @Test
    public void idolFansRankingListsTheFansOfTheIdol() {
        signIn("fan1@example.com", "fanpass1");
        // The idol as the community screen holds it: from the server's idol list.
        org.json.JSONObject[] idols = new org.json.JSONObject[1];
        // The error callback stores nothing, so a failed fetch leaves idols[0] null and the wait
        // cannot succeed.
        net.ib.mn.remote.ApiResources.getIdols(RuntimeEnvironment.getApplication(), r -> idols[0] = r, e -> { });
        waitFor(() -> idols[0] != null);
        IdolModel hana = null;
        // Server objects are parsed one by one with the app's Gson setup until one is named Hana.
        // This gives the same model the community screen would pass in.
        for (int i = 0; hana == null || !"Hana".equals(hana.getName()); i++) {
            hana = net.ib.mn.addon.IdolGson.createGson().fromJson(
                    idols[0].optJSONArray("objects").optJSONObject(i).toString(), IdolModel.class);
        }
        HeartVoteRankingActivty fans = Robolectric.buildActivity(HeartVoteRankingActivty.class,
                HeartVoteRankingActivty.newIntent(RuntimeEnvironment.getApplication(), hana)).setup().get();
        ListView list = fans.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Every listed fan's most idol must have id 1.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertEquals(1, ((UserModel) list.getAdapter().getItem(i)).getMost().getId());
        }
        assertTrue(screenText(fans).contains("StarFan"));
    }
}
