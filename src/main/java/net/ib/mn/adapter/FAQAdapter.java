/*
 * Binds FAQ rows that expand and collapse. A header tap flips the model's open flag and notifies
 * the adapter. The rebind then shows the content with the on icon when open, or hides it with the
 * off icon when closed.
 */
package net.ib.mn.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.model.FAQModel;

public class FAQAdapter extends ArrayAdapter<FAQModel> {

    public FAQAdapter(Context context) {
        super(context, R.layout.faq_item);
    }

    @Override
    protected void bindView(View view, final FAQModel faq, int position) {
        View header = view.findViewById(R.id.header);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView content = (TextView) view.findViewById(R.id.content);

        title.setText(faq.getTitle());
        content.setText(faq.getCotnent());

        if (faq.isOpen()) {
            icon.setImageResource(R.drawable.btn_listview_on);
            content.setVisibility(View.VISIBLE);
        } else {
            icon.setImageResource(R.drawable.btn_listview_off);
            content.setVisibility(View.GONE);
        }

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // State is kept on each FAQModel, so rows keep their open state when scrolled away
                // and rebound.
                faq.setOpen(!faq.isOpen());
                notifyDataSetChanged();
            }
        });
    }
}
