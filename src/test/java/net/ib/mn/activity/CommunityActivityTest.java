/*
 * Drives the community board screen against the server: helpers fetch an idol from the server's
 * idol list, post articles as whoever is signed in, and open the board once its adapter holds
 * rows. Each test signs in first, because posting, which articles show, and the remove and report
 * controls all depend on the account in session. Article texts that must be found again carry a
 * System.nanoTime suffix, so posts left on the server by earlier runs cannot match them. Waits
 * poll through waitFor instead of sleeping, since each server answer arrives on a callback.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.google.gson.Gson;

import net.ib.mn.AppTestBase;
import net.ib.mn.account.IdolAccount;
import net.ib.mn.adapter.ArticleAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.IdolModel;
import net.ib.mn.remote.ApiResources;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CommunityActivityTest extends AppTestBase {

    /** An idol as the server lists it. */
    static IdolModel idol(int id) {
        // A one-slot array holds the answer because the callback lambda can only capture
        // effectively final locals. The error callback throws, so a failed request fails the test
        // instead of leaving the wait unsatisfied.
        JSONObject[] answer = new JSONObject[1];
        ApiResources.getIdols(RuntimeEnvironment.getApplication(), r -> answer[0] = r, e -> { throw new AssertionError(e); });
        waitFor(() -> answer[0] != null);
        // Scans every listed idol for a matching id and converts the match with the Gson that
        // IdolGson builds. An id absent from the list ends in the AssertionError below.
        JSONArray objects = answer[0].optJSONArray("objects");
        for (int i = 0; i < objects.length(); i++) {
            if (objects.optJSONObject(i).optInt("id") == id) {
                return IdolGson.createGson().fromJson(objects.optJSONObject(i).toString(), IdolModel.class);
            }
        }
        throw new AssertionError("no idol " + id);
    }

    /** Writes an article as the signed-in user, straight to the server. */
    static void post(IdolModel idol, String content) {
        boolean[] done = new boolean[1];
        // Every null argument is passed as is, with the public and N arguments as given. The wait
        // ends only when the answer's success is true, so a refused post never satisfies it.
        ApiResources.writeArticleWithImage(RuntimeEnvironment.getApplication(), idol, content, null, null, null,
                "public", "N", null, null, null, r -> done[0] = r.optBoolean("success"), e -> { throw new AssertionError(e); });
        waitFor(() -> done[0]);
    }

    static CommunityActivity open(IdolModel idol) {
        // setup() takes the activity through create, start and resume. The wait on a non-empty
        // adapter means this helper only suits boards that already hold articles; an empty board
        // never satisfies it.
        CommunityActivity activity = Robolectric.buildActivity(CommunityActivity.class,
                CommunityActivity.createIntent(RuntimeEnvironment.getApplication(), idol)).setup().get();
        waitFor(() -> activity.getArticleAdapter().getCount() > 0);
        return activity;
    }

    static ListView list(CommunityActivity activity) {
        return activity.findViewById(android.R.id.list);
    }

    /** The remove button of the article with this content, as its row shows it. */
    static android.view.View removeButton(CommunityActivity activity, String content) {
        // Walks the list's own adapter, which can hold rows that are not ArticleModel (the
        // instanceof check skips them). Returns the remove button from the row of the first
        // article whose content equals the text; no match throws.
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof net.ib.mn.model.ArticleModel && content.equals(((net.ib.mn.model.ArticleModel) item).getContent())) {
                return row(list, i).findViewById(com.exodus.myloveidol.R.id.btn_remove);
            }
        }
        throw new AssertionError("no article " + content);
    }

    @Test
    public void managerControlsFollowTheUsersRoleNotItsHearts() {
        // a fan of Hana with 30 hearts, the manager's role number
        IdolModel hana = idol(1);
        IdolAccount fan = signUpFresh("Thirty");
        // Both requests are started before a single wait covers their two answers, one slot each.
        JSONObject[] answers = new JSONObject[2];
        ApiResources.updateMost(RuntimeEnvironment.getApplication(), hana, r -> answers[0] = r, e -> { throw new AssertionError(e); });
        ApiResources.voteIdol(RuntimeEnvironment.getApplication(), 1, 70, r -> answers[1] = r, e -> { throw new AssertionError(e); });
        waitFor(() -> answers[0] != null && answers[1] != null);
        // Signing in again reloads the account, so getHeartCount reflects the server's count after
        // the vote, which the test expects to be 30.
        fan = signIn(fan.getEmail(), "secret12");
        org.junit.Assert.assertEquals(30, fan.getHeartCount());
        org.junit.Assert.assertEquals(android.view.View.GONE,
                removeButton(open(hana), "Live stage photos from last night.").getVisibility());

        // The same article on the same board is now seen by the manager account. Only the
        // signed-in account changed between the two openings, so the button turning VISIBLE ties
        // it to the role and not to the heart count.
        signIn("manager@example.com", "managerpass");
        org.junit.Assert.assertEquals(android.view.View.VISIBLE,
                removeButton(open(hana), "Live stage photos from last night.").getVisibility());
    }

    /** fan2 posts this text on Hana's board; gives Hana. */
    private static IdolModel fan2PostsOnHana(String text) {
        signIn("fan2@example.com", "fanpass2");
        IdolModel hana = idol(1);
        post(hana, text);
        return hana;
    }

    @Test
    public void theManagerRemovesAFansPostInTheMostIdolsCommunity() {
        // The nanoTime tag makes this post's text unique among posts left by every run.
        String tag = "managed" + System.nanoTime();
        IdolModel hana = fan2PostsOnHana(tag);
        signIn("manager@example.com", "managerpass");
        CommunityActivity activity = open(hana);
        removeButton(activity, tag).performClick();
        // Idling the main looper lets the remove click's confirmation dialog show before
        // ShadowDialog reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.exodus.myloveidol.R.id.btn_confirm).performClick();
        // First waits for the open screen to drop the row, then opens a fresh board to check that
        // the removal reached the server and not only the local list.
        waitFor(() -> !listText(list(activity)).contains(tag));
        assertFalse(listText(list(open(hana))).contains(tag));
    }

    @Test
    public void showsTheIdolsArticlesWithFanOnlyOnesForItsFans() {
        IdolAccount account = signIn("fan1@example.com", "fanpass1");
        // Opens the board of this account's most idol. The checks expect the public post and the
        // fan-only notes, and no text from another idol's board.
        String shown = listText(list(open(account.getMost())));
        assertTrue(shown, shown.contains("Hana's new single is out today!"));
        assertTrue(shown, shown.contains("Fan club meeting notes"));
        assertFalse(shown, shown.contains("Blue Wave world tour"));

        signIn("fan2@example.com", "fanpass2");
        // The second account opens idol 1's board directly; it still sees the public post but not
        // the fan-only notes.
        shown = listText(list(open(idol(1))));
        assertTrue(shown, shown.contains("Hana's new single is out today!"));
        assertFalse(shown, shown.contains("Fan club meeting notes"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        signIn("fan2@example.com", "fanpass2");
        IdolModel sora = idol(3);
        String tag = "page" + System.nanoTime() + "-";
        // Posts 21 articles to idol 3, enough that the first answer leaves a next page, as the
        // footer assertion below checks.
        for (int i = 0; i < 21; i++) {
            post(sora, tag + i + ".");
        }
        CommunityActivity activity = open(sora);
        ListView list = list(activity);
        ArticleAdapter adapter = activity.getArticleAdapter();
        // A last adapter row with a null resource URI is the footer, and its presence shows a
        // further page exists.
        assertNull("a footer row while a next page exists", adapter.getItem(adapter.getCount() - 1).getResourceUri());
        // Selecting the last row scrolls to the end, which starts the next-page request. The loop
        // idles the looper in 50 ms steps and ends when the last row is a real article again.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitFor(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); // lets the list lay out
            return adapter.getItem(adapter.getCount() - 1).getResourceUri() != null;
        });
        String shown = listText(list);
        for (int i = 0; i < 21; i++) {
            assertTrue(tag + i, shown.contains(tag + i + "."));
        }
    }

    @Test
    public void mainMenuOpensTheFreeBoardWhoseTabsSwitchToTheQnaBoard() {
        signIn("fan2@example.com", "fanpass2");
        String free = "free" + System.nanoTime();
        String qna = "qna" + System.nanoTime();
        Gson gson = IdolGson.getInstance();
        // Builds models that hold only a resource URI, enough for post to address the two boards,
        // 99990 and 99999.
        post(gson.fromJson("{\"resource_uri\": \"/api/v1/idols/99990/\"}", IdolModel.class), free);
        post(gson.fromJson("{\"resource_uri\": \"/api/v1/idols/99999/\"}", IdolModel.class), qna);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(2); // the main menu's free board
        // The started intent carries the board as an IdolModel under the idol extra. Its id must
        // be 99990, matching the first post's resource URI.
        android.content.Intent opened = nextStarted(main);
        assertEquals(99990, ((IdolModel) opened.getSerializableExtra("idol")).getId());
        FreeboardActivity board = Robolectric.buildActivity(FreeboardActivity.class, opened).setup().get();
        waitFor(() -> listText(list(board)).contains(free));
        // The free board lists only its own post, not the one sent to board 99999.
        assertFalse(listText(list(board)).contains(qna));

        android.support.design.widget.TabLayout tabs = board.findViewById(com.exodus.myloveidol.R.id.tabs);
        // The board opens on tab 1; selecting tab 0 must reload the list with the other board's
        // post.
        assertEquals(1, tabs.getSelectedTabPosition());
        tabs.getTabAt(0).select();
        waitFor(() -> listText(list(board)).contains(qna));
    }

    @Test
    public void anArticleIsReportedOnceAndASecondReportIsRefused() {
        String tag = "report" + System.nanoTime();
        IdolModel hana = fan2PostsOnHana(tag);
        signIn("fan1@example.com", "fanpass1");
        CommunityActivity activity = open(hana);
        // Row 1 of the list holds the sort buttons. Ordering newest first puts the fresh post at
        // article adapter position 0, which the wait checks.
        row(list(activity), 1).findViewById(com.exodus.myloveidol.R.id.btn_order_time).performClick(); // newest first
        waitFor(() -> tag.equals(activity.getArticleAdapter().getItem(0).getContent())); // the newest-first answer is in
        // Finds the tagged post's position in the list's own adapter, which is the index row()
        // needs. The position stays -1 when no row matches.
        int position = -1;
        for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
            Object item = list(activity).getAdapter().getItem(i);
            if (item instanceof net.ib.mn.model.ArticleModel && tag.equals(((net.ib.mn.model.ArticleModel) item).getContent())) {
                position = i;
            }
        }
        row(list(activity), position).findViewById(com.exodus.myloveidol.R.id.btn_report).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.exodus.myloveidol.R.id.btn_confirm).performClick();
        // The report has gone through once the done toast shows. The stored article is then
        // fetched by its resource URI to check that the server counted exactly one report.
        waitFor(() -> activity.getString(com.exodus.myloveidol.R.string.screens_report_done).equals(
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        String uri = ((net.ib.mn.model.ArticleModel) list(activity).getAdapter().getItem(position)).getResourceUri();
        JSONObject[] stored = new JSONObject[1];
        ApiResources.getArticle(activity, uri, r -> stored[0] = r, e -> { throw new AssertionError(e); });
        waitFor(() -> stored[0] != null);
        org.junit.Assert.assertEquals(1, stored[0].optInt("report_count"));

        // Reporting the same article again must end in the already-reported toast; idling the
        // looper lets that toast show before it is read.
        row(list(activity), position).findViewById(com.exodus.myloveidol.R.id.btn_report).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        org.junit.Assert.assertEquals(activity.getString(com.exodus.myloveidol.R.string.failed_to_report__already_reported),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
