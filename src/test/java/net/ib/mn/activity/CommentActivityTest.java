/*
 * Tests the comment screen of a seeded article in Hana's community, reached the way a user reaches
 * it. openComments opens the community through CommunityActivityTest's helpers, finds the
 * article's row by its text, clicks the row's comment footer and builds CommentActivity from the
 * started intent, waiting for a seeded comment to show. Each test signs in as fan2 first, then
 * writes, removes or types comments and checks the list or the input field.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.model.ArticleModel;
import net.ib.mn.model.CommentModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class CommentActivityTest extends AppTestBase {

    /**
     * Must match the seeded article's content exactly, since rows are found by this text.
     */
    private static final String ARTICLE = "Hana's new single is out today!";

    /** The seeded article's row in Hana's community. */
    private static int articleRow(ListView list) {
        // Scans every item instead of assuming a position, skipping items that aren't
        // ArticleModel, and fails if no article has this text.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ArticleModel && ARTICLE.equals(((ArticleModel) item).getContent())) {
                return i;
            }
        }
        throw new AssertionError("no row of the article");
    }

    /** Opens the comments of the seeded article from its row in the community, as the user does. */
    private static CommentActivity openComments() {
        CommunityActivity community = CommunityActivityTest.open(CommunityActivityTest.idol(1));
        ListView list = CommunityActivityTest.list(community);
        row(list, articleRow(list)).findViewById(R.id.footer_comment).performClick();
        // The intent the community started is used to build CommentActivity, so the article
        // travels exactly as the app passes it.
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, nextStarted(community)).setup().get();
        // The seeded comment showing means the list has been loaded.
        waitFor(() -> listText(comments.findViewById(android.R.id.list)).contains("Streaming it all day!"));
        return comments;
    }

    @Test
    public void writeAndRemoveAComment() {
        signIn("fan2@example.com", "fanpass2");
        CommentActivity comments = openComments();
        // nanoTime makes the text unique, so finding it later can only mean this comment.
        String text = "Comment " + System.nanoTime();
        ((EditText) comments.findViewById(R.id.input_comment)).setText(text);
        comments.findViewById(R.id.btn_submit).performClick();
        ListView list = comments.findViewById(android.R.id.list);
        waitFor(() -> listText(list).contains(text));

        // A freshly opened screen loads the list again, so the comment must have been stored, not
        // only added on screen.
        comments = openComments();
        ListView stored = comments.findViewById(android.R.id.list);
        assertTrue(listText(stored).contains(text));
        // Stays -1 if no row matches; if several match, the last one wins.
        int position = -1;
        for (int i = 0; i < stored.getAdapter().getCount(); i++) {
            Object item = stored.getAdapter().getItem(i);
            if (item instanceof CommentModel && text.equals(((CommentModel) item).getContent())) {
                position = i;
            }
        }
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
        // No context menu is opened: onContextItemSelected is called directly with item id 2, and
        // getMenuInfo is overridden to give the comment's position. The test expects this to bring
        // up a confirmation dialog.
        comments.onContextItemSelected(new RoboMenuItem(2) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        // Idling shows the dialog so its confirm button can be found.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> !listText(stored).contains(text));
        // A newly opened screen must no longer list the comment.
        assertFalse(listText(openComments().findViewById(android.R.id.list)).contains(text));
    }

    @Test
    public void aCommentOfUnderFiveLettersIsRefused() {
        signIn("fan2@example.com", "fanpass2");
        CommentActivity comments = openComments();
        EditText input = comments.findViewById(R.id.input_comment);
        // Five characters counting spaces but only three letters, and it must still be refused
        // with an error on the field, with nothing added to the list.
        input.setText("a b c");
        comments.findViewById(R.id.btn_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(input.getError());
        assertFalse(listText(comments.findViewById(android.R.id.list)).contains("a b c"));
    }

    @Test
    public void pastedMentionsBecomeSpansAndOtherBracesStayAsTyped() {
        signIn("fan2@example.com", "fanpass2");
        EditText input = openComments().findViewById(R.id.input_comment);
        // Braces without an "id:name" inside are not a mention, so the text stays as typed.
        input.setText("Look @{here} now!");
        assertEquals("Look @{here} now!", input.getText().toString());

        input.setText("@{1:Ann} and @{2:Bob}");
        // Each mention becomes a span; the expected text has an extra space after the first
        // mention, and trim() drops any such space at the end.
        assertEquals("@{1:Ann}  and @{2:Bob}", input.getText().toString().trim());
        // "@{1:Ann}" is eight characters, so the spans found in 0..8 belong to the first mention,
        // whose ImageSpan must start at 0.
        assertEquals(0, input.getText().getSpanStart(input.getText().getSpans(0, 8, ImageSpan.class)[0]));
    }
}
