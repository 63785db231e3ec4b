/*
 * Drives the article write screen opened from an idol's community: write, edit and remove, a
 * picked image, a link with its preview, a dropped preview picture, and an empty text. Each test
 * builds the write screen from the intent the community started. submit hands the write screen's
 * result back to the community, so the list can refresh as it does in the app. Results are checked
 * in the community list and on the test server through getArticles, searched by a text that
 * carries System.nanoTime so each run finds only its own article.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.exodus.myloveidol.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import net.ib.mn.AppTestBase;
import net.ib.mn.account.IdolAccount;
import net.ib.mn.model.ArticleModel;
import net.ib.mn.model.IdolModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.utils.MediaStoreUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class WriteArticleActivityTest extends AppTestBase {

    /** Opens the write screen that the caller started, as the app opens it. */
    private static WriteArticleActivity writeScreen(Activity caller) {
        // Takes the caller's next started intent, so it must follow the click that opened the
        // write screen.
        return Robolectric.buildActivity(WriteArticleActivity.class, nextStarted(caller)).setup().get();
    }

    /** Types the text, taps write, confirms the result dialog and hands the result back to the caller. */
    private static void submit(Activity caller, WriteArticleActivity write, String text) {
        ((EditText) write.findViewById(R.id.content)).setText(text);
        write.findViewById(R.id.btn_write).performClick();
        String done = write.getString(R.string.response_v1_articles_ok);
        // The server's success message appears in a dialog, and its positive button is pressed
        // only after that.
        waitFor(() -> dialogText().contains(done));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button posted. After that the write screen must
        // be finishing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(write.isFinishing());
        // Delivers the write screen's result code and data to the caller as an activity result,
        // which is how the community learns an article changed.
        shadowOf(caller).receiveResult(write.getIntent(), shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
    }

    private static int rowOf(ListView list, String text) {
        // Returns the first position whose article content equals the text exactly, or -1 if there
        // is none. Rows that are not articles are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ArticleModel && text.equals(((ArticleModel) item).getContent())) {
                return i;
            }
        }
        return -1;
    }

    /** The server's articles of an idol that contain the text. */
    private static JSONArray serverArticles(IdolModel idol, String text) {
        JSONObject[] answer = new JSONObject[1];
        // The text narrows the server's articles to those containing it. Any error fails the test
        // at once, and the objects array is returned.
        ApiResources.getArticles(RuntimeEnvironment.getApplication(), idol, false, null, text,
                r -> answer[0] = r, e -> { throw new AssertionError(e); });
        waitFor(() -> answer[0] != null);
        return answer[0].optJSONArray("objects");
    }

    @Test
    public void writeEditAndRemoveFromTheCommunity() {
        IdolAccount account = signIn("fan1@example.com", "fanpass1");
        CommunityActivity community = CommunityActivityTest.open(account.getMost());
        ListView list = CommunityActivityTest.list(community);
        // nanoTime makes the text unique to this run, so articles left on the server from earlier
        // runs do not match.
        String text = "Written " + System.nanoTime();

        community.findViewById(R.id.btn_write).performClick();
        WriteArticleActivity write = writeScreen(community);
        submit(community, write, text);
        waitFor(() -> rowOf(list, text) >= 0);

        row(list, rowOf(list, text)).findViewById(R.id.btn_edit).performClick();
        WriteArticleActivity edit = writeScreen(community);
        // The edit screen must open with the article's current text.
        assertEquals(text, ((EditText) edit.findViewById(R.id.content)).getText().toString());
        submit(community, edit, text + " edited");
        waitFor(() -> rowOf(list, text + " edited") >= 0);
        // Exactly one server article holds the edited text, so the edit changed the article in
        // place instead of adding one.
        assertEquals(1, serverArticles(account.getMost(), text + " edited").length());

        row(list, rowOf(list, text + " edited")).findViewById(R.id.btn_remove).performClick();
        // The remove dialog appears through posted work, so the looper is idled before its confirm
        // is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> rowOf(list, text + " edited") < 0);
        // Searching by the original text also matches "text edited", so zero results means the
        // article is gone from the server.
        assertEquals(0, serverArticles(account.getMost(), text).length());
    }

    @Test
    public void writesAPickedImageThatTheServerThenServes() throws Exception {
        IdolAccount account = signIn("fan1@example.com", "fanpass1");
        nextStarted(Robolectric.buildActivity(StartupActivity.class).setup().get()); // the start loads the size limit
        CommunityActivity community = CommunityActivityTest.open(account.getMost());
        community.findViewById(R.id.btn_write).performClick();
        WriteArticleActivity write = writeScreen(community);

        byte[] gif = java.util.Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAICRAEAOw=="); // 1x1 GIF
        // The bytes go to a temp file, and that file's URI is returned as the picker's result.
        File file = File.createTempFile("pick", ".gif");
        Files.write(file.toPath(), gif);
        Intent pick = MediaStoreUtils.getPickImageIntent(write);
        // A picker activity with an ACTION_PICK image filter is registered, so the pick intent
        // resolves to an activity under Robolectric.
        android.content.ComponentName picker = new android.content.ComponentName("gallery", "gallery.Pick");
        shadowOf(write.getPackageManager()).addActivityIfNotPresent(picker);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_PICK);
        filter.addDataType("image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(write.getPackageManager()).addIntentFilterForActivity(picker, filter);
        write.findViewById(R.id.btn_photo_upload).performClick();
        Intent started = shadowOf(write).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, started.getAction());
        // The result carries the file's URI back to the write screen, as a gallery app would.
        shadowOf(write).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        String text = "With picture " + System.nanoTime();
        submit(community, write, text);
        JSONArray stored = serverArticles(account.getMost(), text);
        assertEquals(1, stored.length());
        // The stored image_url is fetched, and its bytes must equal the picked file byte for byte.
        try (InputStream in = new URL(stored.getJSONObject(0).getString("image_url")).openStream()) {
            assertArrayEquals(gif, in.readAllBytes());
        }
    }

    @Test
    public void aLinkToAPageWithoutAPictureIsPostedWithItsPreview() throws Exception {
        IdolAccount account = signIn("fan1@example.com", "fanpass1");
        CommunityActivity community = CommunityActivityTest.open(account.getMost());
        community.findViewById(R.id.btn_write).performClick();
        WriteArticleActivity write = writeScreen(community);
        // The link uses the test server's own port, so the preview fetch stays local.
        String link = "http://127.0.0.1:" + api.port() + "/lens/1"; // a page with no image
        String text = "See " + link + " " + System.nanoTime();
        ((EditText) write.findViewById(R.id.content)).setText(text);
        // The preview box must show from the typed text alone. After submitting, the stored
        // article must carry the link as link_url.
        waitFor(() -> write.findViewById(R.id.fl_preview_info).isShown());

        submit(community, write, text);
        assertEquals(link, serverArticles(account.getMost(), text).getJSONObject(0).getString("link_url"));
    }

    @Test
    public void aRemovedPreviewLeavesNoPictureOnTheArticle() throws Exception {
        IdolAccount account = signIn("fan1@example.com", "fanpass1");
        // servePage returns a running server that the test must stop, hence the finally. Its page
        // names a title and an image served by the test server.
        HttpServer page = servePage("<meta property=\"og:title\" content=\"Stage\"><meta property=\"og:image\" content=\"http://127.0.0.1:"
                + api.port() + "/images/user1.png\">");
        try {
            CommunityActivity community = CommunityActivityTest.open(account.getMost());
            community.findViewById(R.id.btn_write).performClick();
            WriteArticleActivity write = writeScreen(community);
            View progress = write.findViewById(com.kakao.friends.R.id.progress_bar);
            ((EditText) write.findViewById(R.id.content)).setText("http://127.0.0.1:" + page.getAddress().getPort() + "/");
            // The progress shows with the preview and goes when the page's picture is loaded.
            waitFor(() -> write.findViewById(R.id.fl_preview_info).isShown() && progress.getVisibility() == View.GONE
                    && ((android.widget.ImageView) write.findViewById(R.id.img_preview_photo)).getDrawable() != null);
            // The preview is deleted only after its picture has loaded, and the stored article
            // must then have no image_url key at all.
            write.findViewById(R.id.btn_preview_del).performClick();

            String text = "Text alone " + System.nanoTime();
            submit(community, write, text);
            assertFalse(serverArticles(account.getMost(), text).getJSONObject(0).has("image_url"));
        } finally {
            page.stop(0);
        }
    }

    @Test
    public void anEmptyArticleIsRefused() {
        IdolAccount account = signIn("fan1@example.com", "fanpass1");
        CommunityActivity community = CommunityActivityTest.open(account.getMost());
        community.findViewById(R.id.btn_write).performClick();
        WriteArticleActivity write = writeScreen(community);
        write.findViewById(R.id.btn_write).performClick();
        // Idling lets the refusal dialog appear. It must show msg_no_data, and the write screen
        // must stay open.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(dialogText(), dialogText().contains(write.getString(R.string.msg_no_data)));
        assertFalse(write.isFinishing());
    }
}
