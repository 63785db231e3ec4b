/*
 * Follows a community's more menu into the Lguplus video list for fan1's idol and plays one item.
 * The config is fetched and parsed into ConfigModel first, because the menu entry must be shown to
 * be clicked. The list screen then loads the idol's items with the special album as a header above
 * two rows, and a row click starts a VIEW intent for that item's video.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.account.IdolAccount;
import net.ib.mn.fragment.CommunityHeaderFragment;
import net.ib.mn.model.ConfigModel;
import net.ib.mn.remote.ApiResources;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LguplusActivityTest extends AppTestBase {

    @Test
    public void theIdolMenuListsTheIdolsVodsUnderItsSpecialAlbumAndPlaysAVideo() {
        // Hana, fan1's idol, has LG U+ items; the server's config shows the entry (read as the start screen reads it)
        IdolAccount account = signIn("fan1@example.com", "fanpass1");
        // A plain BaseActivity serves only as the caller and context for the config request.
        BaseActivity caller = Robolectric.buildActivity(BaseActivity.class).create().get();
        JSONObject[] config = new JSONObject[1];
        // An error fills the slot with an empty object, so the wait ends and parse still runs.
        ApiResources.getConfig(caller, r -> config[0] = r, e -> config[0] = new JSONObject());
        waitFor(() -> config[0] != null);
        // getInstance holds the parsed config for the community screen built next.
        ConfigModel.getInstance(caller).parse(config[0]);
        CommunityActivity community = CommunityActivityTest.open(account.getMost());
        ((CommunityHeaderFragment) community.getSupportFragmentManager().findFragmentById(R.id.fragmentHeader))
                .getView().findViewById(R.id.more).performClick();
        // Idling the main looper lets the menu dialog appear before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        View entry = ShadowDialog.getLatestDialog().findViewById(R.id.title_lguplus);
        // isShown is true only if the entry and all of its parents are visible.
        assertTrue(entry.isShown());
        entry.performClick();

        LguplusActivity vods = Robolectric.buildActivity(LguplusActivity.class, nextStarted(community)).setup().get();
        ListView list = vods.findViewById(android.R.id.list);
        // The loading view going away marks the end of the item load.
        waitFor(() -> vods.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        // the special album ("S") is the header; the other items are the rows
        String shown = screenText(vods);
        assertTrue(shown, shown.contains("Hana special stage\nSpecial album stage"));
        assertEquals(2, list.getAdapter().getCount());
        // A row shows its title, type, date and time on separate lines.
        assertTrue(listText(list).contains("Hana interview\nInterview\n2026. 11. 15.\n12:30"));

        // Clicking position 1 plays the item whose video path ends in V2.
        list.performItemClick(null, 1, 0);
        Intent play = nextStarted(vods);
        // ACTION_VIEW hands the video's address to whatever app handles it.
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertTrue(play.getDataString().endsWith("/vod/V2"));
    }
}
