/*
 * Tests the profile-change screen against the stub server. Each test signs up a fresh user so
 * renames never touch the seeded ones, opens ChangeInfoActivity from its newIntent, edits the
 * nickname and recommender, and reads field errors or the confirmation dialog. The recommender's
 * reward is read straight from the server's record of fan1 (its weak_heart field) before and after
 * a change.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.account.IdolAccount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ChangeInfoActivityTest extends AppTestBase {

    /**
     * setup() runs the whole lifecycle, so the fields are already filled from the signed-in
     * account when the test reads them.
     */
    private ChangeInfoActivity open() {
        return Robolectric.buildActivity(ChangeInfoActivity.class,
                ChangeInfoActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
    }

    /**
     * Gives null when the field has no error, so assertEquals can compare against a message or
     * null alike.
     */
    private static String error(EditText field) {
        return field.getError() == null ? null : field.getError().toString();
    }

    /** Changes the nickname from the one shown to one with this ending, naming StarFan as recommender. */
    private void change(String oldName, String ending) {
        ChangeInfoActivity activity = open();
        EditText nickname = activity.findViewById(R.id.input_nickname);
        // The screen must start out showing the current nickname.
        assertEquals(oldName, nickname.getText().toString());
        nickname.setText(oldName + ending);
        ((EditText) activity.findViewById(R.id.input_recommender)).setText("StarFan");
        activity.findViewById(R.id.btn_change_info).performClick();
        // A successful change shows a dialog; pressing its OK must finish the activity.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.util_dialog_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * A missing or non-numeric field makes parseLong throw and fails the test.
     */
    private static long recommendersHearts() {
        return Long.parseLong(api.userField("fan1@example.com", "weak_heart"));
    }

    @Test
    public void changedNicknameShowsOnNextUserFetchAndTheRecommenderIsRewardedOnce() {
        IdolAccount account = signUpFresh("Renamer");
        String oldName = account.getUserName();
        long hearts = recommendersHearts();
        // The first rename naming StarFan must raise fan1's hearts; the second rename with the
        // same recommender must leave them unchanged, so the reward is paid once.
        change(oldName, "X");
        refresh(account);
        assertEquals(oldName + "X", account.getUserName());
        assertTrue(recommendersHearts() > hearts);

        hearts = recommendersHearts();
        change(oldName + "X", "Y");
        assertEquals(hearts, recommendersHearts());
    }

    @Test
    public void sameTakenOrUnknownNamesAreRefused() {
        IdolAccount account = signUpFresh("Keeper");
        ChangeInfoActivity activity = open();
        EditText nickname = activity.findViewById(R.id.input_nickname);
        EditText recommender = activity.findViewById(R.id.input_recommender);
        // Submitting without changing anything gives same_nickname.
        activity.findViewById(R.id.btn_change_info).performClick();
        assertEquals(activity.getString(R.string.same_nickname), error(nickname));

        // leaving the field asks the server (checkUserInfo)
        nickname.setText("StarFan");
        // The listener is called with hasFocus false to act as leaving the field.
        nickname.getOnFocusChangeListener().onFocusChange(nickname, false);
        waitFor(() -> error(nickname) != null);
        assertEquals(activity.getString(R.string.error_1011), error(nickname));

        nickname.setText(account.getUserName() + "Y");
        // The user's current nickname as recommender is refused locally with msg_no_enter_self_1,
        // even while the nickname field holds a new name.
        recommender.setText(account.getUserName());
        activity.findViewById(R.id.btn_change_info).performClick();
        assertEquals(activity.getString(R.string.msg_no_enter_self_1), error(recommender));

        // the server checks the recommender on submit (updateUserInfo)
        recommender.setText("NoSuchFan");
        // Cleared so the waitFor below only passes once the server's answer sets a new error.
        recommender.setError(null);
        activity.findViewById(R.id.btn_change_info).performClick();
        waitFor(() -> error(recommender) != null);
        assertEquals(activity.getString(R.string.error_1012), error(recommender));
    }
}
