/*
 * Shows the user's heart balances and a two-group history of hearts spent and earned, and lets the
 * user watch a video ad for a heart reward. Each onResume fetches the heart log after fetchDelay
 * milliseconds, rebuilds the expandable list and header figures, and saves the returned counts
 * into the account, which onAccountLoaded then writes into the header. The video button opens the
 * player with request code 900; onActivityResult either claims the reward, which sets a one-second
 * fetch delay, or sets adFinished so the next onResume skips the fetch once and a dialog explains
 * why nothing was paid. A "new_heart" local broadcast receiver, registered in onResume and removed
 * in onPause, refreshes the counts between fetches.
 */
package net.ib.mn.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.adapter.MyHeartListAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.dialog.WeakHeartHelpDialogFragment;
import net.ib.mn.model.ConfigModel;
import net.ib.mn.model.MyHeartListModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.InvertedTextProgressbar;
import net.ib.mn.utils.Util;
import net.ib.mn.utils.VideoAdManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the click listener for the video, invite, charge, banner, today, weak
 * heart and vote views, and onClick dispatches on the view id.
 */
public class MyheartActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Builds a plain explicit intent for this screen with no extras, so the screen takes no
     * arguments and loads everything itself.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MyheartActivity.class);
        return intent;
    }

    private View headerView;
    private View weakHeartButton;
    private TextView heartCountText;
    private TextView weakHeartCountText;
    private TextView everHeartCountText;
    private View myVoteButton;
    private TextView voteCountText;
    private Handler heartBoxHandler;
    private Button heartBoxButton;
    private TextView videoButtonText;
    private TextView todayEverHeartCountText;
    private InvertedTextProgressbar todayProgress;
    private View chargeButton;
    private ExpandableListView heartList;
    private View inviteButton;
    private TextView inviteTextView;
    private TextView rewardTextView;

    private ImageView bannerImage;

    /**
     * groupModels and childModels are paired by index: group 0 is the vote (spend) group and group
     * 1 the saving (earn) group. Both are cleared and refilled on every successful heart log
     * fetch.
     */
    ArrayList<MyHeartListAdapter.GroupModel> groupModels = new ArrayList<>();
    ArrayList<MyHeartListModel> heartModels = new ArrayList<>();
    ArrayList<MyHeartListModel> todayModels = new ArrayList<>();
    ArrayList<ArrayList<MyHeartListModel>> childModels = new ArrayList<>();
    /**
     * Holds the last positive "mission_heart" from the heart log. It stays 0 until such a response
     * arrives, and the today help dialog formats whatever value it holds.
     */
    private int missionHeart;
    private boolean groupClicked;
    private View videoButton;
    private VideoAdManager videoAdManager;
    /**
     * loadingTimer, loadingDotIndex and loadingText drive the animated dots on the video button
     * while an ad loads; only setLoadingState creates or cancels the timer.
     */
    private Timer loadingTimer;
    private int loadingDotIndex;
    private String loadingText;
    /**
     * Set only when the player returns RESULT_CANCELED; the next onResume sees it, clears it and
     * skips the heart log fetch for that one resume.
     */
    private boolean adFinished = false;
    /**
     * Delay in milliseconds before onResume fetches the heart log. It is 1000 after a rewarded
     * result and 0 after a cancel, and it keeps that value for every later resume until the next
     * player result changes it.
     */
    private long fetchDelay = 0L;

    private VideoAdManager.OnAdManagerListener adManagerListener = new VideoAdManager.OnAdManagerListener() {
        @Override
        public void onLoadStarted() {
            // Disables the video button for the whole load; setLoadingState(false) in onAdReady or
            // onAdFailed is what enables it again.
            setLoadingState(true);
            videoButton.setEnabled(false);
        }

        @Override
        public void onAdReady() {
            setLoadingState(false);
        }

        @Override
        public void onRewarded2() {
            // Starts loading the next ad as soon as a reward is granted, so the button can be used again
            // without waiting.
            videoAdManager.loadVideoAd();
        }

        @Override
        public void onAdFailed() {
            // Stopping the dot animation also restores the reward label and enables the button, so
            // a failed load leaves the button usable even before any retry.
            setLoadingState(false);
            // retry loading after a minute outside Korean locales
            String language = Util.getSystemLanguage(MyheartActivity.this);
            // A null language counts as non-Korean, so it also schedules the retry. The Handler
            // binds to the looper of the thread that delivers this callback, which must therefore
            // have one.
            if (language == null || !language.startsWith("ko")) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        videoAdManager.loadVideoAd();
                    }
                }, 60000L);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the views outside the list header are bound here; the header views are inflated
        // separately below and attached to the list as a header view.
        setContentView(R.layout.activity_myheart);

        heartList = (ExpandableListView) findViewById(R.id.heart_list);
        videoButton = findViewById(R.id.btn_video);
        inviteButton = findViewById(R.id.btn_invite);
        chargeButton = findViewById(R.id.btn_charge);
        inviteTextView = (TextView) findViewById(R.id.heart_invite);
        rewardTextView = (TextView) findViewById(R.id.heart_reward);
        heartBoxButton = (Button)findViewById(R.id.btn_heart_box);
        videoButtonText = (TextView)findViewById(R.id.btn_video_text);

        bannerImage = (ImageView) findViewById(R.id.banner);

        getSupportActionBar().setTitle(R.string.title_myheart);

        videoButton.setOnClickListener(this);
        inviteButton.setOnClickListener(this);
        chargeButton.setOnClickListener(this);

        // Inflates the header and binds its views only once per instance; the list header itself
        // is added just below, only when the list has none yet.
        if(headerView == null) {

            headerView = LayoutInflater.from(this).inflate(R.layout.myheart_header, null);
            weakHeartButton = headerView.findViewById(R.id.weak_heart_btn);
            heartCountText = (TextView) headerView.findViewById(R.id.heart_count);
            weakHeartCountText = (TextView) headerView.findViewById(R.id.weak_heart_count);
            everHeartCountText = (TextView) headerView.findViewById(R.id.ever_heart_count);
            View myHeartInfoButton = headerView.findViewById(R.id.myheart_btn);
            myVoteButton = headerView.findViewById(R.id.btn_myvote);
            voteCountText = (TextView) headerView.findViewById(R.id.vote_count);

            View todayBtn = headerView.findViewById(R.id.btn_today);
            todayBtn.setOnClickListener(this);
            todayEverHeartCountText = (TextView) headerView.findViewById(R.id.today_everheart_count);
            todayProgress = (InvertedTextProgressbar) headerView.findViewById(R.id.today_progress);
            // The progress bar uses a 0 to 100 scale, matching the percentage computed from
            // today's earned hearts in the heart log response.
            todayProgress.setMinProgress(0);
            todayProgress.setMaxProgress(100);
            todayProgress.getTextPaint().setColor(ContextCompat.getColor(this,
                    R.color.primary));
            todayProgress.getTextInvertedPaint().setColor(Color.WHITE);
            todayProgress.setTextSize((int)Util.convertDpToPixel(this, 8.0f));

            myHeartInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logUiEvent("button_press", "myheart_tip");
                    startActivity(HeartGuideActivity.newIntent(MyheartActivity.this));
                }
            });
            // Fills the header counts from the cached account right away, before any network fetch
            // finishes; this runs only when a user model is already loaded.
            unregisterCurrentActivity();

            weakHeartButton.setOnClickListener(this);
            myVoteButton.setOnClickListener(this);

        }

        if(heartList.getHeaderViewsCount() == 0) {
            heartList.addHeaderView(headerView);
        }

        // set short description
        if(Util.getPreferenceBool(this, "burning_time", false)) {
            inviteTextView.setText(R.string.desc_reward_invite_burning);
        } else {
            inviteTextView.setText(R.string.desc_reward_invite);
        }

        rewardTextView.setText("");
        // When the configured invite reward is positive, the invite text is replaced by the
        // formatted reward amount; otherwise the invite text view is hidden.
        if (ConfigModel.getInstance(this).recommendHeart > 0) {
            inviteTextView.setText(String.format(getString(R.string.btn_invite_friends_kakao_reward),
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(ConfigModel.getInstance(this).recommendHeart)));
            inviteTextView.setVisibility(View.VISIBLE);
        } else {
            inviteTextView.setVisibility(View.GONE);
        }

        rewardTextView.setText(String.format(getString(R.string.nas_heart_format),
                ConfigModel.getInstance(this).nasHeart));
        // The video heart amount is concatenated into a string so that it fills a string
        // placeholder in the format resource.
        videoButtonText.setText(String.format(getString(R.string.desc_reward_video), "" + ConfigModel.getInstance(this).video_heart));

        bannerImage.setOnClickListener(this);
        bannerImage.setVisibility(View.GONE);

        // Run last so the video button starts enabled and shows the reward label; it needs
        // videoButton and videoButtonText already bound above.
        setLoadingState(false);
    }

    private void setLoadingState(boolean loading) {
        // Any running animation is cancelled first, so repeated calls never leave two timers
        // updating the same text.
        if (loadingTimer != null) {
            loadingTimer.cancel();
            loadingTimer.purge();
            loadingTimer = null;
        }
        if (loading) {
            loadingDotIndex = 0;
            // Strips trailing ASCII dots and the single ellipsis character from the label so the
            // animation can add its own dots.
            loadingText = getString(R.string.loading).replace("...", "").replace("…", "");
            loadingTimer = new Timer();
            loadingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on a background thread, so each tick is posted to the main
                    // looper, since views may only be changed on the main thread.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // The index cycles 1, 2, 0, which gives two dots plus two spaces, then
                            // three dots plus one space, then one dot plus three spaces. The
                            // suffix is always four characters, so the label width stays fixed.
                            // The first tick comes after 100 ms and later ones every 500 ms.
                            loadingDotIndex = (loadingDotIndex + 1) % 3;
                            videoButtonText.setText(loadingText
                                    + "...".substring(2 - loadingDotIndex)
                                    + "   ".substring(loadingDotIndex));
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            }, 100, 500);
        }
        else {
            // Restores the reward label from the current config value and enables the button, so
            // any end of loading, whether ready or failed, makes the button clickable again.
            videoButtonText.setText(String.format(getString(R.string.desc_reward_video), "" + ConfigModel.getInstance(MyheartActivity.this).video_heart));
            videoButton.setEnabled(true);
        }
    }

    private void unregisterCurrentActivity() {
        // Calls onAccountLoaded only when the account has a user model, because onAccountLoaded
        // reads the strong and weak heart counts from that model without a null check.
        IdolAccount account = IdolAccount.getAccount(this);
        if(account.getUserModel() != null) {
            onAccountLoaded(account);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listen heart update event
        IdolAccount account = IdolAccount.getAccount(this);
        if(account != null) {
            // Registration happens before the early return below, so the receiver is registered on
            // every resume and matches the unregister in onPause.
            LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(heartReceiver, new IntentFilter("new_heart"));
        }

        // skip getHeartLog() once if video is finished.
        if (adFinished) {
            adFinished = false;
            return;
        }

        // The fetch waits fetchDelay. After a rewarded ad that is one second, which lets the
        // reward claim already sent from onActivityResult go ahead of this log request.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                ApiResources.getHeartLog(MyheartActivity.this, new RobustListener(MyheartActivity.this) {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                        boolean success = jsonObject.optBoolean("success");
                        if(success) {

                            // update nas and video amount
                            if (jsonObject.has("nas_heart")) {
                                // Stores the server amounts into the shared config singleton so
                                // that the labels set below, and later screens, show the fresh
                                // values.
                                ConfigModel.getInstance(MyheartActivity.this).nasHeart = jsonObject.optInt("nas_heart");
                            }
                            if (jsonObject.has("video_heart")) {
                                ConfigModel.getInstance(MyheartActivity.this).video_heart = jsonObject.optInt("video_heart");
                            }

                            ArrayList<MyHeartListModel> spendList = new ArrayList<MyHeartListModel>() ;
                            ArrayList<MyHeartListModel> earnList = new ArrayList<MyHeartListModel>() ;

                            // All four lists are emptied before parsing, so the list shows only
                            // this response. If parsing throws below, the lists stay partly filled
                            // and no new adapter is set.
                            groupModels.clear();
                            childModels.clear();
                            heartModels.clear();
                            todayModels.clear();

                            String guide = jsonObject.optString("guide");

                            try{
                                Gson gson = IdolGson.createGson();
                                JSONArray spend = jsonObject.getJSONArray("spend");
                                for(int i = 0 ; i < spend.length() ; i++){
                                    MyHeartListModel model = gson.fromJson(spend.getJSONObject(i).toString(),
                                            MyHeartListModel.class);
                                    spendList.add(model);
                                }

                                // Spend goes in first and earn second, which must match the order
                                // of the two groups added below; the group click logging also
                                // treats position 0 as usage.
                                childModels.add(spendList);

                                JSONArray earn = jsonObject.getJSONArray("earn");
                                for(int i = 0 ; i < earn.length() ; i++){
                                    MyHeartListModel model = gson.fromJson(earn.getJSONObject(i).toString(),
                                            MyHeartListModel.class);
                                    earnList.add(model);
                                }

                                childModels.add(earnList);

                                groupModels.add(new MyHeartListAdapter.GroupModel(getString(R.string.lable_heart_vote),
                                        null, R.drawable.icon_vote));
                                groupModels.add(new MyHeartListAdapter.GroupModel(getString(R.string.lable_heart_save),
                                        null, R.drawable.icon_saving));

                                MyHeartListAdapter adapter = new MyHeartListAdapter(MyheartActivity.this, R.layout.myheart_list_group_item, R.layout.myheart_list_child_item, groupModels, childModels);
                                heartList.setAdapter(adapter);
                                heartList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                                    @Override
                                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                                        heartBoxButton.setVisibility(View.GONE);
                                        bannerImage.setVisibility(View.GONE);
                                        logUiEvent("button_press", groupPosition == 0 ? "myheart_usage" : "myheart_get");
                                        groupClicked = true;
                                        // Returning false keeps the default expand and collapse
                                        // behaviour; tapping a group also hides the heart box
                                        // button and the banner.
                                        return false;
                                    }
                                });
                                heartList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                                    @Override
                                    public void onGroupExpand(int groupPosition) {
                                        // Selecting the expanded group scrolls it to the top of
                                        // the list so its children come into view below the
                                        // header.
                                        heartList.setSelectedGroup(groupPosition);
                                    }
                                });

                            }catch (JSONException je){
                                je.printStackTrace();
                            }

                            // The server value takes over from the config value used in onCreate,
                            // with the same show or hide rule.
                            if (jsonObject.optInt("recommend_heart") > 0) {
                                inviteTextView.setText(String.format(getString(R.string.btn_invite_friends_kakao_reward),
                                        NumberFormat.getNumberInstance(Locale.getDefault()).format(jsonObject.optInt("recommend_heart"))));
                                inviteTextView.setVisibility(View.VISIBLE);
                            } else {
                                inviteTextView.setVisibility(View.GONE);
                            }

                            rewardTextView.setText(String.format(getString(R.string.nas_heart_format),
                                    ConfigModel.getInstance(MyheartActivity.this).nasHeart));
                            videoButtonText.setText(String.format(getString(R.string.desc_reward_video), "" + ConfigModel.getInstance(MyheartActivity.this).video_heart));

                            // show heart count
                            IdolAccount account = IdolAccount.getAccount(MyheartActivity.this);
                            // Saves the heart counts from this response into the account and
                            // persists it, then refreshes the header through the cached account.
                            account.setUserHearts(jsonObject);
                            account.saveAccount(MyheartActivity.this);

                            unregisterCurrentActivity();

                            // A mission section appears only when mission_heart is positive, which
                            // also keeps the percentage below from dividing by zero.
                            if(jsonObject.optInt("mission_heart") > 0) {
                                missionHeart = jsonObject.optInt("mission_heart");
                                int todayEarn = jsonObject.optInt("today_earn");
                                String missionHeartString = String.format(getString(R.string.heart_count_format), NumberFormat.getNumberInstance(Locale.getDefault()).format(todayEarn));
                                todayEverHeartCountText.setText(missionHeartString);
                                // Integer percentage capped at 100. For example, 30 earned of a 40
                                // mission gives 3000 / 40 = 75, shown as "75%"; 50 of 40 gives
                                // 125, capped to 100. Division truncates, so 1 of 3 shows 33.
                                int todayProgressVal = Math.min(100,  todayEarn * 100 / missionHeart);
                                todayProgress.setProgress(todayProgressVal);
                                todayProgress.setText(todayProgressVal + "%");
                                todayProgress.animateProgress(300);

                                // Set this flag for main dialog
                                Util.setPreference(MyheartActivity.this, "mission_completed",
                                        todayEarn >= missionHeart);

                            } else {
                                Util.setPreference(MyheartActivity.this, "mission_completed", false);
                                // Without a mission the whole today section of the header is
                                // hidden; nothing here makes it visible again for this instance.
                                headerView.findViewById(R.id.myheart_today).setVisibility(View.GONE);
                            }

                        } else {
                            // Server-side failures show the error message from the response;
                            // transport errors are handled by the error listener below.
                            String message = ErrorControl.getErrorMessage(MyheartActivity.this, jsonObject);
                            Toast.makeText(MyheartActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new RobustErrorListener(MyheartActivity.this) {
                    @Override
                    public void onErrorResponse(VolleyError error, String msg) {
                        Toast.makeText(MyheartActivity.this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                        // This can be check exception on dev
                        if (Util.isDebugMode()) {
                            showAlert(msg);
                        }
                    }
                });
            }
        }, fetchDelay);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // return here if ad is finished, nothing to do
        if (adFinished) {
            return;
        }
    }

    @Override
    protected void onAccountLoaded(IdolAccount account) {
        super.onAccountLoaded(account);
        // The local variable names and the text views they fill are crossed: weakHeartCountText
        // ends up showing getWeakHeart and everHeartCountText shows getStrongHeart. Go by the
        // getters when changing this.
        String heartCount = NumberFormat.getNumberInstance(Locale.getDefault()).format(account.getHeartCount());
        String weakHeartCount = NumberFormat.getNumberInstance(Locale.getDefault()).format(
                account.getUserModel().getStrongHeart());
        String everHeartCount = NumberFormat.getNumberInstance(Locale.getDefault()).format(
                account.getUserModel().getWeakHeart());

        heartCountText.setText(String.format(getString(R.string.heart_count_format), heartCount));
        weakHeartCountText.setText(String.format(getString(R.string.heart_count_format), everHeartCount));
        everHeartCountText.setText(String.format(getString(R.string.heart_count_format), weakHeartCount));

        // The vote count comes from getLevelHeart on the account and uses the same heart count
        // format as the other figures.
        String voteCount = NumberFormat.getNumberInstance(Locale.getDefault()).format(
                account.getLevelHeart());
        voteCountText.setText(String.format(getString(R.string.heart_count_format), voteCount));

    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.banner:{
                // The banner opens the same player under request 900 as the video button, so its
                // result goes through the same reward handling.
                startActivityForResult(new Intent(this, MezzoPlayerActivity.class), 900);
                break;
            }
            case R.id.btn_charge: {
                logUiEvent("button_press", "myheart_heartshop");
                startActivity(HeartPlusActivity.newIntent(MyheartActivity.this));
                break;
            }


            case R.id.btn_heart_box:
                heartBoxButton.setVisibility(View.GONE);
                heartBoxHandler.sendEmptyMessageDelayed(0,1000);
                break;
            case R.id.btn_invite:
                logUiEvent("button_press", "myheart_invite");
                Util.inviteFriends(this);
                break;

            case R.id.btn_myvote:
                logUiEvent("button_press", "myheart_level");
                startActivity(new Intent(this, VotingGuideActivity.class));
                break;

            case R.id.weak_heart_btn: {
                logUiEvent("button_press", "myheart_dailyheart");
                // The help dialog appears only when the config has a phrase to show; with a null
                // phrase the tap is just logged.
                if(ConfigModel.getInstance(this).expireHeartPhrase != null) {
                    WeakHeartHelpDialogFragment.newInstance(ConfigModel.getInstance(this).expireHeartPhrase)
                            .show(getSupportFragmentManager(), "weakheart");
                }

                break;
            }
            case R.id.btn_today: {
                // Uses missionHeart as last stored from the heart log, so before any positive
                // mission the dialog shows 0.
                String missionHeartString = NumberFormat.getNumberInstance(Locale.getDefault()).format(missionHeart);
                String message = String.format(getString(R.string.myheart_today_earn_help), missionHeartString);
                Util.showTitledDialog(this, getString(R.string.myheart_today_earn), message, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.closeDialog();
                    }
                });
                break;
            }
            case R.id.btn_video: {
                logUiEvent("button_press", "myheart_videoad");
                // prevent multi click
                v.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 1000);
                startActivityForResult(new Intent(MyheartActivity.this, MezzoPlayerActivity.class), 900);
                break;
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 10 refetches the user info and refreshes the header on success. A failure is
        // ignored, leaving the old counts. Only this branch forwards the result to super.
        if(requestCode == 10) {
            final IdolAccount account = IdolAccount.getAccount(this);
            account.fetchUserInfo(this, new IdolAccount.FetchUserInfoListener() {
                @Override
                public void onSuccess() {
                    onAccountLoaded(account);
                }

                @Override
                public void onFailure(VolleyError error, String msg) {

                }
            });
            super.onActivityResult(requestCode, resultCode, data);

        } else if (requestCode == 900) {
            // The indicator is shown for every result of request 900, including result codes that
            // no case below handles.
            Util.showIndicator(this);
            switch (resultCode) {
                // RESULT_OK here means that the mezzo ad was watched. 400 means an admob ad was
                // watched. Both claim a reward under that network's name.
                case RESULT_OK: {
                    // A rewarded result clears adFinished so the next onResume fetches the log,
                    // delayed one second to follow the claim.
                    adFinished = false;
                    fetchDelay = 1000L;
                    // claim reward
                    claimVideoReward("mezzo");
                    break;
                }
                // 400 is a custom result code from the player, distinct from RESULT_OK, and it
                // claims the reward under a different network name.
                case 400: {
                    adFinished = false;
                    fetchDelay = 1000L;
                    // claim reward
                    claimVideoReward("admob");
                    break;
                }
                // On RESULT_CANCELED no reward is claimed, and the detail code in the "result_code"
                // extra selects which message dialog is shown.
                case RESULT_CANCELED: {
                    // No reward is claimed. The next onResume skips the log fetch, and fetchDelay
                    // goes back to 0 for later resumes. The static BaseActivity.shouldCloseOnStop
                    // flag is also cleared here.
                    adFinished = true;
                    fetchDelay = 0L;
                    BaseActivity.shouldCloseOnStop = false;
                    // mezzo result
                    if (data != null) {
                        // A missing "result_code" extra defaults to -1, which falls into the
                        // default case and shows the cancelled message. A missing "adType"
                        // defaults to -1.
                        int resultCode2 = data.getIntExtra("result_code", -1);
                        final int adType = data.getIntExtra("adType", -1);

                        switch (resultCode2) {
                            case 100: {
                                // Every dialog here is posted 300 ms later instead of shown at
                                // once, so it appears after the returning activity has resumed.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Util.showDialog(MyheartActivity.this, null, getString(R.string.video_ad_unable), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Util.closeDialog();
                                            }
                                        }, true);
                                    }
                                }, 300);
                                break;
                            }
                            case 200: {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Util.showDialog(MyheartActivity.this, null, getString(R.string.video_ad_failed), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Util.closeDialog();
                                            }
                                        }, true);
                                    }
                                }, 300);
                                break;
                            }
                            case 1000: {
                                // The shown code is adType plus 1000. For example, adType 2 gives
                                // "ErrorCode=1002" and the -1 default gives "ErrorCode=999",
                                // followed by a newline and the failure message.
                                final String errorCode = "ErrorCode=" + (adType + 1000) + "\n";
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        String msg = errorCode + getString(R.string.ad_show_fail);
                                        Util.showDialog(MyheartActivity.this, null, msg, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Util.closeDialog();
                                            }
                                        }, true);
                                    }
                                }, 300);
                                break;
                            }
                            default: {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Util.showDialog(MyheartActivity.this, null, getString(R.string.video_ad_cancelled), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Util.closeDialog();
                                            }
                                        }, true);
                                    }
                                }, 300);
                                break;
                            }
                        }
                    } else {
                        // Without any result data, the cancel is treated like the default case and
                        // the cancelled message is shown.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Util.showDialog(MyheartActivity.this, null, getString(R.string.video_ad_cancelled), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Util.closeDialog();
                                    }
                                }, true);
                            }
                        }, 300);
                    }
                    break;
                }
            }
        }
    }

    private void claimVideoReward(final String adType) {

        if (this != null) {
            Util.showProgress(this);
        }

        // On success a dialog confirms the reward and the "heart_box_viewable" preference is set
        // true. On a server failure its error message is shown in a dialog. Both paths close the
        // progress view.
        RobustListener listener = new RobustListener(this) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // Clears the static BaseActivity.shouldCloseOnStop flag on any server reply,
                // whether the claim succeeded or not.
                BaseActivity.shouldCloseOnStop = false;
                boolean success = jsonObject.optBoolean("success");
                if (!success) {
                    String message = ErrorControl.getErrorMessage(MyheartActivity.this, jsonObject);
                    Util.showDialog(MyheartActivity.this, null, message, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Util.closeDialog();
                        }
                    }, true);
                    Util.closeProgress();
                } else {
                    Util.showDialog(MyheartActivity.this, null, getString(R.string.video_ad_success), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Util.closeDialog();
                        }
                    }, true);
                    Util.closeProgress();
                    Util.setPreference(MyheartActivity.this, "heart_box_viewable", true);
                }
            }
        };

        RobustErrorListener errorListener = new RobustErrorListener(this) {
            @Override
            public void onErrorResponse(VolleyError error, String message) {
                // A transport failure only shows a toast and closes the progress view, so the
                // reward stays unclaimed and no retry is made here.
                Toast.makeText(MyheartActivity.this, R.string.desc_failed_to_connect_internet, Toast.LENGTH_SHORT).show();
                Util.closeProgress();
            }
        };

        Util.showIndicator(this);
        // Sends the network name given by onActivityResult as the reward's ad type; the listeners
        // above handle the reply.
        ApiResources.giveRewardHeart(this, adType, listener, errorListener);

    }

    // refreshes heart counts on "new_heart" broadcasts
    private BroadcastReceiver heartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final IdolAccount account = IdolAccount.getAccount(context);
            if (account == null) {
                return;
            }

            // Refetches the user info on each broadcast and writes the new counts into the header;
            // a failed fetch leaves the current figures in place.
            account.fetchUserInfo(context, new IdolAccount.FetchUserInfoListener() {
                @Override
                public void onSuccess() {
                    onAccountLoaded(account);
                }

                @Override
                public void onFailure(VolleyError error, String msg) {

                }
            });
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // unregister heart event receiver
        IdolAccount account = IdolAccount.getAccount(this);
        if(account != null) {
            // Removes the receiver registered in onResume, under the same non-null account check,
            // so broadcasts are received only while the screen is in the foreground.
            LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(heartReceiver);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request code 0 is treated as the phone state permission request; success needs exactly
        // one result, and it must be granted. Other codes go to the base class.
        if(requestCode == 0) {
            Util.log("Received response for read phone state permission request.");
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(MyheartActivity.this, getString(R.string.msg_heart_box_event_ok), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MyheartActivity.this, getString(R.string.msg_heart_box_event_fail), Toast.LENGTH_SHORT).show();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

}
