/*
 * Binds each HallAggHistoryModel row into the hall_agg_top_item layout, showing a rank label, a
 * rank-change badge, a photo, a shortfall figure against the configured cut line, a date and a
 * locale-formatted heart count. The base ArrayAdapter calls bindView once per row with that row's
 * model. Between calls the adapter keeps only the ImageLoader passed in by the caller and view
 * fields that every call overwrites. The shortfall is read from the ConfigModel singleton's
 * cutLine at bind time, so it follows whatever that config holds when the row is drawn.
 */
package net.ib.mn.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.exodus.myloveidol.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Locale;

import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.model.ConfigModel;
import net.ib.mn.model.HallAggHistoryModel;

public class HallAggHistoryAdapter extends ArrayAdapter<HallAggHistoryModel> {

    /**
     * Supplied by the caller and shared across rows; displayImage is called here without options,
     * so the loader's own defaults apply.
     */
    private ImageLoader imageLoader;

    /**
     * Overwritten at the start of every bindView call, so these only ever point at the views of
     * the row bound most recently.
     */
    private TextView rankingText;
    private LinearLayout rankingLayout;
    private ImageView rankingIcon;
    private TextView changeText;
    private ImageView newIcon;
    private TextView scoreText;
    private TextView dateText;
    private ImageView photo;
    private TextView countText;

    /**
     * Compared case-insensitively against model.status; any status other than new, increase or
     * decrease gets the no-change icon.
     */
    private final String statusIncrease = "increase";
    private final String statusDecrease = "decrease";
    private final String statusSame = "same";
    private final String statusNew = "new";

    public HallAggHistoryAdapter(Context context, ImageLoader imageLoader) {
        super(context, R.layout.hall_agg_top_item);
        this.imageLoader = imageLoader;
    }

    @Override
    protected void bindView(View v, final HallAggHistoryModel model, int position) {

        rankingText = (TextView) v.findViewById(R.id.text_ranking);
        rankingLayout = (LinearLayout) v.findViewById(R.id.ranking);
        rankingIcon = (ImageView) v.findViewById(R.id.icon_ranking);
        changeText = (TextView) v.findViewById(R.id.change_ranking);
        newIcon = (ImageView) v.findViewById(R.id.new_ranking);
        scoreText = (TextView) v.findViewById(R.id.score);
        dateText = (TextView) v.findViewById(R.id.date);
        photo = (ImageView) v.findViewById(R.id.photo);
        countText = (TextView) v.findViewById(R.id.count);
        ImageView icon_angel = (ImageView) v.findViewById(R.id.image_angel);
        ImageView icon_fairy = (ImageView) v.findViewById(R.id.image_fairy);

        String rank;
        // A rank of exactly 999 is shown as "-" rather than passed through rank_count_format.
        if(model.rank == 999) {
            rank = "-";
        } else {
            rank = String.format(getContext().getString(R.string.rank_count_format), String.valueOf(model.rank));
        }
        rankingText.setText(rank);

        // Both branches set the visibility of both the change block and the new marker, so the row
        // always ends in exactly one of the two states; model.status must not be null because
        // equalsIgnoreCase is called on it.
        if (model.status.equalsIgnoreCase(statusNew)) {
            rankingLayout.setVisibility(View.GONE);
            newIcon.setVisibility(View.VISIBLE);
        } else {
            rankingLayout.setVisibility(View.VISIBLE);
            newIcon.setVisibility(View.GONE);

            if (model.status.equalsIgnoreCase(statusIncrease)) {
                rankingIcon.setImageResource(R.drawable.icon_change_ranking_up);
            } else if (model.status.equalsIgnoreCase(statusDecrease)) {
                rankingIcon.setImageResource(R.drawable.icon_change_ranking_down);
            } else {
                rankingIcon.setImageResource(R.drawable.icon_change_ranking_no_change);
            }

            changeText.setText(String.valueOf(model.difference));
        }

        // A null URL shows the bundled default profile drawable instead of asking the loader.
        if (model.imageUrl != null) {
            imageLoader.displayImage(model.imageUrl, photo);
        } else {
            photo.setImageResource(R.drawable.menu_profile_default2);
        }

        String format = getContext().getString(R.string.score_format);
        // lack is cutLine + 1 - rank while the rank is inside the cut line, else 0. Example: with
        // cutLine 10, rank 3 gives 8 and is shown with a "+" prefix, while rank 11 gives 0 with no
        // prefix.
        String lack;
        if (model.rank < ConfigModel.getInstance(getContext()).cutLine + 1)
            lack = String.valueOf(ConfigModel.getInstance(getContext()).cutLine + 1 - model.rank);
        else
            lack = String.valueOf(0);
        String score = String.format(format, lack);
        if (model.rank < ConfigModel.getInstance(getContext()).cutLine + 1)
            score = "+" + score;

        scoreText.setText(score);

        // Medium date style in the device's default locale, so the text changes with the user's
        // language setting.
        String date = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(model.createdAt);
        dateText.setText(date);

        int heart = model.heart;
        // Adds locale digit grouping; in an English locale 1234567 becomes "1,234,567" before
        // going into vote_count_format.
        String numberFormatted = NumberFormat.getNumberInstance(Locale.getDefault()).format(heart);

        String voteStr = String.format(getContext().getString(R.string.vote_count_format), numberFormatted);
        countText.setText(voteStr);
    }
}
