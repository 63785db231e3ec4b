/*
 * Fills each ranking row from an IdolModel: name and optional group, an anniversary badge, an
 * angel/fairy photo border, the rank, a formatted heart count, a photo loaded through the shared
 * ImageLoader, and a progress bar sized against a cached maximum. notifyDataSetChanged stores item
 * 0's heart count in maxHeart before rows rebind, so every bar is measured against the first item.
 * Items of type "LOADING" render only as a spinner footer. Heart-button and photo taps go to
 * OnVoteClickListener. Photo taps also read the fragment's playingMap and may attach the
 * fragment's players to the row.
 */
package net.ib.mn.adapter;

import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.exodus.myloveidol.R;
import com.google.android.exoplayer2.ui.PlayerView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.text.NumberFormat;
import java.util.Locale;

import net.ib.mn.activity.BaseActivity;
import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.fragment.RankingFragment;
import net.ib.mn.model.IdolModel;
import net.ib.mn.utils.Util;
import net.ib.mn.view.ProgressBarLayout;

public class RankingAdapter extends ArrayAdapter<IdolModel> {
    /**
     * These view fields are reassigned at the start of every bindView call and point at whichever
     * row is being bound; they carry no state from one row to the next.
     */
    private TextView nameText;
    private TextView rankText;
    private TextView voteCountText;
    private ImageView photoView;
    private Button heartButton;
    private ProgressBarLayout progressBar;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    /**
     * Heart count of item 0, refreshed in notifyDataSetChanged; while it is 0 every bar takes the
     * base width.
     */
    private long maxHeart = 0;
    private ImageView photoBorder;
    private LinearLayout anniversaryLayout;
    private LinearLayout anniversaryDaysLayout;
    private ImageView anniversaryIcon;
    private TextView anniversaryDays;
    private BaseActivity activity;
    /**
     * When false, bindView sets the heart button to INVISIBLE; bindView has no branch that sets it
     * back to VISIBLE.
     */
    public boolean heartEnabled = true;
    /**
     * When true, bindView overwrites each bound idol's anniversary with "N" and skips photo click
     * handling, animateRow and the angel/fairy counts.
     */
    public boolean hideDetails = false;
    private OnVoteClickListener voteListener;
    private TextView groupText;
    private ImageView gaonIcon;
    private RankingFragment fragment;
    private TextView angelText;
    private TextView fairyText;

    /**
     * The context is cast to BaseActivity, so any other Context throws ClassCastException here.
     * The image options cache on disk and in memory, and show the default profile drawable while
     * loading, on failure and for an empty URI.
     */
    public RankingAdapter(Context context, ImageLoader imageLoader, RankingFragment fragment, OnVoteClickListener voteListener) {
        super(context, R.layout.ranking_item);
        this.imageLoader = imageLoader;
        this.imageOptions = new DisplayImageOptions.Builder()
            .cacheOnDisk(true).cacheInMemory(true)
            .showImageForEmptyUri(R.drawable.menu_profile_default2)
            .showImageOnLoading(R.drawable.menu_profile_default2)
            .showImageOnFail(R.drawable.menu_profile_default2)
            .build();
        this.activity = (BaseActivity) context;

        this.voteListener = voteListener;
        this.fragment = fragment;
    }

    @Override
    public void notifyDataSetChanged() {
        // With an empty list there is no item 0, so maxHeart keeps its previous value.
        if (this.getCount() > 0) {
            maxHeart = this.getItem(0).getHeart();
        }
        super.notifyDataSetChanged();
    }

    @Override
    protected void bindView(final View itemView, final IdolModel idol, final int position) {
        anniversaryLayout = (LinearLayout) itemView.findViewById(R.id.ll_anniversary);
        anniversaryDaysLayout = (LinearLayout) itemView.findViewById(R.id.ll_anniversary_with_days);
        anniversaryIcon = (ImageView) itemView.findViewById(R.id.anniversary);
        anniversaryDays = (TextView) itemView.findViewById(R.id.anniversary_days);
        nameText = (TextView) itemView.findViewById(R.id.name);
        rankText = (TextView) itemView.findViewById(R.id.rank_index);
        voteCountText = (TextView) itemView.findViewById(R.id.count);
        photoView = (ImageView) itemView.findViewById(R.id.photo);
        heartButton = (Button) itemView.findViewById(R.id.btn_heart);
        progressBar = (ProgressBarLayout) itemView.findViewById(R.id.progress);
        photoBorder = (ImageView) itemView.findViewById(R.id.photo_border);
        groupText = (TextView) itemView.findViewById(R.id.group);
        angelText = (TextView) itemView.findViewById(R.id.image_angel);
        fairyText = (TextView) itemView.findViewById(R.id.image_fairy);
        gaonIcon = (ImageView) itemView.findViewById(R.id.icon_gaon);

        View indicator = itemView.findViewById(R.id.loading);
        View container = itemView.findViewById(R.id.container_ranking);
        // getType() must not be null. A "LOADING" placeholder hides the ranking container, shows
        // the indicator and returns before any other view is bound.
        boolean isFooterView = idol.getType().equals("LOADING");
        if (isFooterView) {
            container.setVisibility(View.GONE);
            indicator.setVisibility(View.VISIBLE);
            return;
        } else {
            container.setVisibility(View.VISIBLE);
            indicator.setVisibility(View.GONE);
        }

        int rank = idol.rank;
        // This changes the model object itself, not just the view, so the idol keeps "N" after
        // binding and no badge shows.
        if (hideDetails) {
            idol.setAnniversary("N");
        }

        // For type "S" (any case) the name is split at the first underscore: "A_B" shows name "A"
        // and group "B". Without an underscore, the whole name shows and the group line is hidden.
        if (idol.getType().equalsIgnoreCase("S")) {
            String fullName = idol.getName();
            int separator = fullName.indexOf('_');
            nameText.setText(separator >= 0 ? fullName.substring(0, separator) : fullName);
            groupText.setVisibility(View.VISIBLE);
            if (separator >= 0) {
                String group = fullName.substring(separator + 1);
                groupText.setText(group);
            } else {
                groupText.setVisibility(View.GONE);
            }
        } else {
            nameText.setText(idol.getName());
            groupText.setVisibility(View.GONE);
        }
        // Each branch sets the visibility of both anniversary layouts, so nothing from an earlier
        // bind of this view survives. "D" with days "100" shows "100" followed by the lable_day
        // string, and an empty days string hides both layouts.
        if (idol.getAnniversary().equalsIgnoreCase("Y")) {
            anniversaryDaysLayout.setVisibility(View.GONE);
            anniversaryLayout.setVisibility(View.VISIBLE);
            anniversaryIcon.setBackgroundResource(R.drawable.icon_anniversary_birthday);
        } else if (idol.getAnniversary().equalsIgnoreCase("D")) {
            if (!idol.getAnniversaryDays().equals("")) {
                anniversaryLayout.setVisibility(View.GONE);
                anniversaryDaysLayout.setVisibility(View.VISIBLE);
                anniversaryDays.setText(idol.getAnniversaryDays() + activity.getString(R.string.lable_day));
            } else {
                anniversaryLayout.setVisibility(View.GONE);
                anniversaryDaysLayout.setVisibility(View.GONE);
            }
        } else if (idol.getAnniversary().equalsIgnoreCase("B")) {
            anniversaryDaysLayout.setVisibility(View.GONE);
            anniversaryLayout.setVisibility(View.VISIBLE);
            anniversaryIcon.setBackgroundResource(R.drawable.icon_anniversary_allinday);
        } else {
            anniversaryLayout.setVisibility(View.GONE);
            anniversaryDaysLayout.setVisibility(View.GONE);
        }

        // The combined border needs both counts to be at least 1; otherwise angel is checked
        // before fairy.
        if (idol.getFairyCount() >= 1 && idol.getAngelCount() >= 1) {
            photoBorder.setImageResource(R.drawable.profile_round_angel_fairy);
        } else if (idol.getAngelCount() >= 1) {
            photoBorder.setImageResource(R.drawable.profile_round_angel);
        } else if (idol.getFairyCount() >= 1) {
            photoBorder.setImageResource(R.drawable.profile_round_fairy);
        } else {
            photoBorder.setImageResource(R.drawable.profile_round_off);
        }

        // The model's rank is zero-based, so rank 0 is shown as "1".
        rankText.setText(String.format(getContext().getString(R.string.rank_count_format), String.valueOf(rank + 1)));
        long heart = idol.getHeart();

        // Grouping follows the device locale; for example, 1234567 becomes "1,234,567" in an
        // English locale.
        String heartStr = NumberFormat.getNumberInstance(Locale.getDefault()).format(heart);
        voteCountText.setText(
            String.format(getContext().getString(R.string.vote_count_format), heartStr));

        // The photo's tag holds the last URL requested for this ImageView. The load is skipped
        // when the tag matches, so rebinding the same idol doesn't restart the download or flash
        // the placeholder. A null URL stores a null tag, so the next bind loads again.
        String oldUrl = (String) photoView.getTag();
        final String imageUrl = idol.getImageUrl();
        String url = imageUrl;
        if (oldUrl == null || !oldUrl.equals(url)) {
            photoView.setTag(url);
            ImageViewAware imageAware = new ImageViewAware(photoView, false);
            imageLoader.displayImage(url, imageAware, imageOptions);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The ratio is 28 when either count is 0; otherwise it is 28 + 72 ×
        // (heart/maxHeart)^(1/4), truncated. heart = maxHeart gives 100, and heart = maxHeart/16
        // gives 28 + 36 = 64. The fourth root keeps small counts much wider than a linear scale
        // would.
        if (maxHeart == 0) {
            progressBar.setWidthRatio(28);
        } else if (heart == 0) {
            progressBar.setWidthRatio(28);
        } else {
            progressBar.setWidthRatio(
                28 + (int) (6 * 12 * Math.sqrt(Math.sqrt(heart)) / Math.sqrt(Math.sqrt(maxHeart)))
            );
        }

        // The listener is replaced on every bind, so it always refers to the idol currently shown
        // in this row.
        heartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                voteListener.onVote(idol);
            }
        });

        if (!hideDetails) {
            // Key into fragment.playingMap: keyPrefix, or "" when it is null, followed by the idol
            // id; a null prefix and id 42 give "42".
            final String key = (fragment.keyPrefix == null ? "" : fragment.keyPrefix ) + String.valueOf(idol.getId());

            photoView.setClickable(true);
            photoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The listener runs first, then the fragment's three player keys are passed to
                    // setPlayerKey, and only then is this row's playing flag read. A missing map
                    // entry counts as not playing. If the row is playing, the three player/photo
                    // pairs are attached 200 ms later as indices 0–2, with imageUrl, imageUrl2 and
                    // imageUrl3.
                    RankingAdapter.this.voteListener.onVotePosition(idol, position);

                    fragment.setPlayerKey(fragment.firstPlayerKey);
                    fragment.setPlayerKey(fragment.secondPlayerKey);
                    fragment.setPlayerKey(fragment.thirdPlayerKey);

                    boolean isPlaying = false;
                    if (fragment.playingMap.get(key) != null) {
                        isPlaying = fragment.playingMap.get(key);
                    }
                    if(isPlaying) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fragment.attachPlayer(0, (PlayerView) itemView.findViewById(R.id.playerview1),
                                        (ImageView) itemView.findViewById(R.id.photo1), idol.imageUrl);
                                fragment.attachPlayer(1, (PlayerView) itemView.findViewById(R.id.playerview2),
                                        (ImageView) itemView.findViewById(R.id.photo2), idol.imageUrl2);
                                fragment.attachPlayer(2, (PlayerView) itemView.findViewById(R.id.playerview3),
                                        (ImageView) itemView.findViewById(R.id.photo3), idol.imageUrl3);
                            }
                        }, 200);
                    }
                }
            });

            // The null check avoids unboxing a missing Boolean entry, which would throw
            // NullPointerException.
            boolean value = false; // isPlaying
            if (fragment.playingMap.get(key) != null) {
                value = fragment.playingMap.get(key);
            }
            animateRow(position, value, idol);
            Util.bindAngelFairyCount(angelText, fairyText, idol);
        } // if (!hideDetails)

        // The gaon icon is hidden on every row, with no condition.
        gaonIcon.setVisibility(View.GONE);

        if (!heartEnabled) {
            heartButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * onVote receives heart-button taps; onVotePosition receives photo taps together with the
     * row's adapter position.
     */
    public interface OnVoteClickListener {
        void onVote(IdolModel idol);
        void onVotePosition(IdolModel idol, int pos);
    }
}
