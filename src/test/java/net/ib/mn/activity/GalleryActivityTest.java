/*
 * Opens an idol's gallery from the community screen's header menu and checks the hall-of-fame days
 * it lists and their order. The header fragment's more button shows a dialog whose gallery entry
 * starts GalleryActivity. That activity is built from the started intent and waited on until its
 * list fills.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.account.IdolAccount;
import net.ib.mn.fragment.CommunityHeaderFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class GalleryActivityTest extends AppTestBase {

    @Test
    public void theIdolMenuOfTheCommunityOpensTheIdolsGallery() {
        IdolAccount account = signIn("fan1@example.com", "fanpass1");
        CommunityActivity community = CommunityActivityTest.open(account.getMost());
        CommunityHeaderFragment header = (CommunityHeaderFragment) community.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentHeader);
        header.getView().findViewById(R.id.more).performClick();
        // Idles the main looper so the menu dialog is showing before ShadowDialog reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.title_gallery).performClick();
        Intent intent = nextStarted(community);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        ListView list = gallery.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Hana has two days in the seeded hall of fame, newest first: second 2 days ago, first 40 days ago
        assertEquals(2, list.getAdapter().getCount());
        String format = gallery.getString(R.string.rank_count_format);
        String shown = listText(list);
        // Formats rank labels 2 and 1 with the screen's own format string; the label with 2 must
        // appear first in the list text.
        assertTrue(shown, shown.indexOf(String.format(format, "2")) < shown.indexOf(String.format(format, "1")));
    }
}
