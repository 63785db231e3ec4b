/*
 * Shows a user ranking for quizzes, with three tabs (indices 0, 1, 2) and an optional idol filter,
 * both sent with every ranking request. The idol choices come either from an intent extra or from
 * a server load. They are shown in QuizIdolOptionDialogFragment, whose selection arrives back
 * through unregisterCurrentActivity. selectedTab and selectedIdolId hold the current filter and
 * are read by each loadRanking call. In each successful response, entries with equal power share a
 * rank, and the rows are ordered by rank and then by nickname. The list's visibility is refreshed
 * after both success and error.
 */
package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.idol.app.IdolApplication;
import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.adapter.QuizRankingAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.dialog.ProfileDialogFragment;
import net.ib.mn.dialog.QuizIdolOptionDialogFragment;
import net.ib.mn.model.IdolModel;
import net.ib.mn.model.QuizRankModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdolQuizRankingActivity extends BaseActivity implements View.OnClickListener,
        QuizIdolOptionDialogFragment.onItemClickCallbackListener {
    private QuizRankingAdapter adapter;
    private TextView idolNameView;
    private View emptyListView;
    private Button todayButton;
    private Button yesterdayButton;
    private Button allTimeButton;
    private Button selectedButton;
    private TextView emptyView;
    private RelativeLayout rankLayout;
    private ListView listView;
    private IdolAccount account;
    /**
     * Starts empty rather than null, so the idol dialog always receives a list. Either the intent
     * extra replaces it or loadIdolList appends to it when its response arrives.
     */
    private ArrayList<IdolModel> idolList = new ArrayList<>();
    /**
     * Sent with every ranking request and changed only when the idol dialog reports a selection.
     */
    private int selectedIdolId; // 선택한 아이돌의 아이디, 기본값 0
    /**
     * Holds 0, 1 or 2 for the today, yesterday and all-time buttons; onClick compares against it
     * to skip reloading the tab already shown.
     */
    private int selectedTab; // 선택된 탭(오늘, 어제, 전체)


    public static Intent createIntent(Context context) {
        return new Intent(context, IdolQuizRankingActivity.class);
    }

    /**
     * The list goes under the "modelList" key, which onCreate reads back so the idol list need not
     * be fetched from the server.
     */
    public static Intent createIntentWithModels(final Context context, ArrayList<IdolModel> datas) {
        Intent intent = new Intent(context, IdolQuizRankingActivity.class);
        intent.putExtra("modelList", datas);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_ranking);

        final LinearLayout select_idol = (LinearLayout) findViewById(R.id.select_idol);
        idolNameView = (TextView) findViewById(R.id.tvIdol);
        listView = (ListView) findViewById(R.id.list);
        emptyListView = findViewById(R.id.list_empty);
        todayButton = (Button) findViewById(R.id.tabbtn_today);
        yesterdayButton = (Button) findViewById(R.id.tabbtn_yesterday);
        allTimeButton = (Button) findViewById(R.id.tabbtn_alltime);
        emptyView = (TextView) findViewById(R.id.empty_view);
        rankLayout = (RelativeLayout) findViewById(R.id.quiz_rank);

        // Without the extra, the idol list is requested asynchronously, and the dialog may be
        // opened before that request completes.
        Serializable itemModels = getIntent().getSerializableExtra("modelList");
        if (itemModels == null) {
            loadIdolList(IdolQuizRankingActivity.this);
        } else {
            idolList = (ArrayList<IdolModel>) itemModels;
        }

        getSupportActionBar().setTitle(R.string.stats_quiz);

        // The rank area stays hidden until the first ranking response or error reaches
        // refreshListVisibility.
        showEmptyState();

        // Both values must be set before selectTab below, because it sends them in the first
        // request.
        selectedIdolId = 0;
        selectedTab = 0;

        select_idol.setOnClickListener(this);
        todayButton.setOnClickListener(this);
        yesterdayButton.setOnClickListener(this);
        allTimeButton.setOnClickListener(this);

        ImageLoader _imageLoader = IdolApplication.getInstance(this).getGlobalProfileImageLoader();
        // The adapter must exist before selectTab at the end of this method, since the ranking
        // callbacks and the click listener both use it.
        this.adapter = new QuizRankingAdapter(this, _imageLoader);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Each row is a QuizRankModel, and tapping it opens the profile dialog for that
                // row's user.
                ProfileDialogFragment f = ProfileDialogFragment.newInstance(((QuizRankModel) adapter.getItem(position)).getUser(), "");
                f.show(getSupportFragmentManager(), "profile");
            }
        });
        listView.setAdapter(adapter);
        // Called directly, not through onClick, because selectedTab is already 0 and onClick would
        // skip it; this call issues the first ranking request.
        selectTab(todayButton, 0);
    }

    private void showEmptyState() {
        emptyView.setVisibility(View.VISIBLE);
        rankLayout.setVisibility(View.GONE);
    }

    private void showRankingContent() {
        emptyView.setVisibility(View.GONE);
        rankLayout.setVisibility(View.VISIBLE);
    }

    private void loadRanking(final int tab, final int idol) {
        ApiResources.getQuizRanking(this, tab, idol, new RobustListener(this) {
            @Override
            public void onSuccess(JSONObject response) {
                // Rows are cleared on every successful response, so a response with success false
                // leaves the list empty.
                adapter.clear();
                if (response.optBoolean("success")) {
                    Gson gson = IdolGson.getInstance();
                    Type listType = new TypeToken<List<QuizRankModel>>() {
                    }.getType();
                    List<QuizRankModel> data = gson.fromJson(response.optJSONArray("objects").toString(), listType);
                    // Only the list itself is copied; both lists hold the same model objects, so
                    // the ranks set below are visible in data too.
                    List<QuizRankModel> newRanks = new ArrayList<>(data);
                    // 점수가 같으면 같은 순위
                    for (int i = 0; i < newRanks.size(); i++) {
                        QuizRankModel model = newRanks.get(i);
                        // Ranks are zero-based positions in the received order, and an entry whose
                        // power equals the previous one copies that entry's rank. For example,
                        // powers 50, 50, 30 give ranks 0, 0, 2.
                        if (i > 0 && newRanks.get(i - 1).getPower() == model.getPower()) {
                            model.setRank(newRanks.get(i - 1).getRank());
                        } else {
                            model.setRank(i);
                        }
                    }
                    // Sorting by rank keeps tied entries together, and each tie is then ordered by
                    // the user's nickname. For example, ranks 0 "b" and 0 "a" become "a", "b".
                    Collections.sort(data, new Comparator<QuizRankModel>() {
                        @Override
                        public int compare(QuizRankModel lhs, QuizRankModel rhs) {
                            if (lhs.getRank() == rhs.getRank()) {
                                return lhs.getUser().getNickname().compareTo(rhs.getUser().getNickname());
                            }
                            return lhs.getRank() - rhs.getRank();
                        }
                    });
                    for (QuizRankModel model : data) {
                        adapter.add(model);
                    }
                }
                refreshListVisibility();
            }

        }, new RobustErrorListener(this) {
            @Override
            public void onErrorResponse(VolleyError error, String msg) {
                // The error text passed in is not used; the user always sees the same default
                // message.
                String message = getString(R.string.error_abnormal_default);
                Toast.makeText(IdolQuizRankingActivity.this, message, Toast.LENGTH_SHORT).show();
                // This listener does not clear the adapter, so rows from the previous successful
                // load stay visible after an error.
                refreshListVisibility();
            }
        });
    }

    /**
     * The list and the empty placeholder are switched based on the adapter count, and the adapter
     * is only notified when it has rows.
     */
    private void refreshListVisibility() {
        if (adapter.getCount() > 0) {
            emptyListView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else {
            emptyListView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        // The rank area is revealed after every response, replacing the initial empty state shown
        // by showEmptyState.
        showRankingContent();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.select_idol:
                // The dialog gets whatever idolList holds right now, which may still be empty
                // while loadIdolList is waiting for its response.
                QuizIdolOptionDialogFragment f = QuizIdolOptionDialogFragment.getInstance(idolList);
                f.show(getSupportFragmentManager(), "idol_option");
                break;

            case R.id.tabbtn_today:
                if (selectedTab != 0) {
                    selectTab(view, 0);
                }
                break;
            case R.id.tabbtn_yesterday:
                if (selectedTab != 1) {
                    selectTab(view, 1);
                }
                break;
            case R.id.tabbtn_alltime:
                if (selectedTab != 2) {
                    selectTab(view, 2);
                }
                break;
        }
    }

    /**
     * This is the dialog's selection callback. It reads the chosen name and id from the dialog's
     * static getters, then reloads the ranking for the current tab.
     */
    @Override
    public void unregisterCurrentActivity() {
        idolNameView.setText(QuizIdolOptionDialogFragment.getSelectedIdolName());
        selectedIdolId = QuizIdolOptionDialogFragment.getSelectedIdolId();
        loadRanking(selectedTab, selectedIdolId);
    }

    /**
     * The previously selected button is cleared first, so only one tab is ever in the selected
     * state. The chosen tab's text is red and the other two use the off color. A tab value outside
     * 0 to 2 leaves the text colors unchanged but is still stored and loaded.
     */
    private void selectTab(View button, int tab) {
        if (selectedButton != null) {
            selectedButton.setSelected(false);
        }
        selectedButton = (Button) button;
        button.setSelected(true);
        switch (tab) {
            case 0:
                todayButton.setTextColor(ContextCompat.getColor(this, R.color.default_red));
                yesterdayButton.setTextColor(ContextCompat.getColor(this, R.color.tab_off));
                allTimeButton.setTextColor(ContextCompat.getColor(this, R.color.tab_off));
                break;
            case 1:
                todayButton.setTextColor(ContextCompat.getColor(this, R.color.tab_off));
                yesterdayButton.setTextColor(ContextCompat.getColor(this, R.color.default_red));
                allTimeButton.setTextColor(ContextCompat.getColor(this, R.color.tab_off));
                break;
            case 2:
                todayButton.setTextColor(ContextCompat.getColor(this, R.color.tab_off));
                yesterdayButton.setTextColor(ContextCompat.getColor(this, R.color.tab_off));
                allTimeButton.setTextColor(ContextCompat.getColor(this, R.color.default_red));

                break;
        }
        selectedTab = tab;
        loadRanking(selectedTab, selectedIdolId);
    }

    /**
     * The account is fetched when the response arrives, because its most entry decides which
     * models are pulled out of the alphabetical order.
     */
    public void loadIdolList(final Context context) {
        ApiResources.getIdols(IdolQuizRankingActivity.this, new RobustListener(IdolQuizRankingActivity.this) {
            @Override
            public void onSuccess(JSONObject response) {
                IdolModel myIdolModel = null;
                JSONObject data;
                JSONArray array;
                IdolModel model;
                Gson gson = IdolGson.getInstance();
                // Models are appended without clearing idolList, and it is only loaded from
                // onCreate.
                account = IdolAccount.getAccount(context);
                if (response.optBoolean("success")) {
                    try {
                        array = response.getJSONArray("objects");
                        for (int i = 0; i < array.length(); i++) {
                            data = array.getJSONObject(i);
                            model = gson.fromJson(data.toString(), IdolModel.class);
                            model.setLocalizedName(context);
                            // The last model of the account's most group is held and put at the
                            // top afterwards; earlier ones go into the alphabetical list.
                            if (account.getMost() != null && model.getGroup_id() == account.getMost().getGroup_id()) {
                                // When another model of the same group turns up, the one held so
                                // far moves into the normal list. That is why only the last match
                                // is held.
                                if (myIdolModel != null) {
                                    idolList.add(myIdolModel);
                                }
                                myIdolModel = model;
                            } else {
                                idolList.add(model);
                            }
                        }

                        //이름순 오름차순
                        Collections.sort(idolList, new Comparator<IdolModel>() {
                            @Override
                            public int compare(IdolModel lhs, IdolModel rhs) {
                                return lhs.getName().compareTo(rhs.getName());
                            }
                        });

                        if (myIdolModel != null) {
                            // The held model is put first unless the most entry's type is "B",
                            // ignoring case. In that case it is not added to the list at all.
                            if (account.getMost() != null && !account.getMost().getType().equalsIgnoreCase("B")) {
                                idolList.add(0, myIdolModel);
                            }
                        }
                    } catch (JSONException e) {
                    }
                } else {
                    // A response with success false is turned into a message by ErrorControl and
                    // shown as a toast.
                    String message = ErrorControl.parseError(context, response);
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            }
        }, new RobustErrorListener(IdolQuizRankingActivity.this) {
            @Override
            public void onErrorResponse(VolleyError error, String msg) {
                // Network errors raise an alert only when Util.canShowAlert allows it; otherwise
                // nothing is shown.
                if (Util.canShowAlert()) {
                    showAlert(msg);
                }
            }
        });
    }
}
