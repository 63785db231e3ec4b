/*
 * Shows LguplusModel entries as lguplus_item rows with a scrolling title and description, a
 * reformatted registration date, a duration and a thumbnail. Which thumbnail URL is loaded depends
 * on the entry's type. Images go through the caller's ImageLoader with options built once that
 * supply placeholder drawables for an empty URI, while loading and on failure, and cache in memory
 * and on disk.
 */
package net.ib.mn.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.exodus.myloveidol.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.model.LguplusModel;

public class LguplusAdapter extends ArrayAdapter<LguplusModel> {

    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    /**
     * Reassigned on every bindView, so they only refer to the last bound row's views.
     */
    private ImageView image;
    private TextView titleText;
    private TextView descriptionText;
    private TextView dateText;
    private TextView durationText;
    private View contentView;

    public LguplusAdapter(Context context, ImageLoader imageLoader) {
        super(context, R.layout.lguplus_item);
        this.imageLoader = imageLoader;
        // An empty or null URI shows gray_border, loading shows white_border_round, and a failed
        // load falls back to gray_border.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.gray_border)
                .showImageOnLoading(R.drawable.white_border_round)
                .showImageOnFail(R.drawable.gray_border)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    /**
     * Only forwards to the base implementation.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    protected void bindView(View v, final LguplusModel model, int position) {

        image = (ImageView) v.findViewById(R.id.img);
        titleText = (TextView) v.findViewById(R.id.title);
        descriptionText = (TextView) v.findViewById(R.id.description);
        dateText = (TextView) v.findViewById(R.id.date);
        contentView = (View) v.findViewById(R.id.content);
        durationText = (TextView) v.findViewById(R.id.time);
        titleText.setText(model.getTitle());
        descriptionText.setText(model.getContent_desc());
        // A TextView marquee runs only while the view is selected or focused, so these calls let
        // long text scroll if the layout uses marquee ellipsizing.
        titleText.setSelected(true);
        descriptionText.setSelected(true);

        // Parses reg_date as year-month-day with a time and fraction of a second and reprints it
        // as "yyyy. MM. dd."; if parsing throws ParseException the date text is simply not
        // updated.
        try {
            String datestr = model.getReg_date();
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").parse(datestr);
            String time = new SimpleDateFormat("yyyy. MM. dd.").format(date);
            dateText.setText(time);
        } catch (ParseException e) {
        }

        // Without a duration, the text is cleared.
        if (model.getDuration() != null) {
            durationText.setText(model.getDuration());
        } else {
            durationText.setText("");
        }

        // Type "V" uses img_url and any other type uses still_img; getType() must be non-null, and
        // a null URL shows the empty-URI placeholder.
        String thumb = model.getType().equals("V") ? model.getImg_url() : model.getStill_img();
        imageLoader.displayImage(thumb, image, displayOptions);
    }

}
