/*
 * Runs the quiz hub screen. It loads quiz status, the idol list and the reward badge from the
 * server, and routes taps to solving, writing, ranking, idol selection and the user's own quiz
 * list. onCreate wires the click targets and starts the idol and badge requests, while onResume
 * refreshes the status each time the screen returns. The status callback stores limits and a
 * status code in fields that the start button reads later, so a tap before the first response
 * finds status null. The chosen idol arrives through the dialog callback and is kept in
 * selectedIdol, which starts at 0 and is passed to the solve screen.
 */
package net.ib.mn.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.dialog.QuizIdolOptionDialogFragment;
import net.ib.mn.model.IdolModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 퀴즈의 메인화면
 * 메인화면의 이미지별 or 버튼별로 할당된 액션을 클릭시 해당한 동작함수 호출
 *
 */

public class IdolQuizMainActivity extends BaseActivity implements View.OnClickListener, QuizIdolOptionDialogFragment.onItemClickCallbackListener {

    /**
     * Quiz limits and availability, all filled by loadQuizStatus. The ints stay 0 and the strings
     * null until its first success.
     */
    private int maxItems, minItems;
    private int selectedIdol;
    private int maxCount, tryCount;
    private String status, inactiveBegin, inactiveEnd;

    /** 사용자 정보 DB */
    private IdolAccount account;

    /**
     * Shared by the ranking screen and the idol option dialog. It is not cleared before loading,
     * so each loadIdols call appends to it.
     */
    final ArrayList<IdolModel> idolList = new ArrayList<>();

    private TextView startButton, idolNameText, noticeText, writePointText;
    private LinearLayout selectIdolLayout;
    private View rankButton, writeButton, infoButton;
    private ImageView rewardBadge;
    private Dialog writeDialog;

    public static Intent newIntent(Context context) {
        return new Intent(context, IdolQuizMainActivity.class);
    }
    /**
     * 초기화 동작진입시 호출
     * 퀴즈시작 & 아이돌선택 & 리스트 & 작성 & 알람페이지 버튼별 동작할당
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * 컨텐츠영역 생성
         */
        getSupportActionBar().setTitle(R.string.menu_quiz);

        setContentView(R.layout.activity_quiz_main);

        startButton = (TextView) findViewById(R.id.btn_quiz_strat);
        selectIdolLayout = (LinearLayout) findViewById(R.id.select_idol);
        idolNameText = (TextView) findViewById(R.id.tvIdol);
        rankButton = findViewById(R.id.quizRank);
        writeButton = findViewById(R.id.quizWrite);
        infoButton = findViewById(R.id.quizInfo);
        writePointText = (TextView) findViewById(R.id.quizWriteText);
        noticeText = (TextView) findViewById(R.id.quizNotice);
        rewardBadge = (ImageView) findViewById(R.id.new_quiz_reward);

        //버튼별 동작 할당
        startButton.setOnClickListener(this);
        selectIdolLayout.setOnClickListener(this);
        rankButton.setOnClickListener(this);
        writeButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);

        // Read once here; loadIdols uses the account's most idol to decide ordering.
        account = IdolAccount.getAccount(this);

        // 선택한 아이돌 id
        selectedIdol = 0;

        loadIdols(this);
        loadRewardBadge(this);

        // The background is an animation drawable, which only plays once start() is called on it.
        startButton.setBackgroundResource(R.drawable.animation_quiz_start);
        AnimationDrawable frameAnimation = (AnimationDrawable) startButton.getBackground();
        frameAnimation.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from another screen fetches fresh limits and status.
        loadQuizStatus(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Set before the base onStop runs.
        shouldCloseOnStop = false;

        super.onStop();
    }

    /**
     * 퀴즈 메인 화면의 이벤트 핸들러
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_quiz_strat:
                // null means no status response has succeeded yet. The error dialog then closes
                // this screen.
                if(status == null) {
                    Util.showMessageDialog(IdolQuizMainActivity.this,null, getString(R.string.error_abnormal_default), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Util.closeMessageDialog();
                            finish();
                        }
                    });
                } else if(status.startsWith("X")) {
                    Util.showMessageDialog(IdolQuizMainActivity.this, null, String.format(getString(R.string.quiz_unavailable_time), inactiveBegin, inactiveEnd), new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            Util.closeMessageDialog();
                        }
                    });
                } else if(status.startsWith("F")) {
                    Util.showMessageDialog(IdolQuizMainActivity.this, null, getString(R.string.quiz_unavailable_done), new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            Util.closeMessageDialog();
                        }
                    });
                } else if (status.startsWith("")) {
                    startActivity(IdolQuizSolveActivity.createIntent(IdolQuizMainActivity.this, selectedIdol, maxItems, minItems, tryCount, maxCount));
                }
                break;
            case R.id.quizWrite:
                showWriteDialog(this);
                break;
            case R.id.quizRank:
                // Logs the tap, then opens the ranking with the loaded idols. The list may still
                // be empty if loadIdols has not finished.
                logUiEvent("button_press", "menu_quiz_ranking");
                startActivity(IdolQuizRankingActivity.createIntentWithModels(this, idolList));
                break;
            case R.id.select_idol:
                showIdolOptionDialog();
                break;
            case R.id.quizInfo:
                startActivity(IdolQuizInfoActivity.newIntent(this));
                break;
        }

    }

    public void loadQuizStatus(final Context context) {
        ApiResources.getQuizStatus(this, new RobustListener(this) {
            @Override
            public void onSuccess(JSONObject result) {
                // optString and optInt return an empty string or 0 for missing keys, so a partial
                // response still overwrites every field.
                status = result.optString("status");
                maxItems = result.optInt("quiz_maxitems");
                minItems = result.optInt("quiz_minitems");
                maxCount = result.optInt("maxcount");
                tryCount = result.optInt("trycount");
                noticeText.setText(result.optString("motd"));
                // Shows the write point as a heart sign followed by the number, e.g. quiz_point 50
                // gives ♡50.
                writePointText.setText("♡" + result.optInt("quiz_point"));
                inactiveBegin = result.optString("inactive_begin");
                inactiveEnd = result.optString("inactive_end");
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
     * Fetches all idols and builds idolList. Idols in the account's most group are held apart, the
     * rest are sorted by name, and the held idol is then put first. Without a most idol, every
     * idol is simply sorted.
     */
    public void loadIdols(final Context context) {
        ApiResources.getIdols(this, new RobustListener(this) {
            @Override
            public void onSuccess(JSONObject response) {

                Gson gson = IdolGson.createGson();

                /*
                 * 최애 그룹의 아이돌은 따로 두고 나머지는 이름순으로 정렬한 뒤
                 * 최애 그룹이 "B" 타입이 아니면 맨 앞에 추가
                 */
                if (response.optBoolean("success")) {
                    try {
                        JSONArray idols = response.getJSONArray("objects");
                        IdolModel most = null;
                        // Only the last idol whose group_id matches the most group is kept in
                        // most. Earlier matches go into the list.
                        for (int i = 0; i < idols.length(); i++) {
                            JSONObject data = idols.getJSONObject(i);
                            IdolModel idol = gson.fromJson(data.toString(), IdolModel.class);
                            idol.setLocalizedName(context);
                            if (account.getMost() != null) {
                                if (idol.getGroup_id() == account.getMost().getGroup_id()) {
                                    if (most != null) {
                                        idolList.add(most);
                                    }
                                    most = idol;

                                } else {
                                    idolList.add(idol);
                                }
                            } else {
                                // 비로그인 or most 없을 경우
                                idolList.add(idol);
                            }
                        }

                        // Uses plain String.compareTo, so the order is case-sensitive, by UTF-16
                        // code unit.
                        Collections.sort(idolList, new Comparator() {
                            public int compare(Object o1, Object o2) {
                                IdolModel p1 = (IdolModel) o1;
                                IdolModel p2 = (IdolModel) o2;
                                return p1.getName().compareTo(p2.getName());
                            }
                        });

                        // Example: with most group 5 and idols A(5), B(3), C(5) in response order,
                        // A is added to the list when C arrives, sorting gives [A, B], and C is
                        // inserted at index 0 for [C, A, B]. When the most idol's type is B, C
                        // does not enter the list at all.
                        if(account.getMost() != null) {
                            if (!account.getMost().getType().equalsIgnoreCase("B")) {
                                if(most != null) {
                                    idolList.add(0, most);
                                }
                            }
                        }

                    } catch (JSONException ignored) {
                    }
                } else {
                    String errorMsg = ErrorControl.getErrorMessage(context, response);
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
     * Opens a dimmed, cancelable prompt. Tapping its warning view closes the prompt and starts the
     * quiz write screen. Any exception from setting the background or showing the window is
     * ignored, and the tap then shows nothing.
     */
    public void showWriteDialog(final Context context) {
        writeDialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.7f;
        lp.gravity = Gravity.CENTER;
        writeDialog.getWindow().setAttributes(lp);
        writeDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        writeDialog.setContentView(R.layout.dialog_write);
        writeDialog.setCanceledOnTouchOutside(true);
        writeDialog.setCancelable(true);

        TextView yes = (TextView)writeDialog.findViewById(R.id.warning);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                writeDialog.cancel();
                startActivity(IdolQuizWriteActivity.createIntent(context));
            }
        });
        try {
            writeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            writeDialog.show();
        } catch (Exception e) {
            // pass
        }
    }

    @Override
    public void onItemClickCallback() {
        // The fragment exposes the picked idol's name and id through static getters, read here
        // after an item is chosen.
        idolNameText.setText(QuizIdolOptionDialogFragment.getSelectedIdolName());
        selectedIdol = QuizIdolOptionDialogFragment.getSelectedIdolId();
    }

    public void showIdolOptionDialog() {
        // The fragment is built from the current idolList, so it lists whatever loadIdols has
        // added by this time.
        QuizIdolOptionDialogFragment.newInstance(idolList).show(getSupportFragmentManager(), "idol_option");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reuses the my-quizzes request only for its total_count: one or more written quizzes make the
     * reward badge visible. This method only shows the badge and does not hide it.
     */
    public void loadRewardBadge(final Context context) {
        ApiResources.getMyQuizzes(this, new RobustListener(this) {
            @Override
            public void onSuccess(JSONObject result) {
                if (result.optBoolean("success")) {
                    try {
                        JSONObject meta = result.optJSONObject("meta");
                        int totalCount = meta.getInt("total_count");
                        if(totalCount > 0) {
                            rewardBadge.setVisibility(View.VISIBLE);
                        }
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
}
