/*
 * Binds each favorite-ranking row: it fills in the name and group, the anniversary badge, the
 * angel/fairy border, the rank, a formatted vote count and a vote bar scaled to the item's section
 * maximum. When an item starts a section it also shows a header naming the gender and whether the
 * entry is individual or group. Heart-button taps go to the OnVoteClickListener's onVote. Photo
 * taps go to onVoteAt and then drive the owning fragment's three video players. Whether those
 * players start or stop depends on the fragment's voteStates entry for the idol's id, the same
 * flag passed to animateRow at the end of each bind.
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
import net.ib.mn.fragment.FavoritIdolFragment;
import net.ib.mn.model.IdolModel;
import net.ib.mn.model.RankingModel;
import net.ib.mn.utils.Util;
import net.ib.mn.view.ProgressBarLayout;

public class FavoriteRankingAdapter extends ArrayAdapter<RankingModel> {

    /**
     * Row callbacks: onVote fires on a heart-button tap with only the idol, and onVoteAt fires on
     * a photo tap with the idol and the row's adapter position.
     */
    public interface OnVoteClickListener {
        public void onVote(IdolModel idol);
        public void onVoteAt(IdolModel idol, int position);
    }

    private FavoritIdolFragment fragment;
    /**
     * Row views are looked up again on every bindView call, so these fields only hold the views of
     * the last row bound and carry no per-row state.
     */
    private Button heartButton;
    private TextView nameText;
    private TextView rankText;
    private TextView countText;
    private ImageView photo;
    private ProgressBarLayout progressLayout;
    private ImageView photoBorder;
    private TextView groupText;
    /**
     * notifyDataSetChanged sets this to the first item's heart count. bindView replaces it with
     * each item's sectionMaxVote before scaling the bar, so each bar is relative to its section
     * maximum.
     */
    private long topHeart = 0;
    /**
     * When true, bindView writes "N" into each idol's anniversary field, so no anniversary badge
     * shows; the model itself is changed, not just the row.
     */
    public boolean anniversaryHidden = false;
    private OnVoteClickListener listener;
    private ImageLoader imageLoader7;
    private DisplayImageOptions displayOptions;
    private BaseActivity activity;

    private TextView anniversaryDays;

    private LinearLayout anniversaryLayout;
    private ImageView anniversaryIcon;
    private LinearLayout anniversaryDaysLayout;
    private View progressBar;
    private TextView angelText, fairyText;
    private View sectionView;

    /**
     * The context is cast to BaseActivity for string lookups and window access, so any other
     * Context type fails with ClassCastException.
     */
    public FavoriteRankingAdapter(Context context, ImageLoader imageLoader,
                                  FavoritIdolFragment fragment2, OnVoteClickListener listener) {
        super(context, R.layout.favorite_ranking_item);
        this.imageLoader7 = imageLoader;
        // One options object is shared by all rows. Images are cached on disk and in memory, and
        // the default profile drawable shows while loading, on failure and for an empty URL.
        this.displayOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true).cacheInMemory(true)
                .showImageForEmptyUri(R.drawable.menu_profile_default2)
                .showImageOnLoading(R.drawable.menu_profile_default2)
                .showImageOnFail(R.drawable.menu_profile_default2)
                .build();
        this.activity = (BaseActivity) context;
        this.listener = listener;
        this.fragment = fragment2;
    }

    @Override
    public void notifyDataSetChanged() {
        // On an empty list topHeart keeps its previous value.
        if (this.getCount() > 0) {
            topHeart = getItem(0).getIdol().getHeart();
        }
        super.notifyDataSetChanged();
    }

    @Override
    protected void bindView(View v, RankingModel item, final int position) {
        final IdolModel idol = item.getIdol();
        int rank;

        anniversaryLayout = (LinearLayout) v.findViewById(R.id.ll_anniversary);
        anniversaryDaysLayout = (LinearLayout) v.findViewById(R.id.ll_anniversary_with_days);
        anniversaryIcon = (ImageView) v.findViewById(R.id.anniversary);
        anniversaryDays = (TextView) v.findViewById(R.id.anniversary_days);

        nameText = (TextView) v.findViewById(R.id.name);
        rankText = (TextView) v.findViewById(R.id.rank_index);
        countText = (TextView) v.findViewById(R.id.count);
        photo = (ImageView) v.findViewById(R.id.photo);
        heartButton = (Button) v.findViewById(R.id.btn_heart);
        progressLayout = (ProgressBarLayout) v.findViewById(R.id.progress);
        photoBorder = (ImageView) v.findViewById(R.id.photo_border);
        groupText = (TextView) v.findViewById(R.id.group);
        progressBar = v.findViewById(com.kakao.friends.R.id.progress_bar);
        angelText = (TextView) v.findViewById(R.id.image_angel);
        fairyText = (TextView) v.findViewById(R.id.image_fairy);

        sectionView = v.findViewById(R.id.section);

        // The header is built from the idol's category ("M" gives male, anything else female) and
        // type ("S" gives individual, anything else group); for example, category "M" with type
        // "G" reads as male group.
        if (item.isSection) {
            TextView sectionTextView = (TextView) v.findViewById(R.id.textview_section);
            sectionView.setVisibility(View.VISIBLE);
            sectionTextView.setText(
                    ((idol.category.equalsIgnoreCase("M") ?
                            getContext().getString(R.string.male) :
                            getContext().getString(R.string.female))
                            + " " +
                            (idol.getType().equalsIgnoreCase("S") ?
                                    getContext().getString(R.string.lable_individual) :
                                    getContext().getString(R.string.lable_group))));
        } else {
            sectionView.setVisibility(View.GONE);
        }

        rank = idol.rank;

        if (anniversaryHidden) {
            idol.setAnniversary("N");
        }

        // Solo idols ("S") store name and group joined by underscores. For "A_B_C" the name shows
        // "A" and the group line shows everything after the first underscore, "B_C". Without an
        // underscore the group line is hidden.
        if (idol.getType().equalsIgnoreCase("S")) {

            nameText.setText(
                    idol.getName().split("_")[0]
            );

            groupText.setVisibility(View.VISIBLE);
            if (idol.getName().contains("_")) {
                groupText.setText(
                        idol.getName().substring(idol.getName().indexOf("_") + 1)
                );
            } else {
                groupText.setVisibility(View.GONE);
            }

        } else {
            nameText.setText(idol.getName());
            groupText.setVisibility(View.GONE);
        }

        // "Y" shows the birthday icon and "B" the all-in-day icon. "D" shows the day count plus
        // its suffix only when that count is non-empty. Any other value hides both badges.
        if (idol.getAnniversary().equalsIgnoreCase("Y")) {
            anniversaryDaysLayout.setVisibility(View.GONE);
            anniversaryLayout.setVisibility(View.VISIBLE);
            anniversaryIcon.setBackgroundResource(R.drawable.icon_anniversary_birthday);
        } else if (idol.getAnniversary().equalsIgnoreCase("D")) {
            if (!idol.getAnniversaryDays().equals("")) {
                anniversaryLayout.setVisibility(View.GONE);
                anniversaryDaysLayout.setVisibility(View.VISIBLE);
                anniversaryDays.setText(idol.getAnniversaryDays()
                        + activity.getString(R.string.lable_day));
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

        // Angel and fairy counts of at least 1 each pick the combined border; otherwise whichever
        // one is present picks its own border, else the plain one.
        if (idol.getFairyCount() >= 1 && idol.getAngelCount() >= 1) {
            photoBorder.setImageResource(R.drawable.profile_round_angel_fairy);
        } else if (idol.getAngelCount() >= 1) {
            photoBorder.setImageResource(R.drawable.profile_round_angel);
        } else if (idol.getFairyCount() >= 1) {
            photoBorder.setImageResource(R.drawable.profile_round_fairy);
        } else {
            photoBorder.setImageResource(R.drawable.profile_round_off);
        }

        if (idol.getAnniversary().equalsIgnoreCase("D")
                || idol.getAnniversary().equalsIgnoreCase("B")) {
            rankText.setText(String.format(
                    getContext().getString(R.string.rank_count_format),
                    String.valueOf(rank + 1)
            ));
        }

        String temp;
        // A ranking above zero shows the zero-based rank plus one, so rank 0 shows as 1 in the
        // format. Zero or negative shows "-".
        if (item.getRanking() > 0) {
            temp = String.format(getContext().getString(R.string.rank_count_format),
                    String.valueOf(idol.rank + 1));
        } else {
            temp = "-";
        }

        rankText.setText(temp);
        long num = idol.getHeart();
        temp = NumberFormat.getNumberInstance(Locale.getDefault()).format(num);
        countText.setText(String.format(getContext().getString(R.string.vote_count_format), temp));

        // Only a negative ranking grays the bar; a ranking of 0 shows "-" but keeps the normal
        // bar.
        if (item.getRanking() < 0) {
            progressBar.setBackgroundResource(R.drawable.progressbar_ranking_gray);
        } else {
            progressBar.setBackgroundResource(R.drawable.progressbar_ranking);
        }

        // The tag remembers which URL this recycled ImageView last loaded, so rebinding the same
        // idol skips a new load. false tells ImageViewAware not to check the view's actual size.
        String prev = (String) photo.getTag();
        if (prev == null || !prev.equals(idol.getImageUrl())) {
            photo.setTag(idol.getImageUrl());
            ImageViewAware aware = new ImageViewAware(photo, false);
            imageLoader7.displayImage(idol.getImageUrl(), aware, displayOptions);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        topHeart = item.sectionMaxVote;
        // The ratio runs from 28 to 100 using fourth roots. With 16 votes and a section maximum of
        // 256 it is 72 * 2 / 4 + 28 = 64. A zero maximum or zero votes gives the floor of 28, and
        // the section leader gets 100.
        if (this.topHeart == 0) {
            progressLayout.setWidthRatio(28);
        } else if (num == 0) {
            progressLayout.setWidthRatio(28);
        } else {
            progressLayout.setWidthRatio((int) (72 * Math.sqrt(Math.sqrt(num)) / Math.sqrt(Math.sqrt(topHeart))) + 28);
        }

        heartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onVote(idol);
            }
        });

        // voteStates is keyed by the idol id as a string, and a missing entry counts as false.
        final String idKey = ""+idol.getId();
        int index = position;

        photo.setClickable(true);
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The fragment's three video states are reset before it decides whether this row's
                // videos play.
                listener.onVoteAt(idol, position);

                fragment.setVideoState(fragment.thirdVideoPlayer);
                fragment.setVideoState(fragment.firstVideoListener);
                fragment.setVideoState(fragment.secondVideoListener);

                // When the idol's flag is true, this row's three players start after 500 ms on the
                // main-thread Handler, using the idol's three image URLs in slots 0 to 2.
                // Otherwise all three players in the row are stopped.
                if (fragment.voteStates.get(idKey) == null ? false : fragment.voteStates.get(idKey)) {
                    Handler videoHandler = new Handler();
                    videoHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // video player set
                            fragment.playVideo(0, (PlayerView) v.findViewById(R.id.playerview1), (ImageView)v.findViewById(R.id.photo1), idol.imageUrl);
                            fragment.playVideo(1, (PlayerView) v.findViewById(R.id.playerview2), (ImageView)v.findViewById(R.id.photo2), idol.imageUrl2);
                            fragment.playVideo(2, (PlayerView) v.findViewById(R.id.playerview3), (ImageView)v.findViewById(R.id.photo3), idol.imageUrl3);

                        }
                    }, 500);
                } else {
                    fragment.stopVideo((PlayerView) v.findViewById(R.id.playerview1));
                    fragment.stopVideo((PlayerView) v.findViewById(R.id.playerview2));
                    fragment.stopVideo((PlayerView) v.findViewById(R.id.playerview3));
                }
            }
        });

        // The row animation gets the same voteStates flag that the photo tap uses to choose
        // between playing and stopping videos.
        if(fragment != null) {
            animateRow(index, fragment.voteStates.get(idKey) == null ? false : fragment.voteStates.get(idKey), idol);
        }

        // 천사 요정 이미지 설정
        Util.setAngelFairyImage(angelText, fairyText, idol);

    }
}
