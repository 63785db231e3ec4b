/*
 * Lists six fixed schedule categories. The adapter's items are indexes shared by CATEGORIES and
 * LABELS. bindView uses an index for an icon and a label, and a tap returns the key at that index
 * and closes.
 */
package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.utils.Util;

/**
 * Picks the category of a schedule. The result carries the category key as "category".
 */
public class ScheduleWriteCategoryActivity extends BaseActivity {
	/** Category keys as the server stores them, with their labels. */
	private static final String[] CATEGORIES = {"anniversary", "album", "concert", "broadcast", "event", "etc"};
	/**
	 * LABELS[i] labels CATEGORIES[i]. Both arrays must keep the same order and length, since
	 * bindView and the click handler index them with the same value.
	 */
	private static final int[] LABELS = {R.string.screens_category_anniversary, R.string.screens_category_album,
			R.string.screens_category_concert, R.string.screens_category_broadcast, R.string.screens_category_event,
			R.string.screens_category_etc};

	public static Intent createIntent(ScheduleWriteActivity context) {
		return new Intent(context, ScheduleWriteCategoryActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screens_list);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.schedule_category);
		}

		ListView listView = (ListView) findViewById(android.R.id.list);
		final Adapter adapter = new Adapter(this);
		for (int i = 0; i < CATEGORIES.length; i++) {
			// Items are the indexes 0 to 5 rather than keys, so one value can look up the key, the
			// icon and the label.
			adapter.add(i);
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// Tapping the third row gives item 2, so "concert" is returned.
				data.putExtra("category", CATEGORIES[adapter.getItem(position)]);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	private static class Adapter extends ArrayAdapter<Integer> {
		Adapter(Context context) {
			super(context, R.layout.item_screens_category);
		}

		@Override
		protected void bindView(View view, Integer index, int position) {
			((ImageView) view.findViewById(R.id.icon)).setImageResource(Util.getCategoryIcon(CATEGORIES[index]));
			((TextView) view.findViewById(R.id.name)).setText(LABELS[index]);
		}
	}
}
