/*
 * Exercises the idol talk tab inside CommunityActivity: loading the channel's history, sending and
 * deleting the user's own message, and the toast shown when sending after the chat server is gone.
 * openTalkTab keeps the ActivityController in a field, so closeCommunity can pause, stop and
 * destroy the activity after each test. row and type reach the talk views under R.id.idoltalk.
 */
package net.ib.mn.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.TalkStubServer;
import net.ib.mn.account.IdolAccount;
import net.ib.mn.activity.CommunityActivity;
import net.ib.mn.remote.ApiPaths;
import net.ib.mn.talk.MessageRemoveDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class IdolTalkFragmentTest extends AppTestBase {
    /**
     * Set by openTalkTab. It stays null if a test fails before building the activity, which
     * closeCommunity checks for.
     */
    private ActivityController<CommunityActivity> controller;

    @After
    public void closeCommunity() {
        if (controller != null) {
            // Tears the activity down in lifecycle order after each test, so the next test opens
            // its own community with this one gone.
            controller.pause().stop().destroy();
        }
    }

    /** Signs in as fan1 (whose most idol is Hana, channel 1), opens Hana's community and its idol talk tab. */
    private CommunityActivity openTalkTab() {
        IdolAccount account = signIn("fan1@example.com", "fanpass1");
        controller = Robolectric.buildActivity(CommunityActivity.class,
                CommunityActivity.createIntent(RuntimeEnvironment.getApplication(), account.getMost())).setup();
        CommunityActivity community = controller.get();
        // The talk views used below are found under the idoltalk view once its tab is picked.
        community.findViewById(R.id.tabbtn_idoltalk).performClick();
        return community;
    }

    /** The row of the talk list that shows this text, or null. */
    private static View row(CommunityActivity community, String text) {
        // Only rows currently laid out as RecyclerView children are searched, so a message
        // scrolled off screen reads as absent.
        RecyclerView list = community.findViewById(R.id.idoltalk).findViewById(R.id.messageView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView message = list.getChildAt(i).findViewById(R.id.message);
            // Matches the whole message text exactly. A null return also means the message is
            // gone, which the delete test waits for.
            if (message.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Fills the talk input and presses send, as a user does.
     */
    private static void type(CommunityActivity community, String text) {
        ((EditText) community.findViewById(R.id.idoltalk).findViewById(R.id.messageInput)).setText(text);
        community.findViewById(R.id.idoltalk).findViewById(R.id.submitBtn).performClick();
    }

    @Test
    public void talkTabShowsTheIdolChannelWithTheUsersNickname() {
        CommunityActivity community = openTalkTab();
        waitFor(() -> screenText(community).contains("The new schedule is up on the board."));
        assertTrue(screenText(community).contains("StarFan"));
    }

    @Test
    public void ownMessageComesBackConfirmedAndIsDeleted() {
        CommunityActivity community = openTalkTab();
        // The test waits until the submit button has a listener before typing, since the click
        // does nothing without one.
        waitFor(() -> community.findViewById(R.id.idoltalk).findViewById(R.id.submitBtn).hasOnClickListeners());
        // nanoTime makes the text unique, so a message left by an earlier run can't match the row
        // lookups.
        String text = "Hana fighting " + System.nanoTime();
        type(community, text);
        // A hidden progress bar marks the message as confirmed by the server rather than only
        // shown locally.
        waitFor(() -> row(community, text) != null
                && row(community, text).findViewById(R.id.progress_bar).getVisibility() == View.GONE);

        // The long click opens the context menu; item 2, chosen next, brings up the dialog tagged
        // remove.
        row(community, text).findViewById(R.id.message_wrapper).performLongClick();
        community.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(2));
        waitFor(() -> community.getSupportFragmentManager().findFragmentByTag("remove") != null);
        ((MessageRemoveDialogFragment) community.getSupportFragmentManager().findFragmentByTag("remove"))
                .getView().findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> row(community, text) == null);
        assertEquals(community.getString(R.string.tiele_friend_delete_result), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendingAfterTheChatServerWentDownShowsNoConnection() {
        // Starts a stub chat server on a free port (0) and makes it the host, so the test can stop
        // it mid-session.
        TalkStubServer down = TalkStubServer.start(0);
        ApiPaths.HOST = "http://127.0.0.1:" + down.port();
        CommunityActivity community = openTalkTab();
        waitFor(() -> community.findViewById(R.id.idoltalk).findViewById(R.id.submitBtn).hasOnClickListeners());
        down.stop();
        // Nothing on screen tells of the lost connection (the connect-error listener only logs); sending tells it.
        waitFor(() -> {
            type(community, "anyone here?");
            return community.getString(R.string.desc_failed_to_connect_internet).equals(ShadowToast.getTextOfLatestToast());
        });
    }
}
