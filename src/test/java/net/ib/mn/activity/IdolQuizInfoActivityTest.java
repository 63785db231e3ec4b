/*
 * Checks the quiz info screen, which lists the quizzes the signed-in account wrote, shows how many
 * were accepted, and pays a heart reward. One test writes a quiz through the API, reads the
 * hearts, then claims the reward and expects exactly three more. The other uses an account with no
 * quizzes and expects an empty list and the server's refusal.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.account.IdolAccount;
import net.ib.mn.remote.ApiResources;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class IdolQuizInfoActivityTest extends AppTestBase {

    private static IdolQuizInfoActivity open() {
        return Robolectric.buildActivity(IdolQuizInfoActivity.class,
                IdolQuizInfoActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
    }

    private static int hearts(IdolAccount account) {
        // Refreshes the account from the server first so the count is current, then narrows it to
        // int.
        refresh(account);
        return (int) account.getHeartCount();
    }

    @Test
    public void writtenQuizzesAreListedAndTheirRewardAddsHearts() {
        IdolAccount account = signUpFresh("Author");
        JSONObject[] written = new JSONObject[1];
        ApiResources.writeQuiz(RuntimeEnvironment.getApplication(), "Who sings Bloom?", "Hana", "Minho", "Sora", "Blue Wave",
                1, "Hana sings Bloom.", 1, 1, null, r -> written[0] = r, e -> written[0] = new JSONObject());
        waitFor(() -> written[0] != null);
        int before = hearts(account);

        IdolQuizInfoActivity activity = open();
        ListView list = activity.findViewById(android.R.id.list);
        waitFor(() -> listText(list).contains("Q. Who sings Bloom?"));
        // (1) shows the single written quiz counted as accepted.
        assertEquals("(1)", ((TextView) activity.findViewById(R.id.quizAccepted)).getText().toString());
        activity.findViewById(R.id.quizHeart).performClick();
        // The reward dialog reports 3 hearts, and the server count must rise by exactly that.
        waitFor(() -> dialogText().contains(String.format(activity.getString(R.string.quiz_get_heart_done), 3)));
        assertEquals(before + 3, hearts(account));
        // Pressing OK on the reward dialog must finish the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutQuizzesShowsEmptyAndTheServerRefusesAReward() {
        signUpFresh("NoAuthor");
        IdolQuizInfoActivity activity = open();
        // Waits for both the empty view and a filled accepted count, so the count is checked only
        // after the server's answer sets it.
        waitFor(() -> activity.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE
                && ((TextView) activity.findViewById(R.id.quizAccepted)).length() > 0);
        assertEquals("(0)", ((TextView) activity.findViewById(R.id.quizAccepted)).getText().toString());
        activity.findViewById(R.id.quizHeart).performClick();
        // The server refuses the reward, and the screen shows the message for error 4020 as a
        // toast.
        waitFor(() -> activity.getString(R.string.error_4020).equals(ShadowToast.getTextOfLatestToast()));
    }
}
