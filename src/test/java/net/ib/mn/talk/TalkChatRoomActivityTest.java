/*
 * Drives talk rooms opened from the main screen's talk menu: the history shown on entry, sending
 * with server confirmation, deleting through the remove dialog, favourites kept across openings,
 * word masking, link previews and a change of user after sign-out. Every main screen and room that
 * is built goes into opened, so leaveRooms can close them after each test and before openRoom
 * joins again. send's wait for the hidden progress bar is the confirmation the other tests build
 * on.
 */
package net.ib.mn.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.account.IdolAccount;
import net.ib.mn.activity.MainActivity;
import net.ib.mn.activity.SettingActivity;
import net.ib.mn.activity.StartupActivity;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TalkChatRoomActivityTest extends AppTestBase {
    /** Rooms share the app's one socket, so each room is left (paused) when its test ends, as the user leaves it. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void leaveRooms() {
        // Main screens are closed as well as rooms, since openRoomSignedIn adds both.
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        // Clearing the list means a later call from openRoom or @After won't close the same
        // controller twice.
        opened.clear();
    }

    /**
     * Opens the main screen's talk menu, picks the channel at this row of the list and opens its room, once joined
     * as fan1 from a signed-out app (the app's one socket is authenticated by the first room that sees it connect).
     */
    private TalkChatRoomActivity openRoom(int row) {
        // Rooms left open by an earlier call in the same test are closed before signing in again.
        leaveRooms();
        IdolAccount.removeAccount(RuntimeEnvironment.getApplication());
        signIn("fan1@example.com", "fanpass1");
        return openRoomSignedIn(row);
    }

    private TalkChatRoomActivity openRoomSignedIn(int row) {
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(mainController);
        MainActivity main = mainController.get();
        // Menu item 4 brings up the channel list as an AlertDialog.
        shadowOf(main).clickMenuItem(4);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row's child view is passed as the clicked view, with the row index as both position
        // and id; only rows laid out as children can be picked.
        list.performItemClick(list.getChildAt(row), row, row);
        Intent intent = nextStarted(main);
        // The room is built from the intent the main screen started for the picked channel.
        ActivityController<TalkChatRoomActivity> room = Robolectric.buildActivity(TalkChatRoomActivity.class, intent).setup();
        opened.add(room);
        // The room is ready to send only once its submit button has a listener.
        waitFor(() -> room.get().findViewById(R.id.submitBtn).hasOnClickListeners());
        return room.get();
    }

    @Test
    public void roomFromTheTalkMenuShowsItsHistory() {
        TalkChatRoomActivity room = openRoom(1);
        // Waits for the last history message, then reads the title, description, other messages
        // and nickname from one snapshot of the screen.
        waitFor(() -> screenText(room).contains("Who is up next?"));
        String screen = screenText(room);
        assertTrue(screen.contains("Talk - Variety Night"));
        assertTrue(screen.contains("Talk along while the variety show is on air."));
        assertTrue(screen.contains("The opening stage was amazing."));
        assertTrue(screen.contains("StarFan"));
    }

    /** The row of the list that shows this text, or null. */
    private static View row(TalkChatRoomActivity room, String text) {
        // Only laid-out rows are searched, so a message scrolled away counts as absent.
        RecyclerView list = room.findViewById(R.id.messageView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView message = list.getChildAt(i).findViewById(R.id.message);
            if (message.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Sends a message from the room's input and waits until the server's echo has confirmed it. */
    private static View send(TalkChatRoomActivity room, String text) {
        ((EditText) room.findViewById(R.id.messageInput)).setText(text);
        room.findViewById(R.id.submitBtn).performClick();
        waitFor(() -> row(room, text) != null
                && row(room, text).findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return row(room, text);
    }

    @Test
    public void sentMessageComesBackConfirmed() {
        TalkChatRoomActivity room = openRoom(0);
        String text = "On air now " + System.nanoTime();
        View row = send(room, text);
        // A confirmed row shows its date, and the input is empty again after sending.
        assertEquals(View.VISIBLE, row.findViewById(R.id.date).getVisibility());
        assertEquals("", ((EditText) room.findViewById(R.id.messageInput)).getText().toString());
    }

    @Test
    public void afterSignOutTheNextUsersMessageIsStoredUnderTheirName() {
        openRoom(0);
        // Signing out goes through the settings screen and its confirm dialog, as a user would.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.setting_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.util_dialog_ok).performClick();
        // The first user's rooms are left before fan2 signs in. openRoomSignedIn is used so that
        // this sign-in is kept.
        leaveRooms();
        signIn("fan2@example.com", "fanpass2");
        TalkChatRoomActivity room = openRoomSignedIn(1);
        // The server echoes a message with the user it stored it under; only the sender's own echo confirms it.
        send(room, "Second user here " + System.nanoTime());
    }

    @Test
    public void wordOfTheFilterLoadedAtStartIsMaskedInASentMessage() {
        signIn("fan1@example.com", "fanpass1");
        // Runs StartupActivity until it starts its next screen, which loads the word filter the
        // room applies.
        nextStarted(Robolectric.buildActivity(StartupActivity.class).setup().get());
        // openRoom signs out and in again, so the filter loaded above must outlast that.
        TalkChatRoomActivity room = openRoom(0);
        String tag = " " + System.nanoTime();
        ((EditText) room.findViewById(R.id.messageInput)).setText("you idiot" + tag);
        room.findViewById(R.id.submitBtn).performClick();
        // Each letter of the filtered word becomes an asterisk: idiot has five letters and shows
        // as *****, with the unique tag left as it is.
        waitFor(() -> row(room, "you *****" + tag) != null);
    }

    @Test
    public void ownMessageIsDeletedThroughTheRemoveDialog() {
        TalkChatRoomActivity room = openRoom(0);
        String text = "Delete me " + System.nanoTime();
        send(room, text).findViewById(R.id.message_wrapper).performLongClick();
        // Context item 2 is the remove option, as in the talk tab test.
        room.onContextItemSelected(new RoboMenuItem(2));
        waitFor(() -> room.getSupportFragmentManager().findFragmentByTag("remove") != null);
        MessageRemoveDialogFragment dialog =
                (MessageRemoveDialogFragment) room.getSupportFragmentManager().findFragmentByTag("remove");
        dialog.getView().findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> row(room, text) == null);
        assertEquals(room.getString(R.string.tiele_friend_delete_result), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouriteIsStoredAndShownWhenTheRoomOpensAgain() {
        TalkChatRoomActivity room = openRoom(1);
        // The checked state is read before the toggle, so the test holds whichever state an
        // earlier run left stored.
        MenuItem item = shadowOf(room).getOptionsMenu().findItem(R.id.favorites);
        boolean before = item.isChecked();
        room.onOptionsItemSelected(item);
        waitFor(() -> item.isChecked() != before);
        // openRoom leaves this room and joins again, so the state checked is the one read back
        // when the room reopens.
        TalkChatRoomActivity again = openRoom(1);
        assertEquals(!before, shadowOf(again).getOptionsMenu().findItem(R.id.favorites).isChecked());
    }

    @Test
    public void linkInAMessageIsFollowedByItsPreview() throws Exception {
        String title = "Tonight's line-up " + System.nanoTime();
        // A local page whose Open Graph title and description the preview should show; the title
        // is unique for each run.
        HttpServer page = servePage("<meta property=\"og:title\" content=\"" + title + "\">"
                + "<meta property=\"og:description\" content=\"Six stages.\">");
        try {
            TalkChatRoomActivity room = openRoom(0);
            send(room, "look http://127.0.0.1:" + page.getAddress().getPort() + "/show");
            // row matches a row whose message text equals the page title. That row must be
            // confirmed before its preview fields are read.
            waitFor(() -> row(room, title) != null
                    && row(room, title).findViewById(R.id.progress_bar).getVisibility() == View.GONE);
            assertEquals(title, ((TextView) row(room, title).findViewById(R.id.tv_preview_title)).getText().toString());
            assertEquals("Six stages.", ((TextView) row(room, title).findViewById(R.id.tv_preview_description)).getText().toString());
        } finally {
            // Stops the page server at once, even when the test fails.
            page.stop(0);
        }
    }
}
