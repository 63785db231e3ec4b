/*
 * Tests the password-change screen. open builds the activity, fills the current, new and confirm
 * fields and presses submit, so each test only checks what follows. A successful change must show
 * the applied alert, store the new password's hash as the account's token, and make serverSignIn
 * accept the new password and refuse the old one. Bad input must be refused locally with an error
 * on each field.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.account.IdolAccount;
import net.ib.mn.utils.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ChangePasswdActivityTest extends AppTestBase {

    /**
     * Doesn't wait for the server; callers wait for whatever answer they need.
     */
    private ChangePasswdActivity open(String current, String next, String confirm) {
        ChangePasswdActivity activity = Robolectric.buildActivity(ChangePasswdActivity.class,
                ChangePasswdActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        ((EditText) activity.findViewById(R.id.input_passwd)).setText(current);
        ((EditText) activity.findViewById(R.id.input_new_passwd)).setText(next);
        ((EditText) activity.findViewById(R.id.input_new_passwd_confirm)).setText(confirm);
        activity.findViewById(R.id.btn_submit).performClick();
        return activity;
    }

    @Test
    public void newPasswordSignsInAndOldOneNoLonger() {
        IdolAccount account = signUpFresh("Changer");
        open("secret12", "changed34", "changed34");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.applied),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The stored token must be Util.hashPassword of the new password, so the local credential
        // changes along with the server's.
        assertEquals(Util.hashPassword("changed34"), account.getToken());
        assertTrue(serverSignIn(account.getEmail(), "changed34").optBoolean("success"));
        assertFalse(serverSignIn(account.getEmail(), "secret12").optBoolean("success"));
    }

    @Test
    public void wrongCurrentShortOrUnconfirmedPasswordIsRefused() {
        signUpFresh("Keeper");
        // "wrong" doesn't match the account's "secret12", "abc" is too short and "abd" doesn't
        // match "abc", so all three fields are refused in one submit.
        ChangePasswdActivity activity = open("wrong", "abc", "abd");
        assertEquals(activity.getString(R.string.passwd_not_match),
                ((EditText) activity.findViewById(R.id.input_passwd)).getError().toString());
        assertEquals(activity.getString(R.string.too_short_passwd),
                ((EditText) activity.findViewById(R.id.input_new_passwd)).getError().toString());
        assertEquals(activity.getString(R.string.passwd_confirm_not_match),
                ((EditText) activity.findViewById(R.id.input_new_passwd_confirm)).getError().toString());
        // After a local refusal the submit button must stay enabled so the user can try again.
        assertTrue(activity.findViewById(R.id.btn_submit).isEnabled());
    }
}
