/*
 * Renders rows of a heart-vote fan ranking: each UserModel row gets a rank from its position, a
 * medal icon for the first three positions, a level badge, the nickname, a formatted heart count,
 * a photo and an optional emoticon. The caller fills the adapter with ranked users and may then
 * call setAccountInfo, which appends the signed-in user's own model as the last row along with
 * that user's rank text. bindView recognises that appended row by matching the email and being
 * last, and then shows the supplied rank instead of the row position. The ArrayAdapter base
 * creates and recycles the views and calls bindView for each visible row.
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
import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.model.UserModel;
import net.ib.mn.utils.Util;

/**
 * 하트투표 팬 랭킹 상세 보기 용 ArrayAdapter 상속 class
 */
public class VoteRankingAdater extends ArrayAdapter<UserModel> {

    private Context context;
    private ImageLoader imageLoader;

    private String myRankText;
    private IdolAccount account;

    public VoteRankingAdater(Context context, ImageLoader imageLoader) {
        super(context, R.layout.heart_vote_ranking_item); // set contents view layout

        this.context = context; // set context
        this.imageLoader = imageLoader; // set imageLoader
    }

    /**
     * Call this after the ranked users are added, since the account row must be the last item for
     * bindView to treat it as the user's own entry; an empty rank text shows a dash.
     */
    public void setAccountInfo(String rank, IdolAccount account) {
        this.myRankText = rank;
        this.account = account;
        add(account.getUserModel());
    }

    @Override
    protected void bindView(View v, UserModel userModel, int i) {
        ImageView iv_ranking_icon = (ImageView) v.findViewById(R.id.icon_ranking);
        ImageView iv_photo = (ImageView) v.findViewById(R.id.photo); // user photo image view
        TextView tv_rank_num = (TextView) v.findViewById(R.id.rank); // user rank num text view
        TextView tv_name = (TextView) v.findViewById(R.id.name); // user name text view
        ImageView iv_level = (ImageView) v.findViewById(R.id.level); // user level badge image view
        TextView tv_vote_count = (TextView) v.findViewById(R.id.vote_count); // user heart vote count text view
        View view_dividerView = v.findViewById(R.id.divider_view);

        // set ranking icon
        ImageView iv_emoticon = (ImageView) v.findViewById(R.id.emoticon); // user emoticon image view

        // Positions 0 to 2 get a medal icon and the red rank colour; every other row hides the
        // icon, which matters because a recycled view may still show one.
        if (i < 3) {
            iv_ranking_icon.setVisibility(View.VISIBLE);
            switch (i) {
                case 0:
                    iv_ranking_icon.setImageResource(R.drawable.icon_rating_heart_voting_1st);
                    break;
                case 1:
                    iv_ranking_icon.setImageResource(R.drawable.icon_rating_heart_voting_2nd);
                    break;
                case 2:
                    iv_ranking_icon.setImageResource(R.drawable.icon_rating_heart_voting_3rd);
                    break;
            }
            tv_rank_num.setTextColor(ContextCompat.getColor(context, R.color.default_red));
        } else {
            iv_ranking_icon.setVisibility(View.GONE);

            // set rank text color
            tv_rank_num.setTextColor(Color.parseColor("#626262"));
        }

        // set user level img
        iv_level.setImageBitmap(Util.getLevelImage(context, userModel));

        // set user rank
        String strFormat = getContext().getString(R.string.rank_format);
        // The rank shown is position plus one, so row 0 reads as rank 1 through the rank_format
        // string.
        tv_rank_num.setText(String.format(strFormat, String.valueOf(i+1)));
        if (account != null && userModel.getEmail().equals(account.getEmail())) {
            // 본인의 위치 align
            if (i == getCount() - 1) {
                view_dividerView.setBackgroundColor(Color.parseColor("#ff7676"));
                if (!TextUtils.isEmpty(myRankText)) {
                    tv_rank_num.setText(String.format(strFormat, myRankText));
                } else {
                    tv_rank_num.setText("-");
                }

                // Undo the medal and red colour set above, since the appended row can sit at index
                // 0 to 2 when the list is short.
                iv_ranking_icon.setVisibility(View.GONE);
                tv_rank_num.setTextColor(Color.parseColor("#626262"));
            } else {
                view_dividerView.setBackgroundColor(Color.parseColor("#e7e7e7"));
            }
        } else {
            view_dividerView.setBackgroundColor(Color.parseColor("#e7e7e7"));
        }

        tv_name.setText(userModel.getNickname()); // user name

        // set user love heart vote count
        String str = NumberFormat.getNumberInstance(Locale.getDefault())
                .format(userModel.getLevelHeart());
        tv_vote_count.setText(String.format(getContext().getString(R.string.vote_count_format), str));

        // set user photo
        if(userModel.getImageUrl() != null){
            imageLoader.displayImage(userModel.getImageUrl(), iv_photo);
        }else{
            iv_photo.setImageResource(R.drawable.menu_profile_default2);
        }

        // set user emoticon image
        if(userModel.getEmoticon() != null && userModel.getEmoticon().getEmojiUrl() != null){
            iv_emoticon.setVisibility(View.VISIBLE);
            imageLoader.displayImage(userModel.getEmoticon().getEmojiUrl(), iv_emoticon);
        }else{
            iv_emoticon.setVisibility(View.GONE);
        }
    }
}
