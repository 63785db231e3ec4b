/*
 * Asks the user to confirm a report on one article and sends it with ApiResources.reportArticle.
 * The article and its list position travel in the arguments bundle and are read back in
 * onActivityCreated, so onClick relies on that step having run. An optional Spanned message from
 * setMessage replaces the layout's text, whether it arrives before or after the views are built.
 * Only a true "success" flag sets the result, shows the done text and dismisses.
 */
package net.ib.mn.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;

import net.ib.mn.model.ArticleModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;

import org.json.JSONObject;

/**
 * Confirms reporting an article and sends the report. Once the server accepts it, the result
 * (code 1) carries the article's list position as "article_position".
 */
public class ReportDialogFragment extends BaseDialogFragment implements View.OnClickListener {
	private TextView messageView;
	private Button confirmButton;
	private Button cancelButton;

	private ArticleModel article;
	/**
	 * -1 when the arguments carry no position.
	 */
	private int articlePosition;
	/** Set by the caller before show(); shown in place of the default text. */
	private Spanned message;

	public static ReportDialogFragment newInstance(ArticleModel article, int articlePosition) {
		ReportDialogFragment fragment = new ReportDialogFragment();
		fragment.setStyle(STYLE_NO_TITLE, 0);

		Bundle bundle = new Bundle();
		bundle.putSerializable("article", article);
		bundle.putInt("article_position", articlePosition);
		fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * Works either way round: before onViewCreated the text is only stored and applied there, and
	 * after it the view changes at once.
	 */
	public void setMessage(Spanned message) {
		this.message = message;
		// messageView stays null until onViewCreated has run.
		if (messageView != null) {
			messageView.setText(message);
		}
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
		return inflater.inflate(R.layout.dialog_screens_report, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		messageView = (TextView) view.findViewById(R.id.screens_report_message);
		confirmButton = (Button) view.findViewById(R.id.btn_confirm);
		cancelButton = (Button) view.findViewById(R.id.btn_cancel);

		// A null message keeps the layout's own text.
		if (message != null) {
			messageView.setText(message);
		}
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The arguments bundle is kept when the fragment is recreated, so these fields are rebuilt
		// after a restore too.
		article = (ArticleModel) getArguments().getSerializable("article");
		articlePosition = getArguments().getInt("article_position", -1);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_cancel) {
			dismiss();
		} else if (v.getId() == R.id.btn_confirm) {
			// Disabled so a second tap cannot send another report while this one is pending.
			confirmButton.setEnabled(false);
			ApiResources.reportArticle(getActivity(), article, new RobustListener(getBaseActivity(), this) {
				@Override
				public void onSuccess(JSONObject response) {
					confirmButton.setEnabled(true);
					// A missing or false flag counts as a failure: the server's message is shown
					// and the dialog stays open.
					if (response.optBoolean("success")) {
						Intent intent = new Intent();
						// The position is passed back unchanged, so it is -1 when none was given.
						intent.putExtra("article_position", articlePosition);
						setResultIntent(intent);
						setResultCode(1);
						Toast.makeText(getActivity(), R.string.screens_report_done, Toast.LENGTH_SHORT).show();
						dismiss();
					} else {
						Toast.makeText(getActivity(), ErrorControl.getErrorMessage(getActivity(), response),
								Toast.LENGTH_SHORT).show();
					}
				}
			}, new RobustErrorListener(getActivity()) {
				@Override
				public void onErrorResponse(VolleyError error, String errorMessage) {
					// A detached fragment skips re-enabling the button and showing the message.
					if (getActivity() != null) {
						confirmButton.setEnabled(true);
						Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
}
