/*
 * Checks where the startup screen sends the user: to AuthActivity when there is no account, and to
 * MainActivity once a signed-in account is loaded.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.ib.mn.AppTestBase;
import net.ib.mn.account.IdolAccount;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartupActivityTest extends AppTestBase {

    private String openedFromStart() {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // The next screen is started after setup returns, so the helper waits until one is queued
        // before it takes it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void withoutAccountOpensSignIn() {
        assertEquals(AuthActivity.class.getName(), openedFromStart());
    }

    @Test
    public void withAccountLoadsConfigAndOpensMain() {
        signIn("fan1@example.com", "fanpass1");
        IdolAccount.initAccount();
        assertEquals(MainActivity.class.getName(), openedFromStart());
    }
}
