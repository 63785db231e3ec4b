/*
 * Dialog that lists heart history entries supplied by the hosting activity, one line per entry
 * showing the sender's nickname and time. onViewCreated wires the close button, then
 * onActivityCreated pulls the entries and an optional description from the activity. The host must
 * be a FriendsActivity, since both reads cast getActivity() to it. Each row is formatted by
 * HistoryAdapter when the list binds it.
 */
package net.ib.mn.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import java.text.SimpleDateFormat;

import net.ib.mn.activity.FriendsActivity;
import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.model.HeartHistoryModel;

public class HeartHistoryDialogFragment extends BaseDialogFragment {
	private ListView list;
	private Button closeButton;
	private TextView descriptionView;

	public static HeartHistoryDialogFragment newInstance() {
		HeartHistoryDialogFragment fragment = new HeartHistoryDialogFragment();
		fragment.setStyle(STYLE_NO_TITLE, 0);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_heart_history, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		list = (ListView) view.findViewById(android.R.id.list);
		closeButton = (Button) view.findViewById(R.id.btn_close);
		descriptionView = (TextView) view.findViewById(R.id.description);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		HistoryAdapter adapter = new HistoryAdapter(getActivity());
		adapter.addAll(((FriendsActivity) getActivity()).getHeartHistories());
		String description = ((FriendsActivity) getActivity()).getHeartHistoryDescription();
		// Without a description, the text from the layout stays in place.
		if (description != null) {

			descriptionView.setText(description);
		}
		list.setAdapter(adapter);
	}

	@Override
	public void onStart() {
		super.onStart();

		Dialog dialog = getDialog();
		if (dialog != null) {
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
			// Width and height are both set to 320 dp in pixels, giving a square window, e.g. 640
			// by 640 px at density 2.0, inside which the ListView scrolls.
			dialog.getWindow().setLayout(width, width);
		}
	}

	/**
	 * Fills each heart_history_item row from a HeartHistoryModel through the bindView hook of the
	 * addon ArrayAdapter.
	 */
	private static class HistoryAdapter extends ArrayAdapter<HeartHistoryModel> {
		public HistoryAdapter(Context context) {
			super(context, R.layout.heart_history_item);
		}

		@Override
		protected void bindView(View view, HeartHistoryModel item, int position) {
			TextView text = (TextView) view.findViewById(R.id.text);

			String format = getContext().getString(R.string.heart_history_format);
			// Only the hour and minute in 24-hour form are shown, e.g. 14:05, and the date part of
			// createdAt is dropped.
			String time = new SimpleDateFormat("HH:mm").format(item.getCreatedAt());
			text.setText(String.format(format, item.getSender().getNickname(), time));
		}
	}
}
