/*
 * Plays the quiz solve screen against the backend's Blue Wave quizzes (idol 5) and checks scoring
 * by reading the user's power after a refresh. Each test opens the screen with limits passed
 * straight into its intent and answers through the choice buttons. It then advances main-looper
 * time so work posted after a verdict runs, and waits for the result panel, a dialog or the power
 * value. The numbers show that each right answer adds 3 power and a wrong one adds none, idol 2
 * cannot start, and quitting early still credits answers already given.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import java.time.Duration;

import net.ib.mn.AppTestBase;
import net.ib.mn.account.IdolAccount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class IdolQuizSolveActivityTest extends AppTestBase {

    /** The solve screen as the quiz main screen opens it with the stand-in's status (3 items, 1 min, 5 tries). */
    private static IdolQuizSolveActivity open(int idol) {
        return Robolectric.buildActivity(IdolQuizSolveActivity.class, IdolQuizSolveActivity.createIntent(
                RuntimeEnvironment.getApplication(), idol, 3, 1, 0, 5)).setup().get();
    }

    private static String text(IdolQuizSolveActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The seeded Blue Wave quizzes' right choices. */
    private static int rightChoice(String content) {
        // Only the "Which city" quiz has choice 2 right; every other quiz is assumed to have
        // choice 1 right.
        return content.startsWith("Which city") ? R.id.quizChoice2 : R.id.quizChoice1;
    }

    private static int power(IdolAccount account) {
        // refresh reloads the account, so getPower gives the server's current value and not the
        // one cached at sign-up.
        refresh(account);
        return account.getUserModel().getPower();
    }

    @Test
    public void rightAnswersAreScoredByTheServer() {
        IdolAccount account = signUpFresh("Solver");
        IdolQuizSolveActivity activity = open(5);
        // Answers QUIZ-1 and QUIZ-2. number is a new local on each pass, so the lambda can capture
        // it.
        for (int n = 1; n <= 2; n++) {
            String number = "QUIZ-" + n;
            // Waiting for both the number and the visible choices avoids clicking a choice of the
            // previous quiz while the next one loads.
            waitFor(() -> text(activity, R.id.quizNumber).equals(number)
                    && activity.findViewById(R.id.quizChoiceWrapper).getVisibility() == View.VISIBLE);
            activity.findViewById(rightChoice(text(activity, R.id.quizContent))).performClick();
            // Right after the click, the question text is replaced by the verdict.
            assertEquals(activity.getString(R.string.quiz_correct), text(activity, R.id.quizContent));
            // Two seconds of main-looper time let work that was posted with a delay after the
            // verdict run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        waitFor(() -> activity.findViewById(R.id.quizSolveO).getVisibility() == View.VISIBLE);
        // The completion label is formatted with 2, the number of right answers given.
        assertEquals(String.format(activity.getString(R.string.quiz_complete), 2), text(activity, R.id.quizSolveLabelO));
        // Two right answers at 3 power each from a fresh 0: 0 + 2 × 3 = 6.
        waitFor(() -> power(account) == 6);
    }

    @Test
    public void wrongAnswerScoresNothingAndTheQuizCanBeReported() {
        IdolAccount account = signUpFresh("Loser");
        IdolQuizSolveActivity activity = open(5);
        waitFor(() -> activity.findViewById(R.id.quizChoiceWrapper).getVisibility() == View.VISIBLE);
        // Picks a choice that cannot be right: choice 3 when choice 1 is right, otherwise choice
        // 4.
        activity.findViewById(rightChoice(text(activity, R.id.quizContent)) == R.id.quizChoice1
                ? R.id.quizChoice3 : R.id.quizChoice4).performClick();
        assertEquals(activity.getString(R.string.quiz_incorrect), text(activity, R.id.quizContent));
        // The fail label shows 0, the count of right answers before the miss.
        assertEquals(String.format(activity.getString(R.string.quiz_fail), 0), text(activity, R.id.quizSolveLabelX));

        activity.findViewById(R.id.quizReport).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.quizReportContent)).setText("The answer is wrong.");
        report.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> dialogText().contains(activity.getString(R.string.report_done)));
        // The wrong answer and the report leave the fresh user's power at 0.
        assertEquals(0, power(account));
    }

    @Test
    public void idolWithTooFewQuizzesCannotBePlayed() {
        signUpFresh("NoQuiz");
        // For idol 2, the screen reports in a dialog that there are not enough quizzes, and it
        // finishes once that dialog is dismissed.
        IdolQuizSolveActivity activity = open(2);
        waitFor(() -> dialogText().contains(activity.getString(R.string.quiz_unavailable_not_enough)));
        ShadowDialog.getLatestDialog().findViewById(R.id.util_dialog_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void quittingWithBackStillScoresTheRightAnswersGiven() {
        IdolAccount account = signUpFresh("Quitter");
        IdolQuizSolveActivity activity = Robolectric.buildActivity(IdolQuizSolveActivity.class, IdolQuizSolveActivity.createIntent(
                RuntimeEnvironment.getApplication(), 5, 3, 2, 0, 5)).setup().get();
        waitFor(() -> activity.findViewById(R.id.quizChoiceWrapper).getVisibility() == View.VISIBLE);
        activity.findViewById(rightChoice(text(activity, R.id.quizContent))).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> text(activity, R.id.quizNumber).equals("QUIZ-2"));
        // Back asks for confirmation first; the OK click is what ends the screen.
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.util_dialog_ok).performClick();
        assertTrue(activity.isFinishing());
        // One right answer before quitting: 0 + 3 = 3.
        waitFor(() -> power(account) == 3);
    }
}
