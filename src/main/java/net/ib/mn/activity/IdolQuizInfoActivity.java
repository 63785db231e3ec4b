/*
 * Shows the user's written quizzes and lets them claim a heart reward for them. onCreate binds the
 * views, starts the quiz-list request and attaches the adapter, and the response callback fills
 * the adapter and switches between the list and the empty view. Tapping the heart label requests
 * the reward; a success response opens a modal dialog whose OK button closes both the dialog and
 * this screen. Responses with success false show a toast, and request errors show an alert only
 * when error alerts are enabled.
 */
package net.ib.mn.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;

import net.ib.mn.adapter.IdolQuizAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.QuizModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 퀴즈 작성목록 출력
 *
 */

public class IdolQuizInfoActivity extends BaseActivity implements View.OnClickListener{

    /** List Adapter */
    private IdolQuizAdapter adapter;

    /**
     * Reward dialog, kept in a field so the OK button's listener can cancel it.
     */
    private Dialog surpriseDialog;
    private TextView acceptedText, heartText, loadingView;
    private ListView listView;
    private View listContainer;
    private View emptyView;
    /**
     * Last total_count read from the response meta. It drives the count label and the choice
     * between list and empty view, not the number of objects actually parsed.
     */
    private int totalCount;

    public static Intent newIntent(Context context) {
        return new Intent(context, IdolQuizInfoActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*  컨텐츠영역 생성 */
        getSupportActionBar().setTitle(R.string.quiz_button_my_quiz);

        setContentView(R.layout.activity_quiz_info);

        listContainer = findViewById(R.id.list_view);
        listView = (ListView) findViewById(android.R.id.list);
        emptyView = findViewById(R.id.empty_view);
        acceptedText = (TextView) findViewById(R.id.quizAccepted);
        heartText = (TextView) findViewById(R.id.quizHeart);
        loadingView = (TextView) findViewById(R.id.loading_view);
        adapter = new IdolQuizAdapter(this);
        heartText.setOnClickListener(this);

        // The request only starts here. The adapter is attached below, and its contents come from
        // the response callback.
        loadQuizList(this);

        /*   List view 생성   */
        listView.setAdapter(adapter);

    }

    /**
     * Fills the adapter with the user's written quizzes. The list is shown only when total_count
     * is above zero. Otherwise the empty view is shown. In both cases the count label is set to
     * "(" + total_count + ")", e.g. "(0)".
     */
    public void loadQuizList(final Context context) {
        ApiResources.getMyQuizzes(this, new RobustListener(this) {
            @Override
            public void onSuccess(JSONObject result) {
                Gson gson = IdolGson.createGson();
                // Cleared before success is checked, so a failed response also leaves the adapter
                // empty.
                adapter.clear();
                if (result.optBoolean("success")) {
                    try {
                        /*
                         * adapter 에 사용자가 작성한 퀴즈 내역을 parsing
                         * 작성된 퀴즈Object개수 total_count로 표시
                         */
                        JSONObject meta = result.optJSONObject("meta");
                        // getInt throws JSONException when total_count is missing or not a number.
                        // The catch below then skips every view update, including hiding the
                        // loading view.
                        totalCount = meta.getInt("total_count");
                        if (totalCount > 0) {
                            acceptedText.setText("(" + totalCount + ")");
                            JSONArray objects = result.getJSONArray("objects");
                            for (int i = 0; i < objects.length(); i++) {
                                JSONObject object = objects.getJSONObject(i);
                                QuizModel quiz = gson.fromJson(object.toString(), QuizModel.class);
                                Util.log("" + quiz);

                                adapter.add(quiz);
                            }
                            // A positive total_count with an empty objects array leaves the list
                            // and empty views as they were.
                            if (adapter.getCount() > 0) {
                                listContainer.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            acceptedText.setText("(" + totalCount + ")");
                            listContainer.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        // The loading text is hidden only on this parsed-success path. Error
                        // responses leave it visible.
                        loadingView.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        //pass
                    }
                } else {
                    // ErrorControl turns the failed response into the message shown in the toast.
                    String errorMsg = ErrorControl.getErrorMessage(context, result);
                    Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }, new RobustErrorListener(this) {
            @Override
            public void onErrorResponse(VolleyError error, String errorMessage) {
                if (Util.isErrorAlertEnabled()) {
                    showAlert(errorMessage);
                }
            }
        });
    }

    /**
     * Asks the server for the quiz rewards and, on success, passes the integer rewards value to
     * the reward dialog. A success response without an integer rewards field shows nothing.
     */
    public void claimHeartReward(final Context context) {
        ApiResources.claimQuizRewards(this, new RobustListener(this) {
            @Override
            public void onSuccess(JSONObject result) {
                if (result.optBoolean("success")) {
                    try {
                        int rewards = result.getInt("rewards");
                        showRewardDialog(rewards);
                    } catch (JSONException e) {
                        //pass
                    }
                } else {
                    String errorMsg = ErrorControl.getErrorMessage(context, result);
                    Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }, new RobustErrorListener(this) {
            @Override
            public void onErrorResponse(VolleyError error, String errorMessage) {
                if (Util.isErrorAlertEnabled()) {
                    showAlert(errorMessage);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the heart label registers this listener, so no other id reaches the switch.
        int id = view.getId();
        switch (id) {
            case R.id.quizHeart:
                claimHeartReward(this);
                break;
        }
    }

    /**
     * Builds a full-screen translucent dialog with a centered wrap-content window and a 70% dim
     * behind it. Back presses and outside taps are disabled, so the OK button is the only way out,
     * and it also finishes this activity. The message is quiz_get_heart_done formatted with heart,
     * so for a heart of 30 the placeholder shows 30.
     */
    private void showRewardDialog(int heart) {

        surpriseDialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.7f;
        lp.gravity = Gravity.CENTER;
        surpriseDialog.getWindow().setAttributes(lp);
        surpriseDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        surpriseDialog.setContentView(R.layout.dialog_surprise_heart);
        surpriseDialog.setCanceledOnTouchOutside(false);
        surpriseDialog.setCancelable(false);

        Button btn = (Button) surpriseDialog.findViewById(R.id.btn_ok);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                surpriseDialog.cancel();
                finish();
            }
        });
        TextView text = (TextView) surpriseDialog.findViewById(R.id.message);
        text.setText(String.format(getString(R.string.quiz_get_heart_done) ,heart));

        // ColorDrawable(0) is fully transparent, so only the dialog layout's own background is
        // visible.
        surpriseDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        surpriseDialog.show();
    }

}
