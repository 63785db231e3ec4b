/*
 * Robolectric test of the "my writes" screen. It signs in, builds the screen from newIntent and
 * waits until both lists hold their expected rows from the test server: one list shows the user's
 * own articles and the other the articles the user commented on. It then checks that neither text
 * shows up in the other list, and that the reply tab shows the reply frame and hides the write
 * frame.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MyWritesActivityTest extends AppTestBase {

    @Test
    public void showsMyArticlesThenTheOnesICommentedOn() {
        signIn("fan2@example.com", "fanpass2");
        MyWritesActivity activity = Robolectric.buildActivity(MyWritesActivity.class,
                MyWritesActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        ListView writes = activity.findViewById(R.id.list_write);
        ListView replies = activity.findViewById(R.id.list_reply);
        // The two lists load independently and asynchronously, so the wait covers both before they
        // are cross-checked.
        waitFor(() -> listText(writes).contains("Live stage photos from last night.")
                && listText(replies).contains("Hana's new single is out today!"));
        assertFalse(listText(writes).contains("Hana's new single is out today!"));
        assertFalse(listText(replies).contains("Live stage photos from last night."));

        activity.findViewById(R.id.tabbtn_reply).performClick();
        assertTrue(activity.findViewById(R.id.reply_frame).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.write_frame).getVisibility() == View.GONE);
    }
}
