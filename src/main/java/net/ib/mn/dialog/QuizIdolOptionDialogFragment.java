/*
 * Shows a fixed-size list of idols handed in through the arguments bundle and records the one
 * tapped. getInstance, which newInstance simply forwards to, stores the list; onViewCreated reads
 * it back, fills IdolAdapter and wires the item click. A click writes the idol's id and name into
 * static fields, then calls the host's callback, then dismisses. The pick is static, so it
 * outlives the dialog and is shared by every instance.
 */
package net.ib.mn.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import java.util.ArrayList;

import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.model.IdolModel;

/**
 * Lists idols to pick one from. The pick is kept in static fields read through
 * getSelectedIdolId()/getSelectedIdolName(), and the host activity is told through
 * onItemClickCallbackListener.
 */
public class QuizIdolOptionDialogFragment extends BaseDialogFragment {

	/**
	 * Implemented by the host activity. A host implements one of the two methods; the dialog calls
	 * onItemClickCallback(), which by default hands on to unregisterCurrentActivity().
	 */
	public interface onItemClickCallbackListener {
		/**
		 * A host that overrides neither method gets nothing from a click beyond the stored pick
		 * and the dismiss.
		 */
		default void onItemClickCallback() {
			unregisterCurrentActivity();
		}

		default void unregisterCurrentActivity() {
		}
	}

	/**
	 * Zero until the first pick. It is never cleared when a dialog closes, so a later read returns
	 * the previous pick.
	 */
	private static int selectedIdolId;
	private static String selectedIdolName;

	public static QuizIdolOptionDialogFragment getInstance(ArrayList<IdolModel> idols) {
		QuizIdolOptionDialogFragment fragment = new QuizIdolOptionDialogFragment();
		// STYLE_NO_TITLE drops the title bar; theme 0 keeps the default theme for that style.
		fragment.setStyle(STYLE_NO_TITLE, 0);
		Bundle bundle = new Bundle();
		bundle.putSerializable("idols", idols);
		fragment.setArguments(bundle);
		return fragment;
	}

	public static QuizIdolOptionDialogFragment newInstance(ArrayList<IdolModel> idols) {
		return getInstance(idols);
	}

	public static int getSelectedIdolId() {
		return selectedIdolId;
	}

	public static String getSelectedIdolName() {
		return selectedIdolName;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			// 290 by 400 dp converted for this screen's density; at density 2.0 that is 580 by 800
			// px. It is applied in onStart because the dialog window exists by then.
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 290, getResources().getDisplayMetrics());
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources().getDisplayMetrics());
			dialog.getWindow().setLayout(width, height);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_screens_idol_option, container, false);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ListView listView = (ListView) view.findViewById(android.R.id.list);
		final IdolAdapter adapter = new IdolAdapter(getActivity());
		// Unchecked cast of whatever list getInstance stored; a null list leaves the adapter empty
		// instead of failing.
		ArrayList<IdolModel> idols = (ArrayList<IdolModel>) getArguments().getSerializable("idols");
		if (idols != null) {
			adapter.addAll(idols);
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The static fields are written before the callback, so a host reading
				// getSelectedIdolId() or getSelectedIdolName() inside it sees the new pick.
				IdolModel idol = adapter.getItem(position);
				selectedIdolId = idol.getId();
				selectedIdolName = idol.getName();
				// instanceof is false for a null activity, so a detached fragment skips the
				// callback but still dismisses.
				if (getActivity() instanceof onItemClickCallbackListener) {
					((onItemClickCallbackListener) getActivity()).onItemClickCallback();
				}
				dismiss();
			}
		});
	}

	private static class IdolAdapter extends ArrayAdapter<IdolModel> {
		IdolAdapter(android.content.Context context) {
			super(context, R.layout.item_screens_idol_option);
		}

		@Override
		protected void bindView(View view, IdolModel idol, int position) {
			// Runs on every bind, before the name is read, on the same IdolModel object the click
			// handler later reads.
			idol.setLocalizedName(getContext());
			((TextView) view.findViewById(R.id.name)).setText(idol.getName());
		}
	}
}
