/*
 * Binds a selectable row for each idol when a schedule is written or edited, using a list of
 * already selected idols to preset the check state. Each click first notifies the listener and
 * then flips the row's look and checkbox, so the listener sees the state from before the flip.
 */
package net.ib.mn.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import java.util.ArrayList;

import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.model.IdolModel;

/**
 * 스케줄작성 아이돌 선택 아답터
 */
public class ScheduleIdolAdapter extends ArrayAdapter<IdolModel> {
    private Context context;

    private OnIdolClickListener clickListener;
    private ArrayList<IdolModel> selectedIdols;

    /**
     * The selected list is kept by reference and read on each bind; the listener must accept
     * clicks on both checked and unchecked idols.
     */
    public ScheduleIdolAdapter(Context context, ArrayList<IdolModel> selectedIdols, OnIdolClickListener clickListener) {
        super(context, R.layout.schedule_write_idol_item);
        this.context = context;
        this.clickListener = clickListener;
        this.selectedIdols = selectedIdols;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    protected void bindView(View view, final IdolModel model, int position) {
        final View idolView = view.findViewById(R.id.idol);
        final TextView nameText = (TextView) view.findViewById(R.id.idol_tv);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.idol_check);

        model.setLocalizedName(context);
        // Only the part before the first underscore is shown; "A_B" displays as "A".
        String[] idolName = model.getName().split("_");

        nameText.setText(idolName[0]);
        idolView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                clickListener.onIdolClick(model);

                // 아이돌 선택할때마다 ui 조정
                if (checkBox.isChecked()) {
                    v.setBackgroundResource(R.drawable.schedule_write_bg_select1);
                    nameText.setTextColor(Color.parseColor("#c5c5c5"));
                } else {
                    v.setBackgroundResource(R.drawable.schedule_write_bg_select2);
                    nameText.setTextColor(Color.parseColor("#666666"));
                }
                checkBox.setChecked(!checkBox.isChecked());
            }
        });

        checkBox.setChecked(false);
        idolView.setBackgroundResource(R.drawable.schedule_write_bg_select1);
        nameText.setTextColor(Color.parseColor("#c5c5c5"));
        // 맨처음예 현재 작성한 스케줄 수정상태에서 수정할 스케줄의 아이돌 설정 표시
        for (int i = 0; i < selectedIdols.size(); i++) {
            if (model.getId() == selectedIdols.get(i).getId()) {
                idolView.setBackgroundResource(R.drawable.schedule_write_bg_select2);
                nameText.setTextColor(Color.parseColor("#666666"));
                checkBox.setChecked(!checkBox.isChecked());
            }
        }
    }

    public static interface OnIdolClickListener {
        public void onIdolClick(IdolModel model);
    }
}
