/*
 * Sets a 290 dp window in onStart and, in onViewCreated, replaces the message text with the phrase
 * argument when it is present. The close button only dismisses.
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

/**
 * Explains weak (expiring) hearts. The server's phrase is shown when there is one; otherwise the
 * built-in text stays.
 */
public class WeakHeartHelpDialogFragment extends BaseDialogFragment {

	public static WeakHeartHelpDialogFragment newInstance(String phrase) {
		WeakHeartHelpDialogFragment fragment = new WeakHeartHelpDialogFragment();
		fragment.setStyle(STYLE_NO_TITLE, 0);
		Bundle bundle = new Bundle();
		// A null phrase is stored as null and later handled like an empty one.
		bundle.putString("phrase", phrase);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			// 290 dp wide in pixels for this density; the height follows the content.
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 290, getResources().getDisplayMetrics());
			dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_screens_weak_heart_help, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TextView messageView = (TextView) view.findViewById(R.id.screens_weak_heart_message);
		// Copes with an instance built without newInstance, whose arguments are null.
		String phrase = getArguments() == null ? null : getArguments().getString("phrase");
		// isEmpty covers both null and "", so either keeps the layout's text.
		if (!TextUtils.isEmpty(phrase)) {
			messageView.setText(phrase);
		}
		Button closeButton = (Button) view.findViewById(R.id.btn_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses without setting any result.
				dismiss();
			}
		});
	}
}
