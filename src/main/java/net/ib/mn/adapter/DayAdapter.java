/*
 * Feeds a calendar grid from a list of day strings, where empty strings are blank cells. getView
 * colors each day by weekday through getDayColor and shows a per-day image looked up in dayImages.
 * It keeps one highlighted cell in selectedView and selectedDay. Today's cell takes the highlight
 * when bound. Tapping a non-empty day reports it to OnDayClickListener and moves the highlight
 * there. clearSelection drops the highlight.
 */
package net.ib.mn.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import net.ib.mn.utils.Util;

public class DayAdapter extends BaseAdapter {

    private final List<String> days;
    private final LayoutInflater inflater; // 아이템에 xml 을 입혀주기 위해
    /**
     * The single cell currently drawn white on red. selectedDay holds its day number, which
     * restores its weekday color when the highlight moves.
     */
    private View selectedView;
    private OnDayClickListener listener;
    /**
     * A raw map keyed by the day as an Integer; each value's toString is passed to
     * Util.getImageResId.
     */
    private final HashMap dayImages;
    private int year;
    private int month;
    private int today;
    private int selectedDay;

    private class ViewHolder {
        TextView textView;
        ImageView imageView;
    }

    public DayAdapter(Context context, List<String> days, HashMap dayImages, int year, int month, int today, OnDayClickListener listener) {
        this.days = days;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
        this.dayImages = dayImages;
        this.year = year;
        this.month = month;
        this.today = today;
        this.selectedView = null;
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public Object getItem(int position) {
        return getDay(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getDay(int position) {
        return days.get(position);
    }

    /**
     * Year and month change only getDayColor's results; cells already drawn keep their colors
     * until they are rebound.
     */
    public void setYear(int year) {
        this.year = year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    /**
     * Reuses convertView through the ViewHolder tag, so the text and image are set again on every
     * bind.
     */
    public View getView( final int position, View convertView, ViewGroup parent){

        ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.day_item, parent, false);

            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.tv_item_gridview);
            holder.imageView = (ImageView) convertView.findViewById(R.id.iv_item_gridview);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textView.setText("" + getDay(position)); // 텍스트 적용
        if(!getDay(position).isEmpty()) {
            // Binding today's cell takes the highlight from any other cell, including one the user
            // picked, whenever the grid redraws that cell.
            if (getDay(position).equals(String.valueOf(today))) {
                // 오늘 날짜 선택 표시: 텍스트 색상 변경(화이트) 배경 변경(레드)
                if (selectedView != null) {
                    TextView tv_selected = (TextView) selectedView.findViewById(R.id.tv_item_gridview);
                    tv_selected.setTextColor(getDayColor(selectedDay));
                    selectedView.setBackgroundResource(R.drawable.gray_border_bottom);
                }
                selectedView = convertView;
                selectedDay = Integer.parseInt(getDay(position));
                holder.textView.setTextColor(Color.parseColor("#ffffff"));
                selectedView.setBackgroundColor(Color.parseColor("#ff4444"));
            } else {
                holder.textView.setTextColor(getDayColor(Integer.parseInt(getDay(position))));
                convertView.setBackgroundResource(R.drawable.gray_border_bottom);
            }
        }

        // Image lookup is skipped for blank cells, because parsing an empty string would throw
        // NumberFormatException.
        if(!getDay(position).isEmpty() && dayImages.get(Integer.parseInt(getDay(position))) != null) {

            holder.imageView.setImageResource(Util.getImageResId(dayImages.get(Integer.parseInt(getDay(position))).toString()));
        } else {
            holder.imageView.setImageBitmap(null); // 리사이클 방지
        }

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getDay(position).isEmpty())
                    return;
                // The listener hears every tap on a non-empty day, including the cell already
                // highlighted; only the highlight change is skipped for that cell.
                listener.onDayClick(Integer.parseInt(getDay(position))); // 일자 클릭에 대해 발생
                if(selectedView != v) {
                    if (selectedView != null) {
                        TextView tv_selected = (TextView) selectedView.findViewById(R.id.tv_item_gridview);
                        Util.log("day >>>>>>>> " + getDay(position));
                        tv_selected.setTextColor(getDayColor(selectedDay));
                        selectedView.setBackgroundResource(R.drawable.gray_border_bottom);
                    }
                    ((TextView) v.findViewById(R.id.tv_item_gridview)).setTextColor(Color.parseColor("#ffffff"));
                    v.setBackgroundColor(Color.parseColor("#ff4444"));
                    selectedView = v;
                    selectedDay = Integer.parseInt(getDay(position));
                }
            }
        });
        return convertView;
    }

    /**
     * DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so subtracting one gives 0 for Sunday
     * (red) and 6 for Saturday (light gray); other days are dark gray. month goes straight to
     * Calendar.set, so it follows Calendar's zero-based months.
     */
    public int getDayColor(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        int dayString = calendar.get(Calendar.DAY_OF_WEEK) -1;

        if(dayString == 0) { // 일요일
            return Color.parseColor("#ff4444");
        }
        else if(dayString == 6) { // 토요일
            return Color.parseColor("#aaaaaa");
        }
        else {
            return Color.parseColor("#666666");
        }
    }

    public void clearSelection() {
        if(selectedView != null) {
            TextView tv = (TextView) selectedView.findViewById(R.id.tv_item_gridview);
            // Restores the weekday color from the day number in the cell's own text rather than
            // from selectedDay.
            tv.setTextColor(getDayColor(Integer.parseInt(tv.getText().toString())));
            selectedView.setBackgroundResource(R.drawable.gray_border_bottom);
            selectedView = null;
        }
    }

    /**
     * Takes effect when cells are next bound.
     */
    public void setToday(int day) {
        this.today = day;
    }

    public interface OnDayClickListener {
        void onDayClick(int day);
    }
}
