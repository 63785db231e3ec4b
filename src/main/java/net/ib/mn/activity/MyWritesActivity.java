/*
 * Shows the signed-in user's own articles and the articles they replied to, as two tabs, and
 * handles every action on those articles. Each tab has its own ListView, ArticleAdapter and empty
 * view. The tab buttons switch which frame is visible and which adapter currentAdapter points to,
 * and dialog and activity results use that adapter to find articles by position. Videos play
 * automatically: scroll callbacks and tab switches call playVisibleVideo for each visible row.
 * That method attaches the adapter's player to a PlayerView that sits fully inside the list and
 * records it for the "video_ready" receiver. The receiver is registered in onResume and removed in
 * onPause.
 */
package net.ib.mn.activity;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.idol.app.IdolApplication;
import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.adapter.ArticleAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.dialog.ArticleRemoveDialogFragment;
import net.ib.mn.dialog.BaseDialogFragment;
import net.ib.mn.dialog.ProfileDialogFragment;
import net.ib.mn.dialog.ReportDialogFragment;
import net.ib.mn.dialog.VoteDialogFragment;
import net.ib.mn.model.ArticleModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.Const;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles tab clicks, scrolling and long clicks on both lists, the adapters' article
 * and link callbacks, and results from the dialog fragments it shows.
 */
public class MyWritesActivity extends BaseActivity implements View.OnClickListener,
        AbsListView.OnScrollListener,
        AdapterView.OnItemLongClickListener,
        ArticleAdapter.OnArticleClickListener,
        ArticleAdapter.OnArticleLinkClickListener,
        BaseDialogFragment.DialogResultHandler

{

    private RelativeLayout writeFrame;
    private RelativeLayout replyFrame;
    private Button replyTabButton;
    private Button writeTabButton;
    /**
     * Holds the tab button currently marked selected, so a tab switch can clear its selected state
     * before marking the new one.
     */
    private Button selectedTab;

    private ListView writeList;
    private ListView replyList;
    private View writeEmpty;
    private View replyEmpty;
    /**
     * 0 while the articles tab is shown and 1 while the replies tab is shown; a removal result
     * uses it to choose which list to reload.
     */
    private int currentTab;
    /**
     * Points at writeAdapter or replyAdapter to match the visible tab; positions returned by the
     * vote and report dialogs index into it.
     */
    private ArticleAdapter currentAdapter;
    private ArticleAdapter writeAdapter;
    private ArticleAdapter replyAdapter;
    /**
     * Builds the explicit intent that opens this screen; no extras are needed.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, MyWritesActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mywrites);
        replyFrame = (RelativeLayout) findViewById(R.id.reply_frame);
        writeFrame = (RelativeLayout) findViewById(R.id.write_frame);
        replyList = (ListView) findViewById(R.id.list_reply);
        writeList = (ListView) findViewById(R.id.list_write);
        replyEmpty = findViewById(R.id.reply_empty);
        writeEmpty = findViewById(R.id.write_empty);

        writeTabButton = (Button) findViewById(R.id.tabbtn_write);
        replyTabButton = (Button) findViewById(R.id.tabbtn_reply);

        getSupportActionBar().setTitle(R.string.my_action);
        ImageLoader imageLoader = IdolApplication.getInstance(this).getGlobalImageLoader();
        // The screen starts on the articles tab, so the state set here must agree with the frames
        // as laid out.
        currentTab = 0;
        selectedTab = writeTabButton;
        selectedTab.setSelected(true);
        replyTabButton.setOnClickListener(this);
        writeTabButton.setOnClickListener(this);
        writeList.setOnItemLongClickListener(this);
        replyList.setOnItemLongClickListener(this);
        // Both adapters share one image loader, use the same row layout and report clicks and link
        // taps back to this activity.
        writeAdapter = new ArticleAdapter(this, imageLoader, R.layout.community_item, this, this);
        replyAdapter = new ArticleAdapter(this, imageLoader, R.layout.community_item, this, this);
        currentAdapter = writeAdapter;
        writeList.setAdapter(writeAdapter);
        replyList.setAdapter(replyAdapter);
        writeList.setOnScrollListener(this);
        replyList.setOnScrollListener(this);
        // Both lists are requested at creation; each success handler clears its adapter first, so
        // later reloads replace rows instead of appending them.
        unregisterCurrentActivity();
        loadReplies();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Release the players of both adapters
        writeAdapter.releasePlayer();
        replyAdapter.releasePlayer();
    }

    @Override
    protected void onPause() {
        // Unregisters the receiver registered in onResume, so it gets no callbacks while the
        // screen is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(visibilityReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // When getAccountIsAvailable returns null and a stored account exists, user and friend
        // info are fetched again with no result listener.
        if(IdolAccount.getAccountIsAvailable()==null){
            IdolAccount account = IdolAccount.getAccount(this);
            if(account!=null) {
                account.fetchUserInfo(this, null);
                account.fetchFriendsInfo(this, null);
            }
        }
        // Handle playing media
        LocalBroadcastManager.getInstance(this).registerReceiver(visibilityReceiver,
                new IntentFilter("video_ready"));
        // Passing -1 makes onScrollStateChanged check each visible row at once, so a fully visible
        // video starts again after the screen returns.
        onScrollStateChanged(writeList, -1);
        onScrollStateChanged(replyList, -1);

        super.onResume();
    }

    /**
     * Requests the user's own articles through getMyArticles and fills writeAdapter with them; the
     * edit and removal results call it to refresh the articles tab.
     */
    protected void unregisterCurrentActivity() {
        RobustListener listener = new RobustListener(this) {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.optBoolean("success")) {
                    ArticleAdapter adapter = writeAdapter;
                    // Clearing before parsing means a reload replaces the list; if parsing throws,
                    // the adapter stays empty.
                    adapter.clear();
                    ArrayList<ArticleModel> articles = new ArrayList<ArticleModel>();
                    Gson gson = IdolGson.createGson(true);
                    try {
                        JSONArray results = response.getJSONArray("objects");
                        for (int i = 0; i < results.length(); i++) {
                            ArticleModel item = gson.fromJson(
                                    results.getJSONObject(i).toString(),
                                    ArticleModel.class);
                            articles.add(item);
                        }
                        // With zero articles the empty view replaces the list.
                        if (articles.size() <= 0) {
                            writeEmpty.setVisibility(View.VISIBLE);
                            writeList.setVisibility(View.GONE);
                        }
                        // The server order is reversed before display; for example objects A, B, C
                        // appear as C, B, A.
                        Collections.reverse(articles);
                        adapter.addAll(articles);
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                    }
                } else {
                    // When the response reports no success, the server's error message is shown as
                    // a toast and the adapter is left unchanged.
                    String msg = ErrorControl.getErrorMessage(MyWritesActivity.this, response);
                    Toast.makeText(MyWritesActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Network failures show a generic toast; in debug mode the raw error text is also shown in
        // an alert.
        RobustErrorListener errorListener = new RobustErrorListener(this) {
            @Override
            public void onErrorResponse(VolleyError e, String errorText) {
                Toast.makeText(MyWritesActivity.this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                if (Util.isDebugMode()) {
                    showAlert(errorText);
                }
            }
        };

        ApiResources.getMyArticles(this, listener, errorListener);
    }

    /**
     * Requests the articles the user replied to through getMyReplies. Unlike the articles tab,
     * items are added one by one in server order with no reversal.
     */
    protected void loadReplies() {
        RobustListener listener = new RobustListener(this) {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.optBoolean("success")) {
                    ArticleAdapter adapter = replyAdapter;
                    adapter.clear();
                    Gson gson = IdolGson.createGson(true);
                    try {
                        JSONArray results = response.getJSONArray("objects");
                        for (int i = 0; i < results.length(); i++) {
                            ArticleModel item = gson.fromJson(
                                    results.getJSONObject(i).toString(),
                                    ArticleModel.class);
                            adapter.add(item);
                        }
                        // An empty result array swaps the list for the replies empty view.
                        if (results.length() <= 0) {
                            replyEmpty.setVisibility(View.VISIBLE);
                            replyList.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                    }
                } else {
                    String msg = ErrorControl.getErrorMessage(MyWritesActivity.this, response);
                    Toast.makeText(MyWritesActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        };

        RobustErrorListener errorListener = new RobustErrorListener(this) {
            @Override
            public void onErrorResponse(VolleyError e, String errorText) {
                Toast.makeText(MyWritesActivity.this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                if (Util.isDebugMode()) {
                    showAlert(errorText);
                }
            }
        };
        ApiResources.getMyReplies(this, listener, errorListener);

    }

    @Override
    public void onArticleClicked(ArticleModel articleModel, View view, int position) {
        // The tapped child view's id selects the action for the article at this adapter position.
        switch (view.getId()) {
            case R.id.photo:
            case R.id.name:
                logUiEvent("button_press", "community_profile");
                // Opens the author's profile dialog with the article's user and the resource URI
                // of its idol.
                ProfileDialogFragment.newInstance(articleModel.getUser(), articleModel.getIdol().getResourceUri()).
                        show(getSupportFragmentManager(), "profile");

                break;
            case R.id.btn_edit:
                logUiEvent("button_press", "community_edit");

                try {
                    Intent i = WriteArticleActivity.createIntent(MyWritesActivity.this, articleModel.getIdol());
                    i.putExtra("extra_article", articleModel);
                    // Request code 15 makes onActivityResult reload the current tab when the
                    // editor returns RESULT_OK; any exception while building the intent is only
                    // printed.
                    startActivityForResult(i, 15);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_remove:
                logUiEvent("button_press", "community_delete");
                // The position travels with the removal dialog, which reports back through
                // onDialogResult with request code 14.
                ArticleRemoveDialogFragment dialogFragment = ArticleRemoveDialogFragment.newInstance(articleModel, position);
                dialogFragment.setRequestCode(14);
                dialogFragment.show(getSupportFragmentManager(), "remove");
                break;
            case R.id.btn_report:
                logUiEvent("button_press", "community_report");
                IdolAccount account = IdolAccount.getAccount(this);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                // Reported articles are kept per account under the email plus "_did_report". If
                // this article's resource URI is already there, a toast is shown and no report
                // dialog opens.
                Set<String> articles = preferences.getStringSet(account.getEmail() + "_did_report", new HashSet<String>());
                if (articles.contains(articleModel.getResourceUri())) {
                    Toast.makeText(this, R.string.failed_to_report__already_reported, Toast.LENGTH_SHORT).show();
                    return;
                }

                ReportDialogFragment reportDialogFragment = ReportDialogFragment.newInstance(articleModel, position);
                reportDialogFragment.setRequestCode(12);
                reportDialogFragment.show(getSupportFragmentManager(), "report");
                break;

            case R.id.footer_comment:
                logUiEvent("button_press", "community_comment");
                // Request code 13 makes onActivityResult reload the current tab after the comment
                // screen returns RESULT_OK.
                startActivityForResult(CommentActivity.createIntent(this, articleModel, position), 13);
                break;
            case R.id.footer_share:
                // Share the link of the article
                String shareUrl = "https://www.fanapp.example/articles/" + articleModel.getId();
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");

                share.putExtra(android.content.Intent.EXTRA_TEXT, shareUrl);
                logUiEvent("button_press", "community_share");
                startActivity(Intent.createChooser(share, getResources().getString(R.string.title_share)));
                break;

            case R.id.ll_preview_info:
                // An empty id means the link is not a YouTube link, so it is opened with
                // ACTION_VIEW instead.
                String videoId = Util.getYoutubeVideoId(articleModel.getLinkUrl());
                if (!videoId.equals("")) {
                    Intent intent = YouTubeStandalonePlayer.createVideoIntent(
                            this, Const.mapsApiKey, videoId, 0, true, false);
                    if (intent != null) {
                        // If no installed activity can handle the standalone player intent, the
                        // SERVICE_MISSING dialog is shown instead.
                        if (canResolve(intent)) {
                            startActivityForResult(intent, 1);
                        } else {
                            YouTubeInitializationResult.SERVICE_MISSING
                                    .getErrorDialog(this, 2).show();
                        }
                    }
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(articleModel.getLinkUrl())));
                }

                break;

            case R.id.footer_heart:
                // The progress shown before getVoteInfo is closed first in both the success and
                // the error listener.
                RobustListener listener = new RobustListener(this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Util.closeProgress();

                        if (response.optBoolean("success")) {
                            int gcode = response.optInt("gcode");
                            // When "active" is not "Y", voting is outside its allowed window, and
                            // the formatted begin and end times are shown in a one-button dialog.
                            if (response.optString("active").equals("Y")) {

                                // With no hearts left the user is offered the HeartPlus screen;
                                // the second button only closes the dialog.
                                if (response.optInt("total_heart") == 0) {
                                    Util.showTwoButtonDialog(MyWritesActivity.this, null, getString(R.string.msg_go_to_add_heart), new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            Util.closeDialog();

                                            startActivity(HeartPlusActivity.newIntent(MyWritesActivity.this));
                                        }
                                    }, new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            Util.closeDialog();
                                        }
                                    });

                                } else {
                                    // A "vote_able" of "Y" in any letter case opens the vote
                                    // dialog with the position and the two heart counts from the
                                    // response.
                                    if (response.optString("vote_able").equalsIgnoreCase("Y")) {

                                        showVoteDialog(
                                                articleModel,
                                                position,
                                                response.optInt("total_heart"),
                                                response.optInt("free_heart")
                                        );

                                    } else {

                                        // When voting is not allowed, a gcode of 1 selects the
                                        // active-time-over message; any other code shows the
                                        // generic not-able-to-vote message.
                                        if (gcode == 1) {
                                            Toast.makeText(MyWritesActivity.this,
                                                    getString(R.string.response_users_is_active_time_over),
                                                    Toast.LENGTH_SHORT
                                            ).show();

                                        } else {
                                            Toast.makeText(MyWritesActivity.this,
                                                    getString(R.string.msg_not_able_vote),
                                                    Toast.LENGTH_SHORT
                                            ).show();
                                        }
                                    }
                                }
                            } else {
                                String begin = Util.formatTime(response.optString("begin"));
                                String end = Util.formatTime(response.optString("end"));
                                String msg = String.format(getString(R.string.msg_unable_use_vote), begin, end);
                                Util.showOneButtonDialog(MyWritesActivity.this, null, msg, new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        Util.closeDialog();
                                    }
                                });
                            }

                        } else {
                            String msg = ErrorControl.getErrorMessage(
                                    MyWritesActivity.this, response);
                            Toast.makeText(MyWritesActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                RobustErrorListener errorListener = new RobustErrorListener(this) {

                    @Override
                    public void onErrorResponse(VolleyError error, String errorText) {
                        Util.closeProgress();
                        Toast.makeText(MyWritesActivity.this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                        if (Util.isDebugMode()) {
                            showAlert(errorText);
                        }
                    }
                };
                // getVoteInfo declares JSONException; if it is thrown, the exception is only
                // printed.
                try {
                    Util.showProgress(this);
                    ApiResources.getVoteInfo(this, listener, errorListener);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.attach_photo:
            // Both the photo and the attach button open the wide photo screen for the article.
            case R.id.attach_button:
                logUiEvent("button_press", "community_widephoto");
                startActivity(WidePhotoActivity.createIntent(MyWritesActivity.this, articleModel));
                break;
        }
    }

    /**
     * Passes its four arguments unchanged, in order, to VoteDialogFragment and tags the dialog
     * with request code 10 for onDialogResult.
     */
    private void showVoteDialog(ArticleModel articleModel, int table, int position, int heart) {
        VoteDialogFragment dialog = VoteDialogFragment.newInstance(articleModel, table, position, heart);
        dialog.setRequestCode(10);
        dialog.show(getSupportFragmentManager(), "vote");
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Intent data) {
        // A result code of 1 marks a confirmed dialog. For a vote, the returned heart count is
        // added to the article; for example 20 hearts plus 5 gives 25.
        if(requestCode==10&&resultCode==1){
            int position = data.getIntExtra("article_position", -1);
            int heart = data.getIntExtra("heart", 0);
            // A missing position extra defaults to -1, so no article is changed.
            if (position >= 0) {
                ArticleModel article = currentAdapter.getItem(position);
                article.setHeart(article.getHeart() + heart);
                currentAdapter.notifyDataSetChanged();
            }
        }
        // A confirmed report bumps the shown report count and stores the article's resource URI,
        // so the report button refuses it next time.
        if(requestCode==12&&resultCode==1){
            int position = data.getIntExtra("article_position", -1);
            if (position >= 0) {
                ArticleModel article = currentAdapter.getItem(position);
                article.setReportCount(article.getReportCount() + 1);
                currentAdapter.notifyDataSetChanged();
                IdolAccount account = IdolAccount.getAccount(this);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = preferences.edit();
                // Copy the stored set, it must not be modified in place
                Set<String> articles = new HashSet<String>(preferences.getStringSet(account.getEmail() + "_did_report", new HashSet<String>()));
                articles.add(article.getResourceUri());
                editor.putStringSet(account.getEmail() + "_did_report", articles).commit();
            }
        }
        // After a removal, whichever tab is current is loaded again from the server instead of
        // removing the row locally.
        if(requestCode==14&&resultCode==1){
            if(currentTab ==0) {
                unregisterCurrentActivity();
            }else{
                loadReplies();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Edit (15) and comment (13) results reload the list that currentAdapter points to, then
        // return without checking the other codes.
        if (requestCode == 15 && resultCode == RESULT_OK) {
            if (currentAdapter == writeAdapter) {
                unregisterCurrentActivity();
            } else {
                loadReplies();
            }

            return;
        }

        if (requestCode == 13 && resultCode == RESULT_OK) {
            if (currentAdapter == writeAdapter) {
                unregisterCurrentActivity();
            } else {
                loadReplies();
            }
            return;
        }

        // Request code 1 is the YouTube player. On failure, a user-recoverable cause shows its own
        // dialog and any other cause shows a long toast with the reason.
        if (requestCode == 1) {
            if (resultCode != RESULT_OK) {
                YouTubeInitializationResult errorReason =
                        YouTubeStandalonePlayer.getReturnedInitializationResult(data);
                if (errorReason.isUserRecoverableError()) {
                    errorReason.getErrorDialog(this, 0).show();
                } else {
                    String errorMessage = String.format(
                            "There was an error initializing the YouTubePlayer (%1$s)",
                            errorReason.toString());
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A tap on the tab that is already shown does nothing; only a real switch changes frames,
        // adapter and colours.
        int id = v.getId();
        if (id == R.id.tabbtn_reply) {
            if (currentTab != 1) {
                // Detach the player from the current video view
                if (playerView != null) {
                    playerView.setPlayer(null);
                }

                selectedTab.setSelected(false);
                selectedTab = (Button) v;
                v.setSelected(true);
                replyFrame.setVisibility(View.VISIBLE);
                writeFrame.setVisibility(View.GONE);
                currentTab = 1;
                currentAdapter = replyAdapter;
                writeTabButton.setText(R.string.lable_my_articles);
                writeTabButton.setTextColor(
                        ContextCompat.getColor(this, R.color.tab_off));
                replyTabButton.setText(R.string.lable_my_comments);
                replyTabButton.setTextColor(
                        ContextCompat.getColor(this, R.color.default_red));
                currentAdapter.notifyDataSetChanged();
                // The newly shown list is checked at once, so a video fully visible in it starts
                // without waiting for a scroll.
                onScrollStateChanged(replyList, -1);
            }
        } else if (id == R.id.tabbtn_write) {
            if (currentTab != 0) {
                // Detach the player from the current video view
                if (playerView != null) {
                    playerView.setPlayer(null);
                }
                selectedTab.setSelected(false);
                selectedTab = (Button) v;
                v.setSelected(true);
                writeFrame.setVisibility(View.VISIBLE);
                replyFrame.setVisibility(View.GONE);
                currentTab = 0;
                currentAdapter = writeAdapter;
                writeTabButton.setText(R.string.lable_my_articles);
                writeTabButton.setTextColor(
                        ContextCompat.getColor(this, R.color.default_red));
                replyTabButton.setText(R.string.lable_my_comments);
                replyTabButton.setTextColor(
                        ContextCompat.getColor(this, R.color.tab_off));
                currentAdapter.notifyDataSetChanged();
                // The newly shown list is checked at once, so a video fully visible in it starts
                // without waiting for a scroll.
                onScrollStateChanged(writeList, -1);
            }
        }
    }

    @Override
    public void onLinkClicked(String url) {
        // Follows the same rule as the preview tap: YouTube links open the standalone player with
        // request code 1, and other URLs open with ACTION_VIEW.
        String videoId = Util.getYoutubeVideoId(url);
        if (!videoId.equals("")) {
            Intent intent = YouTubeStandalonePlayer.createVideoIntent(
                    MyWritesActivity.this, Const.mapsApiKey, videoId, 0, true, false);
            if (intent != null) {
                if (canResolve(intent)) {
                    startActivityForResult(intent, 1);
                } else {
                    YouTubeInitializationResult.SERVICE_MISSING
                            .getErrorDialog(MyWritesActivity.this, 2).show();
                }
            }
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // When getMainActivity() returns null, MainActivity is started and this screen finishes. Any
            // exception falls back to the default back behaviour.
            if(IdolApplication.getInstance(this).getMainActivity()==null){
                startActivity(MainActivity.createIntent(this, false));
                finish();
            }else{
                super.onBackPressed();
            }
        } catch (Exception e) {
            super.onBackPressed();
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button goes through onBackPressed, so the same MainActivity fallback
        // applies.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when at least one activity matches the intent.
     */
    private boolean canResolve(Intent intent) {
        List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(intent, 0);
        return resolveInfo != null && !resolveInfo.isEmpty();
    }

    /**
     * Play videoView on the current playing item
     *
     * @param index The index of the item that contains the playerView view
     */
    private void playVisibleVideo(AbsListView view, int index) {
        int apiVersion = Build.VERSION.SDK_INT;
        // Below KitKat, no video is attached or played.
        if (apiVersion < Build.VERSION_CODES.KITKAT) {
            return;
        }


        // Check if this is the video we are looking for
        View thumbnail;
        PlayerView playerView;
        View item = view.getChildAt(index);
        item.findViewById(R.id.attach_frame);
        thumbnail = item.findViewById(R.id.attach_photo);
        playerView = (PlayerView) item.findViewById(R.id.attach_exoplayer_view);

        Util.log("checkVisibility " + index);

        // Rows with no player view, or with one not shown, have no video to handle.
        if (playerView == null || playerView.getVisibility() != View.VISIBLE) {
            return;
        }

        // The cast expects the player view's tag to hold the row's LoopingMediaSource.
        LoopingMediaSource mediaSource = (LoopingMediaSource) playerView.getTag();
        Util.log("        " + index + " " + mediaSource.toString());

        // Get the height of the videoView
        int h = playerView.getHeight();

        // The top Y coordinate of the videoView in the window
        int[] location = new int[2];
        playerView.getLocationInWindow(location);
        int y = location[1];

        // The top and bottom Y coordinates of the ListView in the window
        view.getLocationInWindow(location);
        int listTop = location[1];
        int listBottom = view.getHeight() + listTop;

        // If the video is fully inside the ListView
        if (y >= listTop && y + h <= listBottom) {
            // Recording the view and its thumbnail lets the receiver hide the thumbnail later and
            // lets a tab switch detach the player.
            this.thumbnail = thumbnail;
            this.playerView = playerView;

            SimpleExoPlayer player = (SimpleExoPlayer) playerView.getPlayer();
            // A view without a player gets the adapter's player, prepared with this row's source
            // and set to play once ready.
            if (player == null) {
                player = ((ArticleAdapter) view.getAdapter()).getPlayer();
                playerView.setPlayer(player);
                player.prepare(mediaSource);
                player.setPlayWhenReady(true);
                Util.log("********************* SET PLAYER " + index + " " + mediaSource.toString());
            }
            // A player already set to play is left alone; otherwise it is prepared again and
            // started.
            if (player.getPlayWhenReady()) {
                if (thumbnail.getVisibility() == View.VISIBLE) {
                    Util.log("********************* thumbnail is visible " + index);
                }
            } else {
                player.prepare(mediaSource);
                player.setPlayWhenReady(true);
                Util.log("========================== Start Playing " + index);
            }


        } else {
            // Detach the player and show the thumbnail
            playerView.setPlayer(null);
            // Only a thumbnail that is gone is made visible again.
            if (thumbnail.getVisibility() == View.GONE) {
                thumbnail.setVisibility(View.VISIBLE);
                Util.log(">>>>>>>>>>>>>> show THUMBNAIL " + index);
            }
        }
    }

    /**
     * The last player view found fully visible, with its thumbnail; the receiver and tab switches
     * read them.
     */
    private PlayerView playerView;
    private View thumbnail;

    /**
     * When a video is ready, hide the thumbnail and show the player view.
     */
    private BroadcastReceiver visibilityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (thumbnail != null) {
                // Hide the thumbnail, we are ready to play video
                thumbnail.setVisibility(View.GONE);
                Util.log("*** hide thumbnail");
            }
            if (playerView != null) {
                playerView.setVisibility(View.VISIBLE);
                View shutter = playerView.findViewById(R.id.exo_shutter);
                Util.log(">>>>> COMMU: shutter" +
                        " visibility: " + shutter.getVisibility() +
                        " alpha:" + shutter.getAlpha()
                );
            }
        }
    };

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The loop covers every visible child; for example, first position 3 and last 6 give i
        // from 0 to 3, four rows. It runs on each scroll callback.
        for (int i = 0; i <= view.getLastVisiblePosition() - view.getFirstVisiblePosition(); i++) {
            playVisibleVideo(view, i);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the -1 passed by this activity checks rows; the list's own scroll states change
        // nothing here.
        for (int i = 0; i <= view.getLastVisiblePosition() - view.getFirstVisiblePosition(); i++) {
            View item = view.getChildAt(i);

            // -1 is passed when the visibility has to be checked right away
            if (scrollState == -1) {
                playVisibleVideo(view, i);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Ids of 999999 or more are lowered by one before use as a position, and negative ids end
        // handling with false.
        if(id >= 999999) {
            id-=1;
        }

        if(id<0)
            return false;

        ArticleAdapter mAdapter = currentAdapter;
        // The item is looked up in currentAdapter, so the id must belong to the visible tab's
        // list.
        ArticleModel item = mAdapter.getItem((int) id);

        String content = item.getContent();
        // Only non-empty content is copied to the clipboard, followed by a confirmation toast.
        if (content != null && content.length() > 0) {
            ClipboardManager clipboard = (ClipboardManager)
                    getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied text", content);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
        }

        // Returning false leaves the long click unconsumed in every case.
        return false;
    }
}
