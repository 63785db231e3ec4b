/*
 * Fills aggregated_hof_item rows from HallModel entries with the idol's name, score, a one-based
 * rank label and a photo. The model's rank is zero-based: ranks 0 to 2 get a medal icon and red
 * rank text, and any higher rank hides the icon and uses a fixed color. Photos go through the
 * caller's ImageLoader using display options built once in the constructor, which cache both in
 * memory and on disk.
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

import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.model.HallModel;

public class HallAggregatedAdapter extends ArrayAdapter<HallModel> {

    /**
     * Kept so the red color resource can be resolved through ContextCompat.
     */
    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;


    public HallAggregatedAdapter(Context context, ImageLoader imageLoader) {
        super(context, R.layout.aggregated_hof_item);
        this.context = context;
        this.imageLoader = imageLoader;
        // Built once here and reused for every row's image request.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .build();
    }

    @Override
    protected void bindView(View v, final HallModel model, int position) {

        ImageView photo = (ImageView) v.findViewById(R.id.photo);
        TextView nameText = (TextView) v.findViewById(R.id.name);
        TextView scoreText = (TextView) v.findViewById(R.id.score);
        TextView rankText = (TextView) v.findViewById(R.id.rank);
        ImageView icon_ranking = (ImageView) v.findViewById(R.id.icon_ranking);
        ImageView icon_angel = (ImageView) v.findViewById(R.id.image_angel);
        ImageView icon_fairy = (ImageView) v.findViewById(R.id.image_fairy);
        int rank = model.getRank();

        // Zero-based rank: 0, 1 and 2 pick the first, second and third place icons respectively.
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
            // Hiding the icon and setting the color in this branch means no row keeps the medal
            // look when its rank is 3 or more.
            icon_ranking.setVisibility(View.GONE);
            rankText.setTextColor(Color.parseColor("#626262"));
        }
        // Both name and image URL come from the nested idol, so getIdol() must return non-null for
        // every row.
        nameText.setText(
                model.getIdol().getName()
        );

        String format = getContext().getString(R.string.score_format);
        String score = String.format(format, String.valueOf(model.getScore()));
        scoreText.setText(score);

        String format2 = getContext().getString(R.string.rank_format);
        // Converted to one-based for display: model rank 0 is formatted as "1" through
        // rank_format.
        String rankStr = String.format(format2, String.valueOf(rank + 1));
        rankText.setText(rankStr);

        if (model.getIdol().getImageUrl() != null) {
            imageLoader.displayImage(model.getIdol().getImageUrl(), photo, displayOptions);
        } else {
            photo.setImageResource(R.drawable.menu_profile_default2);
        }
    }
}
