/*
 * Lists friends and the hearts each one gave, one hearts_from_friends_item row per
 * HeartsFriendsModel, with a divider colored the same on every row.
 */
package net.ib.mn.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.model.HeartsFriendsModel;

public class HeartsFromFriendsAdapter extends ArrayAdapter<HeartsFriendsModel> {

    private Context context;

    public HeartsFromFriendsAdapter(Context context) {
        super(context, R.layout.hearts_from_friends_item);
        this.context = context;
    }



    @Override
    protected void bindView(View view, HeartsFriendsModel o, int i) {
        final TextView friendName = (TextView) view.findViewById(R.id.friend_name);
        final TextView friendHeart = (TextView) view.findViewById(R.id.friend_heart);
        final View dividerView = (View) view.findViewById(R.id.divider_view);
        // A null item only gets the divider color; the name and heart texts are left as they were.
        if (o != null) {
            dividerView.setBackgroundColor(Color.parseColor("#e7e7e7"));
            // left-to-right mark keeps the name's direction stable
            friendName.setText("\u200e"+o.getName());
            // The heart value is turned into a string by concatenation before being placed into
            // heart_count_format.
            friendHeart.setText(String.format(context.getString(R.string.heart_count_format),o.getHeart()+""));
        } else {
            dividerView.setBackgroundColor(Color.parseColor("#e7e7e7"));
        }


    }
}
