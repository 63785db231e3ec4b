/*
 * Shows the hall-of-fame rankings in four tabbed lists: personal and group aggregated rankings
 * (loader ids 0 and 1) and personal and group rankings with past periods (ids 2 and 3). Each tab's
 * loader id is also its currentTab value, and the same id picks the list, adapter, header and
 * empty view. onCreateLoader fetches the data with a blocking request on the loader's thread, and
 * handleLoadResult sends the result to renderAggregatedList or renderList. The history button, the
 * sort buttons and the "refresh" broadcast all reload through restartLoader2, with historyParam
 * and orderByTime deciding what the next load returns. Server error messages go back to the main
 * thread through messageHandler and are shown as toasts.
 */
package net.ib.mn.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import net.ib.mn.activity.HallOfFameAggHistoryActivity;
import net.ib.mn.activity.HallOfFameTopHistoryActivity;
import net.ib.mn.activity.LevelHeartGuideActivity;
import net.ib.mn.adapter.HallAdapter;
import net.ib.mn.adapter.HallAggregatedAdapter;
import net.ib.mn.addon.HeaderFooterListAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.addon.RobustAsyncLoader;
import net.ib.mn.model.ConfigModel;
import net.ib.mn.model.HallHistoryModel;
import net.ib.mn.model.HallModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 명예의 전당 화면
 */
public class HallOfFameFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<List<HallModel>>, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * The most recently created fragment. onCreate sets it, and onDestroy clears it only while it
     * still points to this object, so destroying an older fragment never clears a newer one. It is
     * null before any onCreate and after the matching onDestroy.
     */
    public static HallOfFameFragment instance;

    //이전랭킹보기
    private Button historyButton;
    private LinearLayout historyListLayout;
    private TextView emptyView;
    private RelativeLayout hallOfFameLayout;
    /**
     * Past ranking periods from the last load of loader 2 that had no history param. It stays null
     * until such a load succeeds, and while it is null the history button does nothing.
     */
    private ArrayList<HallHistoryModel> historyList;
    //히스토리 파라미터
    private String historyParam;

    /**
     * Created on the main thread in onCreate. Loader threads send the server's error text as
     * msg.obj, and handleMessage shows it as a short toast.
     */
    protected Handler messageHandler;

    protected ImageLoader imageLoader;

    /**
     * Uses the loader-id numbering: 0 personal aggregated, 1 group aggregated, 2 personal, 3
     * group. onClick, onItemClick and the history buttons pass it straight to getAdapterFor and
     * reloadRanking, so the two numberings must stay the same.
     */
    private int currentTab = 0;
    /**
     * Tag on the history button that returns to the current ranking. Its click sets historyParam
     * to null and does not read the tag.
     */
    private final String currentTag = "current";

    /**
     * Chooses whether fetchHistoryRankings returns rows in time order (true) or heart order
     * (false). Lists 2 and 3 share it, and the header sort buttons set it.
     */
    private boolean orderByTime = true;

    /**
     * Each list gets its header view the first time it is rendered. It is kept here so later
     * renders fill the same view, and it is read and written through getHeaderView and
     * setHeaderView by loader id.
     */
    private View personHeader;
    private View groupHeader;
    private View personAggregatedHeader;
    private View groupAggregatedHeader;

    private RelativeLayout personFrame;
    private RelativeLayout groupFrame;
    private RelativeLayout personAggregatedFrame;
    private RelativeLayout groupAggregatedFrame;

    private ListView personList;
    private ListView groupList;
    private ListView personAggregatedList;
    private ListView groupAggregatedList;

    private View personAggregatedEmpty;
    private View groupAggregatedEmpty;
    private View personEmpty;
    private View groupEmpty;

    private Button personAggregatedTab;
    private Button groupAggregatedTab;
    private Button personTab;
    private Button groupTab;
    private Button guideButton;
    private Button selectedTab;

    /**
     * The category the last load used, or null after a fetch when gen2 is off. onVisibilityChanged
     * compares it with the stored default_category preference to decide whether all lists need a
     * reload.
     */
    private String category;

    @Override
    public void onLoadFinished(Loader<List<HallModel>> loader, List<HallModel> data) {
        // Every loader's result goes through handleLoadResult, which picks the renderer by loader
        // id.
        handleLoadResult(loader, data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onPause() {
        // Unregistering here stops broadcasts from reloading lists or showing media while the
        // fragment is paused. onResume registers the receiver again.
        super.onPause();
        Util.log("HallOfFameFragment onPause");

        //브로드캐스트 해제
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);

        //사진 멈추기
        pauseMedia(mediaView1);
        pauseMedia(mediaView2);
        pauseMedia(mediaView3);
    }


    @Override
    public void onResume() {
        super.onResume();
        Util.log("HallOfFameFragment onResume");

        //리스트 변경 브로드캐스트 등록
        IntentFilter intentFilter = new IntentFilter();
        // "refresh" reloads all four rankings. "start_rendering" shows one of the three media
        // views; both actions are handled in refreshReceiver.
        intentFilter.addAction("refresh");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, intentFilter);
        intentFilter.addAction("start_rendering");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, intentFilter);

        //500ms 후 사진을 다시 보여줌
        Handler h = new Handler();
        // The three media views resume only after a 500 ms delay, not during onResume itself.
        h.postDelayed(new Runnable() {
            public void run() {
                //사진 재실행
                resumeMedia(mediaView1);
                resumeMedia(mediaView2);
                resumeMedia(mediaView3);
            }
        }, 500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published for getInstance; onDestroy clears it only if no newer fragment has replaced
        // it.
        instance = this;
        imageLoader = IdolApplication.getInstance(getActivity()).getGlobalImageLoader();

        // A Handler with no Looper argument binds to the thread running onCreate, the main thread,
        // so the toast is always shown from there.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String errorStringMsg = (String) msg.obj;
                Toast.makeText(getActivity(), errorStringMsg, Toast.LENGTH_SHORT).show();
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The check keeps a newer fragment's registration when an older fragment is destroyed
        // later.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_halloffame, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The ranking layout stays hidden until the first load result arrives. While emptyView is
        // still visible, onVisibilityChanged treats the rankings as never loaded.
        showEmptyState();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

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

        historyButton = (Button) v.findViewById(R.id.btn_history);
        guideButton = (Button) v.findViewById(R.id.btn_aggregated_guide);
        historyListLayout = (LinearLayout) v.findViewById(R.id.ll_history_list);
        emptyView = (TextView) v.findViewById(R.id.empty_view);

        hallOfFameLayout=(RelativeLayout)v.findViewById(R.id.rl_halloffame);

        // Matches the initially selected tab set below, the personal aggregated tab with id 0.
        currentTab = 0;

        personTab.setOnClickListener(this);
        groupTab.setOnClickListener(this);
        personAggregatedTab.setOnClickListener(this);
        groupAggregatedTab.setOnClickListener(this);

        // Enable header and footer for list
        personList.setAdapter(createAdapter(2));
        groupList.setAdapter(createAdapter(3));
        personAggregatedList.setAdapter(createAdapter(0));
        groupAggregatedList.setAdapter(createAdapter(1));

        personAggregatedList.setOnItemClickListener(this);
        groupAggregatedList.setOnItemClickListener(this);

        personList.setOnItemClickListener(this);
        groupList.setOnItemClickListener(this);

        historyButton.setOnClickListener(this);
        guideButton.setOnClickListener(this);

        // The first tab shown is the personal aggregated one (id 0), matching currentTab = 0.
        selectedTab = personAggregatedTab;
        selectedTab.setSelected(true);

        //이전랭킹보기 버튼 처음엔 안보여줌
        historyButton.setVisibility(View.GONE);
    }

    /**
     * Maps a loader id to its header view. Any id other than 2, 3 or 0 returns the group
     * aggregated header.
     */
    protected View getHeaderView(int loaderId) {
        if (loaderId == 2) {
            return personHeader;
        } else if (loaderId == 3) {
            return groupHeader;
        } else if (loaderId == 0) {
            return personAggregatedHeader;
        } else {
            return groupAggregatedHeader;
        }
    }

    /**
     * Stores a header view under its loader id. Ids outside 0 to 3 are ignored.
     */
    protected void setHeaderView(int loaderId, View view) {
        if (loaderId == 2) {
            personHeader = view;
        } else if (loaderId == 3) {
            groupHeader = view;
        } else if (loaderId == 0) {
            personAggregatedHeader = view;
        } else if (loaderId == 1) {
            groupAggregatedHeader = view;
        }
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);

        if (visible) {
            boolean reload = false;
            //장르 / 포맷 변경 시 리스트 리로드
            if (ConfigModel.getInstance(getActivity()).gen2) {
                // When gen2 is on, a change in the default_category preference (for example after
                // the user picks another genre) updates category and forces a reload. When gen2 is
                // off the category is never compared.
                if (category == null || !category.equalsIgnoreCase(Util.getPreference(getActivity(), "default_category"))) {
                    category = Util.getPreference(getActivity(), "default_category");
                    reload = true;
                }
            }

            //이전 랭킹보기 버튼이 접혀있는 상태를 만들어줌.(보이게)
            historyButton.setVisibility(currentTab == 2 || currentTab == 3 ? View.VISIBLE : View.GONE);
            //과거 랭킹 리스트를 보여주는 부분을 접어줌
            historyListLayout.setVisibility(View.GONE);
            historyListLayout.removeAllViews();

            // restartLoader drops any earlier result for the id, so the reload uses the new
            // category. The null args mean ids 2 and 3 load the current period, not a past one.
            if (emptyView.getVisibility() == View.VISIBLE || reload) {
                getLoaderManager().restartLoader(2, null, this);
                getLoaderManager().restartLoader(0, null, this);
                getLoaderManager().restartLoader(3, null, this);
                getLoaderManager().restartLoader(1, null, this);
            }

        }
    }

    @Override
    public void onClick(View v) {
        // A tab button does nothing if its tab is already selected. Otherwise it moves the
        // selected state, shows only that tab's frame, colours only that tab red, sets currentTab
        // to the tab's id and collapses the history list. The guide button appears only on tabs 0
        // and 1, and the history button only on tabs 2 and 3.
        switch (v.getId()) {
            case R.id.tabbtn_person_aggregated:
                if (currentTab != 0) {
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
                    guideButton.setVisibility(View.VISIBLE);

                    historyButton.setVisibility(View.GONE);
                    historyListLayout.setVisibility(View.GONE);
                    historyListLayout.removeAllViews();
                }
                break;
            case R.id.tabbtn_group_aggregated:
                if (currentTab != 1) {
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
                    guideButton.setVisibility(View.VISIBLE);

                    historyButton.setVisibility(View.GONE);
                    historyListLayout.setVisibility(View.GONE);
                    historyListLayout.removeAllViews();
                }
                break;
            case R.id.tabbtn_person:
                if (currentTab != 2) {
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
                    guideButton.setVisibility(View.GONE);
                    //이전랭킹보기 버튼을 보여줌
                    historyButton.setVisibility(View.VISIBLE);
                    historyListLayout.setVisibility(View.GONE);
                    historyListLayout.removeAllViews();
                }
                break;
            case R.id.tabbtn_group:
                if (currentTab != 3) {
                    selectedTab.setSelected(false);
                    selectedTab = (Button) v;
                    v.setSelected(true);
                    personAggregatedFrame.setVisibility(View.GONE);
                    groupAggregatedFrame.setVisibility(View.GONE);
                    personFrame.setVisibility(View.GONE);
                    groupFrame.setVisibility(View.VISIBLE);
                    personAggregatedTab.setTextColor(ContextCompat.
                            getColor(getActivity(), R.color.tab_off));
                    groupAggregatedTab.setTextColor(ContextCompat.
                            getColor(getActivity(), R.color.tab_off));
                    personTab.setTextColor(ContextCompat.
                            getColor(getActivity(), R.color.tab_off));
                    groupTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.default_red));
                    currentTab = 3;
                    guideButton.setVisibility(View.GONE);
                    //이전랭킹보기 버튼을 보여줌
                    historyButton.setVisibility(View.VISIBLE);
                    historyListLayout.setVisibility(View.GONE);
                    historyListLayout.removeAllViews();
                }
                break;
            case R.id.btn_aggregated_guide:
                startActivity(new Intent(getActivity(), LevelHeartGuideActivity.class));
                break;
            case R.id.btn_history:
                // Builds the history list fresh on each press: one button for the current ranking,
                // then one per entry of historyList in its stored order. The layout is emptied
                // whenever it is collapsed, so buttons don't pile up.
                if (historyList != null) {
                    LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    //현재 랭킹 리스트 생성
                    Button b = (Button) inflater.inflate(R.layout.ranking_history_btn, null);
                    b.setTag(currentTag);
                    b.setBackgroundResource(R.drawable.btn_select_month_on_present);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //히스토리 값을 null 해주면 현재 랭킹이 나오게 됨(히스토리 param안붙음)
                            historyParam = null;
                            reloadRanking(currentTab);
                            historyButton.setVisibility(View.VISIBLE);
                        }
                    });
                    historyListLayout.addView(b);

                    //이전 랭킹 리스트 생성
                    for(int i=0;i<historyList.size();i++)
                    {
                        b = (Button) inflater.inflate(R.layout.ranking_history_btn, null);
                        // The tag has the form "&" + param + "&" + next param. It becomes
                        // historyParam as is, and reloadRanking sends it as history_param.
                        b.setTag("&" + historyList.get(i).getHistoryParam() + "&"
                                + historyList.get(i).getNextHistoryParam());
                        b.setText(historyList.get(i).getHistoryTxt());
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //선택한 히스토리 값으로 이전 랭킹을 불러옴
                                historyParam = (String)v.getTag();
                                // Only the list of the current tab is reloaded with the chosen
                                // period. The other list keeps the data it already shows.
                                reloadRanking(currentTab);
                                historyButton.setVisibility(View.VISIBLE);
                            }
                        });
                        historyListLayout.addView(b);
                    }

                    //이전랭킹보기 버튼을 숨기고 히스토리 목록을 펼침
                    historyButton.setVisibility(View.GONE);
                    historyListLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }


    @Override
    public Loader<List<HallModel>> onCreateLoader(final int id, final Bundle args) {
        return new RobustAsyncLoader<List<HallModel>>(getActivity()) {
            @Override
            protected List<HallModel> doLoad() {
                return loadData();
            }

            protected List<HallModel> loadData() {
                if (id == 2 || id == 3) {
                    return fetchHistoryRankings(id, args);
                } else {
                    return fetchRankings(id);
                }
            }
        };
    }

    /**
     * Loads an aggregated ranking for id 0 or 1. Rows come back in server order with ranks set
     * from the score sort.
     */
    protected List<HallModel> fetchRankings(int id) {
        List<HallModel> objects = new ArrayList<>();
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        // Group ("G") is the default, and only id 0 asks for the personal ("S") aggregated
        // ranking.
        String type = "G";
        //장르 포맷 정보가져오기
        category = Util.getPreference(getActivity(), "default_category");
        //gen2가 아니면 카테고리정보는 안보냄
        if (!ConfigModel.getInstance(getActivity()).gen2) {
            category = null; // 장르/포맷을 null 로 보냄.
        }

        if(id==0) { type = "S";}
        ApiResources.getAggregatedHofs(getActivity(),type,category,future, future);

        try {
            // This blocks until the request completes, with the future acting as both success and
            // error listener. Any JSON, interrupt or request failure is thrown on to the loader,
            // which shows it in an error dialog.
            JSONObject json = future.get();
            if (json.optBoolean("success")) {
                // 데이터를 성공으로 받아온 경우
                JSONArray resultsArray = json.getJSONArray("data");

                // A failure response leaves objects empty. After the toast is sent, the method
                // still returns that empty list, and the empty view is shown.
                Gson gsonH = IdolGson.getInstance(true);

                for (int i = 0; i < resultsArray.length(); i++) {
                    HallModel HallModel = gsonH.fromJson(resultsArray.getJSONObject(i).toString(), HallModel.class);
                    objects.add(HallModel);
                }
                Collections.reverse(objects);
            } else {
                // 데이터를 실패으로 받은 경우 toast를 띄운다
                String errorStringMsg = ErrorControl.parseError(getActivity(), json);
                if (messageHandler != null) {
                    Message errorMsg = messageHandler.obtainMessage();
                    errorMsg.what = 0;
                    errorMsg.arg1 = 0;
                    errorMsg.obj = errorStringMsg;
                    messageHandler.sendMessage(errorMsg);
                }
            }
        }catch (JSONException | InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }

        // On success the list was already reversed once above, so this second reverse restores the
        // server's order. On failure the list is empty and the reverse does nothing.
        Collections.reverse(objects);

        // The copy holds the same HallModel objects, so the ranks set through sortedList also
        // appear on the objects returned in server order.
        List<HallModel> sortedList = new ArrayList<>(objects);

        //점수 내림차순 정렬
        Collections.sort(sortedList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                int d = Long.compare(((HallModel) o2).getScore(), ((HallModel) o1).getScore());
                return d;
            }
        });

        //동점자는 동순위로 계산함
        for (int i = 0; i < sortedList.size(); i++){
            HallModel item = sortedList.get(i);
            if (i > 0 && sortedList.get(i - 1).getScore() == item.getScore()) {
                item.setRank(sortedList.get(i - 1).getRank());
            } else {
                item.setRank(i);
            }

        }
        // The rows come back in server order, not score order, carrying the ranks computed above.
        return objects;
    }

    /**
     * Loads the personal (id 2, "S") or group (id 3, "G") ranking, for a past period when args
     * carries history_param. It returns the rows either reversed from server order or sorted by
     * hearts, depending on orderByTime, and for id 2 it may replace historyList.
     */
    protected List<HallModel> fetchHistoryRankings(int id, Bundle args) {
        List<HallModel> objects = new ArrayList<>();
        RequestFuture<JSONObject> future = RequestFuture.newFuture();

        String type = "G";
        //장르 포맷 정보가져오기
        category = Util.getPreference(getActivity(), "default_category");
        //gen2가 아니면 카테고리정보는 안보냄
        if (!ConfigModel.getInstance(getActivity()).gen2) {
            category = null; // 장르/포맷을 null 로 보냄.
        }

        //히스토리 파라미터 값 가져옴
        String historyParam = null;
        // args is null when the loader is restarted without a history param (onVisibilityChanged,
        // or historyParam being null). That null means the current period.
        if(args != null){ historyParam = args.getString("history_param"); }

        if(id==2) { type = "S";}
        ApiResources.getHofs(getActivity(),type,category,historyParam, future, future);

        try {
            JSONObject json = future.get();
            if (json.optBoolean("success")) {
                // 데이터를 성공으로 받아온 경우
                JSONArray resultsArray = json.getJSONArray("objects");
                Gson gsonH = IdolGson.getInstance(true);

                for (int i = 0; i < resultsArray.length(); i++) {
                    HallModel hallModel = gsonH.fromJson(resultsArray.getJSONObject(i).toString(), HallModel.class);
                    objects.add(hallModel);
                }

                //히스토리 데이터 받아오기 (개인 랭킹일 때만)
                if (id == 2) {
                    // Periods are read only for the personal ranking, and only when the current
                    // period is requested, so choosing a past period does not replace the list of
                    // periods. A missing "history" key makes getJSONArray throw, and the catch
                    // below keeps the rows already parsed.
                    resultsArray = json.getJSONArray("history");
                    if(resultsArray != null && historyParam == null) {
                        historyList = new ArrayList<>();
                        for (int i = 0; i < resultsArray.length(); i++) {
                            HallHistoryModel historyModel = gsonH.fromJson(resultsArray.getJSONObject(i).toString(), HallHistoryModel.class);
                            historyList.add(historyModel);
                        }

                        //역순으로 정렬해줌
                        Collections.reverse(historyList);
                    }
                }
            } else {
                // 데이터를 실패으로 받은 경우 toast를 띄운다
                String errorStringMsg = ErrorControl.parseError(getActivity(), json);
                if (messageHandler != null) {
                    Message errorMsg = messageHandler.obtainMessage();
                    errorMsg.what = 0;
                    errorMsg.arg1 = 0;
                    errorMsg.obj = errorStringMsg;
                    messageHandler.sendMessage(errorMsg);
                }
            }
        } catch (JSONException | InterruptedException | ExecutionException e) {
        }

        // Time order is the server order reversed: server rows A, B, C are returned as C, B, A
        // when orderByTime is true.
        Collections.reverse(objects);

        List<HallModel> sortedList = new ArrayList<>(objects);

        //하트 수 내림차순 정렬
        Collections.sort(sortedList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                int d = ((HallModel) o2).getHeart() - ((HallModel) o1).getHeart();
                return d;
            }
        });

        // Ranks are plain 0-based positions in heart order with no shared ranks, unlike
        // fetchRankings: hearts 50, 50 and 30 get ranks 0, 1 and 2. The ranks are set on the
        // shared objects, so they show in either returned order.
        for (int i = 0; i < sortedList.size(); i++){
            sortedList.get(i).setRank(i);
        }

        //시간순이면 원래 순서, 하트순이면 정렬된 리스트
        if(orderByTime) {
            return objects;
        }
        else {
            return sortedList;
        }
    }

    /**
     * Shows an aggregated list with its first row in the header and the rest in the adapter. The
     * header is inflated and attached once per list and filled only when the first row has rank 0,
     * the top score.
     */
    protected void renderAggregatedList(int loaderId, List<HallModel> objects) {
        //page loading 시 history 목록이 펼쳐있다면 접으라 한다.
        historyListLayout.setVisibility(View.GONE);
        historyListLayout.removeAllViews();

        //헤더가 없으면 생성
        View v = getHeaderView(loaderId);
        if (v == null) {
            v = LayoutInflater.from(getActivity()).inflate(R.layout.aggregated_hof_header, null);
            getAdapterFor(loaderId).addHeader(v);
            setHeaderView(loaderId, v);
        }

        if (objects.size() > 0 && objects.get(0).getRank() == 0) {
            // The row is removed only while the header is filled and is put back at index 0
            // afterwards, so the caller's list keeps its length and order.
            final HallModel header = objects.remove(0);

            TextView tv = (TextView) v.findViewById(R.id.period);
            TextView rank = (TextView)v.findViewById(R.id.title_rank);
            TextView title = (TextView)v.findViewById(com.kakao.auth.R.id.title);
            ImageView photo = (ImageView)v.findViewById(R.id.photo);

            v.findViewById(R.id.btn_idol).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = HallOfFameAggHistoryActivity.createIntent(getActivity(),
                            header.getIdol());
                    startActivity(intent);
                }
            });

            // The header shows the date range the aggregated ranking covers: it starts 30 days
            // back at hour 11, keeping the current minutes and seconds.
            Date today = new Date();
            Calendar calStart = new GregorianCalendar();
            Calendar calEnd = new GregorianCalendar();

            //startDate
            calStart.setTime(today);
            calStart.add(Calendar.DATE, -30);
            calStart.set(Calendar.HOUR_OF_DAY, 11);
            Date startDate = calStart.getTime();

            //endDate
            Date endDate;
            calEnd.setTime(today);
            calEnd.set(Calendar.HOUR_OF_DAY, 23);
            Date todayEnd = calEnd.getTime();
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            // todayEnd is today at hour 23 with the current minutes, so "now" is earlier than it
            // except during hour 23. At 14:20 the range ends yesterday at 23:20; at 23:50 todayEnd
            // equals now, so the range ends today at 23:50.
            if (today.getTime() < todayEnd.getTime()) {
                GregorianCalendar calendar2 = new GregorianCalendar();
                calendar2.setTime(today);
                calendar2.add(Calendar.DATE, -1);
                calendar2.set(Calendar.HOUR_OF_DAY, 23);
                endDate = calendar2.getTime();
            } else {
                endDate = calEnd.getTime();
            }

            tv.setText(dateFormat.format(startDate) + " ~ " + dateFormat.format(endDate));

            //대표사진
            imageLoader.displayImage(header.getIdol().getImageUrl(), photo);

            //점수
            final String format = getString(R.string.score_format);
            // The score goes into score_format as a string.
            String scpreStr = String.format(format, header.getScore() + "");

            //랭킹
            String rankingStr="";
            // The header row always shows rank "1", no matter what its 0-based rank field holds.
            rankingStr = String.format(getContext().getString(R.string.rank_count_format), "1");

            ImageView img_star = (ImageView) v.findViewById(R.id.image_angel);
            ImageView img_planet = (ImageView) v.findViewById(R.id.image_fairy);

            rank.setText(rankingStr);
            title.setText(header.getIdol().getName() + " / " + scpreStr);

            // Putting the row back at index 0 keeps the index arithmetic below and in onItemClick
            // valid.
            objects.add(0, header);
        }

        HallAggregatedAdapter dataAdapter = (HallAggregatedAdapter) getAdapterFor(loaderId).getDataAdapter();
        dataAdapter.clear();
        // Index 0 never enters the adapter, whether or not it filled the header. List position 1
        // (just below the header) is adapter index 0, which is objects index 1; onItemClick
        // subtracts 1 for this.
        for (int i = 1; i < objects.size(); i++) {
            dataAdapter.add(objects.get(i));
        }
        dataAdapter.notifyDataSetChanged();

        // Show empty view if there's no data
        if (objects.size() == 0) {
            showEmptyView(loaderId);
        } else {
            hideEmptyView(loaderId);
        }
    }

    // 데이터가 없을 때 해당 리스트의 empty view를 보여줌
    protected void showEmptyView(int loaderId) {
        if (loaderId == 2) {
            personEmpty.setVisibility(View.VISIBLE);
        } else if (loaderId == 3) {
            groupEmpty.setVisibility(View.VISIBLE);
        } else if (loaderId == 0) {
            personAggregatedEmpty.setVisibility(View.VISIBLE);
        } else if (loaderId == 1) {
            groupAggregatedEmpty.setVisibility(View.VISIBLE);
        }
    }

    protected void hideEmptyView(int loaderId) {
        if (loaderId == 2) {
            personEmpty.setVisibility(View.GONE);
        } else if (loaderId == 3) {
            groupEmpty.setVisibility(View.GONE);
        } else if (loaderId == 0) {
            personAggregatedEmpty.setVisibility(View.GONE);
        } else if (loaderId == 1) {
            groupAggregatedEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Restarts both personal and group rankings (ids 2 and 3) with the same history param and
     * shows a progress dialog. handleLoadResult closes the dialog when any result arrives.
     */
    private void reloadAll() {
        Util.showProgress(getContext(), false);
        Bundle bundle = null;

        //히스토리 파라미터가 있으면 번들에 추가
        if(historyParam != null) {
            bundle = new Bundle();
            bundle.putString("history_param", historyParam);
        }

        restartLoader2(2, bundle);
        restartLoader2(3, bundle);
    }

    /**
     * Restarts one loader with the current historyParam, if any. Aggregated ids 0 and 1 accept the
     * bundle but never read it.
     */
    protected void reloadRanking(int loaderId) {
        Util.showProgress(getContext(), false);
        Bundle bundle = null;

        //히스토리 파라미터가 있으면 번들에 추가
        if(historyParam != null) {
            bundle = new Bundle();
            bundle.putString("history_param", historyParam);
        }

        restartLoader2(loaderId, bundle);
    }

    /**
     * Runs on every loader result. Any result, even a failed one, closes the progress dialog and
     * swaps the initial empty state for the ranking layout, which stops onVisibilityChanged from
     * reloading everything. A null list means the load threw, and the loader's recorded error is
     * shown in a dialog if one exists.
     */
    public void handleLoadResult(Loader<List<HallModel>> loader, List<HallModel> objects) {
        Util.closeProgress();
        hideEmptyState();
        if (objects != null) {
            if (loader.getId() == 2 || loader.getId() == 3) {
                renderList(loader.getId(), objects);
            } else {
                renderAggregatedList(loader.getId(), objects);
            }
        } else {
            Exception ex = ((RobustAsyncLoader) loader).getError();
            if (ex != null) {
                ex.printStackTrace();
                showErrorDialog(getString(R.string.failed_to_load), ex.getMessage());
            }
        }
    }

    /**
     * Shows a personal or group ranking. The header is added when the adapter has no headers yet;
     * after that the stored header is reused and its sort buttons get fresh listeners on each
     * render.
     */
    private void renderList(int loaderId, List<HallModel> objects) {
        //page loading 시 history 목록이 펼쳐있다면 접으라 한다.
        historyListLayout.setVisibility(View.GONE);
        historyListLayout.removeAllViews();

        View v = getHeaderView(loaderId);
        if (getAdapterFor(loaderId).getHeadersCount() == 0) {
            v = LayoutInflater.from(getActivity()).inflate(R.layout.hof_header, null);
            getAdapterFor(loaderId).addHeader(v);
            setHeaderView(loaderId, v);
        }

        if(v != null) {
            View btn_order_heart = v.findViewById(R.id.btn_order_heart);
            View btn_order_time = v.findViewById(R.id.btn_order_time);

            if (btn_order_heart != null && btn_order_time != null) {
                CheckBox orderByHeartCheckBox = (CheckBox) btn_order_heart.findViewById(R.id.radio_order_heart);
                CheckBox orderByTimeCheckBox = (CheckBox) btn_order_time.findViewById(R.id.radio_order_time);

                //정렬 순서 변경 시 개인/그룹 리스트를 다시 불러옴
                btn_order_heart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Changing the order makes both headers' check boxes match and reloads
                        // both lists, since fetchHistoryRankings applies orderByTime only at load
                        // time.
                        orderByTime = false;

                        syncSortCheckboxes(2);
                        syncSortCheckboxes(3);

                        reloadAll();
                    }
                });
                btn_order_time.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        orderByTime = true;

                        syncSortCheckboxes(2);
                        syncSortCheckboxes(3);

                        reloadAll();
                    }
                });

                //둘 다 체크되지 않았으면 시간순으로 체크
                if(!orderByTimeCheckBox.isChecked() && !orderByHeartCheckBox.isChecked()) {
                    orderByTimeCheckBox.setChecked(true);
                    orderByHeartCheckBox.setChecked(false);
                }
            }
        }

        // The whole list goes to the adapter here; no row is moved into the header, unlike
        // renderAggregatedList.
        HallAdapter dataAdapter = (HallAdapter) getAdapterFor(loaderId).getDataAdapter();
        dataAdapter.clear();
        dataAdapter.addAll(objects);
        dataAdapter.notifyDataSetChanged();

        // Show empty view if there's no data
        if (objects.size() == 0) {
            showEmptyView(loaderId);
        } else {
            hideEmptyView(loaderId);
        }
    }

    /**
     * Used only by handleLoadResult for loads that failed with an error. The single button just
     * dismisses the dialog.
     */
    private void showErrorDialog(String title, String message) {
        new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom))
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Builds the list adapter for a loader id, wrapped so a header can be added later. Ids outside
     * 0 to 3 get null.
     */
    protected HeaderFooterListAdapter createAdapter(int loaderId) {
        HallAdapter adapter = new HallAdapter(getActivity(), imageLoader, this);
        if (loaderId == 2) {
            return new HeaderFooterListAdapter(personList, adapter);
        } else if (loaderId == 3) {
            return new HeaderFooterListAdapter(groupList, adapter);
        } else if (loaderId == 0) {
            return new HeaderFooterListAdapter(personAggregatedList, new HallAggregatedAdapter(getActivity(), imageLoader));
        } else if (loaderId == 1) {
            return new HeaderFooterListAdapter(groupAggregatedList, new HallAggregatedAdapter(getActivity(), imageLoader));
        }
        return null;
    }

    /**
     * Every reload goes through here, so loader callbacks always come back to this fragment.
     */
    private void restartLoader2(int loaderId, Bundle bundle) {
        getLoaderManager().restartLoader(loaderId, bundle, this);
    }

    /**
     * Reads the adapter back from the list for a loader id, or null for any other id. onItemClick
     * relies on currentTab holding a valid id.
     */
    protected HeaderFooterListAdapter getAdapterFor(int loaderId) {
        if (loaderId == 2) {
            return (HeaderFooterListAdapter) personList.getAdapter();
        } else if (loaderId == 3) {
            return (HeaderFooterListAdapter) groupList.getAdapter();
        } else if (loaderId == 1) {
            return (HeaderFooterListAdapter) groupAggregatedList.getAdapter();
        } else if (loaderId == 0) {
            return (HeaderFooterListAdapter) personAggregatedList.getAdapter();
        } else {
            return null;
        }
    }

    /**
     * Handles the two actions registered in onResume. "refresh" reloads all four rankings with the
     * current historyParam. "start_rendering" reveals the media view selected by the "index"
     * extra.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //리스트 변경 브로드캐스트
            if(intent.getAction().equalsIgnoreCase("refresh")){
                // category is refreshed from the preference before reloading, so
                // onVisibilityChanged doesn't trigger a second full reload for the same change.
                category = Util.getPreference(getActivity(), "default_category");

                reloadRanking(0);
                reloadRanking(1);
                reloadRanking(2);
                reloadRanking(3);
            }
            else {
                //화면에서 컨텐츠가 보이지 않는다면 처리하지 않는다.
                if (!visibleToUser) return;

                // A missing index extra counts as 0, which selects mediaView1.
                int idx = intent.getIntExtra("index", 0);
                try {
                    //기본 사진을 숨기고 해당 뷰를 다시 보여줌
                    if (idx == 0 && mediaView1 != null && isMediaReady(mediaView1)) {
                        ((ViewGroup) mediaView1.getParent()).findViewById(R.id.photo1).setVisibility(View.INVISIBLE);
                        mediaView1.setVisibility(View.VISIBLE);
                    } else if (idx == 1 && mediaView2 != null && isMediaReady(mediaView2)) {
                        ((ViewGroup) mediaView2.getParent()).findViewById(R.id.photo2).setVisibility(View.INVISIBLE);
                        mediaView2.setVisibility(View.VISIBLE);
                    } else if (idx == 2 && mediaView3 != null && isMediaReady(mediaView3)) {
                        ((ViewGroup) mediaView3.getParent()).findViewById(R.id.photo3).setVisibility(View.INVISIBLE);
                        mediaView3.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (currentTab == 3 || currentTab == 2) {
            // Taps on header rows are ignored. Data rows are offset by the number of headers.
            if (position < getAdapterFor(currentTab).getHeadersCount()) return;
            HallModel hallModel = ((HallAdapter) getAdapterFor(currentTab).getDataAdapter())
                    .getItem(position - getAdapterFor(currentTab).getHeadersCount());
            // Only rows whose history flag is "Y" (compared ignoring case) open the history
            // screen; others get a toast.
            if (hallModel.getHistory().equalsIgnoreCase("Y"))  {
                Intent intent;
                // The same creation date is passed twice: dotted for display and dashed for the
                // server. Both use the device's default locale and time zone.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd");
                SimpleDateFormat simpleDateDashFormat = new SimpleDateFormat("yyyy-MM-dd");
                String targetDateStr = simpleDateFormat.format(hallModel.getCreatedAt());
                String targetDateStr_server = simpleDateDashFormat.format(hallModel.getCreatedAt());
                // Personal tab 2 sends "S" and group tab 3 sends "G", the same codes
                // fetchHistoryRankings uses.
                String gender = "S";
                if(currentTab == 2)
                    gender = "S";
                else
                    gender = "G";

                String category = hallModel.getIdol().category; // gen2가 아니면 null
                if(!ConfigModel.getInstance(getActivity()).gen2){
                    category = null;
                }
                intent = HallOfFameTopHistoryActivity.createIntent(getActivity(),gender,targetDateStr,targetDateStr_server,category);
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), getString(R.string.msg_no_history), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Position 0 is the single aggregated header. Position p maps to adapter index p - 1,
            // which is objects index p.
            if (position > 0) {
                HallAggregatedAdapter dataAdapter = (HallAggregatedAdapter) getAdapterFor(currentTab).getDataAdapter();
                HallModel item = dataAdapter.getItem(position - 1);

                //intent로 이동
                Intent intent = HallOfFameAggHistoryActivity.createIntent(getActivity(), item.getIdol());
                startActivity(intent);
            }
        }
    }


    /**
     * May return null before any fragment is created or after the latest one is destroyed.
     */
    public static HallOfFameFragment getInstance() {
        return instance;
    }

    //히스토리 목록이 보여지고있다면 접는다.
    public boolean hideHistoryIfShown() {
        if (historyListLayout.getVisibility() == View.VISIBLE) {
            historyButton.setVisibility(View.VISIBLE);
            historyListLayout.setVisibility(View.GONE);
            historyListLayout.removeAllViews();

            return true;
        }

        return false;
    }


    /**
     * Hides the ranking layout behind emptyView until the first load result, which calls
     * hideEmptyState.
     */
    private void showEmptyState() {
        emptyView.setVisibility(View.VISIBLE);
        hallOfFameLayout.setVisibility(View.GONE);
    }

    private void hideEmptyState() {
        emptyView.setVisibility(View.GONE);
        hallOfFameLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Sets both sort check boxes in one list's header from orderByTime, so exactly one is checked.
     * A list whose header has not been created yet is skipped, and renderList sets its default
     * when it is created.
     */
    private void syncSortCheckboxes(int loaderId)
    {
        View v = getHeaderView(loaderId);

        if(v != null) {
            View btn_order_heart = v.findViewById(R.id.btn_order_heart);
            View btn_order_time = v.findViewById(R.id.btn_order_time);

            CheckBox orderByHeartCheckBox = (CheckBox) btn_order_heart.findViewById(R.id.radio_order_heart);
            CheckBox orderByTimeCheckBox = (CheckBox) btn_order_time.findViewById(R.id.radio_order_time);

            //두 값이 다를수없음
            orderByHeartCheckBox.setChecked(!orderByTime);
            orderByTimeCheckBox.setChecked(orderByTime);
        }
    }
}
