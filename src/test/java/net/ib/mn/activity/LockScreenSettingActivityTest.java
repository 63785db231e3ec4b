/*
 * Robolectric tests of the lock-screen settings screen. Each test signs a user in and fixes the
 * overlay-permission answer through ShadowSettings. It then builds the screen with open() and
 * either clicks its checkbox or feeds it results. Assertions check three things at once: the local
 * boolean preference "lockscreen", the view and service state seen on the activity shadow, and the
 * user field on the server, which is polled with waitFor. Two tests cover refusal paths, where the
 * box must stay unchecked. The last test checks that a picked background is still there when the
 * screen is built again.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.utils.LockScreenService;
import net.ib.mn.utils.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

public class LockScreenSettingActivityTest extends AppTestBase {

    /**
     * Builds the screen from its own createIntent, and setup() creates, starts and resumes it so a
     * test can click views at once.
     */
    private LockScreenSettingActivity open() {
        return Robolectric.buildActivity(LockScreenSettingActivity.class,
                LockScreenSettingActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
    }

    @Test
    public void checkboxTurnsLockScreenOnAndOff() {
        signIn("fan1@example.com", "fanpass1");
        // Granting overlay permission up front lets the click go straight to turning the feature
        // on, with no permission dialog.
        ShadowSettings.setCanDrawOverlays(true);
        LockScreenSettingActivity activity = open();
        CheckBox box = activity.findViewById(R.id.btn_use_lockscreen);
        View details = activity.findViewById(R.id.lockscreen_detail_wrapper);

        // The preference, details and service are checked right after the click, but the server
        // field is written asynchronously and needs waitFor.
        box.performClick();
        assertTrue(Util.getPreferenceBool(activity, "lockscreen", false));
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals(LockScreenService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // The server stores the setting as "Y" or "N"; polling avoids racing the network request.
        waitFor(() -> "Y".equals(api.userField("fan1@example.com", "lockscreen")));

        // A second click on the same box must give the mirror image: preference false, details
        // hidden and the service stopped.
        box.performClick();
        assertFalse(Util.getPreferenceBool(activity, "lockscreen", false));
        assertEquals(View.GONE, details.getVisibility());
        assertEquals(LockScreenService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        waitFor(() -> "N".equals(api.userField("fan1@example.com", "lockscreen")));
    }

    @Test
    public void withoutOverlayPermissionAsksForItAndTurnsOnOnceGranted() {
        signIn("fan2@example.com", "fanpass2");
        // Without overlay permission the click must not turn anything on; a dialog asks for the
        // permission instead.
        ShadowSettings.setCanDrawOverlays(false);
        LockScreenSettingActivity activity = open();
        CheckBox box = activity.findViewById(R.id.btn_use_lockscreen);

        box.performClick();
        assertFalse(box.isChecked());
        assertFalse(Util.getPreferenceBool(activity, "lockscreen", false));
        // Confirming the dialog is expected to open the system screen for managing overlay
        // permission.
        ShadowDialog.getLatestDialog().findViewById(R.id.util_dialog_ok).performClick();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());

        // Permission is granted before the result arrives, and the code is RESULT_CANCELED, yet
        // the box must end up checked, so the screen has to re-check the permission itself.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(box.isChecked());
        assertTrue(Util.getPreferenceBool(activity, "lockscreen", false));
    }

    @Test
    public void withoutMostIdolRefusesAndOffersFavorites() {
        // A freshly signed-up account has no most idol, which is the case under test here.
        signUpFresh("lock");
        ShadowSettings.setCanDrawOverlays(true);
        LockScreenSettingActivity activity = open();
        CheckBox box = activity.findViewById(R.id.btn_use_lockscreen);

        box.performClick();
        assertFalse(box.isChecked());
        // The default is true here, so this passes only if false was actually stored.
        assertFalse(Util.getPreferenceBool(activity, "lockscreen", true));
        assertEquals(activity.getString(R.string.lockscreen_not_available), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.util_dialog_message)).getText().toString());
        // Confirming the refusal dialog must open the favourite-settings screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.util_dialog_ok).performClick();
        assertEquals(FavoriteSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Pictures are decoded for real here (native graphics), as on a device. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedBackgroundIsShownAgainWhenTheScreenReopens() throws Exception {
        signIn("fan1@example.com", "fanpass1");
        LockScreenSettingActivity first = open();
        // Runs pending main-looper work from setup before the picked picture is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        // The result is delivered straight to onActivityResult with request code 8000, which the
        // next line shows adds exactly one background.
        first.onActivityResult(8000, Activity.RESULT_OK, new Intent().setData(LockScreenActivityTest.picture("picked")));
        assertEquals(1, ((LinearLayout) first.findViewById(R.id.lockscreen_backgrounds)).getChildCount());

        // A second instance must load the saved background on its own; it arrives asynchronously,
        // so the count is awaited rather than asserted.
        LockScreenSettingActivity again = open();
        LinearLayout backgrounds = again.findViewById(R.id.lockscreen_backgrounds);
        waitFor(() -> backgrounds.getChildCount() == 1);
    }
}
