/*
 * Lists an idol's video and audio entries, fetched from the API page by page using the idol's lg
 * code, under an optional poster header. onCreate wires up the list, adapter and header and calls
 * loadItems, whose success callback appends rows, fills the header from a special-album entry and
 * switches between the list, empty and loading views. The scroll callbacks call loadItems again
 * while totalCount exceeds offset, the shared paging state that each successful response advances.
 * Tapping a row opens a video URL directly or an album through openAlbum.
 */
package net.ib.mn.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.idol.app.IdolApplication;
import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.ib.mn.adapter.LguplusAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.IdolModel;
import net.ib.mn.model.LguplusModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.Util;

import org.json.JSONObject;

public class LguplusActivity extends BaseActivity implements AbsListView.OnScrollListener {

	/**
	 * Set only by createIntent to the application context.
	 */
	private static Context appContext;
	private ListView listView;
	private IdolModel idol;
	private LguplusAdapter adapter;
	private int offset;
	boolean isScrolledToEnd = false;
	private int totalCount;
	private ImageLoader imageLoader;
	private View headerView;
	private ImageView headerImage;
	private TextView headerTitle, headerDescription;
	private View emptyView;
	private View loadingView;

	public static Intent createIntent(Context context, IdolModel idol) {
		Intent intent = new Intent(context, LguplusActivity.class);
		intent.putExtra("idol", idol);
		appContext = context.getApplicationContext();
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lguplus);

		imageLoader = IdolApplication.getInstance(this).getGlobalImageLoader();

		// Precondition: the intent must carry an idol under "idol", as createIntent builds it,
		// because the next lines dereference it.
		idol = (IdolModel) getIntent().getSerializableExtra("idol");
        Util.log(idol.getLgcode()+"");
		/* Action bar */
		ActionBar ab = getSupportActionBar();
		idol.setLocalizedName(this);
		setTitleView(idol, "U+Live");
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(false);

		listView = (ListView) findViewById(android.R.id.list);
		emptyView = findViewById(R.id.empty_view);
		loadingView = findViewById(R.id.loading_view);

		headerView = LayoutInflater.from(this).inflate(R.layout.lguplus_header,
                null);
		headerImage = (ImageView) headerView.findViewById(R.id.img_header);
		headerTitle = (TextView) headerView.findViewById(R.id.title_header);
		headerDescription = (TextView) headerView
				.findViewById(R.id.description_header);

		adapter = new LguplusAdapter(LguplusActivity.this, imageLoader);		

		// offset starts at 1, is sent with every request and grows by 50 per successful page;
		// totalCount stays 0 until a response arrives, so no scroll-triggered load can happen
		// before then.
		offset = 1;
		totalCount = 0;

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Header views come first, so adapter rows are read at position minus the
				// header count.
				final int row = position - listView.getHeaderViewsCount();
				if (row >= 0) {// 처음 들어오는 포스터를 제외한 나머지 아이템들
					if (adapter.getItem(row).getType().equals("V")) {// V=>비디오
						Intent intent = new Intent(
								android.content.Intent.ACTION_VIEW,
								Uri.parse(adapter.getItem(row).getContent_url()));
						startActivity(intent);

					} else { // AOD => 음원
						openAlbum(adapter.getItem(row).getVod_album_id());

					}

				}

			}
		});

		loadingView.setVisibility(View.VISIBLE);
		
		listView.setOnScrollListener(this);
		listView.setAdapter(adapter);
		loadItems();
		
	}

	/**
	 * Tries the album deep link first. Each ActivityNotFoundException falls through to the next
	 * target: first the store app's market: URI, then the store's https page, which a browser can
	 * open.
	 */
	public void openAlbum(String id) {
		try {
			Intent goAlb = new Intent();
			goAlb.setAction("android.intent.action.VIEW");
			goAlb.addCategory("android.intent.category.BROWSABLE");
			goAlb.addCategory("android.intent.category.DEFAULT");
			goAlb.setData(Uri.parse("musicshow://aId/" + id));
			startActivity(goAlb);

		} catch (ActivityNotFoundException e) {
			try {
				Intent goMarket = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.uplus.musicshow"));
				startActivity(goMarket);
			} catch (ActivityNotFoundException anfe2) {
				Intent goMarketWeb = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=com.uplus.musicshow"));
				startActivity(goMarketWeb);
			}
		}
	}

	private void loadItems() {
		RobustListener listener = new RobustListener(LguplusActivity.this) {
			@Override
			public void onSuccess(JSONObject response) {
                // Only a "성공" message is processed; any other message hides the loading view
                // and shows the empty view if no rows are loaded.
                if (response.optJSONObject("result").optString("message")
						.equals("성공")) {
					// offset advances before parsing, so with a total_cnt of 120, requests go out
					// at offsets 1, 51 and 101; after that offset is 151, which is not below 120,
					// and paging stops.
					offset += 50;
					totalCount = Integer.parseInt(response.optJSONObject(
							"result").optString("total_cnt"));

					Gson gson = IdolGson.createGson(true);
					Type listType = new TypeToken<List<LguplusModel>>() {
					}.getType();
					final List<LguplusModel> items = gson.fromJson(response
							.optJSONObject("result").optJSONArray("recordset")
							.toString(), listType);

					// newest first
					Collections.sort(items, new Comparator<LguplusModel>() {
						public int compare(LguplusModel o1, LguplusModel o2) {
							return o2.getReg_date().compareTo(o1.getReg_date());
						}
					});

					for (LguplusModel item : items) {
						// Special-album entries never become rows. Each one overwrites the header
						// text and image, so when a page holds several, the last one after
						// sorting, which is the oldest, wins.
						if (item.getType().equals("S")) {// S : Special Album

							headerTitle.setText(item.getTitle()); // set header
																	// title
																	// for
																	// special
																	// album poster

							headerDescription.setText(item.getContent_desc()); // set
																				// header
																				// description
																				// for
																				// special
																				// album
																				// poster
							imageLoader.displayImage(item.getImg_url(), headerImage); // set
																			// header
																			// imgUrl
																			// for
																			// special
																			// album
																			// poster

							if (listView.getHeaderViewsCount() == 0) {
								// Adds the header only once across pages; its presence shifts the
								// positions that onItemClick converts to rows.
								listView.addHeaderView(headerView);
							}

						} else {
							adapter.add(item);

						}

					}

					// Only adapter rows count here, so a response with nothing but special-album
					// entries hides the list, header included, and shows the empty view.
					if (adapter.getCount() > 0) {
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
					} else {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}

					loadingView.setVisibility(View.GONE);
				} else {
					if (adapter.getCount() == 0) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
					loadingView.setVisibility(View.GONE);
				}
			}
		};

		RobustErrorListener errorListener = new RobustErrorListener(this) {
			@Override
			public void onErrorResponse(VolleyError error, String msg) {
				// The message passed with the error, when present, is appended to the default text
				// with no separator.
				String errorMsg = getString(R.string.error_abnormal_default);
				if (!TextUtils.isEmpty(msg)) {
					errorMsg += msg;
				}
				Toast.makeText(LguplusActivity.this, errorMsg, Toast.LENGTH_SHORT).show();

				// Rows already loaded stay visible. offset is not advanced, so the next idle stop
				// at the end requests the same offset again, but only if an earlier response set
				// totalCount above it.
				if (adapter.getCount() > 0) {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
				} else {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				loadingView.setVisibility(View.GONE);
			}
		};

		// Apart from onCreate, only the success callback above changes offset and totalCount, so
		// this request uses the state left by the last successful page.
		ApiResources.getLgUplusVod(this, idol.getLgcode(), offset, listener,
				errorListener);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads more only when scrolling stops at the bottom and the server has reported more
		// entries than offset; a totalCount still at 0 blocks any load.
		if (scrollState == SCROLL_STATE_IDLE && isScrolledToEnd) {
			if (totalCount > offset) {
				loadItems();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// totalItemCount includes the header. For example, first 40, visible 10 and total 50 give
		// 50 >= 50, so the end is reached, while an empty list never counts as the end.
		isScrolledToEnd = totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount;
	}
}
