package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.account.IdolAccount;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.IdolModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.utils.LockScreenReceiver;
import net.ib.mn.utils.LockScreenService;
import net.ib.mn.utils.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LockScreenActivityTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A new user whose most idol is idol 1, as the favorites screen stores it. */
    private IdolAccount newFanOfIdol1() {
        IdolAccount account = signUpFresh("lock");
        boolean[] done = new boolean[2];
        ApiResources.updateMost(app, IdolGson.createGson().fromJson("{\"id\":1}", IdolModel.class),
                r -> done[0] = true, e -> done[0] = true);
        waitFor(() -> done[0]);
        account.fetchUserInfo(app, new IdolAccount.FetchUserInfoListener() {
            @Override
            public void onSuccess() {
                done[1] = true;
            }

            @Override
            public void onFailure(com.android.volley.VolleyError error, String message) {
                throw new AssertionError(message);
            }
        });
        waitFor(() -> done[1]);
        return account;
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenOffShowsIdolImageAndScreenOnGivesHeart() {
        IdolAccount account = newFanOfIdol1();
        Util.setPreference(app, "lockscreen", true);
        Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);

        broadcast(Intent.ACTION_SCREEN_OFF);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), started.getComponent().getClassName());
        LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class, started).setup().get();
        ImageView top = activity.findViewById(R.id.lockscreen_top1);
        waitFor(() -> top.getDrawable() != null);

        long hearts = Long.parseLong(api.userField(account.getEmail(), "weak_heart"));
        broadcast(Intent.ACTION_SCREEN_ON);
        TextView heart = activity.findViewById(R.id.lockscreen_heart);
        waitFor(() -> heart.getText().toString().equals("+1"));
        assertEquals(hearts + 1, Long.parseLong(api.userField(account.getEmail(), "weak_heart")));
    }

    @Test
    public void afterBootTheServiceStartsOnlyWhileLockScreenIsOn() {
        signIn("fan1@example.com", "fanpass1");
        Util.setPreference(app, "lockscreen", false);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        new LockScreenReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());

        Util.setPreference(app, "lockscreen", true);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(LockScreenService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
