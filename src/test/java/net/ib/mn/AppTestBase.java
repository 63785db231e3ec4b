package net.ib.mn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import com.android.volley.VolleyError;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.activity.BaseActivity;
import net.ib.mn.remote.ApiPaths;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the stand-in API and chat servers once on free local ports and points the app's settings at them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static ApiStubServer api;
    protected static TalkStubServer talk;

    @Before
    public void startServers() throws Exception {
        if (api == null) {
            api = ApiStubServer.start(0);
            talk = TalkStubServer.start(0);
        }
        ApiPaths.API_BASE_URL = "http://127.0.0.1:" + api.port() + "/api/v1/";
        ApiPaths.HOST = "http://127.0.0.1:" + talk.port();
    }

    /**
     * Signs in as a user of the stand-in server's seed (fan1@example.com / fanpass1, fan2@example.com / fanpass2)
     * the way the sign-in screen stores it, and loads the user's data from the server.
     */
    public static IdolAccount signIn(String email, String password) {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        IdolAccount.createAccount(activity, email, password, "email");
        IdolAccount account = IdolAccount.getAccount(activity);
        boolean[] done = new boolean[1];
        account.fetchUserInfo(activity, new IdolAccount.FetchUserInfoListener() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailure(VolleyError error, String message) {
                throw new AssertionError("sign-in refused: " + message);
            }
        });
        waitFor(() -> done[0]);
        return account;
    }

    /** Runs the main looper until the condition holds (Volley answers on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** All text that the screen shows, one view a line. */
    public static String screenText(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }
}
