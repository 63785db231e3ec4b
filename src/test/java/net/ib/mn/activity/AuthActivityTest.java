/*
 * Drives the sign-in screen end to end against the stub server that AppTestBase starts. Each test
 * gets a freshly set-up AuthActivity from openSignIn, types into EditTexts through field, presses
 * buttons through click, and then reads field errors, alert messages, toasts or the intents the
 * screen started. After a sign-up or sign-in succeeds, a StartupActivity is built from the started
 * intent and must move on to MainActivity, so the check runs across activities. New emails and
 * nicknames get a nanoTime suffix, so repeated runs against the same server data don't clash with
 * users made earlier.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.account.IdolAccount;
import net.ib.mn.fragment.KakaoMoreFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AuthActivityTest extends AppTestBase {

    /**
     * Rebuilt before every test, so typed text, errors and shown fragments from one test never
     * reach the next.
     */
    private AuthActivity auth;

    @Before
    public void openSignIn() {
        auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
    }

    /**
     * Returns null for an id that isn't on the form currently shown, so callers wait for the right
     * form first, as openSignup does.
     */
    private EditText field(int id) {
        return (EditText) auth.findViewById(id);
    }

    /**
     * performClick runs the listener at once; waitFor(() -> true) then only idles the main looper,
     * so posted work such as fragment changes and dialogs happens before the test looks. It
     * doesn't wait for server replies; tests that need those call waitFor with their own
     * condition.
     */
    private void click(int id) {
        auth.findViewById(id).performClick();
        waitFor(() -> true);
    }

    /**
     * Takes the message of the latest non-progress AlertDialog, presses its positive button and
     * forgets it.
     */
    private String alertMessage() {
        // the sign-in's progress dialog is an AlertDialog too; the answer's dialog comes after it
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Without the reset, the next call would find this same dialog and return its message
        // again at once.
        ShadowAlertDialog.reset();
        return message;
    }

    /**
     * input_passwd_confirm exists only on the sign-up form, so waiting for it makes field() find
     * the sign-up inputs rather than the sign-in ones.
     */
    private void openSignup() {
        click(R.id.auth_btn_signup);
        waitFor(() -> auth.findViewById(R.id.input_passwd_confirm) != null);
    }

    @Test
    public void signUpCreatesUserSignsInAndStaysSignedInAfterRestart() {
        // The remainder keeps at most five digits, e.g. a nanoTime ending in 123456789 gives
        // "Joiner56789".
        String nickname = "Joiner" + System.nanoTime() % 100000;
        openSignup();
        field(R.id.input_email).setText(nickname + "@example.com");
        field(R.id.input_passwd).setText("secret12");
        field(R.id.input_passwd_confirm).setText("secret12");
        field(R.id.input_nickname).setText(nickname);
        click(R.id.btn_signup);

        // The intent that the auth screen started is handed to a real StartupActivity, which must
        // then start MainActivity.
        StartupActivity start = Robolectric.buildActivity(StartupActivity.class, nextStarted(auth)).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted(start).getComponent().getClassName());
        // After initAccount, a StartupActivity built without an intent must still reach
        // MainActivity with the same nickname, which is how the sign-in is shown to survive a
        // restart.
        IdolAccount.initAccount();
        StartupActivity restart = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted(restart).getComponent().getClassName());
        assertEquals(nickname, IdolAccount.getAccount(restart).getUserName());
    }

    @Test
    public void signUpRefusesEmptyInvalidAndTakenFields() {
        openSignup();
        // With every field empty, email, password and nickname must each carry required_field; the
        // confirm field isn't checked at this step.
        click(R.id.btn_signup);
        assertEquals(auth.getString(R.string.required_field), field(R.id.input_email).getError().toString());
        assertEquals(auth.getString(R.string.required_field), field(R.id.input_passwd).getError().toString());
        assertEquals(auth.getString(R.string.required_field), field(R.id.input_nickname).getError().toString());

        field(R.id.input_email).setText("not-an-email");
        field(R.id.input_passwd).setText("abc");
        field(R.id.input_passwd_confirm).setText("abd");
        field(R.id.input_nickname).setText("Someone");
        // A recommender equal to the user's own nickname is refused with msg_no_enter_self.
        field(R.id.input_recommender).setText("Someone");
        click(R.id.btn_signup);
        assertEquals(auth.getString(R.string.invalid_format_email), field(R.id.input_email).getError().toString());
        assertEquals(auth.getString(R.string.too_short_passwd), field(R.id.input_passwd).getError().toString());
        assertEquals(auth.getString(R.string.passwd_confirm_not_match),
                field(R.id.input_passwd_confirm).getError().toString());
        assertEquals(auth.getString(R.string.msg_no_enter_self), field(R.id.input_recommender).getError().toString());

        // the server refuses an email in use when the field is left, and a nickname in use at sign-up; the code's
        // own messages for them go on the fields
        field(R.id.input_email).setText("fan1@example.com");
        // The error is cleared first so the waitFor below can only pass on a new error, and the
        // focus listener is called with hasFocus false to act as leaving the field.
        field(R.id.input_email).setError(null);
        field(R.id.input_email).getOnFocusChangeListener().onFocusChange(field(R.id.input_email), false);
        waitFor(() -> field(R.id.input_email).getError() != null);
        assertEquals(auth.getString(R.string.error_1010), field(R.id.input_email).getError().toString());
        // A fresh email and an empty recommender leave the nickname StarFan, which the seed gives
        // fan1, as the only thing left to refuse.
        field(R.id.input_email).setText("taken" + System.nanoTime() % 100000 + "@example.com");
        field(R.id.input_passwd).setText("secret12");
        field(R.id.input_passwd_confirm).setText("secret12");
        field(R.id.input_nickname).setText("StarFan");
        field(R.id.input_recommender).setText("");
        field(R.id.input_nickname).setError(null);
        click(R.id.btn_signup);
        waitFor(() -> field(R.id.input_nickname).getError() != null);
        assertEquals(auth.getString(R.string.error_1011), field(R.id.input_nickname).getError().toString());
        // None of these refusals may leave an account stored.
        assertNull(IdolAccount.getAccount(auth));
    }

    @Test
    public void signInShowsServerMessageForWrongPasswordAndSignsInWithRightOne() {
        field(R.id.auth_email).setText("fan2@example.com");
        field(R.id.auth_passwd).setText("wrongpass");
        click(R.id.auth_btn_signin);
        // The alert shows the server's own text, not a string resource.
        assertEquals("The password is wrong.", alertMessage());
        assertNull(IdolAccount.getAccount(auth));

        field(R.id.auth_passwd).setText("fanpass2");
        click(R.id.auth_btn_signin);
        // A right password starts StartupActivity and stores an account under the typed email.
        assertEquals(StartupActivity.class.getName(), nextStarted(auth).getComponent().getClassName());
        assertEquals("fan2@example.com", IdolAccount.getAccount(auth).getEmail());
    }

    @Test
    public void forgotPasswordNeedsKnownEmailButNoName() {
        // The forgot-password form replaces the sign-in form, so the test waits for its confirm
        // button.
        click(R.id.auth_btn_forgot_passwd);
        waitFor(() -> auth.findViewById(R.id.btn_confirm) != null);
        click(R.id.btn_confirm);
        assertEquals(auth.getString(R.string.required_field), field(R.id.input_email).getError().toString());

        field(R.id.input_email).setText("nobody@example.com");
        click(R.id.btn_confirm);
        // An unknown email is answered with error_1001; a known one with sent_find_pw_mail, after
        // which the sign-in form is shown again.
        assertEquals(auth.getString(R.string.error_1001), alertMessage());

        field(R.id.input_email).setText("fan1@example.com");
        click(R.id.btn_confirm);
        assertEquals(auth.getString(R.string.sent_find_pw_mail), alertMessage());
        waitFor(() -> true);
        assertTrue(auth.findViewById(R.id.auth_signin_form).isShown());
    }

    /**
     * Asks for the email of a nickname through the find-id prompt and returns the view of the
     * "find_id" DialogFragment that shows the answer. The prompt's custom view must itself be the
     * EditText for the cast to hold.
     */
    private View findId(String nickname) {
        click(R.id.auth_btn_find_id);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(nickname);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> auth.getSupportFragmentManager().findFragmentByTag("find_id") != null);
        DialogFragment dialog = (DialogFragment) auth.getSupportFragmentManager().findFragmentByTag("find_id");
        waitFor(() -> dialog.getView() != null);
        View view = dialog.getView();
        dialog.dismiss();
        // Waiting for the fragment to be removed keeps a second call from picking up the old one
        // by its tag.
        waitFor(() -> auth.getSupportFragmentManager().findFragmentByTag("find_id") == null);
        return view;
    }

    @Test
    public void findIdShowsEmailOfNicknameOrFailure() {
        // A known nickname shows its email; an unknown one shows failed_to_find_id and hides the
        // email view.
        assertEquals("fan1@example.com", ((TextView) findId("StarFan").findViewById(R.id.email)).getText().toString());
        View notFound = findId("NoSuchFan");
        assertEquals(auth.getString(R.string.failed_to_find_id),
                ((TextView) notFound.findViewById(R.id.text1)).getText().toString());
        assertEquals(View.GONE, notFound.findViewById(R.id.email).getVisibility());
    }

    @Test
    public void kakaoExtraInfoStepMakesAnAccountThatTheServerKeepsAccepting() {
        // Unique so the account this step makes is new on every run.
        String nickname = "Kakao" + System.nanoTime() % 100000;
        // the Kakao stand-in never opens a session: the step is shown as signInWithKakao shows it with one
        auth.showFragment(KakaoMoreFragment.newInstance(nickname + "@kakao.com", nickname, "kakao-token", null), "kakao_more");
        waitFor(() -> auth.findViewById(R.id.input_recommender) != null);
        // Nothing is typed: the email and nickname given to newInstance must be enough for the
        // sign-up to go through.
        click(R.id.btn_signup);

        StartupActivity start = Robolectric.buildActivity(StartupActivity.class, nextStarted(auth)).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted(start).getComponent().getClassName());
        assertEquals(nickname, IdolAccount.getAccount(start).getUserName());
    }

    @Test
    public void kakaoButtonReportsSignInFailure() {
        // In tests the Kakao sign-in can't succeed, so the button must report kakao_signin_failed
        // in a toast and store no account.
        click(R.id.auth_btn_kakao);
        assertEquals(auth.getString(R.string.kakao_signin_failed), ShadowToast.getTextOfLatestToast());
        assertNull(IdolAccount.getAccount(auth));
    }
}
