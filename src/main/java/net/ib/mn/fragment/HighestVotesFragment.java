/*
 * Shows vote-ranking lists in four switchable sub-tabs, each a ListView in its own frame with its
 * own empty view, and loads data for the two aggregated tabs through loaders 0 and 1. Each loader
 * blocks on one server request, parses the top_s or top_g array into HallModel objects, and
 * assigns tie-aware ranks by heart count. It then passes the list to handleLoadResult, which fills
 * the matching adapter only while that adapter is still empty. Loader ids, tabIndex and the id
 * arguments of createTabAdapter, getTabAdapter and the empty-view helpers share one numbering: 0
 * person aggregated, 1 group aggregated, 2 person, 3 group. onViewCreated attaches the adapters
 * before onActivityCreated starts the loaders, and handleLoadResult depends on that order because
 * it reads the adapters back through getTabAdapter.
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

import net.ib.mn.adapter.HighestVotesAdapter;
import net.ib.mn.addon.HeaderFooterListAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.addon.RobustAsyncLoader;
import net.ib.mn.model.HallModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 최다 득표자
 */
public class HighestVotesFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks, View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Expandable area that is collapsed and emptied on every tab switch, every list refresh and
     * every time the page becomes visible.
     */
    private LinearLayout historyListLayout;
    /**
     * Shown in place of hallOfFameFrame until the first loader delivers a result; showEmptyState
     * and showHallOfFame toggle the two.
     */
    private TextView emptyView;

    private RelativeLayout hallOfFameFrame;

    /**
     * Button currently in selected state; onClick deselects it before marking the new one, so only
     * one tab appears selected.
     */
    private Button selectedTab;
    /**
     * Only one of these four frames is made visible by each tab click in onClick.
     */
    private RelativeLayout personFrame;
    private RelativeLayout groupFrame;
    private RelativeLayout personAggregatedFrame;
    private RelativeLayout groupAggregatedFrame;
    private ListView personList;
    private ListView groupList;
    private ListView personAggregatedList;
    private ListView groupAggregatedList;
    /**
     * Per-list empty views, shown by showEmptyView when the matching list is filled with zero
     * items and hidden again by hideEmptyView.
     */
    private View personAggregatedEmpty;
    private View groupAggregatedEmpty;
    private View personEmpty;
    private View groupEmpty;

    private Button personTab;
    private Button groupTab;
    private Button personAggregatedTab;
    private Button groupAggregatedTab;

    private Button historyButton;
    private Button aggregatedGuideButton;

    // 현재 선택되어있는 tabIndex
    // 개인종합(0), 그룹종합(1), 개인별(2), 그룹별(3)
    private int tabIndex = 0;

    /**
     * Application-wide image loader handed to every HighestVotesAdapter built in createTabAdapter.
     */
    protected ImageLoader imageLoader;

    /**
     * Shows msg.obj as a short toast, so any message sent here must carry a String or the cast
     * fails.
     */
    protected Handler handler;
    public static HighestVotesFragment instance;


    /*
     * 투표순위 탭의 하위탭(개인별, 그룹별, 개인종합, 그룹종합)
     * 을 구성하는 ListView, 각 탭에 대한 Interface, 해당 ListView를 채울
     * 아답터, 그리고 ListView에 표시할 데이터 내용 등을 중심으로 가지고있는다.
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static reference to the most recently created fragment, cleared again in onDestroy.
        instance = this;
        imageLoader = IdolApplication.getInstance(getActivity()).getGlobalImageLoader();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String res = (String) msg.obj;
                // 메시지를 토스트로 보여준다.
                Toast.makeText(getActivity(), res, Toast.LENGTH_SHORT).show();
            }
        };

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points here, so a newer fragment's reference survives the
        // destruction of an older one.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_highest_votes, container,
                false);

        personFrame = (RelativeLayout) v.findViewById(R.id.person_frame);
        groupFrame = (RelativeLayout) v.findViewById(R.id.group_frame);
        personAggregatedFrame = (RelativeLayout) v.findViewById(R.id.person_frame_aggregated);
        groupAggregatedFrame = (RelativeLayout) v.findViewById(R.id.group_frame_aggregated);

        personList = (ListView) v.findViewById(R.id.list_person);
        groupList = (ListView) v.findViewById(R.id.list_group);

        personAggregatedList = (ListView) v.findViewById(R.id.list_person_aggregated);
        groupAggregatedList = (ListView) v.findViewById(R.id.list_group_aggregated);

        personAggregatedEmpty = v.findViewById(R.id.person_aggregated_empty);
        groupAggregatedEmpty = v.findViewById(R.id.group_aggregeated_empty);

        personEmpty = v.findViewById(R.id.person_empty);
        groupEmpty = v.findViewById(R.id.group_empty);

        personTab = (Button) v.findViewById(R.id.tabbtn_person);
        groupTab = (Button) v.findViewById(R.id.tabbtn_group);

        personAggregatedTab = (Button) v.findViewById(R.id.tabbtn_person_aggregated);
        groupAggregatedTab = (Button) v.findViewById(R.id.tabbtn_group_aggregated);

        // 탭 버튼
        historyButton = (Button) v.findViewById(R.id.btn_history);
        aggregatedGuideButton = (Button) v.findViewById(R.id.btn_aggregated_guide);

        // 지난 명예의 전당 탭 버튼에 따라 펼쳐질 하위 레이아웃
        historyListLayout = (LinearLayout) v.findViewById(R.id.ll_history_list);

        // preparing empty view
        emptyView = (TextView) v.findViewById(R.id.empty_view);

        // 최다 득표자
        hallOfFameFrame = (RelativeLayout) v.findViewById(R.id.rl_halloffame);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts with the empty view showing and the list frame hidden; handleLoadResult switches
        // them on the first result.
        showEmptyState();

        // 화면에 보여지는 리스트를 각각 구성하기 이해서 각각의 LoaderManager 등록
        getLoaderManager().initLoader(0, null, this);
        // Only ids 0 and 1 are loaded; the id picks top_s or top_g in loadHallModels and the
        // target adapter in handleLoadResult.
        getLoaderManager().initLoader(1, null, this);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Matches the person-aggregated tab selected below; onClick compares against this value to
        // ignore taps on the tab already shown.
        tabIndex = 0;

        // 탭 버튼간의 이동을 위해 각각의 버튼에 OnClickListener 등록.
        personTab.setOnClickListener(this);
        groupTab.setOnClickListener(this);
        personAggregatedTab.setOnClickListener(this);
        groupAggregatedTab.setOnClickListener(this);


        // 각각의 탭에 속하는 ListView 에 Adapter 연결
        personList.setAdapter(createTabAdapter(2));
        // The id argument follows the tabIndex numbering, so getTabAdapter later finds each
        // adapter on the list it was built for.
        groupList.setAdapter(createTabAdapter(3));
        personAggregatedList.setAdapter(createTabAdapter(0));
        groupAggregatedList.setAdapter(createTabAdapter(1));

        // All four lists share onItemClick, whose body is empty, so row taps have no effect.
        personAggregatedList.setOnItemClickListener(this);
        groupAggregatedList.setOnItemClickListener(this);
        personList.setOnItemClickListener(this);
        groupList.setOnItemClickListener(this);

        // 첫화면은 개인 종합을 기본으로 설정한다.
        selectedTab = personAggregatedTab;
        selectedTab.setSelected(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 버튼을 누르면 해당 버튼의 색상만 바꾸고 해당버튼에 대응되는 리스트뷰의 visibility 를 변경해서 보여준다.
            case R.id.tabbtn_person:
                // Each case follows the same steps: move the selection, show only its frame, give
                // its text the red colour and the others tab_off, record its index and collapse
                // the history area.
                if (this.tabIndex != 2) {
                    selectedTab.setSelected(false);
                    selectedTab = (Button) v;
                    v.setSelected(true);

                    personAggregatedFrame.setVisibility(View.GONE);
                    groupAggregatedFrame.setVisibility(View.GONE);
                    groupFrame.setVisibility(View.GONE);
                    personFrame.setVisibility(View.VISIBLE);

                    personAggregatedTab.setTextColor(ContextCompat
                            .getColor(getActivity(), R.color.tab_off));
                    groupAggregatedTab.setTextColor(ContextCompat
                            .getColor(getActivity(), R.color.tab_off));
                    personTab.setTextColor(ContextCompat.getColor(
                            getActivity(), R.color.default_red));
                    groupTab.setTextColor(ContextCompat.getColor(
                            getActivity(), R.color.tab_off));

                    this.tabIndex = 2;

                    // 개인별/그룹별 탭에서는 가이드 버튼을 숨긴다.
                    aggregatedGuideButton.setVisibility(View.GONE);

                    // 지난 명예의 전당 펼침내용이 나타나고 있을 경우, 선택 변경 시 없앤다.
                    historyListLayout.setVisibility(View.GONE);
                    historyListLayout.removeAllViews();
                }
                break;
            case R.id.tabbtn_group:
                if (this.tabIndex != 3) {
                    selectedTab.setSelected(false);
                    selectedTab = (Button) v;
                    v.setSelected(true);

                    personAggregatedFrame.setVisibility(View.GONE);
                    groupAggregatedFrame.setVisibility(View.GONE);
                    personFrame.setVisibility(View.GONE);
                    groupFrame.setVisibility(View.VISIBLE);

                    personAggregatedTab.setTextColor(ContextCompat
                            .getColor(getActivity(), R.color.tab_off));
                    groupAggregatedTab.setTextColor(ContextCompat
                            .getColor(getActivity(), R.color.tab_off));
                    personTab.setTextColor(ContextCompat.getColor(
                            getActivity(), R.color.tab_off));
                    groupTab.setTextColor(ContextCompat.getColor(
                            getActivity(), R.color.default_red));

                    this.tabIndex = 3;

                    // Only the two per-person and per-group branches hide the guide button; the
                    // aggregated branches leave its visibility as it was.
                    aggregatedGuideButton.setVisibility(View.GONE);

                    historyListLayout.setVisibility(View.GONE);
                    historyListLayout.removeAllViews();
                }
                break;
            case R.id.tabbtn_group_aggregated:
                if (this.tabIndex != 1) {
                    selectedTab.setSelected(false);
                    selectedTab = (Button) v;
                    v.setSelected(true);

                    personAggregatedFrame.setVisibility(View.GONE);
                    groupAggregatedFrame.setVisibility(View.VISIBLE);
                    groupFrame.setVisibility(View.GONE);
                    personFrame.setVisibility(View.GONE);

                    personAggregatedTab.setTextColor(ContextCompat
                            .getColor(getActivity(), R.color.tab_off));
                    groupAggregatedTab.setTextColor(ContextCompat
                            .getColor(getActivity(), R.color.default_red));
                    personTab.setTextColor(ContextCompat.getColor(
                            getActivity(), R.color.tab_off));
                    groupTab.setTextColor(ContextCompat.getColor(
                            getActivity(), R.color.tab_off));

                    this.tabIndex = 1;

                    historyListLayout.setVisibility(View.GONE);
                    historyListLayout.removeAllViews();
                }
                break;
            case R.id.tabbtn_person_aggregated:
                if (this.tabIndex != 0) {
                    selectedTab.setSelected(false);
                    selectedTab = (Button) v;
                    v.setSelected(true);

                    personAggregatedFrame.setVisibility(View.VISIBLE);
                    groupAggregatedFrame.setVisibility(View.GONE);
                    groupFrame.setVisibility(View.GONE);
                    personFrame.setVisibility(View.GONE);

                    personAggregatedTab.setTextColor(ContextCompat
                            .getColor(getActivity(), R.color.default_red));
                    groupAggregatedTab.setTextColor(ContextCompat
                            .getColor(getActivity(), R.color.tab_off));
                    personTab.setTextColor(ContextCompat.getColor(
                            getActivity(), R.color.tab_off));
                    groupTab.setTextColor(ContextCompat.getColor(
                            getActivity(), R.color.tab_off));

                    this.tabIndex = 0;

                    historyListLayout.setVisibility(View.GONE);
                    historyListLayout.removeAllViews();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public Loader<List<HallModel>> onCreateLoader(int id, Bundle args) {
        // The loader's background load calls loadHallModels with the id passed to onCreateLoader.
        return new RobustAsyncLoader<List<HallModel>>(getActivity()) {
            @Override
            protected List<HallModel> doLoad() {
                return loadHallList();
            }

            protected List<HallModel> loadHallList() {
                return loadHallModels(id);
            }
        };
    }

    protected List<HallModel> loadHallModels(int id) {
        List<HallModel> hallModelList = new ArrayList<HallModel>();

        // fetch data from server
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        // The future serves as both success and error listener, so future.get() below waits for
        // the response and a failed request surfaces as ExecutionException.
        ApiResources.getMostVotesTop100(getActivity(), future, future);
        try {
            JSONArray idolTop100Array = null;
            // Id 0 reads the top_s object; any other id, including 1, reads top_g.
            if (id == 0) {
                idolTop100Array = ((JSONObject) future.get().get("top_s"))
                        .getJSONArray("objects");
            } else {
                idolTop100Array = ((JSONObject) future.get().get("top_g"))
                        .getJSONArray("objects");
            }

            // Each array element is turned back into a JSON string and parsed by Gson into one
            // HallModel.
            Gson gson = IdolGson.createGson(true);
            for (int i = 0; i < idolTop100Array.length(); i++) {
                HallModel hallModel = gson
                        .fromJson(idolTop100Array.getJSONObject(i).toString(),
                                HallModel.class);
                hallModelList.add(hallModel);
            }
            // reverse the order
            Collections.reverse(hallModelList);
        } catch (JSONException e) {
            // Parse, interrupt and request failures are all rethrown unchecked; handleLoadResult
            // looks for a failure through the loader's getError.
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }

        // This second reversal undoes the one above, so the returned list keeps the order the
        // server sent.
        Collections.reverse(hallModelList);

        // 순위 설정 => 높은 하트수 순으로 순위 부여, 하트수가 같으면 같은 순위.
        List<HallModel> tmp = new ArrayList<>(hallModelList);
        // Sorts a copy by heart count, highest first; the copy holds the same HallModel objects,
        // so ranks set through it appear on the returned list while that list's order stays
        // unchanged.
        Collections.sort(tmp, new Comparator<HallModel>() {
            public int compare(HallModel hm1, HallModel hm2) {
                return hm2.getHeart() - hm1.getHeart();
            }
        });

        // Ranks are zero-based sorted positions, and tied hearts share the earlier rank: hearts
        // 50, 40, 40, 30 give ranks 0, 1, 1, 3.
        for (int i = 0; i < tmp.size(); i++) {
            HallModel item = tmp.get(i);
            if (i > 0 && tmp.get(i-1).getHeart() == item.getHeart())
                item.setRank(tmp.get(i-1).getRank());
            else
                item.setRank(i);

        }
        return hallModelList;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

    }



    /**
     * Called from onLoadFinished; the loader id decides which tab's adapter receives the data.
     */
    public void handleLoadResult(Loader<List<HallModel>> loader, List<HallModel> data) {
        Util.closeProgress();

        showHallOfFame();

        // The cast holds because createTabAdapter always wraps a HighestVotesAdapter.
        HighestVotesAdapter mAdapter = (HighestVotesAdapter) getTabAdapter(
                loader.getId()).getWrappedAdapter();
        // Fills the list only when data arrived and the adapter is still empty, so later results
        // for a filled list are dropped; the error dialog appears only if the loader recorded an
        // exception.
        if (data != null && mAdapter.getItems().size() == 0) {
            setHallList(loader.getId(), data);
        } else {
            Exception e = ((RobustAsyncLoader<List<HallModel>>) loader).getError();
            if (e != null) {
                e.printStackTrace();
                showErrorDialog(getString(R.string.failed_to_load), e.getMessage());
            }
        }

    }

    /**
     * Replaces the whole adapter content, then toggles the empty view for that id.
     */
    protected void setHallList(int id, List<HallModel> hallList) {
        historyListLayout.setVisibility(View.GONE);
        historyListLayout.removeAllViews();

        HighestVotesAdapter mAdapter = (HighestVotesAdapter) getTabAdapter(
                id).getWrappedAdapter();
        mAdapter.clear();
        mAdapter.addAll(hallList);
        mAdapter.notifyDataSetChanged();

        // An empty list shows the tab's empty view; otherwise the empty view is hidden, and for
        // ids 0 and 1 the list scrolls back to its first row.
        if (hallList.size() == 0)
            showEmptyView(id);
        else {
            hideEmptyView(id);
            if (id == 0) {
                personAggregatedList.setSelection(0);
            } else if (id == 1) {
                groupAggregatedList.setSelection(0);
            }
        }
    }

    /**
     * Ids outside 0 to 3 change nothing; hideEmptyView below uses the same mapping.
     */
    protected void showEmptyView(int id) {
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

    protected void hideEmptyView(int id) {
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

    /**
     * Themed dialog with a single confirm button whose null listener just dismisses it.
     */
    private void showErrorDialog(String title, String message) {
        new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom))
                .setTitle(title).setMessage(message)
                .setPositiveButton(R.string.confirm, null).show();
    }

    /**
     * Builds a fresh HighestVotesAdapter and wraps it in a HeaderFooterListAdapter bound to the
     * list for this id.
     */
    protected HeaderFooterListAdapter createTabAdapter(int id) {

        HighestVotesAdapter adapter = new HighestVotesAdapter(getActivity(),
                imageLoader);
        // Ids 2 and 3 wrap the adapter built above, while ids 0 and 1 each get their own new one;
        // any other id yields null.
        return (id == 2) ? new HeaderFooterListAdapter(personList, adapter)
                : ((id == 3) ? new HeaderFooterListAdapter(groupList, adapter)
                : ((id == 0) ? new HeaderFooterListAdapter(personAggregatedList, new HighestVotesAdapter(getActivity(), imageLoader))
                : ((id == 1) ? new HeaderFooterListAdapter(groupAggregatedList, new HighestVotesAdapter(getActivity(), imageLoader))
                : null)));
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw loader interface forces this unchecked cast; every loader from onCreateLoader
        // produces a List of HallModel.
        handleLoadResult(loader, (List<HallModel>) data);

    }

    /**
     * Nothing is released when a loader resets; the adapters keep their items.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Callers must pass an id from 0 to 3; any other id returns null, and callers here use the
     * result without a null check.
     */
    protected HeaderFooterListAdapter getTabAdapter(int id) {
        if (id == 2) { // 개인별
            return ((HeaderFooterListAdapter) personList.getAdapter());
        } else if (id == 3) { // 그룹별
            return ((HeaderFooterListAdapter) groupList.getAdapter());
        } else if (id == 1) { // 그룹종합
            return ((HeaderFooterListAdapter) groupAggregatedList.getAdapter());
        } else if (id == 0) { // 개인종합
            return ((HeaderFooterListAdapter) personAggregatedList.getAdapter());
        }
        return null;
    }

    @Override
    protected void onUserVisibilityChanged(boolean isVisibleToUser) {
        super.onUserVisibilityChanged(isVisibleToUser);

        // Becoming visible collapses and empties the history area, so the page always reappears
        // without it.
        if (isVisibleToUser == true) {
            historyListLayout.setVisibility(View.GONE);
            historyListLayout.removeAllViews();
        }
    }


    /**
     * Used before any data arrives.
     */
    private void showEmptyState() {
        emptyView.setVisibility(View.VISIBLE);
        hallOfFameFrame.setVisibility(View.GONE);
    }

    /**
     * Called on every load result, including failures.
     */
    private void showHallOfFame() {
        emptyView.setVisibility(View.GONE);
        hallOfFameFrame.setVisibility(View.VISIBLE);
    }
}
