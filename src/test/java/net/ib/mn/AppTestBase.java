package net.ib.mn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import com.android.volley.VolleyError;
import com.dorretec.android.device.AdRequestParams;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.activity.BaseActivity;
import net.ib.mn.remote.ApiPaths;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.utils.Util;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Starts the stand-in API and chat servers once on free local ports and points the app's settings at them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static ApiStubServer api;
    protected static TalkStubServer talk;

    @Before
    public void startServers() throws Exception {
        // The device is in Seoul, as the app's users are: screens that ask the server for a day (a hall of fame
        // record's top) give the day of the record's time in the device's zone, and the server's days are Seoul days.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Seoul"));
        if (api == null) {
            api = ApiStubServer.start(0);
            talk = TalkStubServer.start(0);
        }
        ApiPaths.API_BASE_URL = "http://127.0.0.1:" + api.port() + "/api/v1/";
        ApiPaths.HOST = "http://127.0.0.1:" + talk.port();
        // The video ad server can't be had: its setting points at this machine, where no ad is served.
        AdRequestParams.serverUrl = "http://127.0.0.1:" + api.port() + "/ads";
    }

    /**
     * Signs in as a user of the stand-in server's seed (fan1@example.com / fanpass1, fan2@example.com / fanpass2,
     * the manager manager@example.com / managerpass)
     * the way the sign-in screen stores it, and loads the user's data from the server.
     */
    public static IdolAccount signIn(String email, String password) {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        IdolAccount.createAccount(activity, email, password, "email");
        return refresh(IdolAccount.getAccount(activity));
    }

    /** Loads the account's user data from the server again, as the app does, and gives the account. */
    public static IdolAccount refresh(IdolAccount account) {
        boolean[] done = new boolean[1];
        account.fetchUserInfo(org.robolectric.RuntimeEnvironment.getApplication(), new IdolAccount.FetchUserInfoListener() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailure(VolleyError error, String message) {
                throw new AssertionError("refused: " + message);
            }
        });
        waitFor(() -> done[0]);
        return account;
    }

    private static int freshUsers;

    /**
     * Signs up a new user on the stand-in server (password "secret12", nickname prefix + a number)
     * and signs in as it, for tests that change the user's state.
     */
    public static IdolAccount signUpFresh(String prefix) {
        String nickname = prefix + (++freshUsers) + System.nanoTime() % 10000;
        String email = nickname.toLowerCase() + "@example.com";
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        JSONObject[] answer = new JSONObject[1];
        ApiResources.signUp(activity, "email", email, Util.hashPassword("secret12"), nickname, null, null, "N", null,
                r -> answer[0] = r, e -> answer[0] = new JSONObject());
        waitFor(() -> answer[0] != null);
        if (!answer[0].optBoolean("success")) {
            throw new AssertionError("sign-up refused: " + answer[0]);
        }
        return signIn(email, "secret12");
    }

    /** The server's answer to a sign-in with this email and password, as the sign-in screen sends it. */
    public static JSONObject serverSignIn(String email, String password) {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        JSONObject[] answer = new JSONObject[1];
        ApiResources.signIn(activity, "email", email, Util.hashPassword(password), null,
                r -> answer[0] = r, e -> answer[0] = new JSONObject());
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /** The next activity that the given one starts, once it has started one. */
    /** A started web page on this machine whose head is the given tags; stop it when done. */
    public static HttpServer servePage(String head) throws IOException {
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            byte[] html = ("<html><head>" + head + "</head></html>").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, html.length);
            exchange.getResponseBody().write(html);
            exchange.close();
        });
        page.start();
        return page;
    }

    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Runs the main looper until the condition holds (Volley answers on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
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

    /** All text of the dialog shown last, while it is showing ("" when none is). */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder sb = new StringBuilder();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    /** The row at a position of a list as its adapter draws it, on the screen or not (clicks on it reach the screen). */
    public static View row(android.widget.ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** All text of a list's rows as their adapter draws them, rows off the screen included. */
    public static String listText(android.widget.ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collect(row(list, i), sb);
        }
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
