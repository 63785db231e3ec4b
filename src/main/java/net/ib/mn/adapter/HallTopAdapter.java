/*
 * Binds HallTopModel rows into the hall_top_item layout, showing a rank label, a rank-change badge
 * or new marker, a photo, the idol's name and a locale-formatted heart count. The base
 * ArrayAdapter calls bindView for each row; the view fields are overwritten on every call, and
 * only the image loader and its display options persist across rows. The options are built once
 * and cache images in memory and on disk.
 */
package net.ib.mn.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.exodus.myloveidol.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.NumberFormat;
import java.util.Locale;

import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.model.HallTopModel;

public class HallTopAdapter extends ArrayAdapter<HallTopModel> {

    private ImageLoader imageLoader;
    /**
     * Built once in the constructor and passed with every displayImage call.
     */
    private DisplayImageOptions displayOptions;

    /**
     * Reassigned at the start of each bindView, so they only hold the views of the last bound row.
     */
    private TextView rankingText;
    private LinearLayout rankingLayout;
    private ImageView rankingIcon;
    private TextView changeText;
    private ImageView newIcon;
    private TextView nameText;
    private ImageView photo;
    private TextView countText;

    /**
     * Matched case-insensitively against getStatus(); any other value, including same, gets the
     * no-change icon.
     */
    private final String statusIncrease = "increase";
    private final String statusDecrease = "decrease";
    private final String statusSame = "same";
    private final String statusNew = "new";

    public HallTopAdapter(Context context, ImageLoader imageLoader) {
        super(context, R.layout.hall_top_item);
        this.imageLoader = imageLoader;
        displayOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .build();
    }

    @Override
    protected void bindView(View v, final HallTopModel model, int position) {

        rankingText = (TextView) v.findViewById(R.id.text_ranking);
        rankingLayout = (LinearLayout) v.findViewById(R.id.ranking);
        rankingIcon = (ImageView) v.findViewById(R.id.icon_ranking);
        changeText = (TextView) v.findViewById(R.id.change_ranking);
        newIcon = (ImageView) v.findViewById(R.id.new_ranking);
        nameText = (TextView) v.findViewById(R.id.name);
        photo = (ImageView) v.findViewById(R.id.photo);
        countText = (TextView) v.findViewById(R.id.count);
        ImageView icon_angel = (ImageView) v.findViewById(R.id.image_angel);
        ImageView icon_fairy = (ImageView) v.findViewById(R.id.image_fairy);

        // Rank is passed through as is, with no special value mapped to "-".
        String rank = String.format(getContext().getString(R.string.rank_count_format), String.valueOf(model.getRank()));
        rankingText.setText(rank);

        // A "new" status hides the change block and shows the new marker; getStatus() must be
        // non-null since equalsIgnoreCase is called on it.
        if (model.getStatus().equalsIgnoreCase(statusNew)) {
            rankingLayout.setVisibility(View.GONE);
            newIcon.setVisibility(View.VISIBLE);
        } else {
            rankingLayout.setVisibility(View.VISIBLE);
            newIcon.setVisibility(View.GONE);

            if (model.getStatus().equalsIgnoreCase(statusIncrease)) {
                rankingIcon.setImageResource(R.drawable.icon_change_ranking_up);
            } else if (model.getStatus().equalsIgnoreCase(statusDecrease)) {
                rankingIcon.setImageResource(R.drawable.icon_change_ranking_down);
            } else {
                rankingIcon.setImageResource(R.drawable.icon_change_ranking_no_change);
            }

            // The difference is printed without a sign; whether it went up or down is carried by
            // the icon chosen above.
            changeText.setText(String.valueOf(model.getDifference()));
        }

        // The photo URL comes from HallTopModel itself, while the name below is read from its
        // nested idol.
        if (model.getImageUrl() != null) {
            imageLoader.displayImage(model.getImageUrl(), photo, displayOptions);
        } else {
            photo.setImageResource(R.drawable.menu_profile_default2);
        }

        nameText.setText(
                model.getIdol().getName()
        );

        int heart = model.getHeart();
        // Locale grouping, e.g. 25000 prints as "25,000" in an English locale.
        String numberFormatted = NumberFormat.getNumberInstance(Locale.getDefault()).format(heart);

        String voteStr = String.format(getContext().getString(R.string.vote_count_format), numberFormatted);
        countText.setText(voteStr);
    }
}
