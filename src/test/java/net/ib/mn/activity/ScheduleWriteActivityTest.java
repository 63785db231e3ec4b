/*
 * Robolectric tests of writing schedules from a community's schedule tab. scheduleTab clicks the
 * tab and returns the ScheduleFragment's list. writeToday opens the write screen from the tab and
 * feeds back a category as if it had been picked. save types the title, confirms the saved dialog
 * and hands the write screen's result back to the community screen, after which rowOf finds the
 * row by title. Titles end in System.nanoTime(), so rows left by earlier runs on the same server
 * never match. The other tests edit a schedule, reopen the community, add a comment, and check
 * that a schedule with no category is refused.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.account.IdolAccount;
import net.ib.mn.fragment.ScheduleFragment;
import net.ib.mn.model.ScheduleModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ScheduleWriteActivityTest extends AppTestBase {

    /** Types the title, taps write, confirms the saved dialog and hands the result back to the community screen. */
    private static void save(CommunityActivity community, ScheduleWriteActivity write, String title) {
        EditText input = write.findViewById(R.id.title);
        input.setText(title);
        write.findViewById(R.id.btn_write).performClick();
        String saved = write.getString(R.string.schedule_save);
        waitFor(() -> dialogText().contains(saved));
        ShadowDialog.getLatestDialog().findViewById(R.id.util_dialog_ok).performClick();
        // The screen must finish itself once the dialog is confirmed; only then do its result code
        // and intent hold the outcome.
        assertTrue(write.isFinishing());
        // The write screen's own intent serves as the request intent, so the result is matched to
        // the start that launched it.
        shadowOf(community).receiveResult(write.getIntent(), shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
    }

    private static int rowOf(ListView list, String title) {
        // Walks the adapter items rather than the child views, so rows off screen count too; items
        // that are not ScheduleModel are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ScheduleModel && title.equals(((ScheduleModel) item).getTitle())) {
                return i;
            }
        }
        // Returns -1 when no row has the title, which is why callers test for >= 0.
        return -1;
    }

    /** The list of the community's schedule tab, which shows today's schedules. */
    private static ListView scheduleTab(CommunityActivity community) {
        community.findViewById(R.id.tabbtn_schedule).performClick();
        // The fragment is found by its container id once the tab has been clicked.
        ScheduleFragment fragment = (ScheduleFragment) community.getSupportFragmentManager().findFragmentById(R.id.schedule);
        return fragment.getView().findViewById(android.R.id.list);
    }

    /** Writes a schedule of today from the schedule tab of the user's most idol's community; gives the tab's list. */
    private static ListView writeToday(CommunityActivity community, String title, String category) {
        ListView list = scheduleTab(community);
        community.findViewById(R.id.schedule_btn_write).performClick();
        ScheduleWriteActivity write = Robolectric.buildActivity(ScheduleWriteActivity.class, nextStarted(community)).setup().get();
        write.findViewById(R.id.category).performClick();
        Intent categoryPicker = shadowOf(write).getNextStartedActivity();
        // Delivers the category as the "category" extra without running the picker screen.
        shadowOf(write).receiveResult(categoryPicker, Activity.RESULT_OK, new Intent().putExtra("category", category));
        save(community, write, title);
        // The list shows the new schedule only after the result is handled, so the test waits for
        // the title.
        waitFor(() -> rowOf(list, title) >= 0);
        return list;
    }

    @Test
    public void writeAndEditAScheduleFromTheScheduleTab() {
        IdolAccount account = signIn("fan1@example.com", "fanpass1");
        CommunityActivity community = CommunityActivityTest.open(account.getMost());
        String title = "Showcase " + System.nanoTime();
        ListView list = writeToday(community, title, "event");

        // The edit button on the schedule's row opens the write screen again, this time for the
        // existing schedule.
        row(list, rowOf(list, title)).findViewById(R.id.btn_edit).performClick();
        ScheduleWriteActivity edit = Robolectric.buildActivity(ScheduleWriteActivity.class, nextStarted(community)).setup().get();
        save(community, edit, title + " moved");
        waitFor(() -> rowOf(list, title + " moved") >= 0);
        // The edit must replace the title, not add a second schedule next to the old one.
        assertFalse(rowOf(list, title) >= 0);
    }

    @Test
    public void anAllDayScheduleIsListedOnItsDayWhenTheCommunityOpensAgain() {
        IdolAccount account = signIn("fan1@example.com", "fanpass1");
        String title = "Debut day " + System.nanoTime();
        writeToday(CommunityActivityTest.open(account.getMost()), title, "anniversary");

        // A new community screen must load the schedule from the server and list it on its day.
        ListView list = scheduleTab(CommunityActivityTest.open(account.getMost()));
        waitFor(() -> rowOf(list, title) >= 0);
    }

    /** The comments that the row's comment button opens. */
    private static CommentActivity openComments(CommunityActivity community, ListView list, String title) {
        row(list, rowOf(list, title)).findViewById(R.id.comment).performClick();
        return Robolectric.buildActivity(CommentActivity.class, nextStarted(community)).setup().get();
    }

    @Test
    public void aSchedulesCommentButtonOpensItsCommentsWhereOneIsWritten() {
        IdolAccount account = signIn("fan1@example.com", "fanpass1");
        CommunityActivity community = CommunityActivityTest.open(account.getMost());
        String title = "Meetup " + System.nanoTime();
        ListView list = writeToday(community, title, "event");
        CommentActivity comments = openComments(community, list, title);
        String text = "See you all there " + System.nanoTime();
        ((EditText) comments.findViewById(R.id.input_comment)).setText(text);
        comments.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> listText(comments.findViewById(android.R.id.list)).contains(text));

        // Opening the comments again from the same row must load the stored comment.
        ListView stored = openComments(community, list, title).findViewById(android.R.id.list);
        waitFor(() -> listText(stored).contains(text));
    }

    @Test
    public void aScheduleWithoutCategoryIsRefused() {
        IdolAccount account = signIn("fan1@example.com", "fanpass1");
        ScheduleWriteActivity write = Robolectric.buildActivity(ScheduleWriteActivity.class,
                ScheduleWriteActivity.createIntent(org.robolectric.RuntimeEnvironment.getApplication(), account.getMost(), new java.util.Date())).setup().get();
        ((EditText) write.findViewById(R.id.title)).setText("No category");
        write.findViewById(R.id.btn_write).performClick();
        // Idles the main looper so the refusal dialog is showing before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogText(), dialogText().contains(write.getString(R.string.schedule_require)));
        // After the refusal the screen stays open, so the user can still pick a category.
        assertFalse(write.isFinishing());
    }
}
