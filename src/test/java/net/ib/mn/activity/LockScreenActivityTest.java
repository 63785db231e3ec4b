/*
 * Exercises the lock screen from three sides: the service that reacts to screen-off and screen-on
 * broadcasts, the boot receiver that starts that service only while the lockscreen preference is
 * on, and the activity that shows images and unlocks on a slide. newFanOfIdol1 sets a fresh user's
 * most idol through the API, and picture writes a blank PNG to the cache directory as a gallery
 * image. drag feeds touch events to the slide button, and broadcast sends a system action and
 * drains the main looper so receivers run before the checks. Screen-on after screen-off must add
 * exactly one to the user's weak_heart value on the backend.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.account.IdolAccount;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.IdolModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.utils.LockScreenManager;
import net.ib.mn.utils.LockScreenReceiver;
import net.ib.mn.utils.LockScreenService;
import net.ib.mn.utils.Util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LockScreenActivityTest extends AppTestBase {

    /**
     * The Robolectric application, used for broadcasts, preferences and the started-activity and
     * started-service checks.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A new user whose most idol is idol 1, as the favorites screen stores it. */
    private IdolAccount newFanOfIdol1() {
        IdolAccount account = signUpFresh("lock");
        boolean[] done = new boolean[1];
        // Only the id is needed, so a minimal IdolModel is parsed from JSON with the app's Gson
        // setup.
        ApiResources.updateMost(app, IdolGson.createGson().fromJson("{\"id\":1}", IdolModel.class),
                r -> done[0] = true, e -> done[0] = true);
        waitFor(() -> done[0]);
        return refresh(account);
    }

    /** A picture as the gallery hands it to the setting screen. */
    static Uri picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        // A blank 60×90 image: only a decodable file is needed, not its content.
        ImageIO.write(new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB), "png", file);
        return Uri.fromFile(file);
    }

    /** Drags the slide button this far to the right and lets go. */
    private static void drag(View button, int distance) {
        // Down at (10, 10), then moves in steps of 5 up to the distance, then up at 10 + distance.
        // A drag of 20 moves to x 15, 20, 25 and 30 and lets go at 30.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int x = 5; x <= distance; x += 5) {
            button.dispatchTouchEvent(MotionEvent.obtain(0, x, MotionEvent.ACTION_MOVE, 10 + x, 10, 0));
        }
        button.dispatchTouchEvent(MotionEvent.obtain(0, distance, MotionEvent.ACTION_UP, 10 + distance, 10, 0));
        // 300 ms of looper time let delayed work posted on release run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // idle runs the receivers that the broadcast queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenOffShowsIdolImageAndScreenOnGivesHeart() {
        IdolAccount account = newFanOfIdol1();
        // The preference is turned on first; the boot test shows that it gates the service.
        Util.setPreference(app, "lockscreen", true);
        // Flags 0 and start id 1.
        Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);

        broadcast(Intent.ACTION_SCREEN_OFF);
        // Screen-off makes the service start the lock screen activity, recorded on the
        // application.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), started.getComponent().getClassName());
        LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class, started).setup().get();
        ImageView top = activity.findViewById(R.id.lockscreen_top1);
        waitFor(() -> top.getDrawable() != null);

        // The weak_heart value is read before screen-on as the baseline for the +1.
        long hearts = Long.parseLong(api.userField(account.getEmail(), "weak_heart"));
        broadcast(Intent.ACTION_SCREEN_ON);
        TextView heart = activity.findViewById(R.id.lockscreen_heart);
        // The +1 label appears once the heart is granted.
        waitFor(() -> heart.getText().toString().equals("+1"));
        assertEquals(hearts + 1, Long.parseLong(api.userField(account.getEmail(), "weak_heart")));
    }

    @Test
    public void afterBootTheServiceStartsOnlyWhileLockScreenIsOn() {
        signIn("fan1@example.com", "fanpass1");
        // With the preference off, neither boot nor a screen-off sent straight to the receiver may
        // start the service or the lock screen.
        Util.setPreference(app, "lockscreen", false);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // onReceive is called directly, so the screen-off path is tested without depending on
        // receiver registration.
        new LockScreenReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());

        Util.setPreference(app, "lockscreen", true);
        // With the preference on, boot starts LockScreenService.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(LockScreenService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void threeBackgroundsShowAndOnlyAFullDragUnlocks() throws Exception {
        newFanOfIdol1();
        for (int i = 0; i < 3; i++) {
            // Three pictures are copied in as lock screen backgrounds.
            LockScreenManager.Companion.copyToLockScreen(app, picture("background" + i));
        }
        // The controller is kept so the activity can be torn down at the end.
        ActivityController<LockScreenActivity> controller = Robolectric.buildActivity(LockScreenActivity.class).setup();
        LockScreenActivity activity = controller.get();
        // Idling lets the background load reach the switcher.
        shadowOf(Looper.getMainLooper()).idle();
        ViewSwitcher switcher = activity.findViewById(R.id.switcher);
        assertNotNull(((ImageView) switcher.getCurrentView()).getDrawable());

        View button = activity.findViewById(R.id.lockscreen_slide_start);
        // A 20-pixel drag stays short of the slide track, so the screen stays open.
        drag(button, 20);
        assertFalse(activity.isFinishing());
        // A drag across the full width of the slide track unlocks and finishes the activity.
        drag(button, activity.findViewById(R.id.lockscreen_slide).getWidth());
        assertTrue(activity.isFinishing());
        // Runs pause, stop and destroy to release the activity after the checks.
        controller.pause().stop().destroy();
    }
}
