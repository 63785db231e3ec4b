/*
 * Shows support inquiries as expandable inquiry_item rows: a header with the creation time, a
 * collapsible content block and an answer shown only when one exists. The open or closed state
 * lives on each InquiryModel, not on the view. A header tap flips that flag and calls
 * notifyDataSetChanged, and the rebind that follows reads the flag to choose the icon and content
 * visibility.
 */
package net.ib.mn.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.model.InquiryModel;

public class InquiryAdapter extends ArrayAdapter<InquiryModel> {

    public InquiryAdapter(Context context) {
        super(context, R.layout.inquiry_item);
    }

    @Override
    protected void bindView(View view, final InquiryModel model, int i) {
        View header = view.findViewById(R.id.header);
        ImageView iconIcon = (ImageView) view.findViewById(R.id.icon);
        TextView titleText = (TextView) view.findViewById(R.id.title);
        View contentWrapper = view.findViewById(R.id.content_wrapper);
        TextView contentText = (TextView) view.findViewById(R.id.content);
        View answerWrapper = view.findViewById(R.id.answer_wrapper);
        TextView answerText = (TextView) view.findViewById(R.id.answer);

        Date createdAt = model.getCreatedAt();
        // The title shows the creation time with a medium date and short time in the default
        // locale, inserted into inquiry_time_format.
        titleText.setText(
                String.format(
                        getContext().getString(R.string.inquiry_time_format),
                        DateFormat.getDateTimeInstance(
                                DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()
                        ).format(createdAt)
                )
        );

        contentText.setText(model.getContent());

        // The model's open flag picks both the arrow icon and whether the question body is shown.
        if (model.isOpen()) {
            iconIcon.setImageResource(R.drawable.btn_listview_on);
            contentWrapper.setVisibility(View.VISIBLE);
        } else {
            iconIcon.setImageResource(R.drawable.btn_listview_off);
            contentWrapper.setVisibility(View.GONE);
        }

        // TextUtils.isEmpty treats null and "" alike, so either one hides the answer block.
        if (TextUtils.isEmpty(model.getAnswer())) {
            answerWrapper.setVisibility(View.GONE);
        } else {
            answerText.setText(model.getAnswer());
            answerWrapper.setVisibility(View.VISIBLE);
        }

        // The listener is replaced on every bind and captures this row's model, so a tap always
        // toggles the inquiry the row currently shows.
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                model.setOpen(!model.isOpen());
                notifyDataSetChanged();
            }
        });
    }
}
