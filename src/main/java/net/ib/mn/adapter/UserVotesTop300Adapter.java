/*
 * Fills the rows of a user ranking list, one UserModel per row, taking the rank from the row
 * position. The first three rows get medal icons and red rank text. When the last row belongs to
 * the signed-in account set through setAccountInfo, that row takes the supplied rank text instead
 * of its position. Profile photos and emoticons load through the shared image loader.
 */
package net.ib.mn.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.exodus.myloveidol.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.NumberFormat;
import java.util.Locale;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.model.UserModel;
import net.ib.mn.utils.Util;

public class UserVotesTop300Adapter extends net.ib.mn.addon.ArrayAdapter<UserModel> {

    private Context context;
    private ImageLoader imageLoader;

    private String myRankText;
    private IdolAccount account;

    /**
     * Until setAccountInfo is called the account is null, so no row gets the own-row treatment.
     */
    public UserVotesTop300Adapter(Context context, ImageLoader imageLoader) {
        super(context, R.layout.heart_vote_ranking_item_with_idol);
        this.context = context;
        this.imageLoader = imageLoader;
    }

    /** The signed-in account and its rank, for the own row that the server closes the list with. */
    public void setAccountInfo(String rank, IdolAccount account) {
        this.myRankText = rank;
        this.account = account;
    }

    @Override
    protected void bindView(View view, UserModel model, int viewPosition) {
        ImageView rankingIcon = (ImageView) view.findViewById(R.id.icon_ranking);
        ImageView photoView = (ImageView) view.findViewById(R.id.photo);
        TextView rankText = (TextView) view.findViewById(R.id.rank);
        TextView nameText = (TextView) view.findViewById(R.id.name);
        ImageView levelIcon = (ImageView) view.findViewById(R.id.level);
        TextView voteCountText = (TextView) view.findViewById(R.id.vote_count);
        TextView mostFavoriteText = (TextView) view.findViewById(R.id.my_love_idol);
        View dividerView =   view.findViewById(R.id.divider_view);
        ImageView emoticonView = (ImageView) view.findViewById(R.id.emoticon);


        // 순위
        if (viewPosition < 3) {
            rankingIcon.setVisibility(View.VISIBLE);
            switch (viewPosition) {
                case 0:
                    rankingIcon.setImageResource(R.drawable.icon_rating_heart_voting_1st);
                    break;
                case 1:
                    rankingIcon.setImageResource(R.drawable.icon_rating_heart_voting_2nd);
                    break;
                case 2:
                    rankingIcon.setImageResource(R.drawable.icon_rating_heart_voting_3rd);
                    break;
                default:
                    break;
            }
            rankText.setTextColor(ContextCompat.getColor(context, R.color.default_red));
        } else {
            rankingIcon.setVisibility(View.GONE);
            rankText.setTextColor(Color.parseColor("#626262"));
        }


        levelIcon.setImageBitmap(Util.getLevelIcon(context, model));

        // 성적
        String rankTemplate = getContext().getString(R.string.rank_format);

        // Ranks count from one: position 4 shows the format filled with "5".
        rankText.setText(String.format(rankTemplate, String.valueOf(viewPosition + 1)));

        // 순위권 밖 사용자의 순위가 보여지는 마지막 ROW (사용자의 위치)
        if ((account != null) && (model.getEmail().equals(account.getEmail())) && viewPosition == getCount() - 1) {
            dividerView.setBackgroundColor((Color.parseColor("#ff7676")));
            // Null and empty rank text both show "-" instead of the template.
            if(!TextUtils.isEmpty(myRankText)) {
                String rank = String.format(rankTemplate, myRankText);
                rankText.setText(rank);
            } else {
                rankText.setText("-");
            }

            // Undoes the medal styling so a short list with the own row in the top three still
            // shows it plainly.
            rankingIcon.setVisibility(View.GONE);
            rankText.setTextColor(Color.parseColor("#626262"));
        } else {
            dividerView.setBackgroundColor((Color.parseColor("#e7e7e7")));
        }
        // 닉네임
        nameText.setText(model.getNickname());

        // 하트수
        String levelHeart = NumberFormat.getNumberInstance(Locale.getDefault()).format(model.getLevelHeart());
        String levelHeartTemplate = getContext().getString(R.string.vote_count_format);

        // 최애 아이돌
        if(model.getMost() != null){
            // The idol's name is switched to its localized form before it is read.
            model.getMost().setLocalizedName(getContext());
            mostFavoriteText.setText(getContext().getString(R.string.most_favorite) + " : " + model.getMost().getName());
        } else {
            mostFavoriteText.setText(getContext().getString(R.string.most_favorite) + " : " + getContext().getString(R.string.none));
        }

        voteCountText.setText(String.format(levelHeartTemplate, levelHeart));

        // 사용자 프로필 사진
        if (model.getImageUrl() != null) {
            imageLoader.displayImage(model.getImageUrl(), photoView);
        } else {
            photoView.setImageResource(R.drawable.menu_profile_default2);
        }

        // The emoticon is hidden unless both the emoticon and its URL exist.
        if (model.getEmoticon() != null && model.getEmoticon().getEmojiUrl() != null) {
            emoticonView.setVisibility(View.VISIBLE);
            imageLoader.displayImage(model.getEmoticon().getEmojiUrl(), emoticonView);
        } else {
            emoticonView.setVisibility(View.GONE);
        }

    }
}
