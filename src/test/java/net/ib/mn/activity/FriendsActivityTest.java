/*
 * Exercises the friend screens through their buttons, switching between two fresh accounts to
 * follow a request from both sides. The friends screen stores each loaded list in the shared
 * ExtendedDataHolder under the friends key. Tests therefore clear the holder before an action and
 * wait for the key to return as the sign that loading finished. Child screens are built from the
 * intent their parent started, and the server's friend list is read directly at the end to check
 * what was stored.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.account.IdolAccount;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.utils.ExtendedDataHolder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class FriendsActivityTest extends AppTestBase {

    /** The friends screen as the main screen's menu opens it, once its list has loaded. */
    private static FriendsActivity openFriends() {
        // Menu item 1 of the main screen starts the friends screen. The holder is cleared before
        // building it, so the wait sees this screen's load and not data left by an earlier one.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(1);
        Intent intent = nextStarted(main);
        ExtendedDataHolder.getSharedHolder().clear();
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class, intent).setup().get();
        waitFor(FriendsActivityTest::loaded);
        return friends;
    }

    /** The friends screen keeps each loaded list for the other friend screens. */
    private static boolean loaded() {
        return ExtendedDataHolder.getSharedHolder().hasData("friends");
    }

    /**
     * Clicks a button on the friends screen and builds the activity it started, typed as the
     * caller asks.
     */
    private static <T extends android.app.Activity> T open(FriendsActivity friends, int button, Class<T> type) {
        friends.findViewById(button).performClick();
        return Robolectric.buildActivity(type, nextStarted(friends)).setup().get();
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.name)).getText().toString();
    }

    private static JSONObject friendsOnServer() {
        JSONObject[] answer = new JSONObject[1];
        // A bare BaseActivity serves as the context. A failed request stores an empty object, so
        // the wait still ends.
        ApiResources.getFriends(Robolectric.buildActivity(BaseActivity.class).create().get(),
                r -> answer[0] = r, e -> answer[0] = new JSONObject());
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void aRequestWaitsOnTheOtherUserWhoAcceptsAndIsThenDeleted() {
        IdolAccount other = signUpFresh("Buddy");
        String otherName = other.getUserModel().getNickname();
        String otherEmail = other.getEmail();
        // The later sign-up leaves the asker signed in, so the request below goes from the asker
        // to the other user.
        IdolAccount me = signUpFresh("Asker");
        String myName = me.getUserModel().getNickname();

        FriendsActivity friends = openFriends();
        friends.findViewById(R.id.screens_btn_add_friend).performClick();
        Intent addIntent = nextStarted(friends);
        FriendAddActivity add = Robolectric.buildActivity(FriendAddActivity.class, addIntent).setup().get();
        ((EditText) add.findViewById(R.id.screens_search_input)).setText(otherName);
        add.findViewById(R.id.screens_btn_search).performClick();
        RecyclerView found = add.findViewById(R.id.screens_user_list);
        // The search by nickname must find exactly one user. Its row is then created and bound by
        // hand so its add button can be clicked.
        waitFor(() -> found.getAdapter().getItemCount() == 1);
        RecyclerView.ViewHolder holder = found.getAdapter().createViewHolder(found, found.getAdapter().getItemViewType(0));
        found.getAdapter().bindViewHolder(holder, 0);
        holder.itemView.findViewById(R.id.btn_add_friend).performClick();
        waitFor(() -> dialogText().contains(add.getString(R.string.friend_request_sent)));
        // After a sent request, the add screen's result code is 500.
        assertEquals(500, shadowOf(add).getResultCode());

        // the friends screen reloads on 500; the waiting screen lists the request
        ExtendedDataHolder.getSharedHolder().clear();
        // Delivers that result to the friends screen by hand. Clearing the holder first makes the
        // wait track the reload.
        shadowOf(friends).receiveResult(addIntent, 500, null);
        waitFor(FriendsActivityTest::loaded);
        FriendWaitingActivity waiting = open(friends, R.id.screens_btn_waiting, FriendWaitingActivity.class);
        ListView waitingList = waiting.findViewById(R.id.list);
        assertEquals(1, waitingList.getAdapter().getCount());
        assertEquals(otherName, name(row(waitingList, 0)));

        // the other user sees it waiting and accepts it
        signIn(otherEmail, "secret12");
        // Seen by the other user, the pending request is the only row and shows the request
        // buttons.
        FriendsActivity theirs = openFriends();
        ListView theirList = theirs.findViewById(android.R.id.list);
        assertEquals(1, theirList.getAdapter().getCount());
        View request = row(theirList, 0);
        assertEquals(myName, name(request));
        assertEquals(View.VISIBLE, request.findViewById(R.id.screens_request_buttons).getVisibility());
        // Cleared before accepting, so the wait covers the reload the accept causes. Afterwards
        // the same row shows the name without the request buttons.
        ExtendedDataHolder.getSharedHolder().clear();
        request.findViewById(R.id.btn_accept).performClick();
        waitFor(FriendsActivityTest::loaded);
        assertEquals(View.GONE, row(theirList, 0).findViewById(R.id.screens_request_buttons).getVisibility());
        assertEquals(myName, name(row(theirList, 0)));

        // back as the asker: the friend is deleted
        signIn(me.getEmail(), "secret12");
        FriendsActivity mine = openFriends();
        FriendDeleteActivity delete = open(mine, R.id.screens_btn_delete, FriendDeleteActivity.class);
        ListView deleteList = delete.findViewById(R.id.list);
        assertEquals(otherName, name(row(deleteList, 0)));
        // Clicking row 0 selects it before the delete button acts on the selection.
        deleteList.performItemClick(row(deleteList, 0), 0, 0);
        delete.findViewById(R.id.btn_delete).performClick();
        waitFor(() -> dialogText().contains(delete.getString(R.string.tiele_friend_delete_result)));
        // Zero objects on the server confirm the friendship is gone, not only its row.
        assertEquals(0, friendsOnServer().optJSONArray("objects").length());
    }

    @Test
    public void aSentRequestIsCancelledFromTheWaitingScreen() {
        IdolAccount other = signUpFresh("Waiter");
        int otherId = other.getUserModel().getId();
        String otherName = other.getUserModel().getNickname();
        signUpFresh("Canceller");
        JSONObject[] sent = new JSONObject[1];
        // Sends the request through the API instead of the screens, as the signed-in account, and
        // checks that the server took it.
        ApiResources.requestFriend(Robolectric.buildActivity(BaseActivity.class).create().get(), otherId,
                r -> sent[0] = r, e -> sent[0] = new JSONObject());
        waitFor(() -> sent[0] != null);
        assertTrue(sent[0].optBoolean("success"));

        FriendsActivity friends = openFriends();
        // a request this user sent is not a friend yet
        assertEquals(0, ((ListView) friends.findViewById(android.R.id.list)).getAdapter().getCount());
        FriendWaitingActivity waiting = open(friends, R.id.screens_btn_waiting, FriendWaitingActivity.class);
        ListView list = waiting.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(otherName, name(row(list, 0)));
        // The row's delete button cancels the pending request. The list empties, the screen sets
        // result 500, and the server then holds no friends.
        row(list, 0).findViewById(R.id.btn_delete).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(500, shadowOf(waiting).getResultCode());
        assertEquals(0, friendsOnServer().optJSONArray("objects").length());
    }
}
