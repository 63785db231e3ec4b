package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.IdolModel;
import net.ib.mn.remote.ApiResources;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LguplusActivityTest extends AppTestBase {

    @Test
    public void listsTheIdolsVodsUnderItsSpecialAlbumAndPlaysAVideo() {
        signIn("fan1@example.com", "fanpass1");
        BaseActivity caller = Robolectric.buildActivity(BaseActivity.class).create().get();
        JSONObject[] idols = new JSONObject[1];
        ApiResources.getIdols(caller, r -> idols[0] = r, e -> idols[0] = new JSONObject());
        waitFor(() -> idols[0] != null);
        IdolModel idol = null;
        for (int i = 0; i < idols[0].optJSONArray("objects").length(); i++) {
            JSONObject json = idols[0].optJSONArray("objects").optJSONObject(i);
            if ("LG001".equals(json.optString("lgcode"))) {
                idol = IdolGson.createGson().fromJson(json.toString(), IdolModel.class);
            }
        }

        LguplusActivity vods = Robolectric.buildActivity(LguplusActivity.class,
                LguplusActivity.createIntent(caller, idol)).setup().get();
        ListView list = vods.findViewById(android.R.id.list);
        waitFor(() -> vods.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        // the special album ("S") is the header; the other items are the rows
        String shown = screenText(vods);
        assertTrue(shown, shown.contains("Hana special stage\nSpecial album stage"));
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(listText(list).contains("Hana interview\nInterview\n2026. 11. 15.\n12:30"));

        list.performItemClick(null, 1, 0);
        Intent play = nextStarted(caller);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertTrue(play.getDataString().endsWith("/vod/V2"));
    }
}
