/*
 * Tests the video ad path when no ad can be had. Before each test a local HTTP server is started
 * that records each request URI and answers "{}", and AdRequestParams.serverUrl is pointed at it.
 * After each test the server is stopped and the old URL is put back. Each test runs
 * MezzoPlayerActivity until it finishes by itself, then checks its result. One test also passes
 * that result to the heart screen and reads the dialog it shows.
 */
package net.ib.mn.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dorretec.android.device.AdRequestParams;
import com.exodus.myloveidol.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ib.mn.AppTestBase;
import net.ib.mn.activity.MezzoPlayerActivity;
import net.ib.mn.activity.MyheartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class VideoAdManagerTest extends AppTestBase {

    /**
     * The server's handler thread adds to this list and the test thread reads it, so a thread-safe
     * list is used.
     */
    private final List<String> adRequests = new CopyOnWriteArrayList<>();
    private HttpServer adServer;
    private String savedServerUrl;

    /** A tiny ad server on this machine that never has an ad: it answers an empty JSON object. */
    @Before
    public void startAdServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        adServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        adServer.createContext("/", exchange -> {
            adRequests.add(exchange.getRequestURI().toString());
            byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        adServer.start();
        // The setting is static and shared by all tests, so the base class's value is saved here
        // and put back after each test.
        savedServerUrl = AdRequestParams.serverUrl;
        AdRequestParams.serverUrl = "http://127.0.0.1:" + adServer.getAddress().getPort();
    }

    @After
    public void stopAdServer() {
        adServer.stop(0);
        AdRequestParams.serverUrl = savedServerUrl;
    }

    private MezzoPlayerActivity play(Intent intent) {
        MezzoPlayerActivity player = Robolectric.buildActivity(MezzoPlayerActivity.class, intent).setup().get();
        // The player is expected to finish by itself once no ad arrives. waitFor runs the main
        // looper until then and fails after 30 seconds.
        waitFor(player::isFinishing);
        return player;
    }

    @Test
    public void withNoAdAnywhereTheHeartScreenSaysTheAdFailed() {
        signIn("fan1@example.com", "fanpass1");
        MyheartActivity hearts = Robolectric.buildActivity(MyheartActivity.class).setup().get();
        hearts.findViewById(R.id.btn_video).performClick();
        // The heart screen's video button starts the player, and its intent is used to build a
        // separate player under test.
        Intent request = shadowOf(hearts).getNextStartedActivity();
        MezzoPlayerActivity player = play(request);

        // Exactly one ad request is made, to the movie.vod path with the listed query parameters.
        assertEquals(1, adRequests.size());
        assertTrue(adRequests.get(0), adRequests.get(0).startsWith("/movie.vod?d_adid="));
        assertTrue(adRequests.get(0), adRequests.get(0).contains("&i_response_format=json&i_video_w="));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(player).getResultCode());
        assertEquals(200, shadowOf(player).getResultIntent().getIntExtra("result_code", -1));

        // The player's result is handed back to the heart screen. idleFor then advances the clock
        // by 400 ms, so tasks posted with a delay up to that point run before the dialog is read.
        shadowOf(hearts).receiveResult(request, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.util_dialog_message);
        assertEquals(hearts.getString(R.string.video_ad_failed), message.getText().toString());
    }

    @Test
    public void anUnreachableAdServerEndsTheSameWay() {
        // Stopping the server first makes the ad request fail to connect. The player still ends
        // with result_code 200.
        adServer.stop(0);
        // This player gets a plain intent with no extras, unlike the one the heart screen sends.
        MezzoPlayerActivity player = play(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MezzoPlayerActivity.class));
        assertEquals(200, shadowOf(player).getResultIntent().getIntExtra("result_code", -1));
    }
}
