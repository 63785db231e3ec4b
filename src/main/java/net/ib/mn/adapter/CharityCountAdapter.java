/*
 * Binds HallModel rows for the charity ranking: a top-three medal icon, the rank text, the
 * localized name, a count shown as a number of times, and a photo. The model's rank is zero-based.
 * Ranks 0 to 2 get the medal and the red rank color, and the shown rank adds one.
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
import java.util.Locale;

import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.model.HallModel;

/**
 * Charity 랭킹 어댑터
 */

public class CharityCountAdapter extends ArrayAdapter<HallModel> {
    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    public CharityCountAdapter(Context context, ImageLoader imageLoader) {
        super(context, R.layout.aggregated_hof_item);
        this.context = context;
        this.imageLoader = imageLoader;
        // Photos are cached in memory and on disk, and a failed load falls back to the default
        // profile image.
        this.displayOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .showImageOnFail(R.drawable.menu_profile_default2)
                .build();
    }

    @Override
    protected void bindView(View view, HallModel item, int position) {
        ImageView iv = (ImageView) view.findViewById(R.id.photo);
        TextView tvName = (TextView) view.findViewById(R.id.name);
        TextView tvScore = (TextView) view.findViewById(R.id.score);
        TextView tvRank = (TextView) view.findViewById(R.id.rank);
        ImageView ivRanking = (ImageView) view.findViewById(R.id.icon_ranking);

        int rank = item.getRank();
        // Rank 0 shows the first-place icon and "1" in red; rank 3 hides the icon and uses the
        // gray text color.
        if(rank < 3){
            ivRanking.setVisibility(View.VISIBLE);
            switch (rank) {
                case 0:
                    ivRanking.setImageResource(R.drawable.icon_rating_heart_voting_1st);
                    break;
                case 1:
                    ivRanking.setImageResource(R.drawable.icon_rating_heart_voting_2nd);
                    break;
                case 2:
                    ivRanking.setImageResource(R.drawable.icon_rating_heart_voting_3rd);
                    break;
            }
            tvRank.setTextColor(ContextCompat.getColor(context, R.color.default_red));
        }else{
            ivRanking.setVisibility(View.GONE);
            tvRank.setTextColor(Color.parseColor("#626262"));
        }
        // setLocalizedName is given the adapter's context before getName is read, so any name it
        // sets is the one the row shows.
        item.setLocalizedName(getContext());
        tvName.setText(item.getName());

        // 카운트 문자열
        String numberString = NumberFormat.getNumberInstance(Locale.getDefault()).format(item.getCount());
        // The count is grouped for the default locale first (12345 becomes "12,345" in an English
        // locale), then placed into the number_of_times format.
        tvScore.setText(String.format(getContext().getString(R.string.number_of_times), numberString));

        // 랭킹 문자열
        tvRank.setText(String.format(getContext().getString(R.string.rank_format), String.valueOf(rank+1)));
        // Without an image URL, the default profile picture is set directly instead of going
        // through the loader.
        if(item.getImageUrl() != null) {
            imageLoader.displayImage(item.getImageUrl(), iv, displayOptions);
        } else {
            iv.setImageResource(R.drawable.menu_profile_default2);
        }
    }
}
