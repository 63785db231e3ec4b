package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.billing.store.PlayStore;
import net.ib.mn.fragment.HeartPlusFragment2;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class HeartPlusActivityTest extends AppTestBase {

    private HeartPlusActivity shop;

    @After
    public void unpaid() {
        PlayStore.paid = false;
    }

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
            return f.get(null) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void buy(ListView list, int row) {
        list.getAdapter().getView(row, null, list).findViewById(R.id.btn_buy).performClick();
    }

    @Test
    public void storeListShowsAndAPurchaseEndsUnpaid() {
        ListView list = openShop();
        assertEquals("500[+50]", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.heart)).getText());

        buy(list, 0);
        waitFor(() -> dialogText().isEmpty());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // the store answers cancelled: the fragment's own result path closes the progress and says nothing
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aPaidPurchaseIsConsumedAndHandedToTheServer() {
        ListView list = openShop();
        PlayStore.paid = true;
        buy(list, 0);
        // the payload check passes and the purchase is consumed and sent; the stand-in server can't verify
        // it, and the app shows its message for a refusal it has no text of its own for
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(shop.getString(R.string.error_abnormal_default), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeChargeTabOpensTheOfferListWithNoCampaigns() {
        openShop();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS);
        shop.findViewById(R.id.btn_naswall).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent charge = nextStarted(shop);
        assertEquals(HeartChargeActivity.class.getName(), charge.getComponent().getClassName());
        HeartChargeActivity wall = Robolectric.buildActivity(HeartChargeActivity.class, charge).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, ((ListView) wall.findViewById(android.R.id.list)).getAdapter().getCount());
        assertTrue(dialogText().isEmpty());
    }
}
