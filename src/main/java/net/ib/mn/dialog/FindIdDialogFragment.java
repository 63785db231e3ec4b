/*
 * Dialog that shows the outcome of an account-ID lookup: the email passed to newInstance, or a
 * failure title when none was found. It never sets a result code, so any listener the base class
 * notifies on dismissal receives the default code 0 and a null intent.
 */
package net.ib.mn.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.exodus.myloveidol.R;

public class FindIdDialogFragment extends BaseDialogFragment implements View.OnClickListener {
	private Button confirmButton;
	private TextView emailText;
	private TextView titleText;
	private TextView hintText;

	public static FindIdDialogFragment newInstance(String email) {
		FindIdDialogFragment fragment = new FindIdDialogFragment();
		fragment.setStyle(STYLE_NO_TITLE, 0);

		Bundle bundle = new Bundle();
		bundle.putString("email", email);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_findid, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		emailText = (TextView) view.findViewById(R.id.email);
		titleText = (TextView) view.findViewById(R.id.text1);
		hintText = (TextView) view.findViewById(R.id.text2);

		confirmButton = (Button) view.findViewById(R.id.btn_confirm);
		confirmButton.setOnClickListener(this);

		String email = getArguments().getString("email");

		// Null and the empty string both count as no match: the title switches to the failure
		// text, and the email and hint lines are removed from the layout rather than left blank.
		if (TextUtils.isEmpty(email)) {
			titleText.setText(R.string.failed_to_find_id);
			emailText.setVisibility(View.GONE);
			hintText.setVisibility(View.GONE);
		} else {
			emailText.setText(email);
		}
	}

	@Override
	public void onClick(View v) {
		// The confirm button is the only view registered with this listener, so every click simply
		// closes the dialog.
		dismiss();
	}

	@Override
	public void onStart() {
		super.onStart();

		Dialog dialog = getDialog();
		if (dialog != null) {
			// Fixes the width at 290 dp in pixels, e.g. 870 px at density 3.0, with the height
			// wrapping the content.
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 290, getResources().getDisplayMetrics());
			dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}
}
