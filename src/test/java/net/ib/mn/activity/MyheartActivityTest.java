/*
 * Robolectric tests of the heart screen, which shows the user's heart totals and an expandable
 * heart log. openMyHeart builds the screen and waits for the log adapter. call() runs one
 * ApiResources request, waits for it and asserts that the server answered with success. The tests
 * cover a new user's counts, a video path that ends with no reward, and a friend's gift. For the
 * gift, requestFriend, answerFriendRequest and presentHeart run in order, with sign-ins switching
 * the current account between steps.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.exodus.myloveidol.R;

import java.time.Duration;
import java.util.function.BiConsumer;

import net.ib.mn.AppTestBase;
import net.ib.mn.account.IdolAccount;
import net.ib.mn.remote.ApiResources;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MyheartActivityTest extends AppTestBase {

    /** The heart screen as the menu opens it, once the heart log has loaded. */
    private static MyheartActivity openMyHeart() {
        MyheartActivity myHeart = Robolectric.buildActivity(MyheartActivity.class,
                MyheartActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        ExpandableListView list = myHeart.findViewById(R.id.heart_list);
        // The adapter is set only once the heart log arrives, so its presence shows the screen has
        // loaded.
        waitFor(() -> list.getExpandableListAdapter() != null);
        return myHeart;
    }

    private static String text(MyheartActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Turns a callback request into a blocking one. On error an empty JSONObject is stored, so the
     * wait still ends and the success assertion fails with that object's text as its message.
     */
    private static JSONObject call(BiConsumer<Response.Listener<JSONObject>, Response.ErrorListener> request) {
        JSONObject[] answer = new JSONObject[1];
        request.accept(r -> answer[0] = r, e -> answer[0] = new JSONObject());
        waitFor(() -> answer[0] != null);
        assertTrue(answer[0].toString(), answer[0].optBoolean("success"));
        return answer[0];
    }

    @Test
    public void showsTheUsersHeartsAndLogAndOpensTheGuide() {
        signUpFresh("Hearty");
        MyheartActivity myHeart = openMyHeart();
        // a new user has 100 free (weak) hearts and no ever (strong) hearts
        assertEquals("100 hearts", text(myHeart, R.id.heart_count));
        // The total equals the weak count because the ever count is 0.
        assertEquals("100 hearts", text(myHeart, R.id.weak_heart_count));
        assertEquals("0 hearts", text(myHeart, R.id.ever_heart_count));
        ExpandableListAdapter log = ((ExpandableListView) myHeart.findViewById(R.id.heart_list)).getExpandableListAdapter();
        // The log is expected to hold exactly two groups.
        assertEquals(2, log.getGroupCount());

        myHeart.findViewById(R.id.myheart_btn).performClick();
        assertEquals(HeartGuideActivity.class.getName(), nextStarted(myHeart).getComponent().getClassName());
    }

    @Test
    public void theVideoButtonEndsInTheNoAdMessageWithoutAReward() {
        IdolAccount account = signUpFresh("Viewer");
        MyheartActivity myHeart = openMyHeart();
        myHeart.findViewById(R.id.btn_video).performClick();
        Intent player = nextStarted(myHeart);
        // The player is built from the exact intent the button started, and the test waits until
        // it finishes by itself.
        MezzoPlayerActivity mezzo = Robolectric.buildActivity(MezzoPlayerActivity.class, player).setup().get();
        waitFor(mezzo::isFinishing);

        // Hands the player's result code and intent to the heart screen as if the player had
        // returned.
        shadowOf(myHeart).receiveResult(player, shadowOf(mezzo).getResultCode(), shadowOf(mezzo).getResultIntent());
        // Advances the main looper 400 ms, so delayed work can show the failure dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(dialogText().contains(myHeart.getString(R.string.video_ad_failed)));
        // no reward was claimed: the hearts on the server are as they were
        JSONObject log = call((l, e) -> ApiResources.getHeartLog(myHeart, l, e));
        assertEquals(100, log.optLong("weak_heart"));
        // An empty "earn" array means nothing was credited.
        assertEquals(0, log.optJSONArray("earn").length());
    }

    @Test
    public void heartsFromAFriendShowInTheHistoryAndTheLog() {
        IdolAccount me = signUpFresh("Gifted");
        // The id and email are kept now because the sign-ins below switch the current account.
        int myId = me.getUserModel().getId();
        String myEmail = me.getEmail();
        BaseActivity context = Robolectric.buildActivity(BaseActivity.class).create().get();
        // The new account sends a friend request; the second account then signs in to accept it
        // and give one heart.
        call((l, e) -> ApiResources.requestFriend(context, 2, l, e));
        signIn("fan2@example.com", "fanpass2");
        call((l, e) -> ApiResources.answerFriendRequest(context, myId, true, l, e));
        call((l, e) -> ApiResources.presentHeart(context, myId, 1, l, e));
        // Switches back to the receiving account, so the screens below show what it was given.
        signIn(myEmail, "secret12");

        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class,
                FriendsActivity.createIntent(context)).setup().get();
        View historyButton = friends.findViewById(R.id.screens_btn_heart_history);
        waitFor(() -> historyButton.getVisibility() == View.VISIBLE);
        historyButton.performClick();
        // Idles the main looper so the history dialog is showing before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        String history = dialogText();
        assertTrue(history, history.contains("WaveRider sent you hearts at "));
        assertTrue(history, history.contains("Ever hearts your friends sent you."));

        MyheartActivity myHeart = openMyHeart();
        ExpandableListView list = myHeart.findViewById(R.id.heart_list);
        // the list draws a group before its rows
        list.getExpandableListAdapter().getGroupView(1, true, null, list);
        // Child 0 of group 1 is expected to be the row holding the heart from the friend.
        View earned = list.getExpandableListAdapter().getChildView(1, 0, false, null, list);
        assertEquals("1 hearts", ((TextView) earned.findViewById(R.id.tvHeart)).getText().toString());
        earned.findViewById(R.id.heartsFromFriends).performClick();
        HeartsFromFriendsActivity fromFriends = Robolectric.buildActivity(HeartsFromFriendsActivity.class,
                nextStarted(myHeart)).setup().get();
        ListView rows = fromFriends.findViewById(android.R.id.list);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        // The expected text begins with U+200E, the left-to-right mark, before the sender's name.
        assertEquals("\u200eWaveRider\n1 hearts\n", listText(rows));
    }
}
