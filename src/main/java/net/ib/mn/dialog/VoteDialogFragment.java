/*
 * Takes a number of hearts and votes them for an idol, either through an article from a board row
 * or directly from a ranking row. Both newInstance overloads go through create(), which stores the
 * heart counts and a default position. onActivityCreated copies the arguments into fields, falls
 * back to the article's idol and shows both counts. vote() checks the typed amount, blocks
 * overlapping sends with the voting flag and picks voteArticle or voteIdol. Both listeners clear
 * the flag, close the progress and re-enable confirm before handling the outcome.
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

import net.ib.mn.model.ArticleModel;
import net.ib.mn.model.IdolModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONObject;

/**
 * Asks how many hearts to vote and sends the vote. The caller passes the user's hearts as the vote
 * info returned them; more hearts than that are refused here, before anything is sent. On success
 * the result (code 1) carries "heart" (the hearts voted), "article_position", "idol_id" and, when
 * the server sends one, "event_heart".
 */
public class VoteDialogFragment extends BaseDialogFragment implements View.OnClickListener {
	private TextView heartView;
	private EditText heartInput;
	private Button allButton;
	private Button confirmButton;
	private Button cancelButton;

	private ArticleModel article;
	private IdolModel idol;
	private int articlePosition;
	/**
	 * The upper bound vote() allows and the number the all button fills in.
	 */
	private int totalHeart;
	/**
	 * Only shown next to the total; vote() does not check against it.
	 */
	private int freeHeart;
	/**
	 * True from the send until either listener runs; a confirm tap in between returns at once.
	 */
	private boolean voting;

	/**
	 * A vote for the idol of an article, from a board row.
	 */
	public static VoteDialogFragment newInstance(ArticleModel article, int articlePosition, int totalHeart, int freeHeart) {
		// create() has already set the arguments, so getArguments() returns that bundle and the
		// puts below land in it.
		VoteDialogFragment fragment = create(totalHeart, freeHeart);
		fragment.getArguments().putSerializable("article", article);
		// Replaces the -1 that create() stored.
		fragment.getArguments().putInt("article_position", articlePosition);
		return fragment;
	}

	/**
	 * A vote for an idol, from a ranking row.
	 */
	public static VoteDialogFragment newInstance(IdolModel idol, int totalHeart, int freeHeart) {
		VoteDialogFragment fragment = create(totalHeart, freeHeart);
		fragment.getArguments().putSerializable("idol", idol);
		return fragment;
	}

	private static VoteDialogFragment create(int totalHeart, int freeHeart) {
		VoteDialogFragment fragment = new VoteDialogFragment();
		fragment.setStyle(STYLE_NO_TITLE, 0);
		Bundle bundle = new Bundle();
		bundle.putInt("total_heart", totalHeart);
		bundle.putInt("free_heart", freeHeart);
		// Default for the idol overload, so "article_position" always exists and reads -1 when no
		// article row applies.
		bundle.putInt("article_position", -1);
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
		return inflater.inflate(R.layout.dialog_screens_vote, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		heartView = (TextView) view.findViewById(R.id.screens_vote_hearts);
		heartInput = (EditText) view.findViewById(R.id.screens_vote_input);
		allButton = (Button) view.findViewById(R.id.screens_vote_all);
		confirmButton = (Button) view.findViewById(R.id.btn_confirm);
		cancelButton = (Button) view.findViewById(R.id.btn_cancel);

		allButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		article = (ArticleModel) args.getSerializable("article");
		idol = (IdolModel) args.getSerializable("idol");
		// An idol argument wins; otherwise the article's idol is used, so idol stays null only
		// when neither argument supplies one.
		if (idol == null && article != null) {
			idol = article.getIdol();
		}
		articlePosition = args.getInt("article_position", -1);
		totalHeart = args.getInt("total_heart");
		freeHeart = args.getInt("free_heart");

		// Uses the default locale's grouping, so 12345 shows as 12,345 in an English locale.
		NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
		heartView.setText(String.format(getString(R.string.screens_vote_hearts_format),
				format.format(totalHeart), format.format(freeHeart)));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_cancel) {
			dismiss();
		} else if (v.getId() == R.id.screens_vote_all) {
			// Fills in the whole total; setSelection then puts the cursor after the last digit.
			heartInput.setText(String.valueOf(totalHeart));
			heartInput.setSelection(heartInput.getText().length());
		} else if (v.getId() == R.id.btn_confirm) {
			vote();
		}
	}

	private void vote() {
		if (voting) {
			return;
		}
		String text = heartInput.getText().toString().trim();
		int heart;
		try {
			// Empty input becomes 0 and is refused below. Any text parseInt rejects, such as
			// "abc", also lands in the catch and becomes MAX_VALUE, so it is refused as too many
			// hearts.
			heart = TextUtils.isEmpty(text) ? 0 : Integer.parseInt(text);
		} catch (NumberFormatException e) {
			// More digits than an int holds is more hearts than anyone has.
			heart = Integer.MAX_VALUE;
		}
		// Negative input such as "-5" parses and is refused here along with 0.
		if (heart <= 0) {
			Toast.makeText(getActivity(), R.string.screens_vote_enter_heart, Toast.LENGTH_SHORT).show();
			return;
		}
		// The code's own check: no vote of more hearts than the user has.
		if (heart > totalHeart) {
			// With a total of 100, an input of 150 stops here and an input of 100 goes on.
			Toast.makeText(getActivity(), R.string.not_enough_heart, Toast.LENGTH_SHORT).show();
			return;
		}

		voting = true;
		confirmButton.setEnabled(false);
		// A final copy so the anonymous listeners can read the amount actually sent.
		final int votedHeart = heart;
		Util.showProgress(getActivity());
		RobustListener listener = new RobustListener(getBaseActivity(), this) {
			@Override
			public void onSuccess(JSONObject response) {
				Util.closeProgress();
				voting = false;
				confirmButton.setEnabled(true);
				if (response.optBoolean("success")) {
					// The result is set before dismiss(), which delivers it.
					Intent intent = new Intent();
					intent.putExtra("heart", votedHeart);
					intent.putExtra("article_position", articlePosition);
					if (idol != null) {
						intent.putExtra("idol_id", idol.getId());
					}
					// With a null fallback, a missing key gives null, while a JSON null value
					// comes back as the text "null"; the next check drops both.
					String eventHeart = response.optString("event_heart", null);
					if (!TextUtils.isEmpty(eventHeart) && !"null".equals(eventHeart)) {
						intent.putExtra("event_heart", eventHeart);
					}
					setResultIntent(intent);
					setResultCode(1);
					dismiss();
				} else {
					Toast.makeText(getActivity(), ErrorControl.getErrorMessage(getActivity(), response),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		RobustErrorListener errorListener = new RobustErrorListener(getBaseActivity(), this) {
			@Override
			public void onErrorResponse(VolleyError error, String message) {
				Util.closeProgress();
				voting = false;
				confirmButton.setEnabled(true);
				// A detached fragment skips the message, but the flag and button are still reset
				// above.
				if (getActivity() != null) {
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				}
			}
		};
		// A vote from a board row counts for the article and its idol; a vote from a ranking row
		// for the idol alone.
		if (article != null) {
			// When no article was given, the idol came only from the idol argument, so that
			// argument must be non-null for the call below.
			ApiResources.voteArticle(getActivity(), article, votedHeart, listener, errorListener);
		} else {
			ApiResources.voteIdol(getActivity(), idol.getId(), votedHeart, listener, errorListener);
		}
	}
}
