/*
 * Binds expandable event rows. Tapping a header toggles the event's open flag and refreshes the
 * list. An open row shows its content, and a closed row shows a new badge unless the event's id is
 * recorded as read. Read ids live in the "event_read" preference as a comma-separated string that
 * grows when an event is opened.
 */
package net.ib.mn.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.model.EventModel;
import net.ib.mn.utils.Util;

public class EventAdapter extends ArrayAdapter<EventModel> {

    public EventAdapter(Context context) {
        super(context, R.layout.notice_item);
    }

    @Override
    protected void bindView(View view, final EventModel event, int position) {
        View header = view.findViewById(R.id.header);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView content = (TextView) view.findViewById(R.id.content);
        ImageView newEvent = (ImageView) view.findViewById(R.id.new_event);


        title.setText(event.getTitle());
        content.setText(event.getCotnent());

        //  열린 상태
        if (event.isOpen()) {
            icon.setImageResource(R.drawable.btn_listview_on);
            content.setVisibility(View.VISIBLE);
            newEvent.setVisibility(View.GONE);
        } else { // 닫힌 상태
            icon.setImageResource(R.drawable.btn_listview_off);
            content.setVisibility(View.GONE);

            // 읽은 이벤트 체크
            String read = Util.getPreference(getContext(), "event_read");
            String[] arr = read.split(",");

             //이벤트가 읽은 상태인지 아닌지 검사
            if (Util.isInArray(event.getId(), arr)) {
                newEvent.setVisibility(View.GONE);
            } else {
                newEvent.setVisibility(View.VISIBLE);
            }
        }

        //이벤트 클릭 이벤트
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An event is marked read only when it is opened. The id is stored alone when the
                // list is empty; otherwise it is appended after a comma if absent, so "4" plus id
                // 9 gives "4,9".
                if (!event.isOpen()) { // 열리는 상태 일때
                    String read = Util.getPreference(getContext(), "event_read"); // 읽은 notice
                    String id = event.getId();
                    String[] arr = read.split(",");
                    if(read.equals("")) // 읽은 notice가 없을 때 처음 읽은 notice
                    {
                        read = read.concat(id);
                        Util.setPreference(getContext(), "event_read", read);
                    }
                    else if (!Util.isInArray(id, arr)) { // 읽을 notice가 기존에 들어있지 않은 경우 저장
                        read = read.concat(","+id);
                        Util.setPreference(getContext(), "event_read", read);
                    }
                }
                // The open flag lives on the model, so the rebind from notifyDataSetChanged
                // redraws the row in its new state.
                event.setOpen(!event.isOpen());

                notifyDataSetChanged();
            }
        });
    }
}
