/*
 * Renders aggregated hall entries by replacing the bindView of HallAggregatedAdapter: photo, idol
 * name, score, one-based rank text, and a medal icon with red rank text for the top three. The
 * constructor still hands context and loader to the superclass but also keeps its own copies and
 * its own cached display options for use in bindView.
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

import net.ib.mn.model.HallModel;

public class GaonAdapter extends HallAggregatedAdapter {
    private ImageLoader imageLoader10;
    private Context context;
    /**
     * Cache on disk and in memory, so rebinding a row does not download its photo again.
     */
    private DisplayImageOptions displayOptions2;

    public GaonAdapter(Context context, ImageLoader imageLoader) {
        super(context, imageLoader);
        this.context = context;
        imageLoader10 = imageLoader;
        displayOptions2 = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .build();
    }

    @Override
    protected void bindView(View root, HallModel model, int position) {
        ImageView imagePhoto = (ImageView) root.findViewById(R.id.photo);
        TextView textName = (TextView) root.findViewById(R.id.name);
        TextView textScore = (TextView) root.findViewById(R.id.score);
        TextView textRank = (TextView) root.findViewById(R.id.rank);
        ImageView iconRank = (ImageView) root.findViewById(R.id.icon_ranking);

        // Ranks are zero-based: 0 is first place and is displayed as 1.
        int rank = model.getRank();

        // Ranks 0, 1 and 2 get the 1st, 2nd and 3rd medals and red rank text.
        if (rank < 3) {
            iconRank.setVisibility(View.VISIBLE);
            switch (rank) {
                case 0:
                    iconRank.setImageResource(R.drawable.icon_rating_heart_voting_1st);
                    break;
                case 1:
                    iconRank.setImageResource(R.drawable.icon_rating_heart_voting_2nd);
                    break;
                case 2:
                    iconRank.setImageResource(R.drawable.icon_rating_heart_voting_3rd);
                    break;
            }
            textRank.setTextColor(ContextCompat.getColor(context, R.color.default_red));
        } else {
            // Both branches set the icon visibility and text color, so a reused row does not keep
            // the red color or a medal.
            iconRank.setVisibility(View.GONE);
            textRank.setTextColor(Color.parseColor("#626262"));
        }

        textName.setText(model.getIdol().getName());

        textScore.setText(String.format(getContext().getString(R.string.score_format)
                , String.valueOf(model.getScore())));
        // The displayed rank adds one, e.g. rank 2 is shown as "3" inside rank_format.
        textRank.setText(String.format(getContext().getString(R.string.rank_format)
                , String.valueOf(rank + 1)));

        // With no image URL the loader is skipped and the default profile drawable is shown.
        if (model.getIdol().getImageUrl() != null) {
            imageLoader10.displayImage(model.getIdol().getImageUrl(), imagePhoto, displayOptions2);
        } else {
            imagePhoto.setImageResource(R.drawable.menu_profile_default2);
        }

    }
}
