/*
 * Feeds JSON push payloads to MyGcmListenerService and checks the notifications it posts and where
 * tapping them leads. push builds the service and hands it a RemoteMessage whose message field
 * holds the JSON. tap reads the intent saved in a posted notification's content PendingIntent.
 * opened runs PushStartActivity with that intent and collects every activity it starts, and target
 * expects the last of those to be MainActivity and returns the first. The push types are told
 * apart by notification id.
 */
package net.ib.mn.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.ib.mn.AppTestBase;
import net.ib.mn.account.IdolAccount;
import net.ib.mn.activity.CommentActivity;
import net.ib.mn.activity.CommunityActivity;
import net.ib.mn.activity.FriendsActivity;
import net.ib.mn.activity.InquiryActivity;
import net.ib.mn.activity.MainActivity;
import net.ib.mn.activity.MyCouponActivity;
import net.ib.mn.activity.PushStartActivity;
import net.ib.mn.activity.StartupActivity;
import net.ib.mn.model.IdolModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MyGcmListenerServiceTest extends AppTestBase {

    /**
     * Both fields come from the Robolectric application; the manager's shadow records each posted
     * notification by id.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void push(String json) {
        // A new service for each push, created but never started, since only onMessageReceived is
        // called.
        MyGcmListenerService service = Robolectric.buildService(MyGcmListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("message", json)));
    }

    /** The intent that tapping the notification with this id sends. */
    private Intent tap(int id) {
        Notification notification = shadowOf(notifications).getNotification(id);
        // getSavedIntent gives the intent the PendingIntent was made from, without sending it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** Every activity that PushStartActivity starts when opened with this intent. */
    private List<Intent> opened(Intent intent) {
        PushStartActivity activity = Robolectric.buildActivity(PushStartActivity.class, intent).setup().get();
        // Waits until the activity is finishing, so every start it makes is recorded before the
        // list is read.
        waitFor(activity::isFinishing);
        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity hands out each recorded start once, in order, and returns null
        // when none are left, which ends the loop.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.add(next);
        }
        return started;
    }

    /** The screen that PushStartActivity opens over the main screen for this intent. */
    private Intent target(Intent intent) {
        List<Intent> started = opened(intent);
        // When MainActivity is the only start, get(0) is MainActivity too, and the class checks in
        // the tests would catch that.
        assertEquals(MainActivity.class.getName(), started.get(started.size() - 1).getComponent().getClassName());
        return started.get(0);
    }

    private String targetClass(Intent intent) {
        return target(intent).getComponent().getClassName();
    }

    @Test
    public void eachPushTypeOpensItsScreen() {
        signIn("fan1@example.com", "fanpass1");
        push("{\"type\":\"reply\",\"title\":\"Support\",\"message\":\"We answered your question.\"}");
        push("{\"type\":\"c\",\"nickname\":\"WaveRider\",\"article\":{\"id\":1,\"content\":\"Hi\","
                + "\"created_at\":\"2026-01-01T00:00:00\"}}");
        push("{\"type\":\"heart\",\"message\":\"A friend sent you hearts.\"}");
        push("{\"type\":\"coupon\",\"message\":\"A coupon arrived.\"}");
        push("{\"type\":\"schedule\",\"idol_id\":1,\"message\":\"New schedule.\"}");

        Notification reply = shadowOf(notifications).getNotification(1);
        assertEquals("Support", shadowOf(reply).getContentTitle().toString());
        assertEquals("We answered your question.", shadowOf(reply).getContentText().toString());
        assertEquals("WaveRider commented on your post.",
                shadowOf(shadowOf(notifications).getNotification(10)).getContentText().toString());

        // Ids 1, 10, 20, 30 and 40 belong to the reply, comment, heart, coupon and schedule pushes
        // sent above. Each must be posted to a channel that exists in the manager.
        for (int id : new int[]{1, 10, 20, 30, 40}) {
            assertNotNull(notifications.getNotificationChannel(shadowOf(notifications).getNotification(id).getChannelId()));
        }
        assertEquals(InquiryActivity.class.getName(), targetClass(tap(1)));
        assertEquals(CommentActivity.class.getName(), targetClass(tap(10)));
        assertEquals(FriendsActivity.class.getName(), targetClass(tap(20)));
        assertEquals(MyCouponActivity.class.getName(), targetClass(tap(30)));
        Intent community = target(tap(40));
        assertEquals(CommunityActivity.class.getName(), community.getComponent().getClassName());
        assertEquals(1, ((IdolModel) community.getSerializableExtra("idol")).getId());
        // The schedule push carries idol_id 1 into the community intent, which also carries the
        // push extra set to true.
        assertTrue(community.getBooleanExtra("push", false));
    }

    @Test
    public void otherPushesOpenMainAndBrokenOnesShowTheRawText() {
        signIn("fan1@example.com", "fanpass1");
        push("{\"type\":\"f\",\"user_nickname\":\"WaveRider\",\"receiver_email\":\"notice@service.example\"}");
        // The friend request push is posted under id 999, and its tap intent targets MainActivity
        // directly.
        Notification friend = shadowOf(notifications).getNotification(999);
        assertEquals("WaveRider sent you a friend request.", shadowOf(friend).getContentText().toString());
        assertEquals(MainActivity.class.getName(), tap(999).getComponent().getClassName());

        push("not json");
        // Text that isn't JSON is shown as it came, under id 1, and the notification has no
        // content intent.
        Notification broken = shadowOf(notifications).getNotification(1);
        assertEquals("not json", shadowOf(broken).getContentText().toString());
        assertNull(broken.contentIntent);
    }

    @Test
    public void withoutSignInNothingIsShownAndAPushTapGoesToStart() {
        IdolAccount.removeAccount(app);
        push("{\"type\":\"coupon\",\"message\":\"A coupon arrived.\"}");
        // With the account removed, no notification is posted at all.
        assertEquals(0, shadowOf(notifications).size());
        // While signed out, the coupon intent sends PushStartActivity to StartupActivity first.
        assertEquals(StartupActivity.class.getName(),
                opened(PushStartActivity.createCouponIntent(app)).get(0).getComponent().getClassName());
    }
}
