/*
 * Tests linking a coins player account and then paying with coins in the heart shop. openCoinplus
 * opens the link screen and waits for its intro line, link fills the email and password and
 * submits, and toastSays waits for an exact toast. The shop test checks that the coins row is
 * refused before any link, and that after linking it asks for the linked account's password.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CoinplusActivityTest extends AppTestBase {

    /**
     * Waiting for the intro text makes sure the screen's form is in place before link fills it.
     */
    private static CoinplusActivity openCoinplus() {
        CoinplusActivity coinplus = Robolectric.buildActivity(CoinplusActivity.class,
                CoinplusActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        waitFor(() -> screenText(coinplus).contains("Coins player: pay for hearts with coins."));
        return coinplus;
    }

    private static void link(CoinplusActivity coinplus, String email, String password) {
        ((EditText) coinplus.findViewById(R.id.input_email)).setText(email);
        ((EditText) coinplus.findViewById(R.id.input_passwd)).setText(password);
        coinplus.findViewById(R.id.btn_confirm).performClick();
    }

    /**
     * Only a latest toast with exactly this text passes; a toast with other text keeps it waiting
     * until the 30-second limit.
     */
    private static void toastSays(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void linksACoinsPlayerAccount() {
        signUpFresh("Coiner");
        CoinplusActivity coinplus = openCoinplus();
        // empty fields are marked and nothing is sent
        link(coinplus, "", "");
        assertNotNull(((EditText) coinplus.findViewById(R.id.input_email)).getError());
        assertNotNull(((EditText) coinplus.findViewById(R.id.input_passwd)).getError());
        assertNull(ShadowToast.getLatestToast());

        // The server's message for a wrong password is shown as a toast.
        link(coinplus, "coins1@example.com", "wrong");
        toastSays("The password is wrong.");

        link(coinplus, "coins1@example.com", "coinpass1");
        waitFor(() -> dialogText().contains("Your coins player account coins1@example.com is linked."));
        // Pressing OK on the success dialog must finish the link screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.util_dialog_ok).performClick();
        assertTrue(coinplus.isFinishing());
    }

    @Test
    public void theHeartShopsCoinsRowAsksForTheLinkedAccountsPassword() {
        signUpFresh("CoinBuyer");
        HeartPlusActivity shop = Robolectric.buildActivity(HeartPlusActivity.class,
                HeartPlusActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        ListView list = shop.findViewById(android.R.id.list);
        // The shop is ready once its list has three rows; the coins offer is taken as the row at
        // position 2.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertTrue(listText(list).contains("120 coins"));

        // not linked yet: the server refuses and the shop says so
        row(list, 2).findViewById(R.id.btn_buy).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(shop.getString(R.string.error_9996), ShadowToast.getTextOfLatestToast());

        // Linking happens on a separate link screen while the shop stays open, so the same shop
        // row can be pressed again afterwards.
        link(openCoinplus(), "coins1@example.com", "coinpass1");
        waitFor(() -> dialogText().contains("is linked."));

        row(list, 2).findViewById(R.id.btn_buy).performClick();
        // Once linked, buying with coins opens a dialog with a password field.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.input_passwd) != null);
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.input_passwd)).setText("wrong");
        password.findViewById(R.id.btn_ok).performClick();
        toastSays("The password is wrong.");
        // A wrong password closes the password dialog and shows the server's message.
        assertTrue(!password.isShowing());
    }
}
