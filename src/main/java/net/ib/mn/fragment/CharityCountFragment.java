/*
 * Shows charity count rankings in four tabbed lists: person and group, each in an aggregated and a
 * plain form. Only loaders 0 and 1 are started here, and they fill the two aggregated lists.
 * Loader ids double as list indices: createAdapter, getListAdapter, showEmptyView and
 * hideEmptyView all map 0 to person aggregated, 1 to group aggregated, 2 to person and 3 to group,
 * the same scheme currentTab uses. Each loader runs loadRanking, which blocks on the charity count
 * request, reads the "angel" array for id 0 or "fairy" otherwise, and ranks the entries by count.
 * handleLoadResult then fills the matching adapter or shows an error dialog, and tab clicks switch
 * which frame is visible.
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

public class CharityCountFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<HallModel>>, View.OnClickListener, AdapterView.OnItemClickListener{
    /**
     * Points at the most recently created instance. onDestroy clears it only while it still refers
     * to this fragment, so a newer instance created before an older one is destroyed stays
     * registered.
     */
    public static CharityCountFragment instance;
    private Button selectedTab;

    protected ImageLoader imageLoader;
    protected Handler uiHandler;
    private int currentTab = 0; // 0 = person aggregated, 1 = group aggregated, 2 = person, 3 = group


    // Tabs
    private Button personAggregatedTab, groupAggregatedTab, personTab, groupTab;
    private Button historyButton, btnAggregatedGuide;
    private RelativeLayout personAggregatedFrame, groupAggregatedFrame, personFrame, groupFrame, hallOfFameFrame;
    private ListView personAggregatedList, groupAggregatedList, personList, groupList;
    private View personEmpty, groupEmpty, personAggregatedEmpty, groupAggregatedEmpty;
    private LinearLayout historyList;
    private TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        imageLoader = IdolApplication.getInstance(getActivity()).getGlobalImageLoader();

        // Shows the String carried in each message's obj as a short toast. A message whose obj is
        // not a String fails the cast.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String errorMessage = (String)msg.obj;
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_charity_count, container, false);

        personFrame = (RelativeLayout) root.findViewById(R.id.person_frame);
        groupFrame = (RelativeLayout) root.findViewById(R.id.group_frame);
        personAggregatedFrame = (RelativeLayout) root.findViewById(R.id.person_frame_aggregated);
        groupAggregatedFrame = (RelativeLayout) root.findViewById(R.id.group_frame_aggregated);

        personList = (ListView) root.findViewById(R.id.list_person);
        groupList = (ListView) root.findViewById(R.id.list_group);
        personAggregatedList = (ListView) root.findViewById(R.id.list_person_aggregated);
        groupAggregatedList = (ListView) root.findViewById(R.id.list_group_aggregated);

        personAggregatedEmpty = root.findViewById(R.id.person_aggregated_empty);
        groupAggregatedEmpty = root.findViewById(R.id.group_aggregeated_empty);

        personEmpty = root.findViewById(R.id.person_empty);
        groupEmpty = root.findViewById(R.id.group_empty);

        // 초기버튼 설정
        personTab = (Button) root.findViewById(R.id.tabbtn_person);
        groupTab = (Button) root.findViewById(R.id.tabbtn_group);
        personAggregatedTab = (Button) root.findViewById(R.id.tabbtn_person_aggregated);
        groupAggregatedTab = (Button) root.findViewById(R.id.tabbtn_group_aggregated);
        historyButton = (Button) root.findViewById(R.id.btn_history);
        btnAggregatedGuide = (Button) root.findViewById(R.id.btn_aggregated_guide);
        historyList = (LinearLayout) root.findViewById(R.id.ll_history_list);
        emptyView = (TextView) root.findViewById(R.id.empty_view);
        hallOfFameFrame = (RelativeLayout) root.findViewById(R.id.rl_halloffame);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The empty message stays until the first loader result arrives, when handleLoadResult
        // switches to the hall of fame frame.
        showEmptyMessage();
        // Only the aggregated lists are loaded. Each id comes back to onCreateLoader and then
        // identifies the target list in handleLoadResult.
        getLoaderManager().initLoader(0, null, this);
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Resetting to tab 0 matches the person aggregated tab marked selected below. onClick
        // relies on currentTab to ignore clicks on the tab already shown.
        currentTab = 0;

        personTab.setOnClickListener(this);
        groupTab.setOnClickListener(this);
        personAggregatedTab.setOnClickListener(this);
        groupAggregatedTab.setOnClickListener(this);

        // Each list gets its own adapter, keyed by the same ids the loaders use, so getListAdapter
        // can find it again from a loader id.
        personList.setAdapter(createAdapter(2));
        groupList.setAdapter(createAdapter(3));
        personAggregatedList.setAdapter(createAdapter(0));
        groupAggregatedList.setAdapter(createAdapter(1));

        personAggregatedList.setOnItemClickListener(this);
        groupAggregatedList.setOnItemClickListener(this);

        personList.setOnItemClickListener(this);
        groupList.setOnItemClickListener(this);

        selectedTab = personAggregatedTab;
        selectedTab.setSelected(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onClick(View v) {

        // Every case takes the same steps. It ignores a click on the current tab, moves the
        // selected state, shows only the matching frame, recolors the four tab labels, records
        // currentTab and empties the history list.
        switch (v.getId()){
            case R.id.tabbtn_group:
                if(currentTab != 3) {

                    selectedTab.setSelected(false);
                    selectedTab = (Button) v;
                    v.setSelected(true);

                    personAggregatedFrame.setVisibility(View.GONE);
                    groupAggregatedFrame.setVisibility(View.GONE);
                    personFrame.setVisibility(View.GONE);
                    groupFrame.setVisibility(View.VISIBLE);
                    personAggregatedTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));
                    groupAggregatedTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));
                    personTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));
                    groupTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.default_red));

                    currentTab = 3;

                    // The guide button is hidden on the two plain tabs. The aggregated cases never
                    // make it visible again.
                    btnAggregatedGuide.setVisibility(View.GONE);
                    historyList.setVisibility(View.GONE);
                    historyList.removeAllViews();
                }
                break;

            case R.id.tabbtn_group_aggregated:
                if(currentTab != 1) {

                    selectedTab.setSelected(false);
                    selectedTab = (Button) v;
                    v.setSelected(true);

                    personAggregatedFrame.setVisibility(View.GONE);
                    groupAggregatedFrame.setVisibility(View.VISIBLE);
                    groupFrame.setVisibility(View.GONE);
                    personFrame.setVisibility(View.GONE);
                    personAggregatedTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));
                    groupAggregatedTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.default_red));
                    personTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));
                    groupTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));

                    currentTab = 1;

                    historyList.setVisibility(View.GONE);
                    historyList.removeAllViews();
                }
                break;
            case R.id.tabbtn_person:
                if(currentTab != 2) {
                    selectedTab.setSelected(false);
                    selectedTab = (Button) v;
                    v.setSelected(true);

                    personAggregatedFrame.setVisibility(View.GONE);
                    groupAggregatedFrame.setVisibility(View.GONE);
                    groupFrame.setVisibility(View.GONE);
                    personFrame.setVisibility(View.VISIBLE);
                    personAggregatedTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));
                    groupAggregatedTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));
                    personTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.default_red));
                    groupTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));

                    currentTab = 2;

                    btnAggregatedGuide.setVisibility(View.GONE);
                    historyList.setVisibility(View.GONE);
                    historyList.removeAllViews();
                }
                break;
            case R.id.tabbtn_person_aggregated:
                if(currentTab != 0) {
                    selectedTab.setSelected(false);
                    selectedTab = (Button) v;
                    v.setSelected(true);

                    personAggregatedFrame.setVisibility(View.VISIBLE);
                    groupAggregatedFrame.setVisibility(View.GONE);
                    groupFrame.setVisibility(View.GONE);
                    personFrame.setVisibility(View.GONE);
                    personAggregatedTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.default_red));
                    groupAggregatedTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));
                    personTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));
                    groupTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));

                    currentTab = 0;

                    historyList.setVisibility(View.GONE);
                    historyList.removeAllViews();
                }
                break;
        }
    }

    @Override
    public Loader<List<HallModel>> onCreateLoader(int id, Bundle args) {
        // Copied into a final local so the anonymous loader can capture which list it loads for.
        final int id_ = id;
        return new RobustAsyncLoader<List<HallModel>>(getActivity()) {
            @Override
            protected List<HallModel> doLoad() {
                return load();
            }

            protected List<HallModel> load() {
                return loadRanking(id_);
            }
        };
    }

    protected List<HallModel> loadRanking(int loaderId) {
        List<HallModel> idols = new ArrayList<HallModel>();

        // RequestFuture serves as both the listener and the error listener, so the request can be
        // awaited synchronously.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        ApiResources.getCharityCount(getActivity(), future, future);

        try {
            // This must run on a background thread, since get() holds the calling thread until the
            // request finishes or fails.
            JSONObject response = future.get();	// Block thread
            // Loader 0 reads the "angel" array and every other id reads "fairy". A missing key
            // throws JSONException, which is rethrown below.
            JSONArray array = (JSONArray)response.get(loaderId == 0 ? "angel" : "fairy");

            Gson gson = IdolGson.getInstance();

            for(int j = 0; j < array.length(); j++) {
                HallModel hallModel = gson.fromJson(array.getJSONObject(j).toString(), HallModel.class);
                idols.add(hallModel);

            }

            Collections.reverse(idols);
        } catch (JSONException | InterruptedException | ExecutionException e) {
            // Wrapping the error in a RuntimeException carries every request or parse failure out
            // of loadRanking to the loader.
            throw new RuntimeException(e);
        }
        // Together with the reverse inside the try, this restores the response order, so the
        // returned list matches the array order.
        Collections.reverse(idols);

        // Sort a copy by count and update rank
        // Copy list for not affecting previous one
        List<HallModel> list = new ArrayList<HallModel>(idols);

        // The copy holds the same HallModel objects, so only its order is independent. Ranks set
        // below are visible through the returned idols list.
        Collections.sort(list, new Comparator<HallModel>() {
            @Override
            public int compare(HallModel o1, HallModel o2) { return compareByHeart(o1, o2); }

            public int compareByHeart(HallModel o1, HallModel o2) {
                // 카운트가 높은 순으로 정렬
                return o2.getCount() - o1.getCount();
            }
        });

        for(int i = 0; i < list.size(); i++) {
            HallModel current = list.get(i);	// Current user

            // Ranks are zero-based and ties skip numbers: sorted counts 50, 30, 30, 10 get ranks
            // 0, 1, 1, 3. Collections.sort is stable, so equal counts keep their response order.
            if(i > 0 && list.get(i-1).getCount() == current.getCount()) {
                // Same count as the previous one: same rank.
                current.setRank(list.get(i-1).getRank());
            } else {
                // Otherwise the rank is the index.
                current.setRank(i);
            }
        }

        // Returned in response order rather than count order, with each entry already ranked. For
        // example, response counts 30 and 50 come back in that order with ranks 1 and 0.
        return idols;
    }

    @Override
    public void onLoadFinished(Loader<List<HallModel>> loader, List<HallModel> idols) {
        handleLoadResult(loader, idols);
    }

    @Override
    public void onLoaderReset(Loader<List<HallModel>> loader) {

    }

    public void handleLoadResult(Loader<List<HallModel>> loader, List<HallModel> idols) {
        // Runs for every loader result, so the progress closes and the hall of fame frame shows
        // even when the load failed.
        Util.closeProgress();
        showHallOfFameView();
        CharityCountAdapter adapter = (CharityCountAdapter) getListAdapter(loader.getId()).getDataAdapter();

        // A result is applied only while the adapter is still empty, so a later delivery for the
        // same loader does not replace the list. Any other case falls to the error branch, which
        // shows a dialog only if the loader recorded an error.
        if (idols != null && adapter.getItems().size() == 0) {
            updateList(loader.getId(), idols);
        } else {
            // The cast holds because onCreateLoader always returns a RobustAsyncLoader.
            Exception e = ((RobustAsyncLoader<List<HallModel>>) loader).getError();
            if (e != null) {
                e.printStackTrace();
                String errorMessage = getString(R.string.failed_to_load);
                showErrorDialog(errorMessage, e.getMessage());
            }
        }
    }

    protected void updateList(int loaderId, List<HallModel> idols) {
        // The history list is emptied on every update, as it is on each tab switch.
        historyList.setVisibility(View.GONE);
        historyList.removeAllViews();
        CharityCountAdapter dataAdapter = (CharityCountAdapter) getListAdapter(loaderId).getDataAdapter();
        dataAdapter.clear();
        dataAdapter.addAll(idols);
        dataAdapter.notifyDataSetChanged();
        if(idols.size() == 0){
            showEmptyView(loaderId);
        }else{
            hideEmptyView(loaderId);
            // Only the aggregated lists are scrolled back to the first row.
            if(loaderId == 0) {
                personAggregatedList.setSelection(0);
            } else if(loaderId == 1) {
                groupAggregatedList.setSelection(0);
            }
        }
    }

    /**
     * Ids 0 to 3 map to the same lists as in createAdapter, and any other id changes nothing.
     */
    protected void showEmptyView(int loaderId){
        if(loaderId == 2){
            personEmpty.setVisibility(View.VISIBLE);
        }else if(loaderId == 3){
            groupEmpty.setVisibility(View.VISIBLE);
        }else if(loaderId == 0){
            personAggregatedEmpty.setVisibility(View.VISIBLE);
        }else if(loaderId == 1){
            groupAggregatedEmpty.setVisibility(View.VISIBLE);
        }
    }

    protected void hideEmptyView(int loaderId){
        if(loaderId == 2){
            personEmpty.setVisibility(View.GONE);
        }else if(loaderId == 3){
            groupEmpty.setVisibility(View.GONE);
        }else if(loaderId == 0){
            personAggregatedEmpty.setVisibility(View.GONE);
        }else if(loaderId == 1){
            groupAggregatedEmpty.setVisibility(View.GONE);
        }
    }

    private void showErrorDialog(String title, String message) {

        new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom))
                .setTitle(title)
                .setMessage(message)


                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Ids 2 and 3 wrap the adapter built on the line above, while 0 and 1 each build a fresh one.
     * Any other id returns null.
     */
    protected HeaderFooterListAdapter createAdapter(int loaderId) {
        CharityCountAdapter adapter = new CharityCountAdapter(getActivity(), imageLoader);
        if(loaderId == 2){
            return new HeaderFooterListAdapter(personList, adapter);
        }else if(loaderId == 3){
            return new HeaderFooterListAdapter(groupList, adapter);
        }else if(loaderId == 0){
            return new HeaderFooterListAdapter(personAggregatedList, new CharityCountAdapter(getActivity(), imageLoader));
        }else if (loaderId == 1) {
            return new HeaderFooterListAdapter(groupAggregatedList, new CharityCountAdapter(getActivity(), imageLoader));
        }
        return null;
    }

    /**
     * Returns the wrapper set in onViewCreated, whose getDataAdapter gives the CharityCountAdapter
     * that callers cast to. Returns null for ids outside 0 to 3.
     */
    protected HeaderFooterListAdapter getListAdapter(int loaderId){
        if(loaderId == 2){
            return (HeaderFooterListAdapter)personList.getAdapter();
        }else if(loaderId == 3){
            return (HeaderFooterListAdapter)groupList.getAdapter();
        }else if(loaderId == 1){
            return (HeaderFooterListAdapter)groupAggregatedList.getAdapter();
        }else if(loaderId == 0){
            return (HeaderFooterListAdapter)personAggregatedList.getAdapter();
        }
        return null;
    }

    @Override
    protected void setAfterGaon(boolean isAfterGaon) {
        super.setAfterGaon(isAfterGaon);

        // Only a true flag does anything here: it hides and empties the history list, after the
        // base class has handled the flag.
        if (isAfterGaon) {
            historyList.setVisibility(View.GONE);
            historyList.removeAllViews();
        }
    }

    /**
     * Shown from onActivityCreated until the first loader result, and showHallOfFameView reverses
     * it.
     */
    private void showEmptyMessage() {
        emptyView.setVisibility(View.VISIBLE);
        hallOfFameFrame.setVisibility(View.GONE);
    }

    private void showHallOfFameView() {
        emptyView.setVisibility(View.GONE);
        hallOfFameFrame.setVisibility(View.VISIBLE);
    }
}
