/*
 * Confirmation dialog that deletes one comment through ApiResources.removeComment and reports the
 * outcome through BaseDialogFragment's result fields. It reuses the article-removal layout and
 * swaps in the comment wording once the view exists. The comment and article position are read
 * from the arguments in onActivityCreated. On success the result intent carries both the position
 * and the comment's resource URI, so the listener can locate the article and the comment inside
 * it.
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
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;

import net.ib.mn.model.CommentModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;

import org.json.JSONObject;

public class CommentRemoveDialogFragment extends BaseDialogFragment implements View.OnClickListener {
	private Button confirmButton;
	private Button cancelButton;
	private TextView descriptionView;

	private CommentModel comment;
	private int articlePosition;

	public static CommentRemoveDialogFragment newInstance(CommentModel comment, int articlePosition) {
		CommentRemoveDialogFragment fragment = new CommentRemoveDialogFragment();
		fragment.setStyle(STYLE_NO_TITLE, 0);

		Bundle bundle = new Bundle();
		bundle.putSerializable("comment", comment);
		bundle.putInt("article_position", articlePosition);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onStart() {
		super.onStart();

		Dialog dialog = getDialog();
		if (dialog != null) {
			// 290 dp becomes pixels at the screen density, e.g. 435 px at 1.5, and the height
			// wraps the content.
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 290, getResources().getDisplayMetrics());
			dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_remove, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		confirmButton = (Button) view.findViewById(R.id.btn_confirm);
		cancelButton = (Button) view.findViewById(R.id.btn_cancel);
		descriptionView = (TextView) view.findViewById(R.id.remove_desc);

		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// The shared dialog_remove layout is reused, so only this description text differs from
		// the article dialog.
		descriptionView.setText(R.string.delete_comment);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		comment = (CommentModel) getArguments().getSerializable("comment");
		// Defaults to 1 when the key is missing from the arguments.
		articlePosition = getArguments().getInt("article_position", 1);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_cancel) {
			dismiss();
		} else if (v.getId() == R.id.btn_confirm) {
			ApiResources.removeComment(getActivity(), comment, new RobustListener(getBaseActivity(), this) {
				@Override
				public void onSuccess(JSONObject jsonObject) {
					Intent intent = new Intent();
					intent.putExtra("article_position", articlePosition);
					// The resource URI identifies which comment went away, since the position
					// alone only names the article that held it.
					intent.putExtra("resource_uri", comment.getResourceUri());
					setResultIntent(intent);
					// Code 1 signals a completed delete, and dismiss() must come after both
					// setters because onDismiss reads them.
					setResultCode(1);
					dismiss();
				}
			}, new RobustErrorListener(getActivity()) {
				@Override
				public void onErrorResponse(VolleyError error, String errorMessage) {
					// Shows the message the error listener produced for the failed request, and
					// the dialog stays open so the user can retry or cancel.
					Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
