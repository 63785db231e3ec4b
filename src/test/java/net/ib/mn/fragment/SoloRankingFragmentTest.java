/*
 * Tests the solo ranking tab of the main screen against the test server. It covers the list order
 * and photo loading, opening a community from a row, and the vote dialog's accepted, refused and
 * out-of-window cases. openRanking builds MainActivity and finds the fragment, position maps an
 * idol name to its adapter index, and openVoteDialog clicks that row's heart button and waits for
 * the dialog tagged ranking_vote. Votes are checked on screen and through the api helper's user
 * fields and config values. A test that changes config puts it back in a finally block.
 */
package net.ib.mn.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.exodus.myloveidol.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import net.ib.mn.AppTestBase;
import net.ib.mn.account.IdolAccount;
import net.ib.mn.activity.CommunityActivity;
import net.ib.mn.activity.MainActivity;
import net.ib.mn.model.IdolModel;
import net.ib.mn.utils.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/** The ranking tab of the main screen: idols by hearts, their photos, and the vote from a row. */
public class SoloRankingFragmentTest extends AppTestBase {

    /**
     * Set by openRanking; the vote tests use it to find the dialog, read strings and check the
     * toasts.
     */
    private MainActivity main;

    /**
     * Doesn't turn the pager: the ranking fragment is picked from the fragments present right
     * after setup. It returns once more than two idols are loaded, and the vote test needs that,
     * since it reads the row above Yuna.
     */
    private ListView openRanking() {
        main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication(), false)).setup().get();
        SoloRankingFragment fragment = null;
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SoloRankingFragment) {
                fragment = (SoloRankingFragment) f;
            }
        }
        ListView list = fragment.getView().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() > 2);
        return list;
    }

    /**
     * Linear scan by exact name; returns -1 when no item has that name.
     */
    private static int position(ListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((IdolModel) adapter.getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private DialogFragment openVoteDialog(ListView list, String name) {
        // A row view is built fresh from the adapter for the idol's index instead of being taken
        // from the screen, so the idol doesn't need to be scrolled into view.
        View row = list.getAdapter().getView(position(list.getAdapter(), name), null, list);
        row.findViewById(R.id.btn_heart).performClick();
        DialogFragment[] dialog = new DialogFragment[1];
        // The assignment inside the condition keeps whatever dialog each poll finds. The wait ends
        // only once the dialog's view exists, because callers read its input fields.
        waitFor(() -> (dialog[0] = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("ranking_vote")) != null && dialog[0].getView() != null);
        return dialog[0];
    }

    @Test
    public void showsSoloIdolsByHeartsWithPhotosLoadedByTheImageLoader() {
        signIn("fan1@example.com", "fanpass1");
        ListView list = openRanking();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            IdolModel idol = (IdolModel) adapter.getItem(i);
            // Every item must be of type S, and hearts must never rise going down the list; i == 0
            // skips the comparison for the first row.
            assertEquals("S", idol.getType());
            assertTrue(i == 0 || ((IdolModel) adapter.getItem(i - 1)).getHeart() >= idol.getHeart());
        }
        // The row's photo comes from the server through universal-image-loader.
        IdolModel top = (IdolModel) adapter.getItem(0);
        ImageView photo = adapter.getView(0, null, list).findViewById(R.id.photo);
        // Passes only when the image loader's memory cache holds a bitmap for the top idol's URL
        // and the ImageView shows that same bitmap object, compared by reference.
        waitFor(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(top.getImageUrl(),
                ImageLoader.getInstance().getMemoryCache()).isEmpty()
                && photo.getDrawable() instanceof BitmapDrawable
                && MemoryCacheUtils.findCachedBitmapsForImageUri(top.getImageUrl(),
                        ImageLoader.getInstance().getMemoryCache()).get(0)
                        == ((BitmapDrawable) photo.getDrawable()).getBitmap());

        // A row opens that idol's community.
        list.performItemClick(adapter.getView(0, null, list), 0, 0);
        // The row click starts CommunityActivity with the idol as a serializable extra named idol,
        // matched here by id.
        Intent community = shadowOf(main).getNextStartedActivity();
        assertEquals(CommunityActivity.class.getName(), community.getComponent().getClassName());
        assertEquals(top.getId(), ((IdolModel) community.getSerializableExtra("idol")).getId());
    }

    @Test
    public void voteTakesTheUsersHeartsAndMovesTheIdolUp() {
        // A freshly signed-up user, so the heart balance starts at the 100 the next comment relies
        // on.
        IdolAccount account = signUpFresh("Voter");
        ListView list = openRanking();
        int before = position(list.getAdapter(), "Yuna");
        IdolModel yuna = (IdolModel) list.getAdapter().getItem(before);
        long hearts = yuna.getHeart();
        // Seed: Yuna is 50 hearts below the idol above her; a new user has 100.
        assertTrue(hearts + 100 > ((IdolModel) list.getAdapter().getItem(before - 1)).getHeart());

        DialogFragment dialog = openVoteDialog(list, "Yuna");
        // The dialog shows the user's balance of 100.
        assertTrue(dialogText().contains("100"));
        ((EditText) dialog.getView().findViewById(R.id.screens_vote_input)).setText("100");
        dialog.getView().findViewById(R.id.btn_confirm).performClick();

        // The list reorders once the vote is applied. Then her hearts must be exactly 100 higher,
        // and the user's balance must fall to 0.
        waitFor(() -> position(list.getAdapter(), "Yuna") < before);
        IdolModel moved = (IdolModel) list.getAdapter().getItem(position(list.getAdapter(), "Yuna"));
        assertEquals(hearts + 100, moved.getHeart());
        waitFor(() -> account.getHeartCount() == 0);
    }

    @Test
    public void outsideTheVotingWindowTheVoteIsRefusedAndTheHeartButtonSaysVotingIsClosed() {
        signUpFresh("Late");
        ListView list = openRanking();
        DialogFragment dialog = openVoteDialog(list, "Sora");
        // api.config sets a value and returns the old one. The old values are kept so the finally
        // block can restore them and later tests vote inside the window.
        String begin = api.config("vote_begin", "2099-01-01T00:00:00");
        String end = api.config("vote_end", "2099-12-31T23:59:59");
        try {
            ((EditText) dialog.getView().findViewById(R.id.screens_vote_input)).setText("10");
            dialog.getView().findViewById(R.id.btn_confirm).performClick();
            // With both window ends set in the future, the confirm is refused with the error_1031
            // text as the toast.
            waitFor(() -> main.getString(R.string.error_1031).equals(ShadowToast.getTextOfLatestToast()));
            dialog.dismiss();

            list.getAdapter().getView(position(list.getAdapter(), "Sora"), null, list).findViewById(R.id.btn_heart).performClick();
            // The heart button itself now reports the closed window, built from the same begin and
            // end times set above.
            String closed = String.format(main.getString(R.string.msg_unable_use_vote),
                    Util.formatTime("2099-01-01T00:00:00"), Util.formatTime("2099-12-31T23:59:59"));
            waitFor(() -> closed.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            api.config("vote_begin", begin);
            api.config("vote_end", end);
        }
    }

    @Test
    public void voteRefusesNoHeartsAndMoreHeartsThanTheUserHasBeforeSending() {
        IdolAccount account = signUpFresh("Greedy");
        ListView list = openRanking();
        DialogFragment dialog = openVoteDialog(list, "Sora");
        EditText input = dialog.getView().findViewById(R.id.screens_vote_input);

        // An empty input is refused first, then 101, one more than a new user's 100.
        dialog.getView().findViewById(R.id.btn_confirm).performClick();
        assertEquals(main.getString(R.string.screens_vote_enter_heart), ShadowToast.getTextOfLatestToast());
        input.setText("101");
        dialog.getView().findViewById(R.id.btn_confirm).performClick();
        assertEquals(main.getString(R.string.not_enough_heart), ShadowToast.getTextOfLatestToast());

        // The dialog stays, nothing was sent, and "all" fills in exactly the hearts the user has.
        assertSame(dialog, main.getSupportFragmentManager().findFragmentByTag("ranking_vote"));
        // The server's weak_heart is still 100, so neither refused attempt reached it.
        assertEquals("100", api.userField(account.getEmail(), "weak_heart"));
        dialog.getView().findViewById(R.id.screens_vote_all).performClick();
        assertEquals("100", input.getText().toString());
    }
}
