/*
 * Confirmation dialog that deletes one article through ApiResources.removeArticle and, on success,
 * hands the article's list position back to whoever listens for the result. Create it through
 * newInstance, because onActivityCreated reads the article and position from the arguments into
 * fields that onClick later uses. The result travels through BaseDialogFragment: the success
 * callback fills the intent and result code before calling dismiss(), and the base onDismiss
 * delivers them.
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
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;

import net.ib.mn.model.ArticleModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;

import org.json.JSONObject;

public class ArticleRemoveDialogFragment extends BaseDialogFragment implements View.OnClickListener {
	private Button confirmButton;
	private Button cancelButton;

	private ArticleModel article;
	private int articlePosition;

	public static ArticleRemoveDialogFragment newInstance(ArticleModel article, int articlePosition) {
		ArticleRemoveDialogFragment fragment = new ArticleRemoveDialogFragment();
		fragment.setStyle(STYLE_NO_TITLE, 0);

		Bundle bundle = new Bundle();
		bundle.putSerializable("article", article);
		bundle.putInt("article_position", articlePosition);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onStart() {
		super.onStart();

		Dialog dialog = getDialog();
		if (dialog != null) {
			// Converts 290 dp to pixels for the current screen, e.g. 580 px at density 2.0, while
			// the height still wraps the content.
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

		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		article = (ArticleModel) getArguments().getSerializable("article");
		// Falls back to 1 if the key is absent, which only matters for arguments not built by
		// newInstance.
		articlePosition = getArguments().getInt("article_position", 1);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_cancel) {
			dismiss();
		} else if (v.getId() == R.id.btn_confirm) {
			ApiResources.removeArticle(getActivity(), article, new RobustListener(getBaseActivity(), this) {
				@Override
				public void onSuccess(JSONObject jsonObject) {
					Intent intent = new Intent();
					intent.putExtra("article_position", articlePosition);
					setResultIntent(intent);
					// Result code 1 marks a completed delete, while cancelling leaves the int
					// field at its default 0, so listeners can tell the two apart.
					setResultCode(1);
					dismiss();
				}
			}, new RobustErrorListener(getActivity()) {
				@Override
				public void onErrorResponse(VolleyError error, String errorMessage) {
					// The response can arrive after the dialog has left its activity, so the toast
					// is skipped when no activity is attached.
					if (getActivity() != null) {
						Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
}
