/*
 * Shows one article, or a schedule entry when the "flag" extra is true, above its comment thread,
 * lets the user post, copy and remove comments, and returns the updated count through setResult.
 * onCreate reads the extras, builds a list header for one of the two modes, wires mention handling
 * into the input box and then calls loadComments. loadComments prepends fetched comments into
 * CommentAdapter and, while the server reports a next page, puts a writer-less placeholder row at
 * the top; a click on the adapter's loading view calls loadNextPage, which advances offset and
 * enlarges pageSize before reloading. Mentions are kept in the text as @{id:name} markup covered
 * by an ImageSpan, and the cut, copy and context-menu paths strip that markup from the clipboard.
 * In article mode the header may loop a video through firstVideoPlayer and the static playerView,
 * which refreshReceiver, onPause and onDestroy show, stop or release.
 */
package net.ib.mn.activity;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.gson.Gson;
import com.idol.app.IdolApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.adapter.CommentAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.dialog.BaseDialogFragment;
import net.ib.mn.dialog.CommentRemoveDialogFragment;
import net.ib.mn.dialog.ProfileDialogFragment;
import net.ib.mn.model.ArticleModel;
import net.ib.mn.model.CommentModel;
import net.ib.mn.model.ScheduleModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.schedule.IdolSchedule;
import net.ib.mn.utils.CutCopyPasteEditText;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.ProxyFactory;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, AbsListView.OnScrollListener, BaseDialogFragment.DialogResultHandler{
    /**
     * Static so playMv can move the one shared player from the previously used view to a new one
     * with switchTargetView; onDestroy clears it only when the view's context is this activity, so
     * a view owned by another instance is kept.
     */
    public static PlayerView playerView;
    private Button submitButton;
    private CutCopyPasteEditText commentInput;
    private ListView listView;
    private TextView emptyView;
    private ArticleModel article;
    private ScheduleModel scheduleModel;
    private CommentAdapter commentAdapter;
    /**
     * Sent back in every result intent next to the comment count, so the caller can tell which of
     * its rows the count belongs to.
     */
    private int articlePosition;
    /**
     * Keys are Integers parsed from the schedule's idol id list and values are used through
     * toString as display names; it is read only in schedule mode.
     */
    private HashMap idolMap;
    private IdolAccount account;
    /**
     * Starts from the server's meta total_count on each successful load, then goes up by one per
     * local post and down by one per local delete; the header and the "article_commnet_count"
     * result extra both show it.
     */
    private int commentCount = 0;
    /**
     * Five for the first request; loadNextPage sets it to 50 for every later page.
     */
    private int pageSize = 5;
    /**
     * Offset sent with the next comment request; a value of 0 makes loadComments clear the adapter
     * before filling it, which is why onNewIntent resets it.
     */
    private int offset = 0;
    /**
     * Zero or negative: each local delete lowers it by one, and loadNextPage adds it to offset, so
     * the next page starts earlier by the number of comments removed since the last page.
     */
    private int deletedCount = 0;
    private ImageLoader imageLoader;
    private TextView commentCountView;
    /**
     * Only tested for null to decide whether more pages exist and a placeholder row is needed;
     * requests themselves are built from offset and pageSize.
     */
    private String nextPageUrl;
    private int previousFirstVisible = -1;
    /**
     * Keeps a second page load from starting while one is running: set on the placeholder tap,
     * cleared when a response adds a new placeholder or when a load fails.
     */
    private AtomicBoolean loadingFlag = new AtomicBoolean(false);
    /**
     * Built once in onCreate; refreshReceiver and the posted runnables look the photo, badge and
     * player views up inside it.
     */
    private View headerView;
    /**
     * Chooses the header layout, and when true also disables the profile dialog, the broadcast
     * receiver and all video handling.
     */
    private boolean fromSchedule;
    /**
     * Current activity as a static Context; playMv and its posted runnable return early when it is
     * null, and onDestroy nulls it only if it still points to this instance.
     */
    private static Context instance = null;
    // 멘션 스판을 넣는 중에는 TextWatcher가 다시 변환하지 않도록 한다
    private boolean mentionInserting = false;

    /**
     * Leaves out the "flag" extra, so the activity opens in article mode.
     */
    static public Intent createIntent(Context context, ArticleModel articleModel, int position) {
        Intent intent = new Intent(context, CommentActivity.class);
        intent.putExtra("article", articleModel);
        intent.putExtra("article_position", position);
        return intent;
    }

    /**
     * The idol map travels as a Serializable extra; the "flag" argument decides whether the
     * schedule header is used.
     */
    static public Intent createScheduleIntent(Context context, ArticleModel articleModel, int position, ScheduleModel schedule, boolean flag, HashMap idolMap) {
        Intent intent = new Intent(context, CommentActivity.class);
        intent.putExtra("article", articleModel);
        intent.putExtra("article_position", position);
        intent.putExtra("schedule", schedule);
        intent.putExtra("flag", flag);
        intent.putExtra("idols", idolMap);
        return intent;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        article = (ArticleModel) getIntent().getSerializableExtra("article");
        // The unboxing cast needs the "article_position" extra to be present.
        articlePosition = (Integer) getIntent().getSerializableExtra("article_position");
        fromSchedule = getIntent().getBooleanExtra("flag",false);
        if (fromSchedule) {
            scheduleModel = (ScheduleModel) getIntent().getSerializableExtra("schedule");
            idolMap = (HashMap) getIntent().getSerializableExtra("idols");
        }
        offset = 0;
        deletedCount = 0;
        loadComments();
    }

    /**
     * Registered only in article mode, for the "refresh" and "start_rendering" actions; when the
     * current playerView is tagged with a video thumbnail it shows the player over the hidden
     * still photo and reloads the thumbnail to place the view_gif badge.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                if (playerView != null) {
                    if (isMvThumbnail(playerView)) {
                        // The bitmap is loaded only to learn its size, so the badge can be placed
                        // at the corner of the image as the frame fits it; on failure the badge
                        // stays hidden.
                        imageLoader.loadImage(article.getThumbnailUrl(), new ImageLoadingListener() {

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                                ((ViewGroup) playerView.getParent())
                                        .findViewById(R.id.view_gif).setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {

                            }

                            @Override
                            public void onLoadingStarted(String s, View view) {

                            }

                            @Override
                            public void onLoadingComplete(String s, final View view, final Bitmap bitmap) {
                                // Posted to attach_photo so its width and height are read after
                                // layout instead of before measurement.
                                headerView.findViewById(R.id.attach_photo).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        int x = bitmap.getWidth();
                                        // Height over width of the bitmap, which picks the side
                                        // that fills the frame.
                                        double ratio = (double)(bitmap.getHeight()) / (double)x;
                                        int rx = headerView.findViewById(R.id.attach_photo).getWidth();
                                        int ry = headerView.findViewById(R.id.attach_photo).getHeight();
                                        int width;
                                        int height;

                                        // Example: an 800x400 bitmap gives ratio 0.5 in a 1000x600
                                        // frame, so width 1000 and height 500; a 400x800 bitmap
                                        // gives ratio 2, so height 600 and width 300.
                                        if (ratio < 1) {
                                            // Width 맞추고 계산
                                            width = rx;
                                            height = (int) (rx * ratio);
                                        } else {
                                            // Height 맞추고 계산
                                            height = ry;
                                            width = (int) (ry / ratio);
                                        }

                                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) headerView.findViewById(R.id.view_gif).getLayoutParams();
                                        // Puts the badge 10 dp in from the right edge of the
                                        // centered image and 15 dp up from its bottom edge; for
                                        // the 1000x600 frame with a 1000x500 image, rightMargin is
                                        // 10 dp and topMargin is 50 + 500 - 15 dp.
                                        lp.rightMargin = (int) Util.convertDpToPixel(context, 10.0F) + (rx - width) / 2;
                                        lp.topMargin = (ry - height) / 2 + height - (int) Util.convertDpToPixel(context, 15.0F);
                                        Util.log("lp rightMargin=" + lp.rightMargin + " topMargin=" + lp.topMargin);
                                        headerView.findViewById(R.id.view_gif).setLayoutParams(lp);
                                        ((ViewGroup) playerView.getParent()).findViewById(R.id.view_gif)
                                                .setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        });
                        ((ViewGroup) playerView.getParent()).findViewById(R.id.attach_photo)
                                .setVisibility(View.INVISIBLE);
                        playerView.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                // Any failure while showing the player or badge is printed and the broadcast is
                // otherwise ignored.
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // A fallback for when the field is still empty when the activity resumes.
        if (account == null) {
            account = IdolAccount.getAccount(this);
        }
        // User info is fetched again only when the name is present but empty; a null name skips
        // the fetch.
        if (account.getUserName() != null && account.getUserName().isEmpty()) {
            account.fetchUserInfo(this, null);
        }
        // Registration here and removal in onPause are both decided by fromSchedule, so the
        // receiver is handled only in article mode.
        if (!fromSchedule) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("refresh");
            LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, filter);
            // The second registration uses the same filter object, which now holds both actions.
            filter.addAction("start_rendering");
            LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, filter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!fromSchedule) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
            // Pausing stops the video and brings the still photo back; the player itself is
            // released only in onDestroy.
            stopExoPlayer(playerView);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
        // Another live CommentActivity may own the static view, so only a view created with this
        // context is cleared.
        if (playerView != null && playerView.getContext() == this) {
            playerView = null;
        }
        if (!fromSchedule) {
            try {
                // A failed release is printed and ignored so that destruction goes on.
                firstVideoPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        // The BaseActivity flag is cleared before the superclass stop runs; onCreate also clears
        // it before showing the deleted or most-only dialogs.
        BaseActivity.shouldCloseOnStop = false;
        super.onStop();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Shows the still photo at once, but pausing the player and hiding its view are posted to the
     * parent's queue. The player is only paused, not stopped or released, so playMv can use it
     * again. A null view or a view without a player does nothing.
     */
    public void stopExoPlayer(final PlayerView playerView) {
        if (playerView == null) {
            return;
        }
        final SimpleExoPlayer player = (SimpleExoPlayer) playerView.getPlayer();

        if (player == null) {
            Util.log("         stopExoPlayer player is NULL");
            return;
        }
        ViewGroup parent = (ViewGroup) playerView.getParent();
        // A missing attach_photo in the parent is ignored.
        try {
            parent.findViewById(R.id.attach_photo).setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
        parent.post(new Runnable() {
            @Override
            public void run() {
                player.setPlayWhenReady(false);
                playerView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * True only when the view's tag, which playMv sets for video thumbnails, ends with
     * "_s_mv.jpg"; an untagged view gives false.
     */
    public boolean isMvThumbnail(PlayerView playerView) {
        if (playerView.getTag() == null) {
            return false;
        }

        String thumbnail = playerView.getTag().toString();
        return thumbnail.endsWith("_s_mv.jpg");
    }

    /**
     * Plays the video that goes with a thumbnail in the given view, using the shared
     * firstVideoPlayer. It returns early with no live activity or below API 19, stops whatever the
     * player was doing, and then attaches the player to the new view.
     */
    public void playMv(final PlayerView playerView, ImageView thumbnailView, String thumbnail) {


        if (instance == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < 19)
            return;
        final SimpleExoPlayer player = firstVideoPlayer;
        player.stop();

        if (CommentActivity.playerView != null) {
            // Moves the player's output from the previous static view to the new one, so only one
            // view renders it at a time.
            PlayerView.switchTargetView(player, CommentActivity.playerView, playerView);

        } else {
            playerView.setPlayer(player);
        }

        CommentActivity.playerView = playerView;

        // A thumbnail without the video suffix leaves the still image visible and returns before
        // any media source is built.
        if (thumbnail == null || playerView == null || !thumbnail.endsWith("_s_mv.jpg")) {
            playerView.setVisibility(View.INVISIBLE);

            thumbnailView.setVisibility(View.VISIBLE);
            return;
        } else {
            playerView.setTag(thumbnail);
        }

        // The video URL comes from the thumbnail name by suffix swap, e.g. "clip_s_mv.jpg" becomes
        // "clip_m_mv.mp4".
        final String mediaUrl = thumbnail.replace("_s_mv.jpg", "_m_mv.mp4");

        playerView.setVisibility(View.VISIBLE);
        thumbnailView.setVisibility(View.VISIBLE);

        // When the player's shutter view is not an ImageView, it is replaced by one with the same
        // id, added first in the parent FrameLayout, under its other children; later calls find
        // that ImageView and reuse it.
        View shutter = playerView.findViewById(R.id.exo_shutter);

        final ImageView shutterImage;

        if (shutter instanceof ImageView) {
            shutterImage = (ImageView) shutter;
        } else {
            FrameLayout parent = (FrameLayout) (shutter.getParent());
            parent.removeView(shutter);

            shutterImage = new ImageView(instance);
            shutterImage.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            shutterImage.setId(R.id.exo_shutter);
            shutterImage.setBackgroundColor(Color.WHITE);
            shutterImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            parent.addView(shutterImage, 0);
        }

        if (thumbnail != null) {
            // The thumbnail is drawn into the shutter image, so it shows in the player area while
            // the video loads.
            IdolApplication.getInstance(instance).getGlobalImageLoader().displayImage(thumbnail, shutterImage);
        }

        // Building and preparing the source is posted to the view's queue; instance is checked
        // again because the activity may be destroyed before the runnable runs.
        playerView.post(new Runnable() {
            @Override
            public void run() {
                if (instance == null) {
                    return;
                }
                String androidPath = mediaUrl;
                DefaultBandwidthMeter bandwidthMeter = null;

                bandwidthMeter = new DefaultBandwidthMeter();
                bandwidthMeter = new DefaultBandwidthMeter();

                // Playback reads through the URL that ProxyFactory returns for mediaUrl, not
                // mediaUrl itself.
                androidPath = ProxyFactory.getProxy(instance).getProxyUrl(mediaUrl);
                if (Build.VERSION.SDK_INT >= 19) {
                    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(instance, "myloveidol/1.0", bandwidthMeter);
                    DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                    ExtractorMediaSource mediaSource = new ExtractorMediaSource(
                            Uri.parse(androidPath),
                            dataSourceFactory, extractorsFactory, null, null);

                    // The clip repeats without end and the player controls are hidden, so it
                    // behaves like an animated picture.
                    LoopingMediaSource loopsource = new LoopingMediaSource(mediaSource);

                    playerView.setUseController(false);

                    player.prepare(loopsource);
                    player.setPlayWhenReady(true);

                    Util.log("playing " + androidPath);
                }
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: instance must be set before any posted playMv runs, and the article must
        // be read before the deleted and most-only checks, which return before any list setup.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        instance = this;
        submitButton = (Button) findViewById(R.id.btn_submit);
        commentInput = (CutCopyPasteEditText) findViewById(R.id.input_comment);
        listView = (ListView) findViewById(android.R.id.list);
        emptyView = (TextView) findViewById(android.R.id.empty);

        getSupportActionBar().setTitle(R.string.title_comment);

        listView.setOnScrollListener(this);
        account = IdolAccount.getAccount(this);
        article = (ArticleModel) getIntent().getSerializableExtra("article");
        articlePosition = (Integer) getIntent().getSerializableExtra("article_position");
        fromSchedule = getIntent().getBooleanExtra("flag", false);
        if (fromSchedule) {
            scheduleModel = (ScheduleModel) getIntent().getSerializableExtra("schedule");
            idolMap = (HashMap) getIntent().getSerializableExtra("idols");
        }
        // 작성자 정보가 null인 경우
        if (article.getUser() == null) {
            BaseActivity.shouldCloseOnStop = false;
            showDeletedDialog();
            return;
        }
        // most only 확인
        else if (article.getIsMostOnly() && account.getMost() != null && account.getMost().getId() != (article.getIdol() != null ? article.getIdol().getId() : article.getIdolId())) {
            BaseActivity.shouldCloseOnStop = false;
            showMostOnlyDialog();
            return;
        }

        // The profile image loader is also used for the header's article, preview and emoticon
        // images.
        imageLoader = IdolApplication.getInstance(this).getGlobalProfileImageLoader();
        submitButton.setOnClickListener(this);

        commentAdapter = new CommentAdapter(this, imageLoader);

        // Clicks on a row's name insert a mention into the input, clicks on its photo open the
        // writer's profile, and clicks on the loading view fetch the next page.
        commentAdapter.setOnItemClickListener(new CommentAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, CommentModel item) {

                switch (v.getId()) {
                    case R.id.name:
                        String userName = item.getWriter().getNickname();
                        // The raw markup string is built only to check whether that user is
                        // already mentioned in the input; a repeat mention and a blank name are
                        // ignored.
                        String msg = "@{" + item.getWriter().getId() + ":" + userName + "}";
                        if (userName != null && userName.trim().length() == 0) return;
                        String original = commentInput.getText() != null ? commentInput.getText().toString() : "";
                        if (original.indexOf(msg) > -1) {
                            return;
                        }
                        // Set before the edit so onTextChanged does not parse the markup just
                        // inserted; afterTextChanged clears it.
                        mentionInserting = true;
                        Editable editable = commentInput.getEditableText();
                        SpannableStringBuilder builder = buildMentionSpan(item.getWriter().getId(), userName);
                        // A selection index of -1 is clamped to 0, and min and max make a
                        // backwards selection work; selecting 7 to 3 replaces characters 3 to 7
                        // with the span.
                        int start = Math.max(commentInput.getSelectionStart(), 0);
                        int end = Math.max(commentInput.getSelectionEnd(), 0);
                        editable.replace(Math.min(start, end), Math.max(start, end), builder, 0, builder.length());
                        break;
                    case R.id.photo:
                        if (fromSchedule) {
                            return;
                        }
                        // When the article carries only an idol id, the profile dialog gets an
                        // idol resource path built from that id.
                        ProfileDialogFragment.newInstance(item.getWriter(),
                                article.getIdol() != null ? article.getIdol().getResourceUri() :
                                        "/api/v1/idols/" + article.getIdolId() + "/"
                                )
                                .show(getSupportFragmentManager(), "profile");
                        break;
                    case R.id.loading:
                        // A next page must exist and no load may be running; loadingFlag is set
                        // before the request so repeated taps are dropped.
                        if (nextPageUrl != null && !loadingFlag.get()) {
                            loadingFlag.set(true);
                            loadNextPage();
                        }
                        break;
                }

            }
        });

        listView.setAdapter(commentAdapter);
        if (fromSchedule) {
            // Schedule header: filled from scheduleModel, with the idol names, url, info and
            // location rows each hidden when their value is empty.
            headerView = LayoutInflater.from(this).inflate(R.layout.schedule_comment_header, null);
            TextView dateView = (TextView) headerView.findViewById(R.id.schedule_date);
            ImageView icon = (ImageView) headerView.findViewById(R.id.schedule_icon);
            TextView title = (TextView) headerView.findViewById(R.id.schedule_title);
            TextView idol = (TextView) headerView.findViewById(R.id.schedule_idol);
            TextView url = (TextView) headerView.findViewById(R.id.schedule_url);
            TextView info = (TextView) headerView.findViewById(R.id.schedule_info);
            View locationView = headerView.findViewById(R.id.schedule_location);
            TextView location = (TextView) headerView.findViewById(R.id.map_tv);
            ImageView userLevel = (ImageView) headerView.findViewById(R.id.schedule_user_level);
            TextView userName = (TextView) headerView.findViewById(R.id.schedule_user_name);
            commentCountView = (TextView) headerView.findViewById(R.id.comment_count);
            View idolView = headerView.findViewById(R.id.schedule_idol_wrapper);
            View urlView = headerView.findViewById(R.id.schedule_url_wrapper);
            View infoView = headerView.findViewById(R.id.schedule_info_wrapper);

            title.setText(scheduleModel.getTitle());
            if (scheduleModel.getAllday() == 1) {
                dateView.setVisibility(View.GONE);
            } else {
                // Date pattern "a h:mm" in the default locale, e.g. "PM 3:05"; all-day entries,
                // where getAllday() is 1, hide the time.
                dateView.setText(new SimpleDateFormat("a h:mm").format(scheduleModel.getDtstart()));
                dateView.setVisibility(View.VISIBLE);
            }
            // Turns the id list's string form into ids, e.g. "[12.0, 7.0]" becomes "12.0, 7.0",
            // then "12, 7", then "12" and " 7", which are trimmed before parsing.
            String[] formattedIdols = scheduleModel.getIdol_ids().toString().replace("[", "").replace("]","").replaceAll("\\.0","").split(",");
            String stringBuilder = "";
            for (int i = 0; i < formattedIdols.length; i++) {
                // Ids with no entry in idolMap are skipped; the remaining names are joined with
                // commas and then formatted by Util.formatIdolNames.
                if(!formattedIdols[i].isEmpty() && idolMap.get(Integer.parseInt(formattedIdols[i].trim()))!=null){
                    stringBuilder = stringBuilder.isEmpty() ? idolMap.get(Integer.parseInt(formattedIdols[i].trim())).toString() :  stringBuilder + "," + idolMap.get(Integer.parseInt(formattedIdols[i].trim())).toString();
                }
            }
            idol.setText(Util.formatIdolNames(stringBuilder));
            idolView.setVisibility(View.VISIBLE);

            if (scheduleModel.getUrl() != null && !scheduleModel.getUrl().isEmpty()) {
                url.setText(scheduleModel.getUrl());
                urlView.setVisibility(View.VISIBLE);
                Linkify.addLinks(url, Linkify.WEB_URLS);
            } else {
                urlView.setVisibility(View.GONE);
            }

            if (scheduleModel.getExtra() != null && !scheduleModel.getExtra().isEmpty()) {
                info.setText(scheduleModel.getExtra());
                infoView.setVisibility(View.VISIBLE);
            } else {
                infoView.setVisibility(View.GONE);
            }

            if (scheduleModel.getLocation() != null && !scheduleModel.getLocation().isEmpty()) {
                locationView.setVisibility(View.VISIBLE);
                location.setText(scheduleModel.getLocation());
                locationView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A geo URI built from latitude and longitude with the location name in
                        // parentheses as its label, sent to the maps activity named in
                        // setClassName.
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("geo:0,0?q=" + scheduleModel.getLat() + "," + scheduleModel.getLng()
                                        + "(" + scheduleModel.getLocation() + ")"));
                        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        instance.startActivity(intent);
                    }
                });
            } else {
                locationView.setVisibility(View.GONE);
            }

            if (scheduleModel.getUser() == null) {
                userLevel.setVisibility(View.GONE);
                userName.setVisibility(View.GONE);
            } else {
                userLevel.setVisibility(View.VISIBLE);
                userName.setVisibility(View.VISIBLE);
                userLevel.setImageResource(Util.getLevelResId(instance, scheduleModel.getUser().getLevel()));
                userName.setText(scheduleModel.getUser().getNickname());
            }
            if (scheduleModel.getCategory() != null) {
                icon.setImageResource(Util.getCategoryIconResId(scheduleModel.getCategory()));
            }

            commentCountView.setText(String.valueOf(article.getCommentCount()));
        } else {
            // Article header: author photo, emoticon, level, name, time, content, heart and
            // comment counts, and either a link preview or an attached image.
            headerView = LayoutInflater.from(this).inflate(R.layout.comment_header, null);

            ImageView photo = (ImageView) headerView.findViewById(R.id.photo);
            ImageView emoticon = (ImageView) headerView.findViewById(R.id.emoticon);
            ImageView level = (ImageView) headerView.findViewById(R.id.level);
            TextView name = (TextView) headerView.findViewById(R.id.name);
            TextView timeTaken = (TextView) headerView.findViewById(R.id.created_at);
            TextView content = (TextView) headerView.findViewById(R.id.content);
            LinearLayout secretIcon = (LinearLayout) headerView.findViewById(R.id.icon_secret);
            View attachFrame = headerView.findViewById(R.id.attach_frame);
            View linkPreviewInfo = headerView.findViewById(R.id.ll_preview_info);
            TextView heartCount = (TextView) headerView.findViewById(R.id.heart_count);
            commentCountView = (TextView) headerView.findViewById(R.id.comment_count);

            ImageView preview_image = (ImageView) headerView.findViewById(R.id.iv_preview_image);
            TextView preview_title = (TextView) headerView.findViewById(R.id.tv_preview_title);
            TextView preview_desctiption = (TextView) headerView.findViewById(R.id.tv_preview_description);
            TextView preview_host = (TextView) headerView.findViewById(R.id.tv_preview_host);

            if (article.getUser() != null && article.getUser().getEmoticon() != null &&  article.getUser().getEmoticon().getEmojiUrl() != null) {
                emoticon.setVisibility(View.VISIBLE);
                imageLoader.displayImage(article.getUser().getEmoticon().getEmojiUrl(), emoticon);
            } else {
                emoticon.setVisibility(View.GONE);
            }
            // A link title that is present and is not "None" or empty selects the link preview;
            // otherwise an image URL selects the attachment frame, and with neither both are
            // hidden.
            if (article.getLinkTitle() != null && !article.getLinkTitle().equals("None") && !article.getLinkTitle().equals("")) {
                linkPreviewInfo.setVisibility(View.VISIBLE);
                attachFrame.setVisibility(View.GONE);

                preview_title.setText(article.getLinkTitle());
                if (article.getImageUrl() != null && !article.getImageUrl().equals("")) {
                    preview_image.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(article.getImageUrl(), preview_image);
                } else {
                    preview_image.setVisibility(View.GONE);
                }
                if (article.getLinkDesc() != null && !article.getLinkDesc().equals("None") && !article.getLinkDesc().trim().equals("")) {
                    preview_desctiption.setText(article.getLinkDesc());
                    preview_desctiption.setVisibility(View.VISIBLE);
                } else {
                    preview_desctiption.setVisibility(View.GONE);
                }
                if (article.getLinkUrl() != null && !article.getLinkUrl().equals("None") && !article.getLinkUrl().equals("")) {
                    try {
                        URL url = new URL(article.getLinkUrl());
                        // Only the scheme and host are shown, with the path and query dropped; an
                        // unparseable URL hides the host line.
                        preview_host.setText(url.getProtocol() + "://" + url.getHost());
                    } catch (MalformedURLException e) {
                        preview_host.setVisibility(View.GONE);
                    }
                } else {
                    preview_host.setVisibility(View.GONE);
                }

            } else if (article.getImageUrl() == null) {
                linkPreviewInfo.setVisibility(View.GONE);
                attachFrame.setVisibility(View.GONE);
            } else {
                linkPreviewInfo.setVisibility(View.GONE);
                attachFrame.setVisibility(View.VISIBLE);

                imageLoader.displayImage(article.getImageUrl(), (ImageView) headerView.findViewById(R.id.attach_photo));
                // The 300 ms delay makes playMv run after onCreate returns, by which time the
                // header has been added to the list further down.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playMv((PlayerView)headerView.findViewById(R.id.attach_exoplayer_view),
                                (ImageView) headerView.findViewById(R.id.attach_photo),
                                article.getThumbnailUrl());
                    }
                }, 300);
            }

            imageLoader.displayImage(article.getUser().getImageUrl(), photo);
            level.setImageBitmap(Util.getLevelImage(this, article.getUser()));
            // The leading left-to-right mark sets the direction of the start of the nickname,
            // whatever script it uses.
            name.setText("\u200e" + article.getUser().getNickname());
            Date createdAt = article.getCreatedAt();

            if (createdAt == null) {
                timeTaken.setText("");
            } else {
                timeTaken.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                        DateFormat.SHORT, Locale.getDefault())
                        .format(createdAt)
                );
            }

            content.setText(Util.buildContentText(
                            instance, article.getContent()
                    )
            );
            content.setMovementMethod(LinkMovementMethod.getInstance());
            // A long press on the article text copies the whole article content through
            // onLongClick.
            content.setOnLongClickListener(this);
            heartCount.setText(String.valueOf(article.getHeart()));
            commentCountView.setText(String.valueOf(article.getCommentCount()));

            if (article.getIsMostOnly()) {
                secretIcon.setVisibility(View.VISIBLE);
            } else {
                secretIcon.setVisibility(View.GONE);
            }
        }
        listView.setAdapter(null);
        listView.addHeaderView(headerView);
        listView.setAdapter(commentAdapter);

        registerForContextMenu(listView);

        // Keeps mention spans whole: a backspace at the end of a span deletes all its markup, and
        // typed or pasted @{id:name} text is turned into a span.
        commentInput.addTextChangedListener(new TextWatcher() {

            // Number of markup characters still to delete after a backspace on a span; -1 means
            // nothing is pending.
            private int spanLength = -1;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reset before the replace because the replace fires this watcher again. Example:
                // source "@{12:ab}" has length 8, so backspace removes one character, spanLength
                // is 7, and the 7 characters before start are removed, leaving none of the markup.
                if (spanLength > -1) {
                    int length = spanLength;
                    spanLength = -1;
                    try {
                        commentInput.getEditableText().replace(start-length, start, "");
                    }catch (IndexOutOfBoundsException ignored) {
                    }
                }

                // 입력된 @{id:name} 텍스트를 멘션 스판으로 바꾼다
                if (count > 2 && !mentionInserting) {
                    // Fewer than three new characters cannot hold "@{" plus "}". The flag shields
                    // the replacements below, which fire the watcher again.
                    mentionInserting = true;
                    Editable editable = commentInput.getEditableText();
                    String text = s.toString().substring(start, start + count);
                    int shift = 0;
                    // Only the newly inserted text is scanned. Braces are counted, so a name that
                    // contains braces ends at the matching close brace: "@{5:a{b}}" gives id 5 and
                    // name "a{b}".
                    for (int i = 0; i < text.length() - 1; i++) {
                        if (text.charAt(i) == '@' && text.charAt(i+1) == '{') {
                            int nameEndPosition, nestCount = 1, nestStrPosition = i + 2;
                            for (nameEndPosition = nestStrPosition; nameEndPosition < text.length(); nameEndPosition++) {
                                if (text.charAt(nameEndPosition) == '{') {
                                    nestCount++;
                                } else if (text.charAt(nameEndPosition) == '}') {
                                    nestCount--;
                                }
                                if(nestCount == 0) {
                                    String mentionStr = text.subSequence(nestStrPosition, nameEndPosition).toString();
                                    // Markup without a colon, or with a non-numeric id, is left as
                                    // plain text and scanning goes on from the next character.
                                    if (mentionStr.indexOf(":") < 0) {
                                        break;
                                    }
                                    int userId;
                                    try {
                                        userId = Integer.valueOf(mentionStr.substring(0, mentionStr.indexOf(":")));
                                    } catch (NumberFormatException e) {
                                        break;
                                    }
                                    String userName = mentionStr.substring(mentionStr.indexOf(":") + 1);
                                    SpannableStringBuilder mention = buildMentionSpan(userId, userName);
                                    // Positions are relative to the inserted text, so start and
                                    // the length change from earlier replacements are added.
                                    // Example: "@{5:ab}" has 7 characters and becomes 8 with the
                                    // trailing space, so shift goes up by 1.
                                    editable.replace(i + start + shift, nameEndPosition + 1 + start + shift, mention);
                                    shift += mention.length() - (nameEndPosition + 1 - i);
                                    i = nameEndPosition + 1;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // A deletion at position 0 is never treated as a span deletion.
                if (start == 0) {
                    return;
                }
                // 멘션 스판 끝에서 지우면 스판 전체를 지우도록 길이를 기억한다
                if (count > after) {
                    Editable editable = commentInput.getEditableText();
                    ImageSpan[] spans = editable.getSpans(start + count, start + count, ImageSpan.class);
                    if (spans == null || spans.length == 0) {
                        return;
                    }
                    for (int i = 0; i < spans.length; i++) {
                        if (commentInput.getEditableText().getSpanEnd(spans[i]) == start + count) {
                            // getSource returns the markup passed to the ImageSpan constructor;
                            // one is subtracted for the character the key itself removes.
                            spanLength = spans[i].getSource().length() - 1;
                            commentInput.getEditableText().removeSpan(spans[i]);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                mentionInserting = false;
            }

        });

        // Remembers whether Copy was chosen and returns false so the system still does the copy;
        // when the mode closes, the clipboard is rewritten with the mention markup removed and the
        // result trimmed.
        commentInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            boolean copied = false;
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
                if (item.getItemId() == android.R.id.copy) {
                    copied = true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                if (copied) {
                    try {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        if (clipboard.hasPrimaryClip()) {
                            ClipData clip = ClipData.newPlainText(
                                    "Copied text",
                                    clipboard.getPrimaryClip().getItemAt(0).getText().toString().replaceAll("@\\{\\d+\\:([^\\}]+)\\}", "").trim()
                            );
                            clipboard.setPrimaryClip(clip);
                        }
                    }catch (Exception ignored){
                    }
                }
            }
        });

        // For these two idol ids the heart count is hidden and the comment count moves to the left
        // edge of the header.
        if (article.getIdol() != null && (article.getIdol().getId() == 99999 || article.getIdol().getId() == 99990)) {
            headerView.findViewById(R.id.heartCountWrapper).setVisibility(View.GONE);
            View commentCountWrapper = headerView.findViewById(R.id.commentCountWrapper);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) commentCountWrapper.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            commentCountWrapper.setLayoutParams(layoutParams);
        } else if (!fromSchedule) {
            View heartCountWrapper = headerView.findViewById(R.id.heartCountWrapper);
            if (heartCountWrapper != null) {
                heartCountWrapper.setVisibility(View.VISIBLE);
            }
        }

        // Cut and copy strip mention markup from the clipboard; paste is left alone, so pasted
        // markup reaches onTextChanged and becomes a span.
        commentInput.setOnCutCopyPasteListener(new CutCopyPasteEditText.OnCutCopyPasteListener() {
            @Override
            public void onCut() {
                stripMentionsInClipboard();
            }

            @Override
            public void onCopy() {
                stripMentionsInClipboard();
            }

            @Override
            public void onPaste() {

            }
        });
        // offset is 0 at this point, so the first load clears the adapter.
        loadComments();
    }

    /**
     * Shown when the article has no writer; confirming opens MainActivity and closes this screen.
     */
    private void showDeletedDialog() {
        Util.showDialog(this, null, getString(R.string.deleted_by_unknown), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.closeDialog();
                startActivity(MainActivity.createIntent(CommentActivity.this, false));
                finish();
            }
        });
    }

    /**
     * Shown when a most-only article belongs to an idol other than the account's most; confirming
     * opens MainActivity and closes this screen.
     */
    private void showMostOnlyDialog() {
        Util.showDialog(this, null, getString(R.string.show_most_only), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.closeDialog();
                startActivity(MainActivity.createIntent(CommentActivity.this, false));
                finish();
            }
        });
    }

    /**
     * Reads only the first clip item and replaces the whole clip with its text without the mention
     * markup; unlike the action-mode path, it does not trim.
     */
    private void stripMentionsInClipboard(){
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        int itemCount = 0;
        if (clipboard != null && clipboard.getPrimaryClip() != null) {
            itemCount = clipboard.getPrimaryClip().getItemCount();
        }
        if (itemCount > 0){
            String text = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            try {
                text = text.replaceAll("@\\{\\d+\\:([^\\}]+)\\}", "");
            }catch (Exception ignored){}
            ClipData clip = ClipData.newPlainText("Copied text", text);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Builds a two-item context menu, id 1 for copy and id 2 for remove, and leaves remove out
     * when the user may not use it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (view.getId() == android.R.id.list) {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int[] menuItemIds = {1, 2};
            String[] menuItemNames = {
                    getString(android.R.string.copy),
                    getString(R.string.title_remove)
            };

            // List positions include the header view, so the header count is subtracted; a long
            // press on the header gives no menu.
            int itemIndex = info.position - listView.getHeaderViewsCount();
            if (itemIndex < 0) return;
            CommentModel item = (CommentModel) commentAdapter.getItem(itemIndex);
            boolean isActivated = true;
            // Remove is turned off when the comment is not the user's own and the account heart
            // value is anything but 10; the article's author gets it in every case.
            if ((item.getWriter() == null ||
                    account == null || account.getUserModel() == null ||
                    item.getWriter().getId() != account.getUserModel().getId()) &&
                    account.getHeart() != 10) {
                isActivated = false;
            }
            if (article != null && article.getUser() != null &&
                    account != null && account.getUserModel() != null &&
                    article.getUser().getId() == account.getUserModel().getId()) {
                isActivated = true;
            }
            // The loop bound drops the last entry, remove, when it is not allowed, leaving copy
            // only.
            for (int i = 0; i < menuItemIds.length - (isActivated ? 0 : 1); i++) {
                menu.add(Menu.NONE, menuItemIds[i], i, menuItemNames[i]);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The same header adjustment as in onCreateContextMenu maps the menu back to the adapter
        // row.
        int position = aInfo.position - listView.getHeaderViewsCount();
        int menuItemIndex = item.getItemId();
        CommentModel comment = commentAdapter.getItem(position);
        switch (menuItemIndex) {
            case 1:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The raw content, markup included, is copied first and then stripped by
                // stripMentionsInClipboard.
                ClipData clip = ClipData.newPlainText("Copied text", comment.getContent());
                clipboard.setPrimaryClip(clip);
                stripMentionsInClipboard();
                Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
                break;
            case 2:
                // The dialog answers through onDialogResult, which acts only on request code 10.
                CommentRemoveDialogFragment commentRemoveDialogFragment = CommentRemoveDialogFragment.newInstance(comment, position);
                commentRemoveDialogFragment.setRequestCode(10);
                commentRemoveDialogFragment.show(getSupportFragmentManager(), "remove");

                break;
        }
        return true;
    }

    /**
     * Returns the @{id:name} markup covered by an ImageSpan of the rendered name, plus one space;
     * when no image can be made, the builder is empty.
     */
    private SpannableStringBuilder buildMentionSpan(int id, String name) {
        String insertText = "@{" + id + ":" + name + "}";
        SpannableStringBuilder builder = new SpannableStringBuilder();
        BitmapDrawable drawable = (BitmapDrawable) Util.toDrawable(Util.createMentionImage(CommentActivity.this, name));
        if (drawable != null) {
            // An image wider than the screen width minus 200 px is thrown away and rebuilt from a
            // shortened name.
            if (drawable.getIntrinsicWidth() > Util.getScreenWidth(CommentActivity.this) - 200) {
                drawable = null;
            }
        }
        // 이름이 너무 길면 잘라서 다시 만든다
        if (drawable == null) {
            // Names over 20 characters are cut to 20, others to at most 10, then "..." is added; a
            // 25-character name becomes 20 plus "...", a 6-character name stays whole plus "...".
            // A second failure retries with at most 10 characters.
            int cutLength = name.length() > 20 ? 20 : Math.min(10, name.length());
            drawable = (BitmapDrawable) Util.toDrawable(Util.createMentionImage(CommentActivity.this, name.substring(0, cutLength) + "..."));
            if (drawable == null) {
                drawable = (BitmapDrawable) Util.toDrawable(Util.createMentionImage(CommentActivity.this, name.substring(0, cutLength > 10 ? 10 : cutLength) + "..."));
            }
        }
        if (drawable != null) {
            // The scale is half the pixels per dp: at 3 px per dp, 15 / (30 / 3) = 1.5, so a
            // 100x40 image is drawn at 150x60.
            float dpi = 15f / ( 30f / Util.convertDpToPixel(CommentActivity.this, 1.0F));
            drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * dpi), (int) (drawable.getIntrinsicHeight() * dpi));
            builder.append(insertText);
            // The markup stays in the text under the span, so getText still holds @{id:name} when
            // sending, and beforeTextChanged can read its length from getSource.
            builder.setSpan(new ImageSpan(drawable, insertText), 0, insertText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(" ");
        }
        return builder;
    }

    @Override
    public void onClick(View v) {
        // Posts the comment: empty input and input with fewer than five real characters are
        // rejected, then the prepared text is sent and the reply decides how the list and counts
        // change.
        String content = TextUtils.isEmpty(commentInput.getText()) ? "" : commentInput.getText().toString().trim();
        // Mention markup and all whitespace are removed before the length check, so "@{3:kim} hi
        // yo" counts as "hiyo", 4 characters, and is rejected.
        String trimmedContent = content.replaceAll("@\\{\\d+\\:([^\\}]+)\\}", "").trim().replaceAll("\\s", "");
        if (TextUtils.isEmpty(content)) {
            commentInput.setError(getString(R.string.required_field));
            return;
        }
        int MINIMUM_COMMENT_LENGTH = 5;
        if (trimmedContent.length() < MINIMUM_COMMENT_LENGTH) {
            commentInput.setError(String.format(getString(R.string.comment_minimum_characters), MINIMUM_COMMENT_LENGTH));
            return;
        }
        // The text sent still holds the mention markup; only the length check used the stripped
        // copy.
        final String preparedContent = Util.prepareContent(this, content);
        Util.showProgress(this);

        ApiResources.writeComment(this, article, preparedContent, new RobustListener(this) {
            @Override
            public void onSuccess(JSONObject response) {
                // On success the new comment is added locally instead of reloading, and the header
                // count shows commentCount + 1 before the field itself is increased below.
                if (response.optBoolean("success")) {
                    commentInput.setText("");
                    commentCountView.setText(String.valueOf(commentCount + 1));
                    if (fromSchedule) {
                        scheduleModel.setNum_comments(commentCount + 1);
                        IdolSchedule.getInstance();
                        IdolSchedule.replaceSchedule(scheduleModel);
                    }

                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
                    try {
                        CommentModel newComment = new CommentModel();
                        newComment.createdAt = new Date();
                        newComment.content = preparedContent;
                        newComment.resourceUri = response.optString("resource_uri");
                        newComment.user = IdolAccount.getAccount(CommentActivity.this).getUserModel();
                        Util.log(response.toString());
                        // The new row goes at the end of the adapter, and the list jumps to it.
                        commentAdapter.add(newComment);
                        commentAdapter.notifyDataSetChanged();
                        if (commentAdapter.getCount() > 0) {
                            emptyView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        listView.setSelection(commentAdapter.getCount() - 1);

                        Intent intent = new Intent();
                        // The field is increased only here, after the header was already set to
                        // the new value.
                        commentCount++;
                        intent.putExtra("article_position", articlePosition);
                        intent.putExtra("article_commnet_count", commentCount);

                        setResult(RESULT_OK, intent);
                        Util.closeProgress();
                    } catch (Exception e) {
                        // If building the local row fails, the list is reloaded after one second
                        // and the progress indicator is closed then.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadComments();
                                Util.closeProgress();
                            }
                        }, 1000);
                    }
                } else {
                    // Replies with gcode 2000 show the server's msg text; other failures get their
                    // text from ErrorControl.
                    if(response.optInt("gcode") == 2000){
                        String message = response.optString("msg");
                        Toast.makeText(CommentActivity.this, message, Toast.LENGTH_SHORT).show();
                    }else {
                        String message = ErrorControl.getErrorMessage(CommentActivity.this, response);
                        Toast.makeText(CommentActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                    Util.closeProgress();

                }
            }
        }, new RobustErrorListener(this) {
            @Override
            public void onErrorResponse(VolleyError error, String rootMassage) {
                Util.closeProgress();
                Toast.makeText(CommentActivity.this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                if(Util.isDebug()){
                    showAlert(rootMassage);
                }
            }
        });
    }

    /**
     * Requests pageSize comments starting at offset. With offset 0 the adapter is cleared;
     * otherwise the old placeholder at index 0, the row without a writer, is removed before the
     * new rows go in above the existing ones.
     */
    private void loadComments() {

        ApiResources.getComments(this, article, offset, pageSize, true, new RobustListener(this) {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.optBoolean("success")) {
                    try {
                        // offset이 0일 때만 adapter를 초기화 한다(reset).
                        if (offset == 0) {
                            commentAdapter.clear();
                        } else {
                            CommentModel item = commentAdapter.getItem(0);
                            if (item.getWriter() == null) {
                                commentAdapter.remove(item);
                            }
                        }

                        // Total from the server; this overwrites any local changes made by posts
                        // and deletes.
                        commentCount = response.getJSONObject("meta").optInt("total_count", 0);
                        JSONArray jsonArray = response.getJSONArray("objects");
                        Gson gson = IdolGson.createGson(true);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            final CommentModel item = gson.fromJson(jsonArray.getJSONObject(i).toString(), CommentModel.class);
                            boolean duplicate = false;
                            // Rows whose resource URI is already in the adapter are skipped, such
                            // as a locally added comment the server now returns, or overlap from a
                            // lowered offset.
                            for (CommentModel commentModel : commentAdapter.getItems()) {
                                if (commentModel.getResourceUri().equals(item.getResourceUri())) {
                                    duplicate = true;
                                    break;
                                }
                            }
                            if (duplicate == false) {
                                // Each row is put at index 0, so a returned array a, b, c ends up
                                // as c, b, a above the rows already loaded.
                                commentAdapter.add(0, item);
                            }
                        }
                        nextPageUrl = response.getJSONObject("meta").optString("next", null);

                        // The string "null" in meta.next is treated like a missing value.
                        if (nextPageUrl != null && nextPageUrl.equals("null")) {
                            nextPageUrl = null;
                        }

                        if (nextPageUrl != null) {
                            // A placeholder row without a writer marks that more pages exist; the
                            // next load removes it.
                            CommentModel item = new CommentModel();
                            commentAdapter.add(0, item);
                            loadingFlag.set(false);
                        }

                        // The first visible position and the top of child 1 are read before
                        // notifyDataSetChanged so the scroll position can be restored after rows
                        // are inserted above.
                        int headerIndex = listView.getFirstVisiblePosition();
                        View header = listView.getChildAt(1);
                        int top =  header == null ? 0 : header.getTop();

                        commentAdapter.notifyDataSetChanged();
                        if (commentAdapter.getCount() > 0) {
                            emptyView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        Intent intent = new Intent();

                        intent.putExtra("article_position", articlePosition);
                        intent.putExtra("article_commnet_count", commentCount);
                        setResult(RESULT_OK, intent);

                        // When all loaded comments fit in one page, not counting the placeholder,
                        // the list scrolls to the bottom; otherwise it moves down by the rows
                        // added above, pageSize + 1 with a new placeholder or the array length on
                        // the last page, e.g. first visible 0 with pageSize 50 becomes 51.
                        if (nextPageUrl != null && commentAdapter.getCount() - 1 <= pageSize
                                || nextPageUrl == null && commentAdapter.getCount() <= pageSize) {
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setSelection(commentAdapter.getCount() - 1);
                                }
                            });
                        } else {
                            listView.setSelectionFromTop(headerIndex + (nextPageUrl == null ? jsonArray.length() : pageSize + 1), top);
                        }
                    } catch (JSONException e) {
                    }
                } else {
                    // A failed reply shows the ErrorControl message and frees loadingFlag so the
                    // placeholder can be tapped again.
                    String message = ErrorControl.getErrorMessage(CommentActivity.this, response);
                    Toast.makeText(CommentActivity.this, message, Toast.LENGTH_SHORT).show();
                    loadingFlag.set(false);
                }
            }
        }, new RobustErrorListener(this) {
            @Override
            public void onErrorResponse(VolleyError error, String rootMassage) {
                // On a network error the result is RESULT_OK with no count extras.
                setResult(RESULT_OK);
                Toast.makeText(CommentActivity.this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                if(Util.isDebug()){
                    showAlert(rootMassage);
                }
                loadingFlag.set(false);
            }
        });
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.content:
                String copiedTex = article.getContent();
                if (copiedTex == null || copiedTex.length() <= 0) break;

                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied text", article.getContent());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
                break;
        }
        return false;
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10 && resultCode == 1) {
            try {
                if (data != null && data.getStringExtra("resource_uri") != null) {
                    String resourceUri = data.getStringExtra("resource_uri");
                    for (CommentModel commentModel : commentAdapter.getItems()) {
                        if (commentModel.getResourceUri() != null && commentModel.getResourceUri().equals(resourceUri)) {
                            commentAdapter.remove(commentModel);
                            commentCount--;
                            // Going negative lowers the offset of the next page by one per removed
                            // comment.
                            deletedCount--;
                            break;
                        }
                    }
                    commentCountView.setText(String.valueOf(commentCount));
                    if (fromSchedule) {
                        // In schedule mode the stored schedule gets the new count through
                        // IdolSchedule.replaceSchedule.
                        scheduleModel.setNum_comments(commentCount);
                        IdolSchedule.getInstance();
                        IdolSchedule.replaceSchedule(scheduleModel);
                    }

                    Intent intent = new Intent();

                    intent.putExtra("article_position", articlePosition);
                    intent.putExtra("article_commnet_count", commentCount);
                    setResult(RESULT_OK, intent);

                    commentAdapter.notifyDataSetChanged();
                    if (commentAdapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    loadComments();
                    setResult(RESULT_OK);
                }
            } catch (Exception e) {
                loadComments();
                setResult(RESULT_OK);
            }
        }
    }

    @Override
    public void onBackPressed() {
        try {
            if (IdolApplication.getInstance(this).getMainActivity() == null) {
                startActivity(MainActivity.createIntent(this, false));
                finish();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        } else {
            listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
        }
        if (previousFirstVisible == firstVisibleItem) {
            return;
        }
        previousFirstVisible = firstVisibleItem;
    }

    /**
     * Offset moves by the page just loaded plus deletedCount, which is zero or negative, and is
     * clamped at 0. Example: first page of 5 with one delete gives 0 + 5 - 1 = 4; pageSize then
     * becomes 50, so the next advance is 4 + 50 = 54.
     */
    private void loadNextPage() {
        offset += pageSize + deletedCount;
        deletedCount = 0;
        offset = offset < 0 ? 0 : offset;
        pageSize = 50;
        loadComments();
    }
}
