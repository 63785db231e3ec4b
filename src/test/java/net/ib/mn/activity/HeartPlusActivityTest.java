/*
 * Tests the heart shop reached from the heart screen's charge button. openShop signs in, builds
 * the shop from the started intent, and waits for both its three store rows and the billing
 * helper, a static field of HeartPlusFragment2 read by reflection. It keeps the activity in shop
 * so tests can feed it results. The purchase tests click a row's buy button, wait for the progress
 * dialog to close, and then check the toast the result path leaves.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.fragment.HeartPlusFragment2;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;

public class HeartPlusActivityTest extends AppTestBase {

    /**
     * Set by openShop; each test calls openShop before using it.
     */
    private HeartPlusActivity shop;

    /** The heart shop as the heart screen's charge button opens it, with its store list and billing set up. */
    private ListView openShop() {
        signIn("fan1@example.com", "fanpass1");
        MyheartActivity myHeart = Robolectric.buildActivity(MyheartActivity.class,
                MyheartActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        myHeart.findViewById(R.id.btn_charge).performClick();
        shop = Robolectric.buildActivity(HeartPlusActivity.class, nextStarted(myHeart)).setup().get();
        ListView list = shop.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 3 && billingReady());
        return list;
    }

    private static boolean billingReady() {
        try {
            java.lang.reflect.Field f = HeartPlusFragment2.class.getDeclaredField("iabHelper");
            f.setAccessible(true);
            // iabHelper is static, so it is read with no instance; a null value means billing has
            // not been set up yet.
            return f.get(null) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void buy(ListView list, int row) {
        // A fresh row view from the adapter is enough to reach its buy button and its click
        // handler.
        list.getAdapter().getView(row, null, list).findViewById(R.id.btn_buy).performClick();
    }

    @Test
    public void storeListShowsAndAPurchaseEndsUnpaid() {
        ListView list = openShop();
        // Row 1 shows its hearts as the amount plus a bonus in brackets.
        assertEquals("500[+50]", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.heart)).getText());

        buy(list, 0);
        // An empty dialog text means the progress dialog has closed after the store's answer.
        waitFor(() -> dialogText().isEmpty());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // the store answers cancelled: the fragment's own result path closes the progress and says nothing
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aPaidResultWhoseSignatureDoesNotVerifyIsAFailureNotConsumed() throws Exception {
        ListView list = openShop();
        buy(list, 0);
        waitFor(() -> dialogText().isEmpty());
        // a paid answer of the store's purchase screen with the right payload, signed with a key that isn't the app's
        String purchase = new JSONObject().put("productId", "heart_500").put("purchaseToken", "token1").put("developerPayload",
                Base64.encodeToString("fan1@example.com".getBytes(), Base64.DEFAULT)).toString();
        // Signs the purchase JSON with a newly generated RSA key. The signature therefore cannot
        // verify against the app's key, while the payload still matches the signed-in account.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        signer.update(purchase.getBytes(StandardCharsets.UTF_8));
        // Feeds the shop the store's result by hand: request code 10001, RESULT_OK and response
        // code 0 describe a paid purchase.
        shop.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signer.sign(), Base64.DEFAULT)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // reported as a failed purchase (-1003); a consumed one would end in the consume-failure toast " [4]"
        assertEquals(shop.getString(R.string.msg_iab_purchase_error) + "purchse code: -1003", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeChargeTabOpensTheOfferListWithNoCampaigns() {
        openShop();
        // The permissions are granted first so the free charge button can go on to start the offer
        // list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS);
        shop.findViewById(R.id.btn_naswall).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent charge = nextStarted(shop);
        assertEquals(HeartChargeActivity.class.getName(), charge.getComponent().getClassName());
        HeartChargeActivity wall = Robolectric.buildActivity(HeartChargeActivity.class, charge).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With no campaigns, the offer list must be empty and no dialog must be left.
        assertEquals(0, ((ListView) wall.findViewById(android.R.id.list)).getAdapter().getCount());
        assertTrue(dialogText().isEmpty());
    }
}
