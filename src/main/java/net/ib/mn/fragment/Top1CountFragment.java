/*
 * Shows hall-of-fame top-count lists in four tabs, person and group, each in an aggregated and a
 * plain form, with every tab a frame holding its own ListView. Loaders 0 and 1 fetch the data in
 * the background, reading "top_s" for id 0 and "top_g" otherwise, and handleLoadResult puts each
 * result into the list whose tab code matches the loader id. The tab codes are shared by
 * createAdapter, getListAdapter, showEmptyMessage and onClick: 0 person aggregated, 1 group
 * aggregated, 2 person, 3 group. The adapters are set in onViewCreated, which runs before
 * onActivityCreated starts the loaders, because handleLoadResult reads them back through
 * getListAdapter.
 */
package net.ib.mn.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.RequestFuture;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;
import com.idol.app.IdolApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.ib.mn.adapter.CharityCountAdapter;
import net.ib.mn.addon.HeaderFooterListAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.addon.RobustAsyncLoader;
import net.ib.mn.model.HallModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Top1CountFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<List<HallModel>>, View.OnClickListener,
        AdapterView.OnItemClickListener {

    private RelativeLayout personFrame;
    private RelativeLayout groupFrame;
    private RelativeLayout personFrameAggregated;
    private RelativeLayout groupFrameAggregated;

    private ListView personListView;
    private ListView groupListView;
    private ListView personAggregatedListView;
    private ListView groupAggregatedListView;

    private View personAggregatedEmpty;
    private View groupAggregatedEmpty;
    protected ImageLoader imageLoader;
    protected Handler handler;
    private View personEmpty;
    private View groupEmpty;

    private Button tabPersonButton;
    private Button tabGroupButton;
    private Button tabPersonAggregatedButton;
    private Button tabGroupAggregatedButton;
    private Button historyButton;
    private Button aggregatedGuideButton;
    private LinearLayout historyListLayout;

    /**
     * The button currently marked selected; onClick unselects it before selecting the clicked
     * button.
     */
    private Button selectedTabButton;

    private TextView emptyView;
    private RelativeLayout hallOfFameLayout;

    /**
     * Tab code of the visible tab (0 to 3, as in onClick). It starts at 0, which matches the
     * aggregated person button selected in onViewCreated.
     */
    private int currentTab = 0;

    /**
     * Points to the most recently created instance; set in onCreate and cleared in onDestroy.
     */
    public static Top1CountFragment instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        imageLoader = IdolApplication.getInstance(getActivity()).getGlobalImageLoader();
        // Shows each message as a short toast of msg.obj, which is cast to String; the handler is
        // created in onCreate, before any loader runs.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String message = (String) msg.obj;
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points here, so destroying an older instance does not wipe a
        // newer one.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_highest_votes, container, false);
        personFrame = (RelativeLayout)rootView.findViewById(R.id.person_frame);
        groupFrame = (RelativeLayout)rootView.findViewById(R.id.group_frame);
        personFrameAggregated = (RelativeLayout)rootView.findViewById(R.id.person_frame_aggregated);
        groupFrameAggregated = (RelativeLayout)rootView.findViewById(R.id.group_frame_aggregated);


        personListView = (ListView)rootView.findViewById(R.id.list_person);
        groupListView = (ListView)rootView.findViewById(R.id.list_group);
        personAggregatedListView = (ListView)rootView.findViewById(R.id.list_person_aggregated);
        groupAggregatedListView = (ListView)rootView.findViewById(R.id.list_group_aggregated);

        personAggregatedEmpty = rootView.findViewById(R.id.person_aggregated_empty);
        groupAggregatedEmpty = rootView.findViewById(R.id.group_aggregeated_empty);
        personEmpty = rootView.findViewById(R.id.person_empty);
        groupEmpty = rootView.findViewById(R.id.group_empty);

        tabPersonButton = (Button)rootView.findViewById(R.id.tabbtn_person);
        tabGroupButton = (Button)rootView.findViewById(R.id.tabbtn_group);

        tabPersonAggregatedButton = (Button)rootView.findViewById(R.id.tabbtn_person_aggregated);
        tabGroupAggregatedButton = (Button)rootView.findViewById(R.id.tabbtn_group_aggregated);
        historyButton = (Button)rootView.findViewById(R.id.btn_history);
        aggregatedGuideButton = (Button)rootView.findViewById(R.id.btn_aggregated_guide);
        historyListLayout = (LinearLayout)rootView.findViewById(R.id.ll_history_list);

        emptyView = (TextView) rootView.findViewById(R.id.empty_view);
        hallOfFameLayout = (RelativeLayout) rootView.findViewById(R.id.rl_halloffame);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The empty view stays up until the first loader result calls showContentState. Loaders 0
        // and 1 feed the two aggregated lists, and initLoader reuses an existing loader with the
        // same id, such as after a configuration change.
        showEmptyState();
        getLoaderManager().initLoader(0, null, this);
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        currentTab = 0;
        tabPersonButton.setOnClickListener(this);
        tabGroupButton.setOnClickListener(this);
        tabPersonAggregatedButton.setOnClickListener(this);
        tabGroupAggregatedButton.setOnClickListener(this);

        // set adapter
        personListView.setAdapter(createAdapter(2));
        groupListView.setAdapter(createAdapter(3));
        personAggregatedListView.setAdapter(createAdapter(0));
        groupAggregatedListView.setAdapter(createAdapter(1));

        personAggregatedListView.setOnItemClickListener(this);
        groupAggregatedListView.setOnItemClickListener(this);
        personListView.setOnItemClickListener(this);
        groupListView.setOnItemClickListener(this);


        // The aggregated person tab starts selected, which matches currentTab 0.
        selectedTabButton = tabPersonAggregatedButton;
        selectedTabButton.setSelected(true);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Each case acts only when its tab is not already current. It moves the selected state,
        // shows only that tab's frame, colors that tab's text default_red and the others tab_off,
        // records the tab code, and hides and empties the history list. Clicking the tab that is
        // already current does nothing.
        switch (viewId) {
            case R.id.tabbtn_person_aggregated:
                if (currentTab != 0) {
                    selectedTabButton.setSelected(false);
                    selectedTabButton = (Button)v;
                    v.setSelected(true);
                    personFrame.setVisibility(View.GONE);
                    personFrameAggregated.setVisibility(View.VISIBLE);
                    groupFrame.setVisibility(View.GONE);
                    groupFrameAggregated.setVisibility(View.GONE);

                    tabGroupAggregatedButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));
                    tabPersonAggregatedButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.default_red));

                    tabPersonButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));
                    tabGroupButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));

                    currentTab = 0;

                    historyListLayout.setVisibility(View.GONE);
                    historyListLayout.removeAllViews();
                }
                break;
            case R.id.tabbtn_group_aggregated:
                if (currentTab != 1) {
                    selectedTabButton.setSelected(false);
                    selectedTabButton = (Button)v;
                    v.setSelected(true);
                    personFrame.setVisibility(View.GONE);
                    personFrameAggregated.setVisibility(View.GONE);
                    groupFrame.setVisibility(View.GONE);
                    groupFrameAggregated.setVisibility(View.VISIBLE);

                    tabGroupAggregatedButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.default_red));
                    tabPersonAggregatedButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));

                    tabPersonButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));
                    tabGroupButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));

                    currentTab = 1;

                    historyListLayout.setVisibility(View.GONE);
                    historyListLayout.removeAllViews();
                }
                break;
            case R.id.tabbtn_person:
                if (currentTab != 2) {
                    selectedTabButton.setSelected(false);
                    selectedTabButton = (Button)v;
                    v.setSelected(true);
                    personFrame.setVisibility(View.VISIBLE);
                    groupFrame.setVisibility(View.GONE);
                    personFrameAggregated.setVisibility(View.GONE);
                    groupFrameAggregated.setVisibility(View.GONE);

                    tabPersonButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.default_red));
                    tabGroupButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));

                    tabGroupAggregatedButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));
                    tabPersonAggregatedButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));

                    currentTab = 2;

                    // Only the two plain tabs hide the aggregated guide button; the aggregated
                    // cases leave its visibility unchanged.
                    aggregatedGuideButton.setVisibility(View.GONE);
                    historyListLayout.setVisibility(View.GONE);
                    historyListLayout.removeAllViews();
                }
                break;
            case R.id.tabbtn_group:
                if (currentTab != 3) {
                    selectedTabButton.setSelected(false);
                    selectedTabButton = (Button)v;
                    v.setSelected(true);
                    personFrame.setVisibility(View.GONE);
                    groupFrame.setVisibility(View.VISIBLE);
                    personFrameAggregated.setVisibility(View.GONE);
                    groupFrameAggregated.setVisibility(View.GONE);

                    tabGroupButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.default_red));
                    tabPersonButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));

                    tabGroupAggregatedButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));
                    tabPersonAggregatedButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));

                    currentTab = 3;

                    aggregatedGuideButton.setVisibility(View.GONE);
                    historyListLayout.setVisibility(View.GONE);
                    historyListLayout.removeAllViews();
                }
                break;
        }

    }

    @Override
    public Loader<List<HallModel>> onCreateLoader(int id, Bundle args) {
        // The anonymous loader captures id, so loader 0 fetches "top_s" and loader 1 fetches
        // "top_g". doLoad runs in the background, and its result reaches onLoadFinished.
        return new RobustAsyncLoader(getActivity()) {
            @Override
            protected Object doLoad() {
                return loadHalls();
            }

            protected List<HallModel> loadHalls() {
                return fetchHalls(id);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<HallModel>> loader, List<HallModel> data) {
        handleLoadResult(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<List<HallModel>> loader) {}

    /**
     * Returns halls with ranks set. A JSON or request failure is thrown on to the loader, which
     * records it as its error.
     */
    protected List<HallModel> fetchHalls(int id) {
        List<HallModel> halls = new ArrayList<>();
        RequestFuture future = RequestFuture.newFuture();
        // The same future serves as the success listener and the error listener, so get() below
        // blocks this background thread until a response or a failure arrives.
        ApiResources.getTop1Count(getActivity(), future, future);
        try {
            JSONObject result = (JSONObject) future.get();
            // Any id other than 0 reads the group array.
            JSONArray items = (JSONArray)result.get(id == 0 ? "top_s" : "top_g");
            Gson gson = IdolGson.getInstance();
            for (int i = 0; i < items.length(); i++) {
                HallModel hall = gson.fromJson(items.getJSONObject(i).toString(), HallModel.class);
                halls.add(hall);
            }
            // Together with the reverse below, the parse ends in server order.
            Collections.reverse(halls);
        } catch (JSONException | InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }

        Collections.reverse(halls);

        //ranking
        List<HallModel> hallsWithRanking = new ArrayList<>(halls);
        // Sorted by count, highest first.
        Collections.sort(hallsWithRanking, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByHeart((HallModel)o1, (HallModel)o2);
            }

            // Subtracting in this order sorts the highest count first: for counts 30 and 50, the
            // result is 50 - 30 = 20 > 0, so 50 comes first.
            private int compareByHeart(HallModel h1, HallModel h2) {
                return h2.getCount() - h1.getCount();
            }
        });

        // Ranks are zero-based and shared on ties. Counts 50, 30, 30, 10 get ranks 0, 1, 1, 3,
        // because a tie copies the previous rank and any other count takes its index. The sorted
        // copy holds the same model objects as halls, so the ranks appear in the returned list,
        // which keeps server order.
        for(int i=0;i<hallsWithRanking.size();i++){

            HallModel model = hallsWithRanking.get(i);

            if(i>0) {
                if(hallsWithRanking.get(i - 1).getCount() == model.getCount()) {
                    model.setRank(hallsWithRanking.get(i - 1).getRank());
                }else{
                    model.setRank(i);
                }
            }else {
                //첫번째 아이돌은 1등으로 놓는다.
                model.setRank(i);
            }

        }

        return halls;
    }
    public void handleLoadResult(Loader<List<HallModel>> loader,
           List<HallModel> items) {
        // Runs for every loader result: it closes the progress indicator and swaps the empty view
        // for the content.
        Util.closeProgress();
        showContentState();
        HeaderFooterListAdapter wrapperAdapter = getListAdapter(loader.getId());
        // The cast holds because createAdapter wraps a CharityCountAdapter for every tab code from
        // 0 to 3.
        CharityCountAdapter adapter = (CharityCountAdapter)wrapperAdapter.getDataAdapter();

        // Items are shown only while the target adapter is still empty, so a result for a list
        // that already has items is not applied. In that case, or when items is null, a recorded
        // loader error is logged and shown in a dialog.
        if (items != null && (adapter.getItems().size() == 0)) {
            showHalls(loader.getId(), items);
        } else {
            Exception exception = ((RobustAsyncLoader) loader).getError();
            if (exception != null) {
                exception.printStackTrace();
                String errorMessage = getString(R.string.failed_to_load);
                showErrorDialog(errorMessage, exception.getMessage());
            }
        }
    }

    protected void showHalls(int id, List<HallModel> list) {
        // dismiss history view
        historyListLayout.setVisibility(View.GONE);
        historyListLayout.removeAllViews();

        HeaderFooterListAdapter wrapperAdapter = getListAdapter(id);
        CharityCountAdapter adapter = (CharityCountAdapter)wrapperAdapter.getDataAdapter();
        // The new list replaces the adapter's contents rather than adding to them.
        adapter.clear();
        adapter.addAll(list);
        adapter.notifyDataSetChanged();
        // An empty result shows the tab's empty view. Otherwise the empty view is hidden, and an
        // aggregated list is scrolled back to its first row.
        if (list.size() == 0) {
            showEmptyMessage(id);
        } else {
            hideEmptyMessage(id);
            if(id == 0){
                personAggregatedListView.setSelection(0);
            }else if(id == 1){
                groupAggregatedListView.setSelection(0);
            }
        }
    }

    /**
     * Maps a tab code to its empty view; codes outside 0 to 3 do nothing, and hideEmptyMessage
     * uses the same mapping.
     */
    protected void showEmptyMessage(int id) {
        if (id == 2) {
            personEmpty.setVisibility(View.VISIBLE);
        } else if (id == 3) {
            groupEmpty.setVisibility(View.VISIBLE);
        } else if (id == 0) {
            personAggregatedEmpty.setVisibility(View.VISIBLE);
        } else if (id == 1) {
            groupAggregatedEmpty.setVisibility(View.VISIBLE);
        }
    }

    protected void hideEmptyMessage(int id) {
        if (id == 2) {
            personEmpty.setVisibility(View.GONE);
        } else if (id == 3) {
            groupEmpty.setVisibility(View.GONE);
        } else if (id == 0) {
            personAggregatedEmpty.setVisibility(View.GONE);
        } else if (id == 1) {
            groupAggregatedEmpty.setVisibility(View.GONE);
        }
    }

    private void showErrorDialog(String title, String message) {
        // The dialog uses the AlertDialogCustom style and has a single confirm button that only
        // closes it.
        new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom))
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Codes 2 and 3 wrap the adapter created on the first line, codes 0 and 1 each get a fresh
     * CharityCountAdapter, and any other code returns null. Each wrapper is built with the
     * ListView of the same tab code.
     */
    protected HeaderFooterListAdapter createAdapter(int id) {
        CharityCountAdapter adapter = new CharityCountAdapter(getActivity(), imageLoader);

        return (id == 2) ? new HeaderFooterListAdapter(personListView,
                adapter) : (id == 3) ? new HeaderFooterListAdapter(groupListView,
                adapter) : (id == 0) ? new HeaderFooterListAdapter(personAggregatedListView,
                    new CharityCountAdapter(getActivity(), imageLoader)) : (id == 1) ? new HeaderFooterListAdapter(groupAggregatedListView,
                    new CharityCountAdapter(getActivity(), imageLoader)) : null;
    }
    /**
     * Reads back the wrapper set in onViewCreated for a tab code, or null for codes outside 0 to
     * 3. Callers use the result without a null check, so they may pass only valid codes.
     */
    protected HeaderFooterListAdapter getListAdapter(int id) {
        return (id == 2) ? (HeaderFooterListAdapter)personListView.getAdapter() :
                (id == 3) ? (HeaderFooterListAdapter)groupListView.getAdapter() :
                        (id == 1) ? (HeaderFooterListAdapter)groupAggregatedListView.getAdapter() :
                                (id == 0) ? (HeaderFooterListAdapter)personAggregatedListView.getAdapter() : null;
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        // Becoming visible hides and empties the history list, as tab switches and showHalls also
        // do.
        if (visible) {
            historyListLayout.setVisibility(View.GONE);
            historyListLayout.removeAllViews();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }


    private void showEmptyState() {
        emptyView.setVisibility(View.VISIBLE);
        hallOfFameLayout.setVisibility(View.GONE);
    }

    private void showContentState() {
        emptyView.setVisibility(View.GONE);
        hallOfFameLayout.setVisibility(View.VISIBLE);
    }

}
