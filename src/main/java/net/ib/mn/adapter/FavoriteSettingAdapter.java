/*
 * Binds rows of a favorites settings list, one per idol, showing name and group, anniversary
 * badge, angel/fairy border, vote count, a log-scaled vote bar, and checkboxes for most and
 * favorite. notifyDataSetChanged records the first item's heart count, and bindView scales each
 * row's bar against it. Taps on either checkbox go to the OnAdapterCheckedChangeListener with the
 * box, its new state and the idol; the adapter itself leaves the model unchanged.
 */
package net.ib.mn.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.exodus.myloveidol.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.NumberFormat;
import java.util.Locale;

import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.model.IdolModel;
import net.ib.mn.view.ProgressBarLayout;

public class FavoriteSettingAdapter extends ArrayAdapter<IdolModel> {

    private TextView nameText;
    private TextView rankText;
    private TextView countText;
    private ImageView photo;
    private ProgressBarLayout progressLayout;
    private ImageView photoBorder;
    private LinearLayout anniversaryLayout;
    private ImageView anniversaryIcon;
    private LinearLayout anniversaryDaysLayout;
    private TextView anniversaryDays;
    /**
     * Heart count of the first item at the last notifyDataSetChanged; every row's log-scaled bar
     * is measured against it.
     */
    private long topHeart = 0;
    private OnAdapterCheckedChangeListener listener;
    private TextView groupText;
    private View containerView;
    private Context context4;
    private View progressBar;

    /**
     * Receives the tapped checkbox (most or favorite), its state after the tap, and the row's
     * idol; the receiver tells the two boxes apart by the view.
     */
    public interface OnAdapterCheckedChangeListener {
        void onItemChecked(CompoundButton buttonView,
                                  boolean isChecked,
                                  IdolModel idol);
    }

    public FavoriteSettingAdapter(Context context, OnAdapterCheckedChangeListener listener) {
        super(context, R.layout.idol_search_item2);
        this.context4 = context;

        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        // An empty list leaves topHeart unchanged.
        if(this.getCount() > 0) {
            topHeart = getItem(0).getHeart();
        }
        super.notifyDataSetChanged();
    }

    @Override
    protected void bindView(View view, final IdolModel idol, int position) {

        anniversaryLayout = (LinearLayout) view.findViewById(R.id.ll_anniversary);
        anniversaryDaysLayout = (LinearLayout) view.findViewById(R.id.ll_anniversary_with_days);
        anniversaryIcon = (ImageView) view.findViewById(R.id.anniversary);
        anniversaryDays = (TextView) view.findViewById(R.id.anniversary_days);

        nameText = (TextView) view.findViewById(R.id.name);
        rankText = (TextView) view.findViewById(R.id.rank_index);
        countText = (TextView) view.findViewById(R.id.count);
        photo = (ImageView) view.findViewById(R.id.photo);
        progressLayout = (ProgressBarLayout) view.findViewById(R.id.progress);
        containerView = view.findViewById(R.id.container_ranking);
        photoBorder = (ImageView) view.findViewById(R.id.photo_border);
        groupText = (TextView) view.findViewById(R.id.group);
        progressBar = view.findViewById(com.kakao.friends.R.id.progress_bar);

        // Resource id 0 removes any background from the row container.
        containerView.setBackgroundResource(0);

        CheckBox checkMost = (CheckBox) view.findViewById(R.id.btn_most);
        CheckBox checkFavor = (CheckBox) view.findViewById(R.id.btn_favorite);

        nameText.setText(idol.getName());
        // Both checkboxes are set from the model before click listeners are attached. Clicks are
        // listened for, not checked-change events, so these programmatic updates on a recycled row
        // never reach the listener.
        checkFavor.setChecked(idol.isFavorite());

        // Only a viewable flag of "Y" gets the normal bar; any other value grays it.
        if(idol.isViewable().equalsIgnoreCase("Y")) {
            progressBar.setBackgroundResource(R.drawable.progressbar_ranking);
        } else {
            progressBar.setBackgroundResource(R.drawable.progressbar_ranking_gray);
        }

        // For "A_B_C" the name shows "A" and the group line shows "B_C"; a name without an
        // underscore hides the group line.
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

        // "Y" shows the birthday icon and "B" the all-in-day icon, "D" shows a day count only when
        // non-empty, and anything else hides both.
        if (idol.getAnniversary().equalsIgnoreCase("Y")) {
            anniversaryDaysLayout.setVisibility(View.GONE);
            anniversaryLayout.setVisibility(View.VISIBLE);
            anniversaryIcon.setBackgroundResource(R.drawable.icon_anniversary_birthday);
        } else if (idol.getAnniversary().equalsIgnoreCase("D")) {
            if (!idol.getAnniversaryDays().equals("")) {
                anniversaryLayout.setVisibility(View.GONE);
                anniversaryDaysLayout.setVisibility(View.VISIBLE);
                anniversaryDays.setText(idol.getAnniversaryDays()
                        + context4.getString(R.string.lable_day));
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

        if (idol.getFairyCount() >= 1 && idol.getAngelCount() >= 1) {
            photoBorder.setImageResource(R.drawable.profile_round_angel_fairy);
        } else if (idol.getAngelCount() >= 1) {
            photoBorder.setImageResource(R.drawable.profile_round_angel);
        } else if (idol.getFairyCount() >= 1) {
            photoBorder.setImageResource(R.drawable.profile_round_fairy);
        } else {
            photoBorder.setImageResource(R.drawable.profile_round_off);
        }

        // Rank is never shown in this list.
        rankText.setVisibility(View.GONE);

        // Loads through the shared loader with its default options and without a tag check, so
        // each bind requests the image again.
        ImageLoader.getInstance()
                .displayImage(idol.getImageUrl(), photo);

        String temp = NumberFormat.getNumberInstance(Locale.getDefault()).format(idol.getHeart());
        countText.setText(String.format(getContext().getString(R.string.vote_count_format), temp));
        // Log10 scale from 20 to 100: 100 hearts against a top of 10,000 gives 80 * 2 / 4 + 20 =
        // 60. A zero top or zero hearts gives 20, and the top count gives 100.
        if (this.topHeart == 0) {
            progressLayout.setWidthRatio(20);
        } else if (idol.getHeart() == 0) {
            progressLayout.setWidthRatio(20);
        } else {
            progressLayout.setWidthRatio((int) (80 * Math.log10(idol.getHeart()) / Math.log10(topHeart)) + 20);
        }

        checkMost.setChecked(idol.isMost());

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // By the time onClick runs, the CompoundButton has already toggled, so isChecked
                // is the new state.
                CompoundButton bt = (CompoundButton) view;
                boolean isChecked = bt.isChecked();
                listener.onItemChecked(bt, isChecked, idol);
            }
        };
        // One listener serves both boxes and passes the tapped view on, which is how the receiver
        // knows which box changed.
        checkMost.setOnClickListener(onClickListener);
        checkFavor.setOnClickListener(onClickListener);
    }
}
