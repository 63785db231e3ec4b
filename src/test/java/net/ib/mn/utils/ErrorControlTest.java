/*
 * Tests how server error answers become the app's own messages, once through a screen and once by
 * calling ErrorControl directly. The first test signs up a new user, opens the heart shop, clicks
 * the buy button of its third row and expects a toast with the parsed error text. The second
 * passes JSON answers to parseError and getErrorMessage and checks the text each gives, a null for
 * one code, and the activity that this code starts.
 */
package net.ib.mn.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.activity.BaseActivity;
import net.ib.mn.activity.HeartPlusActivity;
import net.ib.mn.activity.StartupActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ErrorControlTest extends AppTestBase {

    @Test
    public void coinsPlayerRowWithoutALinkedAccountShowsTheParsedError() {
        // A newly signed-up user is used so that no earlier test has changed the account state
        // this check depends on.
        signUpFresh("Coins");
        HeartPlusActivity shop = Robolectric.buildActivity(HeartPlusActivity.class,
                HeartPlusActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        ListView list = shop.findViewById(android.R.id.list);
        // The shop fills its list from the server on another thread. Waiting for exactly three
        // rows ensures that the row at index 2 exists before it is drawn.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // the server refuses the check with a code whose text says what is missing
        list.getAdapter().getView(2, null, list).findViewById(R.id.btn_buy).performClick();
        // The refusal arrives asynchronously, so the main looper is run until a toast has been
        // shown.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(shop.getString(R.string.error_9996), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverErrorCodesBecomeTheAppsMessages() throws Exception {
        // A created activity supplies the string resources and records any activity that the error
        // handling starts.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        assertEquals(activity.getString(R.string.error_1001),
                ErrorControl.parseError(activity, new JSONObject("{\"success\":false,\"gcode\":1001,\"msg\":\"x\"}")));
        // A gcode with no message of its own comes back as a generic text that carries the code.
        assertEquals("Something went wrong (3000).",
                ErrorControl.getErrorMessage(activity, new JSONObject("{\"gcode\":3000}")));
        // 88888 keeps the server's own message, except with mcode 1, which sends the user to the start
        assertEquals("Come back later.",
                ErrorControl.getErrorMessage(activity, new JSONObject("{\"gcode\":88888,\"msg\":\"Come back later.\"}")));
        // With mcode 1 the answer is null instead of a text, and the check below shows that
        // StartupActivity was started from the given activity.
        assertNull(ErrorControl.getErrorMessage(activity, new JSONObject("{\"gcode\":88888,\"mcode\":1}")));
        assertEquals(StartupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
