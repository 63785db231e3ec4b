/*
 * Fills in the quiz write form and checks that a complete quiz is stored by the backend, while one
 * missing its answer or its idol is refused. openFilled builds the screen, waits for the idol list
 * and types the same question, four choices and explanation each time. pickAnswer and pickIdol
 * then set the two fields chosen through dialogs, and myQuizzes reads back what the server holds
 * for the signed-in user.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.remote.ApiResources;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class IdolQuizWriteActivityTest extends AppTestBase {

    private static IdolQuizWriteActivity openFilled() {
        IdolQuizWriteActivity activity = Robolectric.buildActivity(IdolQuizWriteActivity.class,
                IdolQuizWriteActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        // The idol list must be loaded before pickIdol indexes into it.
        waitFor(() -> !activity.idolList.isEmpty());
        // ids and texts are paired by index, so the two arrays must keep the same order and
        // length.
        int[] ids = {R.id.quizContent, R.id.quizChoice1, R.id.quizChoice2, R.id.quizChoice3, R.id.quizChoice4, R.id.description};
        String[] texts = {"Hana's first album?", "Bloom", "Petal", "Spring", "Seed", "Her first album is Petal."};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) activity.findViewById(ids[i])).setText(texts[i]);
        }
        return activity;
    }

    private static void pickAnswer(IdolQuizWriteActivity activity, int answer) {
        activity.findViewById(R.id.answer).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, answer - 1, 0);
    }

    private static void pickIdol(IdolQuizWriteActivity activity, String name) {
        activity.findViewById(R.id.select_idol).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("idol_option") != null);
        ListView list = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("idol_option"))
                .getView().findViewById(android.R.id.list);
        int i = 0;
        // Rows follow idolList positions. The loop throws IndexOutOfBoundsException if the name is
        // absent.
        while (!name.equals(activity.idolList.get(i).getName())) {
            i++;
        }
        list.performItemClick(null, i, 0);
    }

    private static JSONObject myQuizzes() {
        JSONObject[] answer = new JSONObject[1];
        // An error also fills the slot, with an empty object, so the wait always ends.
        ApiResources.getMyQuizzes(RuntimeEnvironment.getApplication(), r -> answer[0] = r, e -> answer[0] = new JSONObject());
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void writtenQuizIsStoredByTheServer() {
        signUpFresh("Writer");
        IdolQuizWriteActivity activity = openFilled();
        // Choice 2, "Petal", is marked as the answer, which agrees with the explanation text.
        pickAnswer(activity, 2);
        pickIdol(activity, "Hana");
        activity.findViewById(R.id.btn_write).performClick();
        waitFor(() -> dialogText().contains(activity.getString(R.string.quiz_write_done)));

        // A fresh user has written only this quiz, so it is the first object.
        JSONObject quiz = myQuizzes().optJSONArray("objects").optJSONObject(0);
        assertEquals("Hana's first album?", quiz.optString("content"));
        assertEquals("Petal", quiz.optString("choice2"));
        assertEquals("Hana", quiz.optString("idol_name"));
    }

    @Test
    public void quizWithoutAnswerOrIdolIsRefused() {
        signUpFresh("Careless");
        IdolQuizWriteActivity activity = openFilled();
        // The idol is set, but no answer has been picked.
        pickIdol(activity, "Hana");
        activity.findViewById(R.id.btn_write).performClick();
        assertTrue(dialogText().contains(activity.getString(R.string.quiz_write_empty)));
        // Dismisses the refusal before a second screen is built.
        ShadowDialog.getLatestDialog().findViewById(R.id.util_dialog_ok).performClick();

        // A second screen that gets an answer but no idol.
        IdolQuizWriteActivity noIdol = openFilled();
        pickAnswer(noIdol, 3);
        noIdol.findViewById(R.id.btn_write).performClick();
        assertTrue(dialogText().contains(activity.getString(R.string.quiz_write_empty)));
        // A total_count of 0 shows that neither refused attempt was stored.
        assertEquals(0, myQuizzes().optJSONObject("meta").optInt("total_count"));
    }
}
