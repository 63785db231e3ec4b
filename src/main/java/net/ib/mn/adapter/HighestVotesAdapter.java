/*
 * Shows the highest-vote records as aggregated_hof_item rows: idol name, heart count, a
 * fixed-pattern date, a one-based rank label and a photo. Zero-based ranks 0 to 2 get a medal icon
 * and red rank text, and higher ranks hide the icon and use a fixed color. Photos load through the
 * caller's ImageLoader with options built once that cache in memory and on disk.
 */
package net.ib.mn.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.exodus.myloveidol.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.model.HallModel;

public class HighestVotesAdapter extends ArrayAdapter<HallModel> {

    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    public HighestVotesAdapter(Context context, ImageLoader imageLoader) {
        super(context, R.layout.aggregated_hof_item);
        this.imageLoader = imageLoader;
        displayOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .build();
        this.context = context;
    }

    @Override
    protected void bindView(View v, final HallModel model, int position) {

        ImageView photo = (ImageView) v.findViewById(R.id.photo);
        TextView nameText = (TextView) v.findViewById(R.id.name);
        TextView scoreText = (TextView) v.findViewById(R.id.score);
        TextView rankText = (TextView)v.findViewById(R.id.rank);
        TextView dateText = (TextView)v.findViewById(R.id.date);
        // A new formatter is made for each row; the pattern is fixed, with year, zero-padded month
        // and day separated by dots, whatever the locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        ImageView icon_ranking = (ImageView) v.findViewById(R.id.icon_ranking);
        int rank = model.getRank();

        // Zero-based rank selects the first, second or third place icon; ranks of 3 or more take
        // the else branch.
        if (rank < 3) {
            icon_ranking.setVisibility(View.VISIBLE);
            switch (rank) {
                case 0:
                    icon_ranking.setImageResource(R.drawable.icon_rating_heart_voting_1st);
                    break;
                case 1:
                    icon_ranking.setImageResource(R.drawable.icon_rating_heart_voting_2nd);
                    break;
                case 2:
                    icon_ranking.setImageResource(R.drawable.icon_rating_heart_voting_3rd);
                    break;
            }
            rankText.setTextColor(ContextCompat.getColor(context, R.color.default_red));
        } else {
            icon_ranking.setVisibility(View.GONE);
            rankText.setTextColor(Color.parseColor("#626262"));
        }
        // Runs on the idol before its name is read, so the name shown is the one in place after
        // this call.
        model.getIdol().setLocalizedName(getContext());

        nameText.setText(
                model.getIdol().getName()
        );

        // The score field shows the record's heart count, grouped for the default locale, in
        // vote_count_format.
        String numberFormatted = NumberFormat.getNumberInstance(Locale.getDefault()).format(model.getHeart());

        String scoreStr = String.format(getContext().getString(R.string.vote_count_format), numberFormatted);
        scoreText.setText(scoreStr);

        dateText.setText(sdf.format(model.getCreatedAt()));

        // One-based for display: model rank 0 prints as "1".
        String rankStr = String.format(getContext().getString(R.string.rank_format), String.valueOf(rank+1));
        rankText.setText(rankStr);

        // Unlike HallAggregatedAdapter, the image URL is read from the HallModel itself rather
        // than from its idol.
        if (model.getImageUrl() != null) {
            imageLoader.displayImage(model.getImageUrl(),photo, displayOptions);
        } else {
            photo.setImageResource(R.drawable.menu_profile_default2);
        }
    }
}
