/*
 * Checks the quiz main screen from two entry points. Reached through the main screen's my-info
 * tab, each of its buttons must start the matching quiz activity, and start must pass the loaded
 * status on to the solve screen. Opened directly after the day's quizzes were already fetched five
 * times, start must be refused and nothing started. openFromMyInfo is package-private and static,
 * so other tests in this package can build the screen the same way.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.remote.ApiResources;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class IdolQuizMainActivityTest extends AppTestBase {

    /** The quiz screen as the my-info tab of the main screen opens it, once its status has loaded. */
    static IdolQuizMainActivity openFromMyInfo() {
        // setup() runs create, start and resume, so the pager and its fragments exist before the
        // tab is switched.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(4);
        // The quiz menu button belongs to the tab's fragment, which only appears after the pager
        // moves, so the click has to wait for the view.
        waitFor(() -> main.findViewById(R.id.btn_menu_quiz) != null);
        main.findViewById(R.id.btn_menu_quiz).performClick();
        // Robolectric records a started activity without running it. The intent is built into an
        // activity by hand below, so the quiz screen gets exactly the extras the main screen set.
        Intent intent = nextStarted(main);
        assertEquals(IdolQuizMainActivity.class.getName(), intent.getComponent().getClassName());
        IdolQuizMainActivity quiz = Robolectric.buildActivity(IdolQuizMainActivity.class, intent).setup().get();
        // The notice text and the idol list arrive separately, and both are needed: the buttons
        // rely on the status, and the Blue Wave lookup indexes idolList.
        waitFor(() -> ((TextView) quiz.findViewById(R.id.quizNotice)).length() > 0 && !quiz.idolList.isEmpty());
        return quiz;
    }

    @Test
    public void opensFromMyInfoAndItsButtonsOpenTheQuizScreens() {
        // A fresh sign-up has played no quizzes today, unlike the account in the second test, so
        // start is allowed here.
        signUpFresh("QuizMain");
        IdolQuizMainActivity quiz = openFromMyInfo();
        assertTrue(screenText(quiz).contains("Solve quizzes about your idol"));
        assertEquals("♡3", ((TextView) quiz.findViewById(R.id.quizWriteText)).getText().toString());

        quiz.findViewById(R.id.quizRank).performClick();
        assertEquals(IdolQuizRankingActivity.class.getName(), nextStarted(quiz).getComponent().getClassName());
        quiz.findViewById(R.id.quizInfo).performClick();
        assertEquals(IdolQuizInfoActivity.class.getName(), nextStarted(quiz).getComponent().getClassName());
        quiz.findViewById(R.id.quizWrite).performClick();
        // Writing first shows a warning dialog. Only confirming it starts the write screen, so
        // without this click no intent would be queued.
        ShadowDialog.getLatestDialog().findViewById(R.id.warning).performClick();
        assertEquals(IdolQuizWriteActivity.class.getName(), nextStarted(quiz).getComponent().getClassName());

        quiz.findViewById(R.id.select_idol).performClick();
        waitFor(() -> quiz.getSupportFragmentManager().findFragmentByTag("idol_option") != null);
        ListView idols = ((DialogFragment) quiz.getSupportFragmentManager().findFragmentByTag("idol_option"))
                .getView().findViewById(android.R.id.list);
        // The dialog's rows follow idolList order, so Blue Wave's index in idolList is the row to
        // click. The loop has no bound and throws IndexOutOfBoundsException if the name is absent.
        int blueWave = 0;
        while (!"Blue Wave".equals(quiz.idolList.get(blueWave).getName())) {
            blueWave++;
        }
        idols.performItemClick(null, blueWave, 0);
        assertEquals("Blue Wave", ((TextView) quiz.findViewById(R.id.tvIdol)).getText().toString());

        quiz.findViewById(R.id.btn_quiz_strat).performClick();
        Intent solve = nextStarted(quiz);
        assertEquals(IdolQuizSolveActivity.class.getName(), solve.getComponent().getClassName());
        // The extras carry Blue Wave's idol id, 5, and three limits from the loaded status:
        // quizmax 3, quizmin 1 and maxcount 5.
        assertEquals(5, solve.getIntExtra("idol", 0));
        assertEquals(3, solve.getIntExtra("quizmax", 0));
        assertEquals(1, solve.getIntExtra("quizmin", 0));
        assertEquals(5, solve.getIntExtra("maxcount", 0));
    }

    @Test
    public void startIsRefusedOnceTodaysQuizzesArePlayed() {
        signUpFresh("QuizDone");
        // Five quiz fetches match the maxcount of 5 seen in the first test, so the status the
        // screen loads next counts the day as played.
        for (int i = 0; i < 5; i++) {
            JSONObject[] answer = new JSONObject[1];
            ApiResources.getQuizzes(RuntimeEnvironment.getApplication(), "/api/v1/quiz/show/",
                    r -> answer[0] = r, e -> answer[0] = new JSONObject());
            waitFor(() -> answer[0] != null);
        }
        // Opened through newIntent instead of from the main screen. Only the notice is awaited,
        // because start is refused before the idol list matters.
        IdolQuizMainActivity quiz = Robolectric.buildActivity(IdolQuizMainActivity.class,
                IdolQuizMainActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        waitFor(() -> ((TextView) quiz.findViewById(R.id.quizNotice)).length() > 0);
        quiz.findViewById(R.id.btn_quiz_strat).performClick();
        assertTrue(dialogText().contains(quiz.getString(R.string.quiz_unavailable_done)));
        ShadowDialog.getLatestDialog().findViewById(R.id.util_dialog_ok).performClick();
        // The refusal keeps the user on the quiz main screen: it neither finishes nor starts the
        // solve screen.
        assertFalse(quiz.isFinishing());
        assertEquals(null, org.robolectric.Shadows.shadowOf(quiz).getNextStartedActivity());
    }
}
