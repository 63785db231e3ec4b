/*
 * Opens each guide screen and checks for text it must show. shown builds the activity named by an
 * intent's component and returns its screen text. Guides reached by a menu click and guides built
 * from a direct intent are therefore checked the same way. The startup screen runs first because
 * it loads the server configuration that the heart guide shows.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.account.IdolAccount;
import net.ib.mn.utils.Const;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GuideActivitiesTest extends AppTestBase {

    private static String shown(Activity caller, Intent intent) {
        return screenText(Robolectric.buildActivity(activityClass(intent), intent).setup().get());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Resolves the component's class name to a class; a name with no class fails the test.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void guidesOpenWithTheirContent() {
        signIn("fan1@example.com", "fanpass1");
        IdolAccount.initAccount();
        // the start loads the server's configuration, which the heart guide shows
        StartupActivity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // The startup screen starting its next activity marks that the configuration has loaded.
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Menu item 3 of the main screen starts the start guide.
        shadowOf(main).clickMenuItem(3);
        assertTrue(shown(main, shadowOf(main).getNextStartedActivity()).contains("Start guide"));

        assertTrue(shown(main, HeartGuideActivity.newIntent(main))
                .contains("Hearts come daily, from friends and from the heart box."));
        assertTrue(shown(main, new Intent(main, LevelHeartGuideActivity.class)).contains("Level heart guide"));
        assertTrue(shown(main, new Intent(main, PowerGuideActivity.class)).contains("26~45 points\n46~65 points"));

        VotingGuideActivity voting = Robolectric.buildActivity(VotingGuideActivity.class,
                new Intent(main, VotingGuideActivity.class)).setup().get();
        ViewGroup levels = voting.findViewById(R.id.level_container);
        // Expects one row per two level thresholds, rounded up: with 9 thresholds the container
        // holds (9 + 1) / 2 = 5 rows.
        assertEquals((Const.expThresholds.length + 1) / 2, levels.getChildCount());
        String table = screenText(voting);
        assertTrue(table, table.contains("Needs 1,000 hearts\nGets 100+20 bonus hearts"));
    }
}
