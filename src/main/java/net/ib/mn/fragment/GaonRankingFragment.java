/*
 * Shows ranking lists in four tabs, each a ListView whose HeaderFooterListAdapter wraps a
 * GaonAdapter. One int type from 0 to 3 ties the pieces together: it is the loader id and the tab
 * index in currentTabIndex, and it is the key for createAdapter, getListAdapter, the cached header
 * views and the empty views. onActivityCreated shows the empty state and starts loaders 0 and 1.
 * Each loader calls loadRanking, which fetches, parses and ranks the models and sets votable,
 * startDate and endDate. onLoadResult then hands the models to showResult, which reads those
 * fields to fill the list header.
 */
package net.ib.mn.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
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

import java.text.ParseException;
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

import net.ib.mn.activity.GaonHistoryActivity;
import net.ib.mn.adapter.GaonAdapter;
import net.ib.mn.addon.HeaderFooterListAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.addon.RobustAsyncLoader;
import net.ib.mn.model.HallModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GaonRankingFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener,
        AdapterView.OnItemClickListener {


    /**
     * Points to the most recently created fragment; onDestroy clears it only if it still points to
     * the instance being destroyed.
     */
    public static GaonRankingFragment instance;

    /**
     * 이미지 로더
     */
    protected ImageLoader imageLoader;
    /**
     * Shows the String carried in a message's obj field as a short toast; callers must put a
     * String there or the cast in handleMessage fails.
     */
    protected Handler uiHandler;
    /**
     * Passed unchanged to ApiResources.getIdolsGaon by every loadRanking call; it stays null
     * unless other code sets it.
     */
    public String filter = null;

    private final String periodType = "current";
    /**
     * startDate, endDate and votable are written by each successful loadRanking and read by
     * showResult. Both loaders share them, so the response that arrived last decides the header
     * text.
     */
    private Date startDate;
    private Date endDate;
    private boolean votable;
    private TextView labelGaon1;
    private TextView labelGaon2;
    private TextView labelGaon3;
    private Button btnHistory;
    private Button btnAggregatedGuide;
    private LinearLayout llHistoryList;
    private TextView emptyView;
    private RelativeLayout rlHallOfFame;
    private RelativeLayout personFrame;
    private RelativeLayout groupFrame;
    private ListView listPerson;
    private ListView listGroup;
    private View headerPerson;
    private View headerPersonAggregated;
    private View headerGroupAggregated;
    private View headerGroup;
    private Button tabPerson;
    private Button tabGroup;
    private Button tabPersonAggregated;
    private Button tabGroupAggregated;
    private RelativeLayout personFrameAggregated;
    private RelativeLayout groupFrameAggregated;
    private ListView listPersonAggregated;
    private ListView listGroupAggregated;
    /**
     * Tab button drawn as selected; each tab branch in onClick swaps it together with
     * currentTabIndex.
     */
    private Button currentTab;
    private View personAggregatedEmpty;
    private View groupAggregatedEmpty;
    private View personEmpty;
    private View groupEmpty;
    /**
     * Index of the visible tab: 0 person aggregated, 1 group aggregated, 2 person, 3 group.
     * onItemClick uses it as the type to find the adapter.
     */
    private int currentTabIndex =0;
    /**
     * Guide panel made visible by loadRanking when the server reports no success.
     */
    private View gaonGuide;

    public GaonRankingFragment() {
    }

    @Override
    public void onLoadFinished(Loader loader, Object result) {
        // The raw Loader callback interface passes Object, so the result is cast to the list type
        // that onCreateLoader's loaders return.
        onLoadResult(loader, (List<HallModel>) result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Init instance
        instance = this;

        imageLoader = IdolApplication.getInstance(getActivity()).getGlobalImageLoader();
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String result = (String) msg.obj;

                Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
            }
        };

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A newer fragment may already have replaced the static reference in its own onCreate;
        // clearing it unconditionally would drop that newer one.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ranking_gaon, container, false);
        personFrame = (RelativeLayout)rootView.findViewById(R.id.person_frame);
        groupFrame = (RelativeLayout)rootView.findViewById(R.id.group_frame);
        personFrameAggregated = (RelativeLayout)rootView.findViewById(R.id.person_frame_aggregated);
        groupFrameAggregated = (RelativeLayout)rootView.findViewById(R.id.group_frame_aggregated);
        listPerson = (ListView)rootView.findViewById(R.id.list_person);
        listGroup = (ListView)rootView.findViewById(R.id.list_group);
        listPersonAggregated = (ListView)rootView.findViewById(R.id.list_person_aggregated);
        listGroupAggregated = (ListView)rootView.findViewById(R.id.list_group_aggregated);
        personAggregatedEmpty = rootView.findViewById(R.id.person_aggregated_empty);
        groupAggregatedEmpty = rootView.findViewById(R.id.group_aggregeated_empty);
        personEmpty = rootView.findViewById(R.id.person_empty);
        groupEmpty = rootView.findViewById(R.id.group_empty);
        tabPerson = (Button)rootView.findViewById(R.id.tabbtn_person);
        tabGroup = (Button)rootView.findViewById(R.id.tabbtn_group);
        tabPersonAggregated = (Button)rootView.findViewById(R.id.tabbtn_person_aggregated);
        tabGroupAggregated = (Button)rootView.findViewById(R.id.tabbtn_group_aggregated);
        btnHistory = (Button)rootView.findViewById(R.id.btn_history);
        btnAggregatedGuide =(Button)rootView.findViewById(R.id.btn_aggregated_guide);
        llHistoryList =(LinearLayout)rootView.findViewById(R.id.ll_history_list);
        emptyView = (TextView)rootView.findViewById(R.id.empty_view);
        rlHallOfFame = (RelativeLayout)rootView.findViewById(R.id.rl_halloffame);

        btnAggregatedGuide.setVisibility(View.GONE);
        btnHistory.setVisibility(View.GONE);

        gaonGuide = rootView.findViewById(R.id.gaon_guide);
        gaonGuide.findViewById(R.id.button_gaon_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = Util.getPreference(getActivity(), "guide_url");
                // Uses the stored "guide_url" preference when it is set and not empty; otherwise
                // it falls back to the built-in address.
                if (url == null || url.isEmpty()) {
                    url = "http://blog.naver.com/PostList.nhn?blogId=exampleblog&from=postList&categoryNo=8"; //guide
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });
        gaonGuide.findViewById(R.id.button_gaon_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.kpopawards.co.kr/"));
                startActivity(intent);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The empty view stays up until the first load result arrives and onLoadResult swaps it
        // for the ranking container.
        showEmptyState();
        // Only loaders 0 and 1 are started, so only the two aggregated lists get filled by this
        // fragment.
        getLoaderManager().initLoader(0, null, this);
        getLoaderManager().initLoader(1, null, this);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The aggregated person tab starts out active, matching currentTab set below. The tab
        // branches in onClick compare against this index, so a click on the already active tab
        // does nothing.
        currentTabIndex =0;
        tabPerson.setOnClickListener(this);
        tabGroup.setOnClickListener(this);

        tabPersonAggregated.setOnClickListener(this);
        tabGroupAggregated.setOnClickListener(this);

        // Each list gets an adapter built for its own type. These must be set before the loaders
        // deliver, because onLoadResult and showResult read the adapters back from the ListViews.
        listPerson.setAdapter(createAdapter(2));
        listGroup.setAdapter(createAdapter(3));
        listPersonAggregated.setAdapter(createAdapter(0));
        listGroupAggregated.setAdapter(createAdapter(1));
        listPersonAggregated.setOnItemClickListener(this);
        listGroupAggregated.setOnItemClickListener(this);
        listPerson.setOnItemClickListener(this);
        listGroup.setOnItemClickListener(this);
        btnHistory.setOnClickListener(this);
        btnAggregatedGuide.setOnClickListener(this);
        currentTab = tabPersonAggregated;

        currentTab.setSelected(true);
        btnHistory.setVisibility(View.GONE);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tabbtn_person:
                // Each tab branch follows the same pattern: it moves the selected state, shows
                // only its own frame, colours its own tab red and the others tab_off, and records
                // its index. It then hides and empties the history list so that no stale entries
                // remain from another tab.
                if (currentTabIndex != 2) {
                    currentTab.setSelected(false);
                    currentTab = (Button)view;
                    view.setSelected(true);
                    personFrameAggregated.setVisibility(View.GONE);
                    groupFrameAggregated.setVisibility(View.GONE);
                    groupFrame.setVisibility(View.GONE);
                    personFrame.setVisibility(View.VISIBLE);
                    tabPersonAggregated.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));
                    tabGroupAggregated.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));
                    tabPerson.setTextColor(ContextCompat.getColor(getActivity(), R.color.default_red));
                    tabGroup.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));
                    currentTabIndex = 2;
                    btnAggregatedGuide.setVisibility(View.GONE);
                    llHistoryList.setVisibility(View.GONE);
                    llHistoryList.removeAllViews();
                }
                break;

            case R.id.tabbtn_group:
                if (currentTabIndex != 3) {
                    currentTab.setSelected(false);
                    currentTab = (Button)view;
                    view.setSelected(true);

                    personFrameAggregated.setVisibility(View.GONE);
                    groupFrameAggregated.setVisibility(View.GONE);
                    personFrame.setVisibility(View.GONE);
                    groupFrame.setVisibility(View.VISIBLE);
                    tabPersonAggregated.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));
                    tabGroupAggregated.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));
                    tabPerson.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));
                    tabGroup.setTextColor(ContextCompat.getColor(getActivity(), R.color.default_red));
                    currentTabIndex = 3;
                    btnAggregatedGuide.setVisibility(View.GONE);
                    llHistoryList.setVisibility(View.GONE);
                    llHistoryList.removeAllViews();
                }
                break;

            case R.id.tabbtn_person_aggregated:
                if (currentTabIndex != 0) {
                    currentTab.setSelected(false);
                    currentTab = (Button)view;
                    view.setSelected(true);
                    personFrameAggregated.setVisibility(View.VISIBLE);
                    groupFrameAggregated.setVisibility(View.GONE);
                    groupFrame.setVisibility(View.GONE);
                    personFrame.setVisibility(View.GONE);
                    tabPersonAggregated.setTextColor(ContextCompat.getColor(getActivity(), R.color.default_red));
                    tabGroupAggregated.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));
                    tabPerson.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));
                    tabGroup.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));
                    currentTabIndex = 0;
                    btnHistory.setVisibility(View.GONE);
                    llHistoryList.setVisibility(View.GONE);
                    llHistoryList.removeAllViews();
                }
                break;

            case R.id.tabbtn_group_aggregated:
                if (currentTabIndex != 1) {
                    currentTab.setSelected(false);
                    currentTab = (Button)view;
                    view.setSelected(true);
                    personFrameAggregated.setVisibility(View.GONE);
                    groupFrameAggregated.setVisibility(View.VISIBLE);
                    groupFrame.setVisibility(View.GONE);
                    personFrame.setVisibility(View.GONE);
                    tabPersonAggregated.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));
                    tabGroupAggregated.setTextColor(ContextCompat.getColor(getActivity(), R.color.default_red));
                    tabPerson.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));
                    tabGroup.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_off));
                    currentTabIndex = 1;
                    btnHistory.setVisibility(View.GONE);
                    llHistoryList.setVisibility(View.GONE);
                    llHistoryList.removeAllViews();
                }
                break;


            case R.id.btn_aggregated_guide:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.kpopawards.co.kr/"));
                startActivity(intent);
                break;
        }
    }


    @Override
    public Loader<List<HallModel>> onCreateLoader(int id, Bundle args) {
        // The loader id becomes the ranking type. load only delegates, and a RuntimeException
        // thrown from loadRanking is what onLoadResult later reads back through getError.
        return new RobustAsyncLoader(getActivity()) {
            @Override
            protected Object doLoad() {
                return load();
            }

            protected List<HallModel> load() {
                List<HallModel> items = loadRanking(id);
                return items;
            }
        };
    }

    /**
     * Blocks on a RequestFuture until the Volley response arrives, so it must not run on the main
     * thread. Type 0 requests "S" and any other type "G".
     */
    protected List<HallModel> loadRanking(int type) {
        final List<HallModel> items = new ArrayList<HallModel>();

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        ApiResources.getIdolsGaon(getActivity(), type == 0 ? "S" : "G", null, filter, future, future);

        try {
            JSONObject response = future.get();

            // On success it stores votable and the period dates for showResult, then parses each
            // element of "data" into a HallModel with IdolGson. Otherwise the guide panel is shown
            // through post, and the list stays empty.
            if (response.optBoolean("success") == true) {

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                JSONObject preambleObj = response;
                votable = preambleObj.optBoolean("votable");
                // The dates must match the pattern exactly, for example "2020-01-31T00:00:00"; a
                // mismatch throws ParseException, which is rethrown below as a RuntimeException.
                startDate = sdf.parse(preambleObj.optString("start_date"));
                endDate = sdf.parse(preambleObj.optString("end_date"));

                JSONArray idolArr = response.getJSONArray("data");
                Gson gson = IdolGson.getInstance();
                for (int i=0; i<idolArr.length(); i++) {
                    HallModel model = gson.fromJson(idolArr.getJSONObject(i).toString(), HallModel.class);
                    items.add(model);
                }
                // This reversal and the one below cancel out, so the returned list keeps the order
                // the server sent.
                Collections.reverse(items);
            } else {
                gaonGuide.post(new Runnable() {
                    @Override
                    public void run() {
                        gaonGuide.setVisibility(View.VISIBLE);
                    }
                });
            }
        } catch (JSONException | InterruptedException | ExecutionException | ParseException e) {
            throw new RuntimeException(e);
        }


        // Rank a copy of the items by score in descending order
        Collections.reverse(items);
        // The sorted copy holds the same HallModel objects as items, so setRank below is visible
        // through the returned list while that list keeps its own order.
        ArrayList<HallModel> rankedItems = new ArrayList<HallModel>(items);
        Collections.sort(rankedItems, new Comparator() {
            @Override
            public int compare(Object obj1, Object obj2) {
                return compareModels((HallModel) obj1, (HallModel) obj2);
            }
            public int compareModels(HallModel idol1, HallModel idol2) {
                // Arguments are swapped so higher scores sort first: scores 40, 90, 70 sort to 90,
                // 70, 40.
                return Long.compare(idol2.getScore(), idol1.getScore());
            }
        });

        // Update rank info in idol model
        int currentRank=  0;
        // Ranks are 0-based positions in score order. An entry whose score equals the previous one
        // takes that entry's rank. For example, scores 50, 50 and 40 give ranks 0, 0 and 2.
        for (int i = 0; i < rankedItems.size(); i++) {
            HallModel model = rankedItems.get(i);
            if (i > 0) {
                // A run of ties keeps the first rank in the run: 70, 70, 70, 60 gives 0, 0, 0 and
                // then 3, because a new score takes its position i as its rank.
                if (rankedItems.get(i-1).getScore() != model.getScore()) {
                    currentRank = i;
                }  else {
                    currentRank =  rankedItems.get(i-1).getRank();
                }
            } else {
                currentRank = 0;
            }
            model.setRank(currentRank);
        }

        // Return the list
        return items;
    }

    public void onLoadResult(Loader<List<HallModel>> loader, List<HallModel> items) {

        // Any progress dialog is closed and the ranking container is shown on every result,
        // including error results.
        Util.closeProgress();

        hideEmptyState();

        GaonAdapter adapter = (GaonAdapter) getListAdapter(loader.getId()).getDataAdapter();

        // A list is filled only while its adapter is still empty, so a later delivery to an
        // adapter that already has data is not shown. In that case, and when items is null, only a
        // stored loader error produces a dialog; without an error nothing happens.
        if (items != null && adapter.getItems().size() == 0) {
            showResult(loader.getId(), items);
        } else {
            Exception e = ((RobustAsyncLoader) loader).getError();
            if (e != null) {
                e.printStackTrace();
                showErrorDialog(getString(R.string.failed_to_load), e.getMessage());
            }
        }
    }

    /**
     * Type 2 and type 3 have their own headers; any other value, including out-of-range ones,
     * falls to the aggregated group header.
     */
    protected View getHeaderView(int type) {
        if (type == 2)
            return headerPerson;
        else if(type == 3)
            return headerGroup;
        else if(type == 0)
            return headerPersonAggregated;
        else
            return headerGroupAggregated;
    }

    /**
     * Unlike getHeaderView, a type outside 0 to 3 is ignored here rather than mapped to a header.
     */
    protected void setHeaderView(int type, View headerView) {
        if (type == 2)
            headerPerson = headerView;
        else if (type == 3)
            headerGroup = headerView;
        else if (type == 0)
            headerPersonAggregated = headerView;
        else if (type == 1)
            headerGroupAggregated = headerView;
    }
    /**
     * Inflates the header once per type and caches it through setHeaderView, so later calls reuse
     * it instead of adding a second header. The labelGaon fields are rebound each time and refer
     * to the header of the last type shown.
     */
    protected void showResult(int type, List<HallModel> result) {
        btnHistory.setVisibility(View.GONE);
        llHistoryList.setVisibility(View.GONE);
        llHistoryList.removeAllViews();
        View headerView = getHeaderView(type);
        if (headerView == null) {
            headerView = LayoutInflater.from(getActivity()).inflate(R.layout.gaon_result_header, null);
            getListAdapter(type).addHeader(headerView);

            setHeaderView(type, headerView);
        }

        labelGaon1 = (TextView)headerView.findViewById(R.id.label_gaon_1);
        labelGaon2 = (TextView)headerView.findViewById(R.id.label_gaon_2);
        labelGaon3 = (TextView)headerView.findViewById(R.id.label_gaon_3);

        // Set text labels
        try {
            // A votable period gets the running-vote labels with the middle label shown; a closed
            // period gets the final labels with the middle label hidden.
            if (votable) {
                labelGaon1.setText(R.string.label_header_1);
                labelGaon2.setVisibility(View.VISIBLE);
                labelGaon3.setText(R.string.label_header_3);
            } else {
                labelGaon1.setText(R.string.label_header_1_final);
                labelGaon2.setVisibility(View.GONE);
                labelGaon3.setText(R.string.label_header_3_final);
            }
            Date cur = new Date();
            String start;
            String end;

            java.text.DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, Locale.getDefault());
            start = df.format(startDate);
            // After the period has ended, the end shown is endDate. While it is still running, the
            // end shown is yesterday: for a period ending on the 31st and viewed on the 10th, the
            // range ends on the 9th. An exception here, such as null dates when no response
            // succeeded, is printed and leaves the header text as it was.
            if (cur.compareTo(endDate) > 0) {
                end = df.format(endDate);
            } else {
                Calendar c = new GregorianCalendar();
                c.setTime(cur);
                c.add(Calendar.DATE, -1);
                end = df.format(c.getTime());
            }
            TextView period = (TextView)headerView.findViewById(R.id.period);
            period.setText(start+"~"+end+" "+getBaseActivity().getResources().getString(R.string.label_header_result));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set text labels done


        GaonAdapter adapter = (GaonAdapter) getListAdapter(type).getDataAdapter();
        // The list is replaced as a whole rather than merged, and notifyDataSetChanged redraws it.
        adapter.clear();
        adapter.addAll(result);
        adapter.notifyDataSetChanged();


        // An empty result shows that type's empty view; otherwise the empty view is hidden and the
        // aggregated lists scroll back to the top.
        if (result.size() == 0) {
            showEmptyView(type);
        } else {
            hideEmptyView(type);

            if (type == 0) {
                listPersonAggregated.setSelection(0);
            } else if (type == 1) {
                listGroupAggregated.setSelection(0);
            }
        }
    }

    /**
     * Each type maps to one placeholder view; an unknown type changes nothing.
     */
    protected void showEmptyView(int type) {
        if (type == 2) {
            personEmpty.setVisibility(View.VISIBLE);
        } else if (type == 3) {
            groupEmpty.setVisibility(View.VISIBLE);
        } else if(type == 0) {
            personAggregatedEmpty.setVisibility(View.VISIBLE);
        } else if (type == 1) {
            groupAggregatedEmpty.setVisibility(View.VISIBLE);
        }
    }

    protected void hideEmptyView(int type) {
        if (type == 2) {
            personEmpty.setVisibility(View.GONE);
        } else if (type == 3) {
            groupEmpty.setVisibility(View.GONE);
        } else if(type == 0) {
            personAggregatedEmpty.setVisibility(View.GONE);
        } else if(type == 1) {
            groupAggregatedEmpty.setVisibility(View.GONE);
        }

    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Nothing to do yet
    }

    /**
     * Shows a dismiss-only dialog in the app's custom alert style; onLoadResult uses it for loader
     * errors.
     */
    private void showErrorDialog(String title, String message) {
        new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom))
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Types 2 and 3 wrap the GaonAdapter created at the top, while types 0 and 1 each wrap a newly
     * created GaonAdapter. Any other type returns null.
     */
    protected HeaderFooterListAdapter createAdapter(int type) {
        GaonAdapter adapter = new GaonAdapter(getActivity(), imageLoader);
        return type == 2
                ? new HeaderFooterListAdapter(listPerson, adapter)
                : type == 3
                ? new HeaderFooterListAdapter(listGroup, adapter)
                : type == 0
                ?new HeaderFooterListAdapter(listPersonAggregated, new GaonAdapter(getActivity(), imageLoader))
                :type == 1
                ?new HeaderFooterListAdapter(listGroupAggregated, new GaonAdapter(getActivity(), imageLoader))
                : null;
    }


    /**
     * Reads back the adapter set in onViewCreated. The cast holds because every list was given a
     * HeaderFooterListAdapter there, and an unknown type returns null.
     */
    protected HeaderFooterListAdapter getListAdapter(int type) {
        return type == 2
                ? (HeaderFooterListAdapter)listPerson.getAdapter()
                : type == 3
                ? (HeaderFooterListAdapter)listGroup.getAdapter()
                : type == 1
                ? (HeaderFooterListAdapter)listGroupAggregated.getAdapter()
                : type == 0
                ? (HeaderFooterListAdapter)listPersonAggregated.getAdapter()
                : null;
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        // Each time the fragment becomes visible, the history list is hidden and emptied so it
        // starts blank.
        if (visible) {
            llHistoryList.setVisibility(View.GONE);
            llHistoryList.removeAllViews();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Header is zeroth item in the list.
        if (position > 0) {
            // Position 0 is the header, so data row n sits at position n+1. The adapter is chosen
            // by currentTabIndex, which always matches the list of the visible tab.
            GaonAdapter adapter = (GaonAdapter) getListAdapter(currentTabIndex).getDataAdapter();
            Intent intent = GaonHistoryActivity.createIntent(getActivity(), adapter.getItem(position - 1).getIdol());
            startActivity(intent);
        }
    }

    /**
     * showEmptyState and hideEmptyState switch between the empty message and the ranking
     * container, so exactly one of the two is visible.
     */
    private void showEmptyState() {
        emptyView.setVisibility(View.VISIBLE);
        rlHallOfFame.setVisibility(View.GONE);
    }

    private void hideEmptyState() {
        emptyView.setVisibility(View.GONE);
        rlHallOfFame.setVisibility(View.VISIBLE);
    }
}
