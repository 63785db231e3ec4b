package net.ib.mn.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.idol.app.IdolApplication;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.exodus.myloveidol.R;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.activity.CommunityActivity;
import net.ib.mn.adapter.RankingAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.addon.RobustAsyncLoader;
import net.ib.mn.dialog.BaseDialogFragment;
import net.ib.mn.dialog.VoteDialogFragment;
import net.ib.mn.model.IdolModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Base of the idol ranking lists: idols in order of hearts, loaded off the UI thread by a loader
 * (loadItems, which subclasses give), a vote from each row (VoteDialogFragment), the row's photos
 * with their clips, and a category filter.
 */
public class RankingFragment extends BaseFragment implements AbsListView.OnScrollListener,
        LoaderManager.LoaderCallbacks<List<IdolModel>>, RankingAdapter.OnVoteClickListener,
        BaseDialogFragment.DialogResultHandler {

    private static final int LOADER_ID = 0;
    private static final int REQUEST_VOTE = 10;
    /** Result code of VoteDialogFragment after a vote. */
    private static final int VOTED = 1;
    /** Sent to handler when a fetch has put its idols in the list; arg1 is their count. */
    public static final int MSG_LOADED = 1;

    /** The idols shown, in order; also the lock of the loader. */
    public final List<IdolModel> idols = new ArrayList<IdolModel>();
    /** The page being loaded; 0 loads from the top. */
    public int page = 0;
    /** Category filter: "M", "F", or null for all. */
    public String sortType;
    public boolean scrollToTop;
    public View categoryView;
    public Handler handler;

    /** Per row key (keyPrefix + idol id): whether its photos are open. */
    public final Map<String, Boolean> playingMap = new HashMap<String, Boolean>();
    public String keyPrefix;
    /** The players of the open row's three clips. */
    public SimpleExoPlayer firstPlayerKey, secondPlayerKey, thirdPlayerKey;

    private ListView listView;
    private TextView emptyView;
    private RankingAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ranking, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        keyPrefix = getClass().getSimpleName();
        listView = (ListView) view.findViewById(android.R.id.list);
        emptyView = (TextView) view.findViewById(R.id.ranking_empty);
        adapter = new RankingAdapter(getActivity(), IdolApplication.getInstance(getActivity()).getGlobalImageLoader(), this, this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        // A row opens the idol's community.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                startActivity(CommunityActivity.createIntent(getActivity(), adapter.getItem(position)));
            }
        });

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_LOADED && emptyView != null) {
                    emptyView.setVisibility(msg.arg1 == 0 ? View.VISIBLE : View.GONE);
                }
            }
        };

        View.OnClickListener categoryListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                sortType = id == R.id.ranking_category_male ? "M"
                        : id == R.id.ranking_category_female ? "F" : null;
                scrollToTop = true;
                page = 0;
                loadData(null);
            }
        };
        view.findViewById(R.id.ranking_category_all).setOnClickListener(categoryListener);
        view.findViewById(R.id.ranking_category_male).setOnClickListener(categoryListener);
        view.findViewById(R.id.ranking_category_female).setOnClickListener(categoryListener);

        initViews();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    /**
     * Finds the views a subclass adds; called once the base views are set.
     */
    public void initViews() {
    }

    /**
     * Loads the list again (in the background).
     */
    public void loadData(Bundle args) {
        if (isAdded()) {
            getLoaderManager().restartLoader(LOADER_ID, args, this);
        }
    }

    /**
     * Runs on the loader's thread and gives the idols to show.
     */
    protected List<IdolModel> loadItems() {
        try {
            synchronized (idols) {
                fetchIdols(idols, null, sortType, page, 0, handler);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return idols;
    }

    /**
     * Fetches the idols from the server and waits for them (so not on the UI thread): those of type
     * (null for every type) and category (null for both), in order of hearts, with their rank (equal
     * hearts share a rank; rankOffset is added). Page 0 replaces the content of target, a later page
     * is added to it.
     */
    public void fetchIdols(List<IdolModel> target, String type, String category, int page, int rankOffset,
                           Handler handler) throws InterruptedException, ExecutionException {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        ApiResources.getIdols(activity, type, category, future, future);

        JSONObject response;
        try {
            response = future.get(30, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            throw new ExecutionException(e);
        }
        if (!response.optBoolean("success")) {
            return;
        }

        Gson gson = IdolGson.createGson();
        JSONArray objects = response.optJSONArray("objects");
        List<IdolModel> fetched = new ArrayList<IdolModel>();
        for (int i = 0; objects != null && i < objects.length(); i++) {
            IdolModel idol = gson.fromJson(objects.optJSONObject(i).toString(), IdolModel.class);
            if (type != null && !type.equalsIgnoreCase(idol.getType())) {
                continue;
            }
            if (category != null && !category.equalsIgnoreCase(idol.category)) {
                continue;
            }
            idol.setLocalizedName(activity);
            fetched.add(idol);
        }
        Collections.sort(fetched, new Comparator<IdolModel>() {
            @Override
            public int compare(IdolModel o1, IdolModel o2) {
                return Long.compare(o2.getHeart(), o1.getHeart());
            }
        });
        for (int i = 0; i < fetched.size(); i++) {
            IdolModel idol = fetched.get(i);
            if (i > 0 && fetched.get(i - 1).getHeart() == idol.getHeart()) {
                idol.rank = fetched.get(i - 1).rank;
            } else {
                idol.rank = i + rankOffset;
            }
        }

        if (page == 0) {
            target.clear();
        }
        target.addAll(fetched);
        if (handler != null) {
            handler.obtainMessage(MSG_LOADED, target.size(), 0).sendToTarget();
        }
    }

    /**
     * Shows the idols of the list now.
     */
    public void refreshList() {
        if (adapter == null) {
            return;
        }
        // No lock here: the loader holds the list's lock while it waits for the server's answer,
        // which comes on this thread.
        adapter.clear();
        for (Object idol : idols.toArray()) {
            if (idol != null) {
                adapter.add((IdolModel) idol);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public Loader<List<IdolModel>> onCreateLoader(int id, Bundle args) {
        return new RobustAsyncLoader<List<IdolModel>>(getActivity()) {
            @Override
            protected List<IdolModel> doLoad() {
                return loadItems();
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<IdolModel>> loader, List<IdolModel> data) {
        handleLoadResult(loader, data);
    }

    public void handleLoadResult(Loader<List<IdolModel>> loader, List<IdolModel> data) {
        refreshList();
        if (emptyView != null) {
            emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<IdolModel>> loader) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /** Height of the list's top part above the first row, in dp. */
    protected int getFirstOffset() {
        return 0;
    }

    /** Height of a row, in dp. */
    protected int getItemHeight() {
        return 0;
    }

    // ----- votes -----

    /**
     * Asks the server for the user's hearts and whether voting is open (getVoteInfo), then opens
     * the vote dialog with those hearts.
     */
    @Override
    public void onVote(final IdolModel idol) {
        if (Util.needsLogin(getBaseActivity())) {
            return;
        }
        Util.showProgress(getActivity());
        RobustListener listener = new RobustListener(getBaseActivity(), this) {
            @Override
            public void onSuccess(JSONObject response) {
                Util.closeProgress();
                if (!isAdded()) {
                    return;
                }
                if (!response.optBoolean("success")) {
                    Toast.makeText(getActivity(), ErrorControl.getErrorMessage(getActivity(), response),
                            Toast.LENGTH_SHORT).show();
                } else if (!"Y".equals(response.optString("active"))) {
                    Toast.makeText(getActivity(), String.format(getString(R.string.msg_unable_use_vote),
                            Util.formatTime(response.optString("begin")), Util.formatTime(response.optString("end"))),
                            Toast.LENGTH_SHORT).show();
                } else if (!"Y".equalsIgnoreCase(response.optString("vote_able"))) {
                    Toast.makeText(getActivity(), R.string.msg_not_able_vote, Toast.LENGTH_SHORT).show();
                } else {
                    VoteDialogFragment dialog = VoteDialogFragment.newInstance(idol,
                            response.optInt("total_heart"), response.optInt("free_heart"));
                    dialog.setTargetFragment(RankingFragment.this, REQUEST_VOTE);
                    dialog.show(getFragmentManager(), "ranking_vote");
                }
            }
        };
        RobustErrorListener errorListener = new RobustErrorListener(getBaseActivity(), this) {
            @Override
            public void onErrorResponse(VolleyError error, String message) {
                Util.closeProgress();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                }
            }
        };
        try {
            ApiResources.getVoteInfo(getActivity(), listener, errorListener);
        } catch (JSONException e) {
            Util.closeProgress();
        }
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_VOTE && resultCode == VOTED) {
            // The hearts moved: the order and the user's hearts change.
            page = 0;
            loadData(null);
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
    public void onVotePosition(IdolModel idol, int pos) {
        String key = (keyPrefix == null ? "" : keyPrefix) + idol.getId();
        Boolean open = playingMap.get(key);
        playingMap.clear();
        playingMap.put(key, open == null || !open);
        adapter.notifyDataSetChanged();
    }

    // ----- clips of the open row -----

    /**
     * Stops one of the row players (firstPlayerKey, secondPlayerKey, thirdPlayerKey).
     */
    public void setPlayerKey(SimpleExoPlayer player) {
        stopPlayer(player);
    }

    public void attachPlayer(int slot, PlayerView playerView, ImageView photo, String url) {
        startPlayer(slot, playerView, photo, url);
        if (slot == 0) {
            firstPlayerKey = player1;
        } else if (slot == 1) {
            secondPlayerKey = player2;
        } else {
            thirdPlayerKey = player3;
        }
    }
}
