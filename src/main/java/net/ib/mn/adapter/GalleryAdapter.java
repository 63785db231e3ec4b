/*
 * Fills one gallery ranking row from a GalleryModel: rank text, either a "new" badge or a change
 * arrow with the difference, creation date, locale-formatted heart count, and an expandable detail
 * view. The constructor passes the gallery_item layout to the superclass, and bindView fills a
 * row. The view fields are reassigned on every bind, so they only ever refer to the most recently
 * bound row. Status values are matched case-insensitively against the four constant strings.
 */
package net.ib.mn.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.exodus.myloveidol.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.model.GalleryModel;

public class GalleryAdapter extends ArrayAdapter<GalleryModel> {
    private TextView rankText;
    private LinearLayout rankLayout;
    private ImageView rankIcon;
    private TextView changeText;
    private ImageView newRankIcon;
    private TextView dateText;
    private TextView countText;
    private View rankView;

    /**
     * Image loader supplied by the caller and kept for loading the row's photos.
     */
    private ImageLoader imageLoader8;
    /**
     * Expected values of model.getStatus(): "new" selects the badge, increase and decrease pick
     * arrows, and any other value gets the no-change icon.
     */
    private final String statusIncrease = "increase";
    private final String statusDecrease = "decrease";
    private final String statusSame = "same";
    private final String statusNew = "new";

    public GalleryAdapter(Context context, ImageLoader imageLoader) {
        super(context, R.layout.gallery_item);
        this.imageLoader8 = imageLoader;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    protected void bindView(View root, GalleryModel model, int position) {
        rankText = (TextView) root.findViewById(R.id.text_ranking);
        rankLayout = (LinearLayout) root.findViewById(R.id.ranking);
        rankIcon = (ImageView) root.findViewById(R.id.icon_ranking);
        changeText = (TextView) root.findViewById(R.id.change_ranking);
        newRankIcon = (ImageView) root.findViewById(R.id.new_ranking);
        dateText = (TextView) root.findViewById(R.id.date);
        countText = (TextView) root.findViewById(R.id.count);

        rankView = root.findViewById(R.id.rankView);

        // A rank of 999 is shown as "-"; any other value is inserted into rank_count_format, e.g.
        // rank 5 becomes the argument "5".
        String rankString = model.getRank() == 999 ? "-" :
                String.format(getContext().getString(R.string.rank_count_format), String.valueOf(model.getRank()));
        rankText.setText(rankString);
        // getStatus() must not be null, since equalsIgnoreCase is called on it; a new entry hides
        // the whole change layout, so its difference is never written.
        if (model.getStatus().equalsIgnoreCase(statusNew)) {
            rankLayout.setVisibility(View.GONE);
            newRankIcon.setVisibility(View.VISIBLE);
        } else {
            rankLayout.setVisibility(View.VISIBLE);
            newRankIcon.setVisibility(View.GONE);

            if (model.getStatus().equalsIgnoreCase(statusIncrease)) {
                rankIcon.setImageResource(R.drawable.icon_change_ranking_up);
            } else if (model.getStatus().equalsIgnoreCase(statusDecrease)) {
                rankIcon.setImageResource(R.drawable.icon_change_ranking_down);
            } else {
                rankIcon.setImageResource(R.drawable.icon_change_ranking_no_change);
            }

            // The difference is shown as a bare number; the direction comes only from the arrow
            // icon chosen above.
            changeText.setText(String.valueOf(model.getDifference()));
        }

        // The formatter uses the default locale and is built on each bind; months and days are
        // zero-padded to two digits.
        SimpleDateFormat mFormat = new SimpleDateFormat("yyyy. MM. dd.");
        String dateString = mFormat.format(model.getCreatedAt());
        dateText.setText(dateString);

        int heart = model.getHeart();
        // Default-locale grouping, e.g. 1234567 becomes "1,234,567" in an English locale, before
        // it is placed into vote_count_format.
        String countString = NumberFormat.getNumberInstance(Locale.getDefault()).format(heart);
        countString = String.format(getContext().getString(R.string.vote_count_format), countString);
        countText.setText(countString);

        // Both branches set visibility, so a reused row never keeps the state of a previously
        // bound model.
        if (model.getExpanded()) {
            rankView.setVisibility(View.VISIBLE);
        } else {
            rankView.setVisibility(View.GONE);
        }

        imageLoader8.displayImage(model.getImageUrl(), firstPhoto);
        imageLoader8.displayImage(model.getImageUrl2(), secondPhoto);
        imageLoader8.displayImage(model.getImageUrl3(), thirdPhoto);
    }
}
