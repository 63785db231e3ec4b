/*
 * Robolectric tests of the "my info" screen. Each test signs in, builds the screen with open(),
 * waits for server data and then checks views, started activities, toasts and the stored
 * IdolAccount. The helper text() reads a TextView, and dialogView() waits for a tagged
 * DialogFragment to have a view. The photo test chains three activities by hand: the info screen
 * starts the cropper for a result, the cropper starts its own picker, and the results are handed
 * back in reverse order. The rename tests walk through the confirm dialog and then the name
 * dialog, and also check the heart requirement.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.exodus.myloveidol.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import net.ib.mn.AppTestBase;
import net.ib.mn.account.IdolAccount;
import net.ib.mn.remote.ApiResources;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class MyInfoActivityTest extends AppTestBase {

    private MyInfoActivity open() {
        return Robolectric.buildActivity(MyInfoActivity.class,
                MyInfoActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
    }

    /**
     * Reads the text of the view with this id; it throws ClassCastException if that view is not a
     * TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Dialog fragments are added and build their views asynchronously, so this waits for both the
     * fragment and its view before returning the view.
     */
    private static View dialogView(MyInfoActivity activity, String tag) {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView() != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    @Test
    public void showsProfileLevelAndCouponCount() {
        IdolAccount account = signIn("fan1@example.com", "fanpass1");
        MyInfoActivity activity = open();
        // The coupon count comes from a server answer, so empty text means it has not loaded yet.
        waitFor(() -> !text(activity, R.id.coupon_count).isEmpty());
        assertEquals("StarFan", text(activity, R.id.name));
        assertEquals("fan1@example.com", text(activity, R.id.my_id));
        assertEquals("LV." + account.getLevel(), text(activity, R.id.level_text));
        // Guards against a level of 0, which would make the "LV." check pass on an account with no
        // level set.
        assertNotEquals(0, account.getLevel());
        // With "1" as the format argument, the account is expected to hold exactly one coupon.
        assertEquals(activity.getString(R.string.heart_count_format, "1"), text(activity, R.id.coupon_count));

        // a new coupon is marked until the coupons are seen
        assertEquals(View.VISIBLE, activity.findViewById(R.id.new_coupon).getVisibility());
        // Opens the coupon list from the intent the click started; seeing it should clear the
        // new-coupon mark.
        activity.findViewById(R.id.mycoupon).performClick();
        MyCouponActivity coupons = Robolectric.buildActivity(MyCouponActivity.class, nextStarted(activity)).setup().get();
        waitFor(() -> listText(coupons.findViewById(android.R.id.list)).contains("Welcome coupon"));
        // A fresh instance reads the seen state again, so the mark must now be gone.
        MyInfoActivity again = open();
        waitFor(() -> !text(again, R.id.coupon_count).isEmpty());
        assertEquals(View.GONE, again.findViewById(R.id.new_coupon).getVisibility());
    }

    @Test
    public void powerRowOpensThePowerGuide() {
        signIn("fan1@example.com", "fanpass1");
        MyInfoActivity activity = open();
        activity.findViewById(R.id.power).performClick();
        assertEquals(PowerGuideActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void profilePhotoGoesThroughCropperToServer() throws Exception {
        IdolAccount account = signUpFresh("Photo");
        // Saved so the upload can be detected by the URL changing.
        String before = account.getProfileUrl();
        // Toggles the internal photo-editor setting first; after this, the upload button is
        // expected to start the cropper for a result.
        Robolectric.buildActivity(SettingActivity.class).setup().get()
                .findViewById(R.id.setting_internal_photo_editor).performClick();
        MyInfoActivity activity = open();
        activity.findViewById(R.id.btn_photo_upload).performClick();

        ShadowActivity.IntentForResult toCropper = shadowOf(activity).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, toCropper.intent).setup().get();
        // On setup the cropper starts its own request for a picture, which is answered below.
        ShadowActivity.IntentForResult toGallery = shadowOf(cropper).getNextStartedActivityForResult();
        File picture = new File(activity.getCacheDir(), "picked.png");
        // A blank 40×40 PNG written to the cache directory serves as the picked picture.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The order matters: the cropper gets the picture first and sets its own result, and that
        // code and intent are then forwarded to the info screen.
        shadowOf(cropper).receiveResult(toGallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(activity).receiveResult(toCropper.intent, shadowOf(cropper).getResultCode(),
                shadowOf(cropper).getResultIntent());

        // The upload is asynchronous, so the stored account is re-read until its profile URL
        // differs from the one saved before.
        waitFor(() -> !before.equals(IdolAccount.getAccount(activity).getProfileUrl()));
    }

    @Test
    public void renameThroughConfirmAndNameDialogs() {
        IdolAccount account = signUpFresh("Namer");
        // Appending one letter gives a name that is sure to differ from the current one.
        String newName = account.getUserName() + "Z";
        MyInfoActivity activity = open();
        activity.findViewById(R.id.name_change_btn).performClick();
        dialogView(activity, "rename_confirm").findViewById(R.id.btn_confirm).performClick();
        View rename = dialogView(activity, "rename_dialog");
        // Confirming with an empty input is refused with a toast while the dialog stays open, so
        // the same view is used again below.
        rename.findViewById(R.id.btn_confirm).performClick();
        assertEquals(activity.getString(R.string.screens_rename_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) rename.findViewById(R.id.screens_rename_input)).setText(newName);
        rename.findViewById(R.id.btn_confirm).performClick();
        // The name label changes only after the server accepts the new name.
        waitFor(() -> newName.equals(text(activity, R.id.name)));
        assertEquals(newName, IdolAccount.getAccount(activity).getUserName());
    }

    @Test
    public void renameNeedsHundredHearts() {
        IdolAccount account = signUpFresh("Poor");
        // A one-element array lets the lambdas set a flag; success and error both set it, so the
        // wait ends on any answer.
        boolean[] voted = new boolean[1];
        // Votes once with the new account so that its heart count falls below 100, which the
        // waitFor below checks.
        ApiResources.voteIdol(RuntimeEnvironment.getApplication(), 1, 1,
                (Response.Listener<JSONObject>) r -> voted[0] = true, e -> voted[0] = true);
        waitFor(() -> voted[0]);
        MyInfoActivity activity = open();
        // The screen's account must show the lowered count before the rename is tried.
        waitFor(() -> account.getHeartCount() < 100);
        activity.findViewById(R.id.name_change_btn).performClick();
        dialogView(activity, "rename_confirm").findViewById(R.id.btn_confirm).performClick();
        assertEquals(activity.getString(R.string.not_enough_heart), ShadowToast.getTextOfLatestToast());
        // An always-true waitFor gives one round of waiting before the check that no rename dialog
        // was added.
        waitFor(() -> true);
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("rename_dialog"));
    }
}
