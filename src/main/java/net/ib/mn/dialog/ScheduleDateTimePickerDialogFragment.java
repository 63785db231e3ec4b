/*
 * Lets the user pick a date and, unless the all-day flag is 1, a time, starting from the Date
 * passed in or from now when it is null. onViewCreated seeds both pickers from a Calendar and
 * hides the time picker for all-day schedules. At confirm time the picker's visibility is the only
 * record of that mode, so a hidden picker yields midnight. Confirm and cancel both dismiss; only
 * confirm sets a result.
 */
package net.ib.mn.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.exodus.myloveidol.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks the start of a schedule: a date, and a time unless the schedule is all-day. The result
 * (code 1) carries the picked Date as "date".
 */
public class ScheduleDateTimePickerDialogFragment extends BaseDialogFragment implements View.OnClickListener {
	private DatePicker datePicker;
	private TimePicker timePicker;

	public static ScheduleDateTimePickerDialogFragment newInstance(Date date, int allDay) {
		ScheduleDateTimePickerDialogFragment fragment = new ScheduleDateTimePickerDialogFragment();
		fragment.setStyle(STYLE_NO_TITLE, 0);
		Bundle bundle = new Bundle();
		bundle.putSerializable("date", date);
		bundle.putInt("allday", allDay);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			// 320 dp wide, so 960 px at density 3.0; the height follows the content.
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
			dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_screens_datetime_picker, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		datePicker = (DatePicker) view.findViewById(R.id.screens_date_picker);
		timePicker = (TimePicker) view.findViewById(R.id.screens_time_picker);
		((Button) view.findViewById(R.id.btn_confirm)).setOnClickListener(this);
		((Button) view.findViewById(R.id.btn_cancel)).setOnClickListener(this);

		Date date = (Date) getArguments().getSerializable("date");
		// getInstance starts at the current time in the default zone, so a null date opens the
		// pickers on now.
		Calendar calendar = Calendar.getInstance();
		if (date != null) {
			calendar.setTime(date);
		}
		// Calendar.MONTH is zero-based, as DatePicker expects, so it is passed without adjustment.
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		// An all-day schedule has no time to pick.
		timePicker.setVisibility(getArguments().getInt("allday") == 1 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_confirm) {
			Calendar calendar = Calendar.getInstance();
			// clear() zeroes every field, including milliseconds, which the six-argument set()
			// leaves alone; without it the result would carry the current millisecond.
			calendar.clear();
			// With the time picker hidden, hour and minute are 0, so an all-day pick becomes the
			// chosen day at 00:00:00.
			int hour = timePicker.getVisibility() == View.VISIBLE ? timePicker.getCurrentHour() : 0;
			int minute = timePicker.getVisibility() == View.VISIBLE ? timePicker.getCurrentMinute() : 0;
			// DatePicker's month is zero-based, matching Calendar, so no conversion is needed.
			calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), hour, minute, 0);
			Intent intent = new Intent();
			intent.putExtra("date", calendar.getTime());
			setResultIntent(intent);
			setResultCode(1);
		}
		// Reached for both buttons, so cancel closes without a result and confirm closes after
		// setting one.
		dismiss();
	}
}
