/*
 * Buys items in the heart shop, opened from the main screen's my-info tab, and checks the heart
 * count on the backend after each purchase. openShop and buy share the screen and list through
 * fields, so openShop must run first; buy taps a row's button and returns the dialog it opens. The
 * heart counts fix the prices: row 0 costs 30, the emoticon badge in row 3 costs 20, and the
 * all-in badge in row 2 uses up a new account's 100 hearts, so a later purchase is refused.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.account.IdolAccount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ItemShopActivityTest extends AppTestBase {

    /**
     * Set by openShop and null until it runs.
     */
    private ItemShopActivity shop;
    private ListView list;

    /** The item shop opens from the my-info tab of the main screen. */
    private IdolAccount openShop() {
        IdolAccount account = signUpFresh("Shopper");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(4);
        // As with the quiz button, the menu button exists only after the tab's fragment appears.
        waitFor(() -> main.findViewById(R.id.btn_menu1) != null);
        main.findViewById(R.id.btn_menu1).performClick();
        shop = Robolectric.buildActivity(ItemShopActivity.class, nextStarted(main)).setup().get();
        list = shop.findViewById(android.R.id.list);
        // All four shop rows must be loaded before a row is tapped.
        waitFor(() -> list.getAdapter().getCount() == 4);
        return account;
    }

    /** Taps the buy button of a row and gives the dialog it opens, once it shows. */
    private Dialog buy(int row) {
        // The previous latest dialog is kept so the wait can tell the new dialog from an older one
        // still on record.
        Dialog before = ShadowDialog.getLatestDialog();
        // The row view is built straight from the adapter instead of being found among the list's
        // children.
        list.getAdapter().getView(row, null, list).findViewById(R.id.btn_buy).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok) != null);
        return ShadowDialog.getLatestDialog();
    }

    private long heartsOnServer(IdolAccount account) {
        // refresh reloads the account, so getHeartCount gives the server's value.
        refresh(account);
        return account.getHeartCount();
    }

    @Test
    public void buyingAPoliceBadgeCostsItsHearts() {
        IdolAccount account = openShop();
        long before = heartsOnServer(account);
        assertTrue(screenText(shop).contains(shop.getString(R.string.item_title_1)));

        Dialog confirm = buy(0);
        confirm.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(shop.getString(R.string.msg_item_purchased_1), ShadowToast.getTextOfLatestToast());
        // The police badge costs 30, so a new user's 100 hearts become 70.
        assertEquals(before - 30, heartsOnServer(account));
    }

    @Test
    public void anEmoticonBadgeCostsWhatTheShopShowsAndTheAccountStillLoads() {
        IdolAccount account = openShop();
        Dialog emoticons = buy(3);
        // The emoticon grid must have its adapter before the purchase is confirmed.
        waitFor(() -> ((android.widget.GridView) emoticons.findViewById(R.id.gridView)).getAdapter() != null);
        emoticons.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> dialogText().contains(shop.getString(R.string.purchased)));
        // the user's data loads again, with the badge, and the badge's 20 hearts are paid
        assertEquals(100 - 20, heartsOnServer(account));
        // The reloaded user model carries the emoticon of the bought badge.
        assertEquals("Heart eyes", account.getUserModel().getEmoticon().getTitle());
    }

    @Test
    public void withTooFewHeartsTheServerRefusesAndTheShopShowsIt() {
        IdolAccount account = openShop();
        // the all-in badge takes all 100 hearts of a new user
        Dialog allIn = buy(2);
        allIn.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(shop.getString(R.string.msg_item_purchased_3), ShadowToast.getTextOfLatestToast());
        assertEquals(0, heartsOnServer(account));

        // A second purchase with 0 hearts left: the server's refusal is shown in a dialog, and the
        // count stays 0.
        Dialog emoticons = buy(3);
        waitFor(() -> ((android.widget.GridView) emoticons.findViewById(R.id.gridView)).getAdapter() != null);
        emoticons.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> dialogText().contains("Not enough hearts."));
        assertEquals(0, heartsOnServer(account));
    }
}
