/*
 * Drives the menu tab of the main screen after a fresh sign-up and the settings screen it opens.
 * Each step builds the next screen from the intent that the previous click started, so the steps
 * must run in this order. Logging out through the confirm dialog must start StartupActivity and
 * leave no stored account.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.view.ViewPager;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.account.IdolAccount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SettingActivityTest extends AppTestBase {

    /**
     * Clicks the button and returns the class name of the activity the click started. Each call
     * takes the next started intent, so successive calls see successive clicks.
     */
    private static String opened(BaseActivity from, int button) {
        from.findViewById(button).performClick();
        return nextStarted(from).getComponent().getClassName();
    }

    @Test
    public void menuTabOpensMyInfoAndSettingsWhoseEntriesOpenAccountScreensAndSignOut() {
        String name = signUpFresh("Setter").getUserName();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication(), false)).setup().get();
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(4);
        // Page 4 is the tab with these buttons, and it is built later. Waiting for the user's name
        // as well means the account data has loaded before the clicks.
        waitFor(() -> main.findViewById(R.id.btn_menu_setting) != null && screenText(main).contains(name));
        assertEquals(MyInfoActivity.class.getName(), opened(main, R.id.btn_myinfo));

        main.findViewById(R.id.btn_menu_setting).performClick();
        // The settings screen is built from the intent that the settings button started, as the
        // app would open it.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, nextStarted(main)).setup().get();
        assertEquals(ChangeInfoActivity.class.getName(), opened(setting, R.id.setting_change_info));
        assertEquals(ChangePasswdActivity.class.getName(), opened(setting, R.id.setting_change_passwd));
        assertEquals(DeleteAccountActivity.class.getName(), opened(setting, R.id.setting_delete_account));

        setting.findViewById(R.id.setting_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.util_dialog_ok).performClick();
        assertEquals(StartupActivity.class.getName(), nextStarted(setting).getComponent().getClassName());
        assertNull(IdolAccount.getAccount(setting));
    }
}
