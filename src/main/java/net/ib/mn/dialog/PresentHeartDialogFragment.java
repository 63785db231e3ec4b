/*
 * Dialog for giving hearts to another user, capped by the giver's balance passed in as everHeart.
 * The quick-add views raise the amount in the text field, and the confirm button validates it and
 * opens a second confirmation dialog. Only that dialog's confirm calls presentHeart, which sends
 * ApiResources.presentHeart. The confirm button also guards against duplicate requests: it is
 * disabled while a request is pending and enabled again on either kind of failure. On success,
 * result code 1 is set before dismiss(), so the base class reports it to the listener.
 */
package net.ib.mn.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;

import java.text.NumberFormat;
import java.util.Locale;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.model.UserModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONObject;

public class PresentHeartDialogFragment extends BaseDialogFragment implements View.OnClickListener {
	private Button confirmButton;
	private Button cancelButton;

	private View heart1View;
	private View heart10View;
	private View heart50View;
	private View heart100View;
	private EditText heartCountInput;
	private TextView everHeartText;

	/**
	 * The giver's available hearts, above which the quick-add views never push the field.
	 */
	private int everHeart = 0;
	private UserModel user;
	private IdolAccount account;

	public static PresentHeartDialogFragment newInstance(UserModel user, int everHeart) {
		PresentHeartDialogFragment fragment = new PresentHeartDialogFragment();

		Bundle bundle = new Bundle();
		bundle.putSerializable("user", user);
		bundle.putInt("ever_heart", everHeart);
		fragment.setArguments(bundle);
		fragment.setStyle(STYLE_NO_TITLE, 0);

		return fragment;
	}

	@Override
	public void onStart() {
		super.onStart();

		Dialog dialog = getDialog();
		if (dialog != null) {
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 290, getResources().getDisplayMetrics());
			dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		user = (UserModel) bundle.getSerializable("user");
		// Arguments are read in onCreate, earlier than in the other dialogs, so everHeart is ready
		// when onActivityCreated formats it.
		everHeart = bundle.getInt("ever_heart");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_present_heart, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		confirmButton = (Button) view.findViewById(R.id.btn_confirm);
		cancelButton = (Button) view.findViewById(R.id.btn_cancel);

		heart1View = view.findViewById(R.id.heart1);
		heart10View = view.findViewById(R.id.heart10);
		heart50View = view.findViewById(R.id.heart50);
		heart100View = view.findViewById(R.id.heart100);

		everHeartText = (TextView) view.findViewById(R.id.heart_count_everheart);
		heartCountInput = (EditText) view.findViewById(R.id.heart_count);

		heart1View.setOnClickListener(this);
		heart10View.setOnClickListener(this);
		heart50View.setOnClickListener(this);
		heart100View.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		account = IdolAccount.getAccount(getActivity());
		everHeartText.setText(formatHeartCount(everHeart));
	}

	private String formatHeartCount(int count) {
		// Grouping here always uses US separators, e.g. 12345 becomes 12,345, while the
		// confirmation message uses the device locale.
		String numberFormat = NumberFormat.getNumberInstance(Locale.US).format(count);
		return String.format(getString(R.string.heart_count_format), numberFormat);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			dismiss();
			break;
		case R.id.btn_confirm:
			CharSequence text = heartCountInput.getText();
			int presentHeart = 0;

			// An empty field stays 0, and non-numeric or out-of-int-range text returns quietly, so
			// in either case nothing is sent.
			if (!TextUtils.isEmpty(text)) {
				try {
					presentHeart = Integer.parseInt(text.toString());
				} catch (NumberFormatException e) {
					return;
				}
			}

			// Zero and negative amounts are ignored without a message.
			if (presentHeart <= 0) {
				return;
			}

			// Formats the amount in the device locale, e.g. 1000 shows as 1,000 in English or
			// 1.000 in German.
			String heartCount = NumberFormat.getNumberInstance(Locale.getDefault()).format(presentHeart);
			String message = String.format(getString(R.string.present_heart_confirm), heartCount);

			Util.showTwoButtonDialog(getActivity(), getString(R.string.present_heart), message, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					presentHeart();
					// Util.closeDialog closes only the confirmation dialog, and this fragment
					// stays open until the request reports back.
					Util.closeDialog();
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Util.closeDialog();
				}
			});
			break;
		case R.id.heart1:
			addHeartAmount(1);
			break;
		case R.id.heart10:
			addHeartAmount(10);
			break;
		case R.id.heart50:
			addHeartAmount(50);
			break;
		case R.id.heart100:
			addHeartAmount(100);
			break;
		}
	}

	private void presentHeart() {
		// A disabled confirm button means a request is already in flight, so a second confirmation
		// cannot send another.
		if (!confirmButton.isEnabled()) {
			return;
		}

		Util.showProgress(getBaseActivity());
		confirmButton.setEnabled(false);

		RobustListener successListener = new RobustListener(getBaseActivity(), this) {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				Util.closeProgress();

				boolean success = jsonObject.optBoolean("success");
				// A response without success true is a refusal from the server. The text comes
				// from ErrorControl, and the button is enabled again so the user can change the
				// amount.
				if (!success) {
					String errorMessage = ErrorControl.getErrorMessage(getActivity(), jsonObject);
					Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
					confirmButton.setEnabled(true);
					return;
				}

				Toast.makeText(getActivity(), R.string.present_heart_done, Toast.LENGTH_SHORT).show();
				setResultCode(1);
				dismiss();
			}
		};

		RobustErrorListener errorListener = new RobustErrorListener(getActivity()) {
			@Override
			public void onErrorResponse(VolleyError error, String errorMessage) {
				Util.closeProgress();

				// Users see a generic error, and the raw message is added only in debug builds.
				Toast.makeText(getActivity(), R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
				if (Util.isDebug()) {
					Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
				}

				confirmButton.setEnabled(true);
			}
		};

		// The amount is read again from the field rather than passed in from onClick.
		CharSequence text = heartCountInput.getText();
		int presentHeart = 0;

		if (!TextUtils.isEmpty(text)) {
			presentHeart = Integer.parseInt(text.toString());
		}

		if (presentHeart <= 0) {
			Intent intent = new Intent();
			setResultCode(1);
			intent.putExtra("heart", presentHeart);
			setResultIntent(intent);
			dismiss();
			return;
		}

		// The count sent; the result code that tells it was given is set on success only.
		Intent intent = new Intent();
		intent.putExtra("heart", presentHeart);
		setResultIntent(intent);
		ApiResources.presentHeart(getActivity(), user.getId(), presentHeart, successListener, errorListener);
	}

	/**
	 * Add heart amount to EditText
	 * @param amount added amount
	 */
	public void addHeartAmount(int amount) {
		CharSequence text = heartCountInput.getText();
		int heartCount = 0;

		if (!TextUtils.isEmpty(text)) {
			try {
				heartCount = Integer.parseInt(text.toString());
			} catch (NumberFormatException e) {
				// Non-numeric text blocks the quick-add views instead of being replaced.
				return;
			}
		}

		// Adds only when the total stays within the balance. For example, with everHeart 55 and 10
		// typed, +10 gives 20, but +50 is ignored because 60 exceeds 55.
		if (everHeart >= heartCount + amount) {
			heartCountInput.setText(String.valueOf(heartCount + amount));
		}
	}
}
