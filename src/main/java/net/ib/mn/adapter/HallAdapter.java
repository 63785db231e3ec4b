/*
 * Binds personal hall-of-fame rows: main photo, idol name, date, heart count, event text and a
 * medal for ranks 0 to 2. Tapping the main photo toggles a strip of three photos under the row.
 * expandedRows2 holds the requested open or closed state per position, and shownRows2 holds
 * whether the strip is currently drawn open. bindView compares the two to decide between animating
 * the strip height and setting it directly. On each toggle the fragment's three players are
 * stopped, restarted 200 ms later when opening, and notifyDataSetChanged forces the rebind that
 * drives the animation.
 */
package net.ib.mn.adapter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.exodus.myloveidol.R;
import com.google.android.exoplayer2.ui.PlayerView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.fragment.BaseFragment;
import net.ib.mn.model.HallModel;
import net.ib.mn.utils.Util;

/**
 * 개인 명예의전당
 */
public class HallAdapter extends ArrayAdapter<HallModel> {
    /**
     * Loader for the main photo and the three strip photos.
     */
    private ImageLoader imageLoader11;

    private TextView nameText;
    private ImageView photoView;
    private ImageView rankIcon;
    private TextView dateText;
    private TextView countText;
    private TextView eventText;
    private ImageView angelIcon;
    private ImageView fairyIcon;
    private View photoContainer;
    private ImageView photoView1;
    private ImageView photoView2;
    private ImageView photoView3;
    private DisplayImageOptions displayOptions;
    /**
     * Position to requested expansion; a missing key counts as collapsed.
     */
    private HashMap<Integer, Boolean> expandedRows2 = new HashMap<>();
    /**
     * Position to whether the strip has been animated open. It lags expandedRows2 by one bind,
     * which is how a change is detected and animated exactly once.
     */
    private HashMap<Integer, Boolean> shownRows2 = new HashMap<>();
    /**
     * Owner of the three shared players, which are stopped and started on each toggle.
     */
    private BaseFragment fragment;

    public HallAdapter(Context context, ImageLoader imageLoader, BaseFragment fragment) {
        super(context, R.layout.hall_item);
        this.imageLoader11 = imageLoader;

        displayOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .build();

        this.fragment = fragment;

    }

    /**
     * The maps are keyed by position, so they are emptied with the data; otherwise new items would
     * inherit the open state of old rows at the same index.
     */
    @Override
    public void clear() {
        super.clear();
        expandedRows2.clear();
        shownRows2.clear();
    }

    @Override
    protected void bindView(View root, final HallModel model, final int position) {
        nameText = (TextView) root.findViewById(R.id.name);
        photoView = (ImageView) root.findViewById(R.id.photo);
        rankIcon = (ImageView) root.findViewById(R.id.rank_icon);
        dateText = (TextView) root.findViewById(R.id.date);
        countText = (TextView) root.findViewById(R.id.count);
        eventText = (TextView) root.findViewById(R.id.event);
        angelIcon = (ImageView) root.findViewById(R.id.image_angel);
        fairyIcon = (ImageView) root.findViewById(R.id.image_fairy);
        photoContainer = root.findViewById(R.id.container_photos);
        photoView1 = (ImageView) root.findViewById(R.id.photo1);
        photoView2 = (ImageView) root.findViewById(R.id.photo2);
        photoView3 = (ImageView) root.findViewById(R.id.photo3);

        // The row is captured so the delayed runnable can find its player and photo views when it
        // runs.
        final View itemView = root;
        photoView.setClickable(true);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the requested state; `checked` is the state before the tap.
                boolean checked = expandedRows2.get(position) != null ? expandedRows2.get(position) : false;
                expandedRows2.put(position, !checked);
                // All three players are stopped on every tap, so closing ends playback and opening
                // starts it fresh.
                fragment.stopPlayer(BaseFragment.player1);
                fragment.stopPlayer(BaseFragment.player2);
                fragment.stopPlayer(BaseFragment.player3);
                if (!checked) {
                    // Starting is posted 200 ms later, after the notifyDataSetChanged call below
                    // has asked for a rebind. Player indices 0, 1 and 2 pair with playerview1 to
                    // 3, photo1 to 3 and image URLs 1 to 3.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fragment.startPlayer(0,
                                    (PlayerView) itemView.findViewById(R.id.playerview1),
                                    (ImageView) itemView.findViewById(R.id.photo1),
                                    model.getImageUrl());
                            fragment.startPlayer(1 ,
                                    (PlayerView) itemView.findViewById(R.id.playerview2),
                                    (ImageView) itemView.findViewById(R.id.photo2),
                                    model.getImageUrl2() );
                            fragment.startPlayer(2,
                                    (PlayerView) itemView.findViewById(R.id.playerview3),
                                    (ImageView) itemView.findViewById(R.id.photo3),
                                    model.getImageUrl3());
                        }
                    }, 200);
                }
                // The rebind re-runs bindView for this position, which starts the open or close
                // animation.
                notifyDataSetChanged();
            }
        });


        boolean checked = expandedRows2.get(position) != null ? expandedRows2.get(position) : false;
        LinearLayout.LayoutParams containerParam = (LinearLayout.LayoutParams) photoContainer.getLayoutParams();
        // Each strip photo is square at a third of the container width, e.g. 900 px wide gives 300
        // px photos and a 300 px strip. A container not yet laid out reports width 0, giving
        // height 0.
        final int rowHeight = photoContainer.getWidth() / 3;
        if (checked) {
            // The photo heights are set before the strip opens, so the images fill the strip once
            // it reaches full height.
            View[] views = {photoView1, photoView2, photoView3};
            for (View tempView : views) {
                RelativeLayout.LayoutParams param =
                        (RelativeLayout.LayoutParams) tempView.getLayoutParams();
                param.height = rowHeight;
                tempView.setLayoutParams(param);
            }
            imageLoader11.displayImage(model.getImageUrl(), photoView1);
            imageLoader11.displayImage(model.getImageUrl2(), photoView2);
            imageLoader11.displayImage(model.getImageUrl3(), photoView3);

            // First bind after opening: wait for the next layout pass, then animate the height
            // from 0 up to rowHeight. The listener removes itself so it fires only once; older
            // APIs spell the removal method differently.
            if (shownRows2.get(position) == null || shownRows2.get(position) == false) {
                final View container = photoContainer;
                photoContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewTreeObserver obs = container.getViewTreeObserver();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            obs.removeGlobalOnLayoutListener(this);
                        } else {
                            obs.removeOnGlobalLayoutListener(this);
                        }
                        // Marked as shown before animating, so later rebinds of an open row take
                        // the branch that sets the full height directly.
                        shownRows2.put(position, true);
                        // Over 300 ms, each animation frame writes the interpolated height into
                        // the container's layout params.
                        ValueAnimator va = ValueAnimator.ofInt(0, rowHeight);
                        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                int value = (Integer) valueAnimator.getAnimatedValue();
                                ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                                layoutParams.height = value;
                                container.setLayoutParams(layoutParams);

                            }
                        });
                        va.setDuration(300);
                        va.start();
                    }
                });
            } else {
                // Already open and animated: full height is set without animation, e.g. when the
                // row is scrolled back into view.
                containerParam.height = rowHeight;
                photoContainer.setLayoutParams(containerParam);
            }
        } else {
            // Closed but still marked shown means the user just collapsed it: animate from
            // rowHeight down to 0 once and clear the mark.
            if (shownRows2.get(position) != null && shownRows2.get(position) == true) {
                // shrink
                Util.log("shrink animation row " + position);
                final View container = photoContainer;
                photoContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewTreeObserver obs = container.getViewTreeObserver();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            obs.removeGlobalOnLayoutListener(this);
                        } else {
                            obs.removeOnGlobalLayoutListener(this);
                        }
                        shownRows2.put(position, false);
                        ValueAnimator va = ValueAnimator.ofInt(rowHeight, 0);
                        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                int value = (Integer) valueAnimator.getAnimatedValue();
                                ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                                layoutParams.height = value;
                                container.setLayoutParams(layoutParams);

                            }
                        });
                        va.setDuration(300);
                        va.start();
                    }
                });
            } else {
                // Closed and already collapsed: height 0 is set directly, with no animation.
                containerParam.height = 0;
                photoContainer.setLayoutParams(containerParam);
            }
        }


        // With no image URL the main photo falls back to the default profile drawable.
        if (model.getImageUrl() != null) {
            imageLoader11.displayImage(model.getImageUrl(), photoView, displayOptions);
        } else {
            photoView.setImageResource(R.drawable.menu_profile_default2);
        }

        nameText.setText(model.getIdol().getName());

        // MEDIUM style in the default locale, so the order and wording of the date follow the
        // device language.
        String dateString = DateFormat
                .getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
                .format(model.getCreatedAt());
        dateText.setText(dateString);

        int heart = model.getHeart();
        // Heart count gets locale grouping separators before being placed into vote_count_format.
        String countString = NumberFormat.getNumberInstance(Locale.getDefault()).format(heart);
        countString = String.format(getContext().getString(R.string.vote_count_format), countString);
        countText.setText(countString);

        eventText.setText(model.getEvent());

        // Rank is zero-based. 0 and 1 get the 1st and 2nd medals, and any other value below 3 gets
        // the 3rd medal; ranks 3 and above hide the icon.
        if(model.getRank() < 3) {
            rankIcon.setVisibility(View.VISIBLE);
            if(model.getRank() == 0) {
                rankIcon.setImageResource(R.drawable.icon_rating_heart_voting_1st);
            } else if(model.getRank() == 1) {
                rankIcon.setImageResource(R.drawable.icon_rating_heart_voting_2nd);
            } else {
                rankIcon.setImageResource(R.drawable.icon_rating_heart_voting_3rd);
            }
        } else {
            rankIcon.setVisibility(View.GONE);
        }
    }


}
