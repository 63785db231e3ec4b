/*
 * Binds a list of community article rows to views, choosing per position among normal, kin, ad and
 * heart-box layouts. Normal and kin rows keep a holder under a keyed view tag and are refilled on
 * every bind with author, date, content, attachment, link preview and action buttons; rows without
 * a user or with deleted content hide most of these. Rows with an umjjal URL get a looping
 * ExoPlayer source stored on their player view, while one muted player, built in the constructor
 * and exposed by getPlayer, is shared by the whole adapter until releasePlayer frees it. Still
 * images load through Universal Image Loader, and the time of the first uncached thumbnail fetch,
 * kept in responseTime, decides whether later rows fetch full-size images at once.
 * Expanded-content state lives in mapExpanded, keyed by click position, so it survives view
 * recycling.
 */
package net.ib.mn.adapter;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.config.AppConfig;
import com.exodus.myloveidol.R;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.activity.MyWritesActivity;
import net.ib.mn.addon.TextViewLinkHandler;
import net.ib.mn.model.ArticleModel;
import net.ib.mn.model.UserModel;
import net.ib.mn.utils.ProxyFactory;
import net.ib.mn.utils.Util;

public class ArticleAdapter extends ArrayAdapter<ArticleModel> {
    private ImageLoader imageLoader;
    private ImageLoader profileImageLoader;
    /**
     * Layout inflated for rows of the normal view type; kin rows are inflated from
     * R.layout.kin_item instead.
     */
    private int layoutResId;
    private Context context;
    private final LayoutInflater inflater;
    /**
     * Receives taps on a row's footer, buttons, name, photo, attachment and preview, along with
     * the tapped view, which is how the receiver can tell them apart.
     */
    private OnArticleClickListener clickListener;
    private OnArticleLinkClickListener linkClickListener;
    /**
     * The button logic below allows this to be null and then shows only the report button.
     */
    private IdolAccount account;
    /**
     * Maps a row's click position to true once its view-more link has been tapped. Entries are
     * only ever set to true, so an expanded row stays expanded when its view is recycled and bound
     * again.
     */
    private HashMap<Integer, Boolean> mapExpanded = new HashMap<>();

    /**
     * View type ids returned by getItemViewType; each must stay within 0 to getViewTypeCount() -
     * 1.
     */
    private int viewTypeNormal = 0;
    private int viewTypeAd = 1;
    private int viewTypeHeartBox = 2;
    private int viewTypeKin = 3;

    /**
     * Callback for taps inside a row; for normal and kin rows the position passed is the adjusted
     * click position, not always the raw list position.
     */
    public interface OnArticleClickListener {
        void onArticleClicked(ArticleModel article, View view, int position);
    }

    /**
     * Receives links tapped inside article text, through the TextViewLinkHandler installed on each
     * bound content view.
     */
    public interface OnArticleLinkClickListener {
        void onLinkClicked(String link);
    }

    /**
     * Milliseconds taken by the first thumbnail fetched over the network, or 0 until one
     * completes. It is written only while still 0, and small values switch later rows to fetching
     * the full image directly.
     */
    private long responseTime = 0;

    /**
     * Keeps the given loader for attachments, previews and emoticons, builds a separately
     * configured profile loader, and creates the shared player at once, so a player exists from
     * construction until releasePlayer on API 19 and above.
     */
    public ArticleAdapter(Context context, ImageLoader imageLoader, int
            layoutResId, OnArticleClickListener clickListener, OnArticleLinkClickListener
                                  linkClickListener) {
        // The -1 resource id is not used by this class's getView, which inflates its own layouts.
        super(context, -1);
        this.context = context;
        this.layoutResId = layoutResId;
        this.imageLoader = imageLoader;
        this.clickListener = clickListener;
        this.linkClickListener = linkClickListener;
        this.inflater = LayoutInflater.from(context);
        this.account = IdolAccount.getAccount(context);

        // Profile photos get their own options through createImageLoader: disk and memory caching,
        // reset before load, and the default avatar for an empty URI.
        profileImageLoader = createImageLoader();

        initPlayer();
    }


    /**
     * Returns the single player shared by all rows, or null below API 19 or after releasePlayer.
     */
    public SimpleExoPlayer getPlayer() {
        return player;
    }

    /**
     * One player for the whole list. The two factories below are kept in fields so getView can
     * build a media source for each row that has an umjjal URL.
     */
    private SimpleExoPlayer player;
    private DefaultDataSourceFactory dataSourceFactory;
    private ExtractorsFactory extractorsFactory;

    /**
     * A second call while a player exists does nothing; a call after releasePlayer builds a fresh
     * player and fresh factories.
     */
    public void initPlayer() {

        // Below API 19 no player or factories are built, and getView checks the same level before
        // using them.
        if (Build.VERSION.SDK_INT < 19) {

            return;
        }

        if (player == null) {
            // 1. Create a default TrackSelector
            BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            TrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory(bandwidthMeter);
            TrackSelector trackSelector =
                    new DefaultTrackSelector(videoTrackSelectionFactory);


            LoadControl loadControl = new DefaultLoadControl();

            // 0. RendererFactory

            RenderersFactory renderersFactory = new DefaultRenderersFactory(context);

            // 2. Create the player

            player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, loadControl);

            // Volume 0 keeps every clip silent.
            player.setVolume(0.0f);

            // 3. Create media source

            // Measures bandwidth during playback. Can be null if not required.
            DefaultBandwidthMeter bandwidthMeter2 = new DefaultBandwidthMeter();

            // Produces DataSource instances through which media data is loaded.
            dataSourceFactory = new DefaultDataSourceFactory(context,
                    "myloveidol/1.0", bandwidthMeter2);

            // Data sources send a fixed user-agent string and report transfers to their own
            // bandwidth meter; the default extractors detect the container format of each
            // downloaded clip.
            extractorsFactory = new DefaultExtractorsFactory();


            // Video callbacks only log, apart from the first rendered frame.
            player.addVideoListener(new SimpleExoPlayer.VideoListener() {
                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    Util.log("onVideoSizeChanged " + width);


                }

                @Override
                public void onRenderedFirstFrame() {

                    Util.log("onRenderedFirstFrame ");

                    // Announces on the app-local broadcast bus that video has appeared; the intent
                    // carries no extras identifying which row it belongs to.
                    Intent intent = new Intent("video_ready");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);


                }
            });



            // Player events are ignored apart from logging state and repeat-mode changes.
            player.addListener(new Player.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                    Util.log("onPlayerStateChanged " + playbackState);
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                    Util.log("onRepeatModeChanged");
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {

                }

                @Override
                public void onPositionDiscontinuity(int reason) {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onSeekProcessed() {

                }
            });

        }
    }



    /**
     * The surface is detached before stopping and releasing, and the field is nulled so getPlayer
     * reports no player and initPlayer can build a new one.
     */
    public void releasePlayer() {
        if (player != null) {
            Util.log("************************* release exoplayer:" + player.toString());
            player.clearVideoSurface();
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Only clears play-when-ready; the source and surface stay, so setting play-when-ready again
     * resumes playback.
     */
    public void pausePlayer() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }


    /**
     * Has to cover the highest type id that getItemViewType returns, viewTypeKin = 3.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    /**
     * Checks run in order: an item whose idol id is 99999 or 99990 is kin even at position 999999;
     * otherwise position 999999 is the heart box and any other position is normal. For example,
     * position 5 with idol id 99990 gives 3, and position 999999 with idol id 12 gives 2.
     */
    @Override
    public int getItemViewType(int position) {

        if (getItem(position) != null && getItem(position).getIdol() != null && (getItem(position).getIdol().getId() == 99999 || getItem(position).getIdol().getId() == 99990)) {
            return viewTypeKin;
        } else if (position == 999999) {
            return viewTypeHeartBox;
        } else {
            return viewTypeNormal;
        }
    }

    /**
     * Holds the child views of a normal or kin row; it is stored under the R.id.tag_holder key,
     * not as the plain view tag.
     */
    static final class ViewHolder {
        ImageView emoticonImage;
        View attachFrame;
        View gifView;
        Button attachButton;

        PlayerView attachPlayerView;

        View footerHeart;
        View footerComment;
        View footerShare;

        View footerBorder;
        ImageView reportButton;
        ImageView removeButton;
        ImageView editButton;
        TextView levelText;
        TextView nameText;
        TextView createdAtText;
        ImageView photo;
        TextView contentText;
        TextView heartCountText;
        TextView commentCountText;
        TextView commentText;
        ImageView attachPhoto;
        RelativeLayout articleResultLayout;
        LinearLayout articleActionLayout;
        ImageView levelImage;
        LinearLayout previewInfoLayout;
        ImageView previewImage;
        TextView previewTitleText;
        TextView previewDescriptionText;
        TextView previewHostText;
        TextView viewMoreText;
        View secretIcon;
    }

    /**
     * Normal and kin rows share one binding path that resets each child's visibility and then
     * fills it from the article; ad and heart-box rows are inflated fresh on each call and
     * returned early.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // Entered for a new normal row, for every kin row, and for any recycled view whose plain
        // tag is null. Views set up here store the holder only under a keyed tag, so their plain
        // tag stays null and a recycled normal row comes back here and has its children looked up
        // again.
        if ((convertView == null && getItemViewType(position) == viewTypeNormal) || getItemViewType(position) == viewTypeKin || (convertView != null && convertView.getTag() == null)) {
            // With no recycled view, a normal row is inflated from layoutResId and a kin row from
            // kin_item, each with a new holder.
            if (convertView == null) {
                if (getItemViewType(position) == viewTypeNormal) {
                    convertView = inflater.inflate(layoutResId, null);
                } else {
                    convertView = inflater.inflate(R.layout.kin_item, null);
                }
                holder = new ViewHolder();
            } else {
                // Reuses the holder saved on the recycled view; the lookups below then refresh
                // every field from that view.
                holder = (ViewHolder) convertView.getTag(R.id.tag_holder);
            }

            holder.footerHeart = convertView.findViewById(R.id.footer_heart);
            holder.footerComment = convertView.findViewById(R.id.footer_comment);
            holder.commentText = (TextView) convertView.findViewById(R.id.tv_comment);
            holder.footerBorder = convertView.findViewById(R.id.footer_border);
            holder.footerShare = convertView.findViewById(R.id.footer_share);
            holder.reportButton = (ImageView) convertView.findViewById(R.id.btn_report);
            holder.removeButton = (ImageView) convertView.findViewById(R.id.btn_remove);
            holder.editButton = (ImageView) convertView.findViewById(R.id.btn_edit);
            holder.levelText = (TextView) convertView.findViewById(R.id.tv_level);
            holder.levelImage = (ImageView) convertView.findViewById(R.id.level);
            holder.nameText = (TextView) convertView.findViewById(R.id.name);
            holder.createdAtText = (TextView) convertView.findViewById(R.id.created_at);
            holder.photo = (ImageView) convertView.findViewById(R.id.photo);
            holder.contentText = (TextView) convertView.findViewById(R.id.content);
            holder.heartCountText = (TextView) convertView.findViewById(R.id.heart_count);
            holder.commentCountText = (TextView) convertView.findViewById(R.id.comment_count);
            holder.attachPhoto = (ImageView) convertView.findViewById(R.id.attach_photo);
            holder.articleResultLayout = (RelativeLayout) convertView.findViewById(R.id.article_result);
            holder.articleActionLayout = (LinearLayout) convertView.findViewById(R.id.article_action);
            holder.previewInfoLayout = (LinearLayout) convertView.findViewById(R.id.ll_preview_info);
            holder.previewImage = (ImageView) convertView.findViewById(R.id.iv_preview_image);
            holder.previewTitleText = (TextView) convertView.findViewById(R.id.tv_preview_title);
            holder.previewDescriptionText = (TextView) convertView.findViewById(R.id.tv_preview_description);
            holder.previewHostText = (TextView) convertView.findViewById(R.id.tv_preview_host);
            holder.viewMoreText = (TextView) convertView.findViewById(R.id.view_more);
            holder.secretIcon = convertView.findViewById(R.id.icon_secret);
            holder.emoticonImage = (ImageView) convertView.findViewById(R.id.emoticon);
            holder.attachFrame = convertView.findViewById(R.id.attach_frame);
            holder.gifView = convertView.findViewById(R.id.view_gif);
            holder.attachButton = (Button) convertView.findViewById(R.id.attach_button);
            holder.attachPlayerView = (PlayerView) convertView.findViewById(R.id.attach_exoplayer_view);

            convertView.setTag(R.id.tag_holder, holder);
        }

        if (holder != null) {
            // A row without a user is a placeholder: only the created-at text stays, centred, dark
            // grey, 13sp, showing the lable_get_info string, and the method returns before any
            // other article data is read.
            if (getItem(position).getUser() == null) {
                holder.footerHeart.setVisibility(View.GONE);
                holder.footerComment.setVisibility(View.GONE);
                holder.footerBorder.setVisibility(View.GONE);
                holder.footerShare.setVisibility(View.GONE);
                holder.removeButton.setVisibility(View.GONE);
                holder.editButton.setVisibility(View.GONE);
                holder.createdAtText.setVisibility(View.VISIBLE);
                holder.createdAtText.setTextColor(Color.rgb(0x38, 0x38, 0x38));
                holder.createdAtText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                holder.createdAtText.setText(getString(R.string.lable_get_info));
                holder.createdAtText.setTextSize(13.0f);
                holder.contentText.setVisibility(View.GONE);
                holder.nameText.setVisibility(View.GONE);
                holder.photo.setVisibility(View.GONE);
                holder.heartCountText.setVisibility(View.GONE);
                holder.commentCountText.setVisibility(View.GONE);
                holder.attachPhoto.setVisibility(View.GONE);
                holder.articleResultLayout.setVisibility(View.GONE);
                holder.articleActionLayout.setVisibility(View.GONE);
                holder.levelImage.setVisibility(View.GONE);
                holder.previewInfoLayout.setVisibility(View.GONE);
                holder.viewMoreText.setVisibility(View.GONE);
                holder.secretIcon.setVisibility(View.GONE);
                holder.emoticonImage.setVisibility(View.GONE);
                holder.attachFrame.setVisibility(View.GONE);
                holder.gifView.setVisibility(View.GONE);
                holder.attachButton.setVisibility(View.GONE);
                holder.attachPlayerView.setVisibility(View.GONE);


                return convertView;
            } else {
                // Restores what the placeholder branch hid or restyled, because this recycled view
                // may last have shown a placeholder; the created-at gravity and size go back to
                // left and 11sp.
                holder.contentText.setVisibility(View.VISIBLE);
                holder.footerHeart.setVisibility(View.VISIBLE);
                holder.footerComment.setVisibility(View.VISIBLE);
                // Most-only articles lose the share footer and its border.
                if (getItem(position).getIsMostOnly()) {
                    holder.footerBorder.setVisibility(View.GONE);
                    holder.footerShare.setVisibility(View.GONE);
                } else {
                    holder.footerBorder.setVisibility(View.VISIBLE);
                    holder.footerShare.setVisibility(View.VISIBLE);
                }
                holder.reportButton.setVisibility(View.VISIBLE);
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.editButton.setVisibility(View.VISIBLE);
                holder.nameText.setVisibility(View.VISIBLE);
                holder.createdAtText.setVisibility(View.VISIBLE);
                holder.createdAtText.setGravity(Gravity.LEFT);
                holder.createdAtText.setTextSize(11.0f);
                holder.photo.setVisibility(View.VISIBLE);
                holder.heartCountText.setVisibility(View.VISIBLE);
                holder.commentCountText.setVisibility(View.VISIBLE);
                holder.attachPhoto.setVisibility(View.VISIBLE);
                holder.articleResultLayout.setVisibility(View.VISIBLE);
                holder.articleActionLayout.setVisibility(View.VISIBLE);
                holder.levelImage.setVisibility(View.VISIBLE);
                holder.previewInfoLayout.setVisibility(View.GONE);
                holder.attachFrame.setVisibility(View.VISIBLE);
                holder.attachButton.setVisibility(View.VISIBLE);
                holder.attachPlayerView.setVisibility(View.VISIBLE);
            }
        }

        final ArticleModel article = getItem(position);

        // Kin rows hide the footer border and label the comment footer by idol id: 99990 gets the
        // community-comment string, and the other kin id, 99999, gets the answer string.
        if (getItemViewType(position) == viewTypeKin) {
            holder.footerBorder.setVisibility(View.GONE);
            if (getItem(position).getIdol().getId() == 99990) {
                holder.commentText.setText(R.string.lable_community_comment);
            } else {
                holder.commentText.setText(R.string.answer);
            }
        }

        // Ad rows get a freshly inflated view that is hidden and tagged "ADMOB", with no holder.
        if (getItemViewType(position) == viewTypeAd) {
            convertView = inflater.inflate(R.layout.ad_item, null);
            convertView.setVisibility(View.GONE);
            convertView.setTag("ADMOB");

            return convertView;
        } else if (getItemViewType(position) == viewTypeHeartBox) {
            // Heart-box rows are inflated fresh on every call and tagged "HEARTBOX", so any
            // recycled view passed in is dropped.
            convertView = inflater.inflate(R.layout.heartbox_item, null);
            final Button heartBoxButton = (Button) convertView.findViewById(R.id.button_heartbox);
            heartBoxButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onArticleClicked(getItem(position), view, position);
                }
            });

            convertView.setTag("HEARTBOX");

            // The heart box is hidden unless the heart_box_viewable preference is true, and also
            // when the ad flag for the first item's idol id is present and false. A missing flag
            // counts as enabled: with the preference true and a null flag, the button stays
            // visible.
            Boolean display = Util.getPreferenceBool(context, "heart_box_viewable", false);
            Boolean ad_enabled = AppConfig.getInstance(context).ADMOB_ENABLED.get(getItem(0).getIdol().getId());
            // && binds tighter than ||, so this reads as (flag present and false) or preference
            // off.
            if (ad_enabled != null && !ad_enabled || !display) {
                heartBoxButton.setVisibility(View.GONE);
                convertView.setVisibility(View.GONE);
            }


            // Inside MyWritesActivity the heart box is hidden whatever the preference and flag
            // say.
            if (context instanceof MyWritesActivity) {
                heartBoxButton.setVisibility(View.GONE);
                convertView.setVisibility(View.GONE);
            }

            return convertView;
        } else {
            // Positions at or above 999999 that are not kin shift down by one before being used
            // for clicks and expansion state; position 1000000 yields 999999, and lower positions
            // stay unchanged.
            final int clickPosition = position >= 999999 && getItemViewType(position) != viewTypeKin ? position - 1 : position;


            // One listener serves every clickable child of the row and reports the tapped view
            // along with the item at clickPosition.
            final View.OnClickListener itemClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clickListener.onArticleClicked(getItem(clickPosition), v, clickPosition);

                }
            };

            // The leading left-to-right mark keeps the nickname laid out left to right even when
            // it starts with right-to-left characters.
            holder.nameText.setText("\u200E" + article.getUser().getNickname());

            Date date = article.getCreatedAt();
            if (date == null) {
                holder.createdAtText.setText("");
            } else {
                // Medium-length date plus short time, in the device's default locale.
                String shortDatetime = DateFormat.getDateTimeInstance(
                        DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(date);

                holder.createdAtText.setText(shortDatetime);
            }

            if (TextUtils.isEmpty(article.getContent())) {
                holder.contentText.setVisibility(View.GONE);
            } else {
                // Text is formatted by Util.formatContent and made link-clickable here; near the
                // end of this method the movement method is replaced by the link handler.
                holder.contentText.setText(Util.formatContent(context, article.getContent()));
                holder.contentText.setMovementMethod(LinkMovementMethod.getInstance());
                holder.contentText.setVisibility(View.VISIBLE);
            }

            // 프로필
            if (article.getUser().getImageUrl() != null) {
                // The enter time is appended to the community image URL, so a new enter time gives
                // a new URL and cache key and fetches the profile image again.
                profileImageLoader.displayImage(article.getUser().getImageUrlCommunity() + article.getEnterTime(), holder.photo);
            } else {
                holder.photo.setImageResource(R.drawable.menu_profile_default2);
            }

            // 일단 지운다.
            holder.attachPhoto.setTag(null);
            // The async thumbnail callbacks below compare the thumbnail-URL tag against the URI
            // they loaded, so a recycled view must lose the previous article's tags and bitmap
            // before anything new is requested.
            holder.attachPhoto.setTag(R.id.TAG_LOAD_LARGE_IMAGE, false);
            holder.attachPhoto.setTag(R.id.TAG_IS_UMJJAL, false);
            holder.attachPhoto.setTag(R.id.TAG_THUMBNAIL_URL, null);

            holder.attachPhoto.setImageBitmap(null);

            // Rows with an umjjal URL show a looping clip over a thumbnail; other rows fall
            // through to the still-image and preview logic.
            if (article.getUmjjalUrl() != null) {

                holder.attachPhoto.setTag(R.id.TAG_IS_UMJJAL, true);

                holder.attachFrame.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= 19) {
                    holder.attachPlayerView.setVisibility(View.VISIBLE);
                }


                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.attachFrame.getLayoutParams();
                // The frame height is the device width minus 40dp; on a 1080 px wide screen at
                // density 3 that gives 1080 - 120 = 960 px.
                lp.height = Util.getDeviceWidth(context) - (int) Util.convertDpToPixel(context, 40);
                holder.attachFrame.setLayoutParams(lp);


                String gifURL = article.getUmjjalUrl();
                // The umjjal URL is rewritten through the proxy before it is handed to ExoPlayer.
                String proxyURL = ProxyFactory.getProxy(context).a(gifURL);

                // This is the MediaSource representing the media to be played.
                if (Build.VERSION.SDK_INT >= 19) {
                    // Each bind builds a new source and wraps it in LoopingMediaSource so the clip
                    // restarts at its end; nothing is prepared here.
                    MediaSource videoSource = new ExtractorMediaSource(Uri.parse(proxyURL),
                            dataSourceFactory, extractorsFactory, null, null);

                    // Loop the video
                    LoopingMediaSource loopingMediaSource = new LoopingMediaSource(videoSource);

                    holder.attachPlayerView.setUseController(false); //hide controller

                    //  이미지로 커버한다.
                    holder.attachPlayerView.requestFocus();
                    // Detaches any player this recycled view held, so getView leaves the view
                    // without a player and only stores the source.
                    holder.attachPlayerView.setPlayer(null);

                    // The shutter becomes the cover image. The first bind of a view swaps the
                    // stock shutter for a new white, fit-centred ImageView that keeps the
                    // exo_shutter id and sits at index 0 of the same parent, beneath the other
                    // children; later binds of that view find the ImageView directly.
                    View shutter = holder.attachPlayerView.findViewById(R.id.exo_shutter);
                    ImageView imageView = null;
                    if (shutter instanceof ImageView) {
                        imageView = (ImageView) shutter;
                    } else {
                        FrameLayout shutterParent = (FrameLayout) shutter.getParent();
                        shutterParent.removeView(shutter);
                        imageView = new ImageView(context);
                        imageView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
                        imageView.setId(R.id.exo_shutter);
                        imageView.setBackgroundColor(Color.WHITE);
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        shutterParent.addView(imageView, 0);

                    }
                    // The thumbnail is drawn into the shutter image, which stays visible until the
                    // player shows video frames.
                    if (article.getThumbnailUrl() != null) {
                        imageLoader.displayImage(article.getThumbnailUrl(), imageView);
                    }

                    Util.log(">>>>> shutter visibility: " + shutter.getVisibility() + " alpha:" + shutter.getAlpha());

                    Util.log(clickPosition + " " + proxyURL);

                    // The looping source is kept on the player view's tag; getView itself never
                    // prepares a source or attaches the shared player.
                    holder.attachPlayerView.setTag(loopingMediaSource);

                }


                // The thumbnail also goes into attachPhoto. Its URL is recorded in a tag so the
                // load callback can tell whether the view has since been bound to another article.
                if (article.getThumbnailUrl() != null) {
                    holder.attachPhoto.setImageBitmap(null);
                    holder.attachPhoto.setTag(R.id.TAG_THUMBNAIL_URL, article.getThumbnailUrl());
                    holder.attachPhoto.setVisibility(View.VISIBLE);
                    Util.log("--- set Thumbnail VISIBLE");
                    final ViewHolder capturedHolder = holder;
                    imageLoader.loadImage(article.getThumbnailUrl(), new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String uri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String uri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String uri, View view, final Bitmap bitmap) {

                            // The tag holds the thumbnail URL of the article now shown, so a
                            // result for any other URI is stale and is ignored.
                            String thumbnailUrl = (String) capturedHolder.attachPhoto.getTag(R.id.TAG_THUMBNAIL_URL);
                            if (thumbnailUrl != null && thumbnailUrl.equals(uri)) {
                                Util.log("******* show thumbnail : " + uri + " tag=" + capturedHolder.attachPhoto.getTag(R.id.TAG_THUMBNAIL_URL));
                                capturedHolder.attachPhoto.setImageBitmap(bitmap);

                                // The gif badge appears only after the thumbnail has arrived.
                                capturedHolder.gifView.setVisibility(View.VISIBLE);


                                // Posted so the view's width and height are read after layout.
                                // aspect is bitmap height over width: wider-than-tall pictures
                                // take the view's full width and a scaled height, the rest take
                                // the full height. The badge margins add half of the unused band
                                // on each axis to a 10dp inset.
                                capturedHolder.attachPhoto.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        int bW = bitmap.getWidth();
                                        int bH = bitmap.getHeight();

                                        double aspect = (double) bH / bW;

                                        int width = capturedHolder.attachPhoto.getWidth();       //이미지 뷰 너비
                                        int height = capturedHolder.attachPhoto.getHeight();      //이미지 뷰 높이

                                        int resizeH;
                                        int resizeW;
                                        // Worked example: a 400x300 bitmap gives aspect 0.75; in a
                                        // 1000x800 view resizeW = 1000 and resizeH = 750, so the
                                        // right margin is 10dp + 0 and the bottom margin is 10dp +
                                        // 25 px. A 300x600 bitmap gives aspect 2, resizeH = 800,
                                        // resizeW = 400, and adds 300 px to the right margin.
                                        if (aspect < 1) {
                                            resizeH = (int) (width * aspect);
                                            resizeW = width;
                                        } else {
                                            resizeW = (int) (height / aspect);
                                            resizeH = height;
                                        }

                                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) capturedHolder.gifView.getLayoutParams();
                                        lp.rightMargin = (int) Util.convertDpToPixel(context, 10) + (width - resizeW) / 2;
                                        lp.bottomMargin = (int) Util.convertDpToPixel(context, 10) + (height - resizeH) / 2;

                                        Util.log("lp rightMargin=" + lp.rightMargin + " bottomMargin=" + lp.bottomMargin);

                                        capturedHolder.gifView.setLayoutParams(lp);
                                    }
                                });

                            }
                        }

                        @Override
                        public void onLoadingCancelled(String uri, View view) {

                        }
                    });

                } else {
                    // Without a thumbnail, attachPhoto is reset to the placeholder and hidden,
                    // while the player view stays visible.
                    holder.attachPhoto.setImageResource(R.drawable.image_placeholder);

                    holder.attachPhoto.setVisibility(View.GONE);
                    Util.log("--- set Thumbnail GONE");
                }

            } else {
                // A recycled view may carry the fixed frame height set in the umjjal branch, so it
                // goes back to wrap_content, and the badge and player view are hidden.
                holder.gifView.setVisibility(View.GONE);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.attachFrame.getLayoutParams();
                lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                holder.attachFrame.setLayoutParams(lp);


                holder.attachPlayerView.setVisibility(View.GONE);


                // A still image needs both a full-image URL and a thumbnail URL; otherwise the
                // whole attachment frame is hidden.
                if (article.getImageUrl() != null && article.getThumbnailUrl() != null) {

                    // A link title that is not null, "None" or empty means the image belongs to
                    // the link preview further down, so the attachment slot is made invisible
                    // here.
                    if (article.getLinkTitle() != null && !article.getLinkTitle().equals("None") && !article.getLinkTitle().equals("")) {
                        holder.attachFrame.setVisibility(View.INVISIBLE);
                        holder.attachPhoto.setVisibility(View.INVISIBLE);
                    } else {
                        holder.attachFrame.setVisibility(View.VISIBLE);
                        holder.attachPhoto.setVisibility(View.VISIBLE);
                        holder.previewInfoLayout.setVisibility(View.GONE);

                        // A measured time from 1 to 499 ms loads the full image at once and skips
                        // the thumbnail. A value of 0, or of 500 and more, goes through the
                        // thumbnail path below; for example 320 loads the full image here, and 800
                        // loads only the thumbnail.
                        if (responseTime > 0 && responseTime < 500) {
                            holder.attachPhoto.setTag(R.id.TAG_LOAD_LARGE_IMAGE, false);
                            imageLoader.displayImage(article.getImageUrl(), holder.attachPhoto);
                        } else {
                            // Records the request time for timing, the thumbnail URL for the
                            // stale-result check, and a cleared large-image flag.
                            holder.attachPhoto.setTag(R.id.TAG_REQUEST_TIME, new Date());
                            holder.attachPhoto.setTag(R.id.TAG_THUMBNAIL_URL, article.getThumbnailUrl());
                            holder.attachPhoto.setTag(R.id.TAG_LOAD_LARGE_IMAGE, false);

                            String memoryCacheKey = article.getThumbnailUrl();
                            // Looks in the memory and disk caches of the global ImageLoader
                            // instance. Timing happens only when the thumbnail is in neither, so a
                            // cache hit never sets responseTime.
                            List<Bitmap> decodingImages = MemoryCacheUtils.findCachedBitmapsForImageUri(memoryCacheKey, ImageLoader.getInstance().getMemoryCache());


                            File discCache = DiskCacheUtils.findInCache(memoryCacheKey, ImageLoader.getInstance().getDiskCache());
                            if (decodingImages.size() <= 0 && discCache == null) {
                                final ViewHolder capturedHolder = holder;
                                imageLoader.loadImage(article.getThumbnailUrl(), new ImageLoadingListener() {

                                    @Override
                                    public void onLoadingStarted(String uri, View view) {

                                    }

                                    @Override
                                    public void onLoadingFailed(String uri, View view, FailReason failReason) {

                                    }

                                    @Override
                                    public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                                        String thumbnailUrl = (String) capturedHolder.attachPhoto.getTag(R.id.TAG_THUMBNAIL_URL);
                                        if (thumbnailUrl != null && thumbnailUrl.equals(uri)) {
                                            Util.log("******* show thumbnail : " + uri + " tag=" + capturedHolder.attachPhoto.getTag(R.id.TAG_THUMBNAIL_URL));
                                            capturedHolder.attachPhoto.setImageBitmap(bitmap);
                                            // Only the first network thumbnail sets responseTime,
                                            // as completion time minus the request time stored in
                                            // the tag; a request tagged at t that completes at t +
                                            // 320 ms stores 320.
                                            if (responseTime == 0) {
                                                Date afterDate = new Date();
                                                long tagTime = ((Date) capturedHolder.attachPhoto.getTag(R.id.TAG_REQUEST_TIME)).getTime();
                                                long diffMs = afterDate.getTime() - tagTime;

                                                Util.log("     response time:" + diffMs + " ms");
                                                responseTime = diffMs;
                                            }
                                            // Here exactly 500 still counts as fast, so this row
                                            // loads its full image. Slower times set the
                                            // large-image flag on the view and load nothing more
                                            // here.
                                            if (responseTime > 0 && responseTime <= 500) {
                                                capturedHolder.attachPhoto.setTag(R.id.TAG_LOAD_LARGE_IMAGE, false);
                                                imageLoader.displayImage(article.getImageUrl(), capturedHolder.attachPhoto);
                                            } else {
                                                capturedHolder.attachPhoto.setTag(R.id.TAG_LOAD_LARGE_IMAGE, true);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onLoadingCancelled(String uri, View view) {

                                    }
                                });
                            } else {
                                // Thumbnail Cached
                                Util.log("----------------- thumbnail is cached. " + memoryCacheKey);
                                // A cached thumbnail is displayed directly, without timing.
                                imageLoader.displayImage(article.getThumbnailUrl(), holder.attachPhoto);
                            }
                        }
                        // The plain tag of the attachment view ends up holding the full-image URL,
                        // replacing the null set at the start of the bind.
                        holder.attachPhoto.setTag(article.getImageUrl());

                    }


                } else {
                    holder.attachFrame.setVisibility(View.GONE);
                    holder.attachPhoto.setImageResource(R.drawable.image_placeholder);
                    holder.attachPhoto.setVisibility(View.GONE);
                }
            }
            holder.heartCountText.setText(String.valueOf(article.getHeart()));
            holder.commentCountText.setText(String.valueOf(article.getCommentCount()));
            // The level icon is derived from the author's user model.
            holder.levelImage.setImageBitmap(Util.getLevelImage(context, article.getUser()));


            // Forwards links tapped in the content text to linkClickListener; it becomes the
            // content view's movement method at the end of getView.
            TextViewLinkHandler handler = new TextViewLinkHandler() {
                @Override
                public void onLinkClicked(String link) {
                    linkClickListener.onLinkClicked(link);
                }
            };


            // buttons
            if (account != null && article.getUser().getResourceUri().equals(account.getUserResourceUri())) {
                // Button rules: the author sees edit and remove, plus report only with heart value
                // 10 or 30. Other viewers with heart 10 get all three; with heart 30 they get all
                // three only when their most idol's resource URI matches the article's idol,
                // otherwise just report; anyone else, including a null account, sees only report.
                if (account != null && (account.getHeart() == 10 || account.getHeart() == 30)) {
                    holder.reportButton.setVisibility(View.VISIBLE);
                } else {
                    holder.reportButton.setVisibility(View.GONE);
                }
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.editButton.setVisibility(View.VISIBLE);
            } else if (account != null && account.getHeart() == 10) {
                holder.reportButton.setVisibility(View.VISIBLE);
                holder.editButton.setVisibility(View.VISIBLE);
                holder.removeButton.setVisibility(View.VISIBLE);
            } else if (account != null && account.getHeart() == 30) {
                if (account != null && account.getMost() != null) {
                    if (account.getMost().getResourceUri().equals(article.getIdol().getResourceUri())) {
                        holder.reportButton.setVisibility(View.VISIBLE);
                        holder.removeButton.setVisibility(View.VISIBLE);
                        holder.editButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.reportButton.setVisibility(View.VISIBLE);
                        holder.removeButton.setVisibility(View.GONE);
                        holder.editButton.setVisibility(View.GONE);
                    }
                } else {
                    holder.reportButton.setVisibility(View.VISIBLE);
                    holder.removeButton.setVisibility(View.GONE);
                    holder.editButton.setVisibility(View.GONE);
                }
            } else {
                holder.reportButton.setVisibility(View.VISIBLE);
                holder.removeButton.setVisibility(View.GONE);
                holder.editButton.setVisibility(View.GONE);
            }

            // Apart from the rules above, a user model with canDelete whose most idol matches the
            // article's idol gets the remove button back here.
            if (account != null && account.getUserModel() != null && account.getUserModel().getCanDelete() && account.getMost() != null && account.getMost().getResourceUri().equals(article.getIdol().getResourceUri())) {
                holder.removeButton.setVisibility(View.VISIBLE);
            }


            // Preview
            if (article.getLinkTitle() != null && !article.getLinkTitle().equals("None") && !article.getLinkTitle().equals("")) {
                // A real link title turns the attachment area into a link preview: attachPhoto is
                // hidden, and the preview shows the title, an optional image from the article's
                // image URL, the description and the host.
                holder.previewInfoLayout.setVisibility(View.VISIBLE);
                holder.attachPhoto.setVisibility(View.GONE);
                holder.previewTitleText.setText(article.getLinkTitle());

                if (article.getImageUrl() != null && !article.getImageUrl().equals("")) {
                    holder.previewImage.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(article.getImageUrl(), holder.previewImage);
                } else {
                    holder.previewImage.setVisibility(View.GONE);
                }

                // The description check trims whitespace, so a blank description is hidden; the
                // title and URL checks do not trim.
                if (article.getLinkDesc() != null && !article.getLinkDesc().equals("None") && !article.getLinkDesc().trim().equals("")) {
                    holder.previewDescriptionText.setText(article.getLinkDesc());
                    holder.previewDescriptionText.setVisibility(View.VISIBLE);
                } else {
                    holder.previewDescriptionText.setVisibility(View.GONE);
                }

                if (article.getLinkUrl() != null && !article.getLinkUrl().equals("None") && !article.getLinkUrl().equals("")) {

                    try {
                        // The host line keeps only the protocol and host, with any path or query
                        // dropped. An unparsable URL hides the host line and leaves the attachment
                        // frame as it was set above.
                        URL url = new URL(article.getLinkUrl());
                        String domain = url.getProtocol() + "://" + url.getHost();
                        holder.previewHostText.setText(domain);
                        holder.previewHostText.setVisibility(View.VISIBLE);
                        holder.attachFrame.setVisibility(View.GONE);

                    } catch (MalformedURLException e) {
                        holder.previewHostText.setVisibility(View.GONE);
                    }
                } else {
                    holder.previewHostText.setVisibility(View.GONE);
                }

            }

            // "X" makes the row show a deleted-by notice in place of its content and hides the
            // action bar, result bar, attachment, preview and all three buttons; the footer and
            // the umjjal player view keep the state set above.
            if (article.getIsViewable() != null && article.getIsViewable().equals("X")) {
                holder.contentText.setVisibility(View.VISIBLE);
                UserModel deletedBy = article.getDeletedBy();
                if (deletedBy != null) {
                    String nickname = deletedBy.getNickname();
                    String deleted_by = context.getResources().getString(R.string.deleted_by);
                    // The leading "$" is only a placeholder that the image span covers with the
                    // deleter's level icon, and the nickname runs from index 1 to its length + 1.
                    // For nickname "abc" the icon covers index 0, red bold styling covers 1 to 4,
                    // and the appended deleted_by text stays plain.
                    SpannableString spannableString = new SpannableString("$" + nickname + deleted_by);
                    Drawable levelDrawable = new BitmapDrawable(context.getResources(), Util.getLevelImage(context, deletedBy));
                    // First step is to set the drawable bounds same as the image bounds
                    levelDrawable.setBounds(0, 0, levelDrawable.getIntrinsicWidth(), levelDrawable.getIntrinsicHeight());
                    spannableString.setSpan(new ImageSpan(levelDrawable, ImageSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new ForegroundColorSpan(android.support.v4.content.ContextCompat.getColor(context, R.color.default_red)), 1, nickname.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new StyleSpan(Typeface.BOLD), 1, nickname.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.contentText.setText(spannableString);
                } else {
                    holder.contentText.setText(R.string.deleted_by_unknown);
                }

                holder.articleActionLayout.setVisibility(View.GONE);
                holder.articleResultLayout.setVisibility(View.GONE);
                holder.attachPhoto.setVisibility(View.GONE);
                holder.previewInfoLayout.setVisibility(View.GONE);
                holder.reportButton.setVisibility(View.GONE);
                holder.removeButton.setVisibility(View.GONE);
                holder.editButton.setVisibility(View.GONE);
            }

            // Used only for logging: the first 30 characters of the content, or all of it when
            // shorter.
            String content = article.getContent();
            content = content == null ? "" : content;
            String sub = content.substring(0, (content.length() <= 30) ? content.length() : 30);
            Util.log(clickPosition + " " + sub);


            // Line limiting applies to non-kin rows; the type is checked at clickPosition, the
            // shifted position.
            if (getItemViewType(clickPosition) != viewTypeKin) {
                // Line counts are read only on JELLY_BEAN (API 16) and above.
                boolean supportsLineCount = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

                // First pass uses the line count available at bind time, which may not reflect the
                // new text yet; the layout listener below makes the decision again once real lines
                // exist.
                if (holder.contentText.getVisibility() == View.VISIBLE && supportsLineCount) {
                    Util.log("mapExpanded.get(position)=" + mapExpanded.get(clickPosition));
                    Util.log("holder.mContentView.getLineCount()=" + holder.contentText.getLineCount());

                    // An expanded row shows all lines (capped at 4000) with no link, and so does
                    // content of 1 to 3 lines. Anything else, including a count of 0 before
                    // layout, starts collapsed at 3 lines with the link showing.
                    if (((mapExpanded.get(clickPosition)) != null && mapExpanded.get(clickPosition))) {
                        // 계속보기를 탭한 상태

                        holder.contentText.setMaxLines(4000);
                        holder.viewMoreText.setVisibility(View.GONE);
                    } else if (content.length() > 0 && holder.contentText.getLineCount() > 0 && holder.contentText.getLineCount() <= 3) {
                        holder.contentText.setMaxLines(4000);
                        holder.viewMoreText.setVisibility(View.GONE);
                    } else {
                        holder.contentText.setMaxLines(3);
                        holder.viewMoreText.setVisibility(View.VISIBLE);
                    }

                    final ViewHolder capturedHolder = holder;
                    // Tapping view more records the expansion before changing the view, so later
                    // rebinds and the layout listener keep the row open.
                    holder.viewMoreText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Util.log("set MapExpanded(" + clickPosition + ") to true");

                            mapExpanded.put(clickPosition, true);

                            capturedHolder.viewMoreText.setVisibility(View.GONE);
                            // Animates maxLines toward 4000 over 100 ms; the setMaxLines call
                            // right after applies the final value at once.
                            ObjectAnimator animation = ObjectAnimator.ofInt(capturedHolder.contentText, "maxLines", 4000);
                            animation.setDuration(100).start();
                            capturedHolder.contentText.setMaxLines(4000);
                        }
                    });



                    // Resets any scroll offset left on this TextView from a previous bind.
                    holder.contentText.scrollTo(0,0);
                }

                // Hidden content never shows the view-more link.
                if (holder.contentText.getVisibility() == View.GONE) {
                    holder.viewMoreText.setVisibility(View.GONE);
                }

                if (holder.contentText.getVisibility() == View.VISIBLE && supportsLineCount) {

                    final ViewHolder capturedHolder = holder;

                    // Re-evaluates after the next layout pass, when getLineCount reflects the new
                    // text. The listener removes itself first so it runs once per bind; the branch
                    // below API 16 uses the older removeGlobalOnLayoutListener name.
                    holder.contentText.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                @SuppressLint("NewApi")
                                public void onGlobalLayout() {
                                    ViewTreeObserver observer = capturedHolder.contentText.getViewTreeObserver();
                                    if (Build.VERSION.SDK_INT < 16) {
                                        observer.removeGlobalOnLayoutListener(this);
                                    } else {
                                        observer.removeOnGlobalLayoutListener(this);
                                    }

                                    // More than 3 lines on a row not yet expanded collapses it to
                                    // 3 with "... view more"; any other case opens it fully. For
                                    // example, 5 lines collapse and 2 lines show in full with the
                                    // link hidden.
                                    if (capturedHolder.contentText.getLineCount() > 3
                                            && (mapExpanded.get(clickPosition) == null || !mapExpanded.get(clickPosition))) {
                                        capturedHolder.viewMoreText.setVisibility(View.VISIBLE);
                                        capturedHolder.viewMoreText.setText("... " + getString(R.string.view_more));
                                        ObjectAnimator animation = ObjectAnimator.ofInt(capturedHolder.contentText, "maxLines", 3);
                                        animation.setDuration(10).start();
                                    } else {
                                        ObjectAnimator animation = ObjectAnimator.ofInt(capturedHolder.contentText, "maxLines", 4000);
                                        animation.setDuration(10).start();
                                        capturedHolder.viewMoreText.setVisibility(View.GONE);
                                        capturedHolder.contentText.setMaxLines(4000);
                                    }

                                    capturedHolder.contentText.scrollTo(0,0);
                                }
                            });
                }
            }




            // The secret icon shows only for most-only articles; a welcome article that is not
            // most-only keeps it hidden.
            if (article.getIsMostOnly() || article.getIsWelcome()) {
                holder.secretIcon.setVisibility(article.getIsMostOnly() ? View.VISIBLE : View.GONE);
            } else {
                holder.secretIcon.setVisibility(View.GONE);
            }

            // The emoticon shows only when the author has one with an emoji URL.
            if (article.getUser().getEmoticon() != null && article.getUser().getEmoticon().getEmojiUrl() != null) {
                // 이모티콘
                holder.emoticonImage.setVisibility(View.VISIBLE);
                imageLoader.displayImage(article.getUser().getEmoticon().getEmojiUrl(), holder.emoticonImage);
            } else {
                holder.emoticonImage.setVisibility(View.GONE);
            }


            // Listeners are set again on every bind, so a recycled view's children call back with
            // this row's clickPosition and item.
            holder.footerHeart.setOnClickListener(itemClickListener);
            holder.footerComment.setOnClickListener(itemClickListener);
            holder.footerShare.setOnClickListener(itemClickListener);
            holder.reportButton.setOnClickListener(itemClickListener);
            holder.removeButton.setOnClickListener(itemClickListener);
            holder.editButton.setOnClickListener(itemClickListener);

            holder.nameText.setOnClickListener(itemClickListener);
            holder.photo.setOnClickListener(itemClickListener);

            holder.attachPhoto.setOnClickListener(itemClickListener);
            holder.previewInfoLayout.setOnClickListener(itemClickListener);
            // Replaces the movement method set when the content was filled, so taps on links go to
            // linkClickListener.
            holder.contentText.setMovementMethod(handler);

            holder.attachButton.setOnClickListener(itemClickListener);

            return convertView;
        }
    }

    /**
     * Resolves string resources through the adapter's context.
     */
    public String getString(int resId) {
        return getContext().getString(resId);
    }

    /**
     * Configures and returns the process-wide ImageLoader singleton, the same instance that
     * getView's cache lookups read through ImageLoader.getInstance().
     */
    private ImageLoader createImageLoader() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .showImageForEmptyUri(R.drawable.menu_profile_default2)
                .build();
        // Disk entries expire after 86400 seconds, one day. LIFO processing serves the most recent
        // requests first, which favours the rows just scrolled into view.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .diskCache(new LimitedAgeDiskCache(context.getCacheDir(), 86400L))
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
        return imageLoader;
    }
}
