/*
 * Shows the user's favourite idols ranked among all idols of their section, using two chained
 * requests. loadFavorites() fetches every idol and parseIdols turns them into models.
 * loadFavorites(List) then fetches the favourites, and showFavorites computes the section ranks
 * and fills the adapter. The same chain runs again when the settings screen returns and when the
 * vote dialog reports a vote. The adapter calls back into onVote and onVoteAt; onVoteAt keeps at
 * most one entry in voteStates, and playVideo sets the three player fields for the open row's
 * clips.
 */
package net.ib.mn.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.idol.app.IdolApplication;
import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.activity.FavoriteSettingActivity;
import net.ib.mn.adapter.FavoriteRankingAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.dialog.BaseDialogFragment;
import net.ib.mn.dialog.VoteDialogFragment;
import net.ib.mn.model.FavoriteModel;
import net.ib.mn.model.IdolModel;
import net.ib.mn.model.RankingModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's favourite idols, grouped in sections (male/female, solo/group) and ranked by hearts
 * within the whole ranking of their section; each row can be voted for. The favourites are edited
 * in FavoriteSettingActivity.
 */
public class FavoritIdolFragment extends BaseFragment implements View.OnClickListener,
        FavoriteRankingAdapter.OnVoteClickListener, BaseDialogFragment.DialogResultHandler {

    /**
     * Request code given to the vote dialog as its target request; onDialogResult reloads only for
     * this code together with the VOTED result.
     */
    private static final int REQUEST_VOTE = 10;
    /** Result code of VoteDialogFragment after a vote. */
    private static final int VOTED = 1;
    /**
     * Request code for FavoriteSettingActivity; any return under this code reloads both lists,
     * whatever the result code.
     */
    private static final int REQUEST_SETTING = 20;

    /** Per idol id (as text): whether the row's photos are open. */
    public final Map<String, Boolean> voteStates = new HashMap<String, Boolean>();
    /** The players of the open row's three clips. */
    public SimpleExoPlayer firstVideoListener, secondVideoListener, thirdVideoPlayer;

    private ListView listView;
    private TextView emptyView;
    /**
     * Holds the rows of all four sections in one list; showFavorites rebuilds it from scratch on
     * every load.
     */
    private FavoriteRankingAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorite_idol, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(android.R.id.list);
        emptyView = (TextView) view.findViewById(R.id.favorite_empty);
        view.findViewById(R.id.favorite_btn_setting).setOnClickListener(this);
        // The fragment is passed as both listener arguments; it implements the adapter's
        // OnVoteClickListener, so row taps come back to onVote and onVoteAt.
        adapter = new FavoriteRankingAdapter(getActivity(), IdolApplication.getInstance(getActivity()).getGlobalImageLoader(), this, this);
        listView.setAdapter(adapter);
        // Starts the two-request chain; no rows appear until both answers have arrived.
        loadFavorites();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.favorite_btn_setting) {
            // Opened for a result so that onActivityResult can reload the favourites once the user
            // comes back.
            startActivityForResult(FavoriteSettingActivity.createIntent(getActivity()), REQUEST_SETTING);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTING) {
            // Reloads even when the user cancelled, since resultCode is not looked at.
            loadFavorites();
        }
    }

    /**
     * The whole ranking first (for the ranks), then the favourites.
     */
    private void loadFavorites() {
        // First request: every idol of every type and category (both filters null). A favourite's
        // rank is its place among all idols of its section, not among the favourites, so the whole
        // list is needed.
        ApiResources.getIdols(getActivity(), null, null,
                new RobustListener(getBaseActivity(), this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (response.optBoolean("success")) {
                            // The favourites request starts only after this one succeeded; on
                            // failure the list keeps its old rows.
                            loadFavorites(parseIdols(response));
                        } else {
                            showError(response);
                        }
                    }
                }, errorListener());
    }

    /**
     * Second request of the chain; allIdols is final so the callback can hand it on to
     * showFavorites together with the favourites.
     */
    private void loadFavorites(final List<IdolModel> allIdols) {
        ApiResources.getFavorites(getActivity(), null,
                new RobustListener(getBaseActivity(), this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (!response.optBoolean("success")) {
                            showError(response);
                            return;
                        }
                        Gson gson = IdolGson.createGson();
                        JSONArray objects = response.optJSONArray("objects");
                        List<IdolModel> favorites = new ArrayList<IdolModel>();
                        // A missing objects array gives an empty list, which leads to the empty
                        // view.
                        for (int i = 0; objects != null && i < objects.length(); i++) {
                            FavoriteModel favorite = gson.fromJson(objects.optJSONObject(i).toString(), FavoriteModel.class);
                            // Favourite entries without an idol are dropped rather than shown as
                            // empty rows.
                            if (favorite.getIdol() != null) {
                                favorites.add(favorite.getIdol());
                            }
                        }
                        showFavorites(allIdols, favorites);
                    }
                }, errorListener());
    }

    /**
     * Turns the response's objects into models in server order; a missing array yields an empty
     * list.
     */
    private List<IdolModel> parseIdols(JSONObject response) {
        Gson gson = IdolGson.createGson();
        JSONArray objects = response.optJSONArray("objects");
        List<IdolModel> idols = new ArrayList<IdolModel>();
        for (int i = 0; objects != null && i < objects.length(); i++) {
            idols.add(gson.fromJson(objects.optJSONObject(i).toString(), IdolModel.class));
        }
        return idols;
    }

    /**
     * Maps an idol to one of exactly four keys. Category M gives M, and anything else (null
     * included) gives F; type S gives S, and anything else gives G. So a male group is MG and a
     * female solo is FS, and showFavorites relies on this to look keys up without a null check.
     */
    private static String sectionOf(IdolModel idol) {
        return ("M".equalsIgnoreCase(idol.category) ? "M" : "F")
                + ("S".equalsIgnoreCase(idol.getType()) ? "S" : "G");
    }

    /**
     * Sorts in place, most hearts first; Long.compare avoids the overflow that subtracting two
     * longs could cause.
     */
    private static void sortByHeart(List<IdolModel> idols) {
        Collections.sort(idols, new Comparator<IdolModel>() {
            @Override
            public int compare(IdolModel o1, IdolModel o2) {
                return Long.compare(o2.getHeart(), o1.getHeart());
            }
        });
    }

    /**
     * Rows per section in the order male solo, male group, female solo, female group; each
     * favourite gets its rank in the ranking of its section (-1 when it is not in it).
     */
    private void showFavorites(List<IdolModel> allIdols, List<IdolModel> favorites) {
        Map<Integer, Integer> ranks = new HashMap<Integer, Integer>();
        Map<Integer, Long> hearts = new HashMap<Integer, Long>();
        Map<String, List<IdolModel>> sections = new HashMap<String, List<IdolModel>>();
        // Buckets every idol by section so that ranks are counted within a section only.
        for (IdolModel idol : allIdols) {
            String key = sectionOf(idol);
            if (!sections.containsKey(key)) {
                sections.put(key, new ArrayList<IdolModel>());
            }
            sections.get(key).add(idol);
        }
        for (List<IdolModel> section : sections.values()) {
            sortByHeart(section);
            for (int i = 0; i < section.size(); i++) {
                IdolModel idol = section.get(i);
                // Equal hearts share the previous idol's rank, so hearts 100, 100, 80 give ranks
                // 0, 0, 2; the next distinct value skips past the tie.
                boolean tie = i > 0 && section.get(i - 1).getHeart() == idol.getHeart();
                ranks.put(idol.getId(), tie ? ranks.get(section.get(i - 1).getId()) : i);
                hearts.put(idol.getId(), idol.getHeart());
            }
        }

        // LinkedHashMap keeps the insertion order MS, MG, FS, FG, which is the order the sections
        // take on screen.
        Map<String, List<IdolModel>> favoriteSections = new LinkedHashMap<String, List<IdolModel>>();
        for (String key : new String[]{"MS", "MG", "FS", "FG"}) {
            favoriteSections.put(key, new ArrayList<IdolModel>());
        }
        for (IdolModel idol : favorites) {
            // Fills in the display name before the row is built from the model.
            idol.setLocalizedName(getActivity());
            favoriteSections.get(sectionOf(idol)).add(idol);
        }

        // Clears the old rows so that a reload replaces them instead of appending.
        adapter.clear();
        for (List<IdolModel> section : favoriteSections.values()) {
            sortByHeart(section);
            // The section's top value is the most hearts among that section's favourites (the
            // first after sorting); it is 0 for an empty section, which adds no rows anyway.
            long max = section.isEmpty() ? 0 : section.get(0).getHeart();
            for (int i = 0; i < section.size(); i++) {
                IdolModel idol = section.get(i);
                Integer rank = ranks.get(idol.getId());
                // The model keeps a 0-based rank (0 when unknown), while the row gets a 1-based
                // one. For example, rank 0 is shown as 1, and an idol absent from the ranking gets
                // -1.
                idol.rank = rank == null ? 0 : rank;
                RankingModel row = new RankingModel(rank == null ? -1 : rank + 1, idol);
                // Only the first row of each non-empty section gets isSection.
                row.isSection = i == 0;
                row.sectionMaxVote = max;
                adapter.add(row);
            }
        }
        adapter.notifyDataSetChanged();
        // The empty view appears only when all four sections are empty.
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the server's error text; nothing happens when ErrorControl returns null.
     */
    private void showError(JSONObject response) {
        String message = ErrorControl.getErrorMessage(getActivity(), response);
        if (message != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    private RobustErrorListener errorListener() {
        return new RobustErrorListener(getBaseActivity(), this) {
            @Override
            public void onErrorResponse(VolleyError error, String message) {
                // Network failures give a generic toast; the detailed message is shown only in
                // debug builds.
                Toast.makeText(getActivity(), R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                if (Util.isDebug()) {
                    showMessage(message);
                }
            }
        };
    }

    // ----- votes -----

    @Override
    public void onVote(IdolModel idol) {
        // Stops here when Util.needsLogin reports that the user still has to log in.
        if (Util.needsLogin(getBaseActivity())) {
            return;
        }
        IdolAccount account = IdolAccount.getAccount(getActivity());
        // Without an account or its user model there are no heart counts to offer, so no dialog
        // opens.
        if (account == null || account.getUserModel() == null) {
            return;
        }
        // Both counts are narrowed to int for the dialog; the second one is the user model's weak
        // hearts.
        VoteDialogFragment dialog = VoteDialogFragment.newInstance(idol, (int) account.getHeartCount(),
                (int) account.getUserModel().getWeakHeart());
        // Setting the target fragment with REQUEST_VOTE lets the dialog report back through
        // onDialogResult.
        dialog.setTargetFragment(this, REQUEST_VOTE);
        dialog.show(getFragmentManager(), "favorite_vote");
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_VOTE && resultCode == VOTED) {
            // A vote changes hearts and maybe ranks, so the whole chain runs again, and the
            // account's user info is fetched so that its heart counts follow.
            loadFavorites();
            IdolAccount account = IdolAccount.getAccount(getActivity());
            if (account != null) {
                account.fetchUserInfo(getActivity(), null);
            }
        }
    }

    /**
     * A tap on a row's photo opens its photos, or closes them.
     */
    @Override
    public void onVoteAt(IdolModel idol, int position) {
        // The key is the id as text; for example, id 42 gives "42".
        String key = "" + idol.getId();
        Boolean open = voteStates.get(key);
        // Clearing first keeps at most one row open, so opening another row closes the previous
        // one. As a toggle, no entry or false becomes true, and true becomes false.
        voteStates.clear();
        voteStates.put(key, open == null || !open);
        // Redraws so that the adapter reads the new open state.
        adapter.notifyDataSetChanged();
    }

    // ----- clips of the open row -----

    /**
     * Stops one of the row players (firstVideoListener, secondVideoListener, thirdVideoPlayer).
     */
    public void setVideoState(SimpleExoPlayer player) {
        stopPlayer(player);
    }

    /**
     * Starts the clip for slot 0, 1 or 2 in playerView over photo, then copies the inherited
     * player for that slot into the matching field; any slot other than 0 or 1 goes to
     * thirdVideoPlayer.
     */
    public void playVideo(int slot, PlayerView playerView, ImageView photo, String url) {
        startPlayer(slot, playerView, photo, url);
        if (slot == 0) {
            firstVideoListener = player1;
        } else if (slot == 1) {
            secondVideoListener = player2;
        } else {
            thirdVideoPlayer = player3;
        }
    }

    public void stopVideo(PlayerView playerView) {
        resetPhoto(playerView);
    }
}
