/*
 * Binds each NoticeModel to a notice_item row through the ArrayAdapter's bindView hook, showing
 * its content only while the model is open. Ids of read notices live in the "notice_read"
 * preference as one comma-separated string, and a closed notice whose id is missing from it shows
 * the NEW badge. Tapping the header adds the id to that string if absent, flips the model's open
 * flag and redraws the list.
 */
package net.ib.mn.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.model.NoticeModel;
import net.ib.mn.utils.Util;

public class NoticeAdapter extends ArrayAdapter<NoticeModel> {

    public NoticeAdapter(Context context) {
        super(context, R.layout.notice_item);
    }

    @Override
    protected void bindView(View view, final NoticeModel model, int position) {
    	View header = view.findViewById(R.id.header);
        final ImageView icon = (ImageView) view.findViewById(com.kakao.auth.R.id.icon);
        final TextView title = (TextView) view.findViewById(com.kakao.auth.R.id.title);
        final TextView content = (TextView) view.findViewById(R.id.content);
        ImageView newEvent = (ImageView) view.findViewById(R.id.new_event);

        title.setText(model.getTitle());
        content.setText(model.getCotnent());

        // Open notices always hide the NEW badge; only closed ones check the read list.
        if (model.isOpen()) {
            icon.setImageResource(R.drawable.btn_listview_on);
            content.setVisibility(View.VISIBLE);
            newEvent.setVisibility(View.GONE);
        } else {
            icon.setImageResource(R.drawable.btn_listview_off);
            content.setVisibility(View.GONE);
            
            // Check for new notice
            String shared = Util.getPreference(getContext(), "notice_read");
        	// The stored string is split on commas and membership is checked with Util.contains
        	// against the notice id.
        	String[] read = shared.split(",");
        	if(Util.contains(model.getId(), read)) {
        		newEvent.setVisibility(View.GONE);
            } else {
            	newEvent.setVisibility(View.VISIBLE);
            }
        }
        
        // 공지사항 확인 후 NEW 없애주기
        header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	String shared = Util.getPreference(getContext(), "notice_read");
		    	String noticeId = model.getId();
		    	String[] read = shared.split(",");
		    	
		    	// The first id is stored alone and later ones are appended with a leading comma,
		    	// so taps on notices 12 then 15 store "12" then "12,15"; tapping 12 again leaves
		    	// it unchanged.
		    	if(shared.equals("")) {
		    		shared = shared.concat(noticeId);
		            Util.setPreference(getContext(), "notice_read", shared);		    		
		    	} else {
		    		if(!Util.contains(noticeId, read)) {
		    			shared = shared.concat("," + noticeId);
		    			Util.setPreference(getContext(), "notice_read", shared);
		    		}
		    	}

                // Toggling open and calling notifyDataSetChanged rebinds the rows, so the icon,
                // content and badge reflect the new state and read list.
                model.setOpen(!model.isOpen());
                notifyDataSetChanged();
			}
      });
    }
}
