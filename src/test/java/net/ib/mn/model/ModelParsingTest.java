/*
 * Fetches article 4 from the test server, parses it with IdolGson into an ArticleModel, and
 * renders it through ArticleAdapter's community_item row to check the fields the board shows.
 */
package net.ib.mn.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.idol.app.IdolApplication;
import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.activity.BaseActivity;
import net.ib.mn.adapter.ArticleAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.remote.ApiResources;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ModelParsingTest extends AppTestBase {

    /** The server's article (with its idol and its writer) read through IdolGson, as the board shows it. */
    @Test
    public void articleOfTheServerShowsInABoardRow() {
        signIn("fan1@example.com", "fanpass1");
        // A bare BaseActivity serves as the context for both the request and the adapter.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        JSONObject[] answer = new JSONObject[1];
        // a most-only article of Hana, written by StarFan, whose most is Hana
        ApiResources.getArticle(activity, "articles/4/", r -> answer[0] = r, null);
        waitFor(() -> answer[0] != null);
        ArticleModel article = IdolGson.getInstance().fromJson(answer[0].toString(), ArticleModel.class);
        assertEquals("Hana", article.getIdol().getName());

        // The adapter uses the application's shared image loader; the two trailing arguments are
        // null.
        ArticleAdapter adapter = new ArticleAdapter(activity, IdolApplication.getInstance((Context) activity).getGlobalImageLoader(), R.layout.community_item,
                null, null);
        adapter.add(article);
        // A FrameLayout parent lets the row inflate with layout params without being attached to a
        // screen.
        View row = adapter.getView(0, null, new FrameLayout(activity));
        // The name text starts with U+200E, the left-to-right mark, ahead of the nickname.
        assertEquals("\u200EStarFan", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("Fan club meeting notes, for Hana fans only.",
                ((TextView) row.findViewById(R.id.content)).getText().toString());
        assertEquals("5", ((TextView) row.findViewById(R.id.heart_count)).getText().toString());
        // most-only: the secret mark shows and the article can't be shared
        assertEquals(View.VISIBLE, row.findViewById(R.id.icon_secret).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.footer_share).getVisibility());
    }
}
