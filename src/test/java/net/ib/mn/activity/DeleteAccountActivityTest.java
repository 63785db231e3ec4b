/*
 * Checks the account deletion screen end to end. The delete button stays disabled until the typed
 * text equals the captcha shown. Confirming the dialog clears the local account, starts the
 * startup screen, and leaves the server refusing the old credentials.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.account.IdolAccount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class DeleteAccountActivityTest extends AppTestBase {

    @Test
    public void deleteWithCaptchaGoesToStartAndAccountCanNoLongerSignIn() {
        String email = signUpFresh("Leaver").getEmail();
        DeleteAccountActivity activity = Robolectric.buildActivity(DeleteAccountActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeleteAccountActivity.class)).setup().get();
        String captcha = ((TextView) activity.findViewById(R.id.account_captcha)).getText().toString();
        EditText input = activity.findViewById(R.id.input_captcha);
        // The captcha with an extra digit must not enable the button; only the exact text does.
        input.setText(captcha + "0");
        assertFalse(activity.findViewById(R.id.btn_delete_account).isEnabled());
        input.setText(captcha);
        assertTrue(activity.findViewById(R.id.btn_delete_account).isEnabled());

        activity.findViewById(R.id.btn_delete_account).performClick();
        // The confirmation dialog appears after the click is handled, so the test waits for it to
        // be showing before pressing OK.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.util_dialog_ok).performClick();
        assertEquals(StartupActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertNull(IdolAccount.getAccount(activity));
        // secret12 is the password used elsewhere for fresh accounts, so a failed server sign-in
        // shows the account is gone.
        assertFalse(serverSignIn(email, "secret12").optBoolean("success"));
    }
}
