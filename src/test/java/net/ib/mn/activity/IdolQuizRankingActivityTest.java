/*
 * Checks the quiz ranking screen's period tabs and idol filter against scores the backend keeps.
 * The first test earns points for a fresh user by fetching idol 1's quizzes and submitting one
 * answer through ApiResources. It then expects that user under today, a seeded fan under all-time,
 * and the user gone once the filter picks Blue Wave. The second test checks tied scores on the
 * yesterday tab, and call turns each callback request into a blocking result.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.account.IdolAccount;
import net.ib.mn.remote.ApiResources;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class IdolQuizRankingActivityTest extends AppTestBase {

    /**
     * Only the success listener fills the slot. Callers pass empty error handlers, so a failed
     * request leaves the slot null.
     */
    private static JSONObject call(java.util.function.Consumer<com.android.volley.Response.Listener<JSONObject>> request) {
        JSONObject[] answer = new JSONObject[1];
        request.accept(r -> answer[0] = r);
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void rankingKeepsTodaysQuizPointsPerPeriodAndIdol() {
        IdolAccount account = signUpFresh("Ranker");
        String nickname = account.getUserModel().getNickname();
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The idol=1 query fetches idol 1's quizzes, and the first quiz's id is the one submitted,
        // so the score is kept under idol 1.
        JSONObject quizzes = call(l -> ApiResources.getQuizzes(app, "/api/v1/quiz/show/?idol=1", l, e -> { }));
        String first = String.valueOf(quizzes.optJSONArray("objects").optJSONObject(0).optInt("id"));
        // Submits that quiz with the session number the fetch returned. The ranking then shows 3
        // points for this one submission.
        call(l -> ApiResources.submitQuizAnswers(app, first, "", 1, quizzes.optInt("session"), l, e -> { }));

        IdolQuizRankingActivity activity = Robolectric.buildActivity(IdolQuizRankingActivity.class,
                IdolQuizRankingActivity.createIntent(app)).setup().get();
        ListView list = activity.findViewById(R.id.list);
        waitFor(() -> listText(list).contains(nickname));
        // Rows render as name, newline, points, so matching the pair proves the 3 points belong to
        // this user.
        assertTrue(listText(list).contains(nickname + "\n3 points"));

        activity.findViewById(R.id.tabbtn_alltime).performClick();
        waitFor(() -> listText(list).contains("StarFan"));
        assertTrue(listText(list).contains("StarFan\n9 points"));

        // Going back to today first makes the user's row present, so its later absence comes from
        // the idol filter alone.
        activity.findViewById(R.id.tabbtn_today).performClick();
        waitFor(() -> listText(list).contains(nickname));
        activity.findViewById(R.id.select_idol).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("idol_option") != null);
        ListView idols = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("idol_option"))
                .getView().findViewById(android.R.id.list);
        int blueWave = 0;
        // Here the row index is read from the dialog's own list items, not from an activity field.
        while (!"Blue Wave".equals(((net.ib.mn.model.IdolModel) idols.getItemAtPosition(blueWave)).getName())) {
            blueWave++;
        }
        idols.performItemClick(null, blueWave, 0);
        // Waiting for the name to vanish means the list has reloaded for Blue Wave, where this
        // user has no score.
        waitFor(() -> !listText(list).contains(nickname));
        assertFalse(listText(list).contains(nickname));
    }

    @Test
    public void equalScoresShareARank() {
        // fan2 signs in instead of a fresh user because the StarFan and WaveRider scores for
        // yesterday already exist on the backend.
        signIn("fan2@example.com", "fanpass2");
        IdolQuizRankingActivity activity = Robolectric.buildActivity(IdolQuizRankingActivity.class,
                IdolQuizRankingActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        ListView list = activity.findViewById(R.id.list);
        activity.findViewById(R.id.tabbtn_yesterday).performClick();
        waitFor(() -> listText(list).contains("WaveRider"));
        // Both rows read #1 with 3 points: equal scores share rank 1 instead of taking ranks 1 and
        // 2.
        assertTrue(listText(list).contains("#1\nStarFan\n3 points"));
        assertTrue(listText(list).contains("#1\nWaveRider\n3 points"));
    }
}
