/*
 * Binds each QuizRankModel to a quiz_ranking_item row through bindView, filling the rank badge and
 * colour, rank number, nickname, level image, score, profile photo and optional emoticon. Ranks
 * are zero-based in the model and shown one-based. Images with a URL are loaded through the
 * ImageLoader passed to the constructor; a missing photo URL falls back to a default drawable.
 */
package net.ib.mn.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.exodus.myloveidol.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.model.QuizRankModel;
import net.ib.mn.model.UserModel;
import net.ib.mn.utils.Util;

public class QuizRankingAdapter extends ArrayAdapter<QuizRankModel> {
    /**
     * Kept for ContextCompat colour lookup and Util.getLevelImage; format strings are read through
     * getContext().
     */
    private Context context;
    private ImageLoader imageLoader;

    public QuizRankingAdapter(Context context, ImageLoader imageLoader) {
        super(context, R.layout.quiz_ranking_item);
        this.context = context;
        this.imageLoader = imageLoader;
    }

    @Override
    protected void bindView(View view, QuizRankModel model, int position) {
        ImageView icon = (ImageView) view.findViewById(R.id.icon_ranking);
        ImageView photo = (ImageView) view.findViewById(R.id.photo);
        TextView rank = (TextView) view.findViewById(R.id.rank);
        TextView name = (TextView) view.findViewById(R.id.name);
        ImageView levelIcon = (ImageView) view.findViewById(R.id.level);
        TextView score = (TextView) view.findViewById(R.id.quiz_score);
        ImageView emoticon = (ImageView) view.findViewById(R.id.emoticon);
        
        int currentRank = model.getRank();
        // Ranks 0 to 2 get a medal icon and red rank text; for example rank 1 shows the
        // second-place icon, while rank 5 hides the icon and uses grey text.
        if (currentRank < 3) {
            icon.setVisibility(View.VISIBLE);
            switch (currentRank) {
            case 0:
                icon.setImageResource(R.drawable.icon_rating_heart_voting_1st);
                break;
            case 1:
                icon.setImageResource(R.drawable.icon_rating_heart_voting_2nd);
                break;
            case 2:
                icon.setImageResource(R.drawable.icon_rating_heart_voting_3rd);
                break;
            default:
                break;
            }
            rank.setTextColor(ContextCompat.getColor(context, R.color.default_red));
        } else {
            icon.setVisibility(View.GONE);
            rank.setTextColor(Color.parseColor("#626262"));
        }
        
        UserModel user = model.getUser();

        levelIcon.setImageBitmap(Util.getLevelImage(context, user));

        // Adds one to the zero-based rank, so model rank 0 is formatted with "1" through
        // rank_format.
        rank.setText(String.format(getContext().getString(R.string.rank_format), String.valueOf(currentRank + 1)));
        name.setText(user.getNickname());
        // A model power of 0 falls back to the user's own power: model 0 with user power 340 shows
        // "340", while model power 55 shows "55".
        score.setText(String.format(getContext().getString(R.string.score_format),
                model.getPower() == 0 ? user.getPower() + "" : model.getPower() + ""));

        // Without an image URL the photo gets the default profile drawable instead of a load
        // request.
        if (user.getImageUrl() != null) {
            imageLoader.displayImage(user.getImageUrl(), photo);
        } else {
            photo.setImageResource(R.drawable.menu_profile_default2);
        }
        
        // The emoticon appears only when the user has one and it carries an emoji URL; otherwise
        // its view is hidden.
        if (user.getEmoticon() != null && user.getEmoticon().getEmojiUrl() != null) {
            emoticon.setVisibility(View.VISIBLE);
            imageLoader.displayImage(user.getEmoticon().getEmojiUrl(), emoticon);
        } else {
            emoticon.setVisibility(View.GONE);
        }
    }
}
