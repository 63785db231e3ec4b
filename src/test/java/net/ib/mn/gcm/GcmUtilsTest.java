/*
 * Checks that signing in through AuthActivity sends the device's push token to the server. The
 * test sets the token that FirebaseInstanceId hands out, signs in as fan2, and waits until the
 * server's push_key for that user equals it.
 */
package net.ib.mn.gcm;

import android.widget.EditText;

import com.exodus.myloveidol.R;
import com.google.firebase.iid.FirebaseInstanceId;

import net.ib.mn.AppTestBase;
import net.ib.mn.activity.AuthActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class GcmUtilsTest extends AppTestBase {

    @After
    public void noToken() {
        // Resets the issued token so later tests don't send this one.
        FirebaseInstanceId.issuedToken = null;
    }

    @Test
    public void signInRegistersTheDevicePushToken() {
        // A token unique to this run, so a value stored by an earlier run can't satisfy the wait.
        String token = "token-" + System.nanoTime();
        FirebaseInstanceId.issuedToken = token;
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.auth_email)).setText("fan2@example.com");
        ((EditText) activity.findViewById(R.id.auth_passwd)).setText("fanpass2");
        activity.findViewById(R.id.auth_btn_signin).performClick();
        waitFor(() -> token.equals(api.userField("fan2@example.com", "push_key")));
    }
}
