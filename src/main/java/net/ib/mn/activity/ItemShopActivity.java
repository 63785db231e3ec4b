/*
 * Shows the badge items the server offers for sale and opens a purchase dialog for the one the
 * user picks. onCreate requests the market list and keeps only entries marked viewable whose
 * resource_uri matches one of the four fixed URIs. It fills each kept entry's image, title and
 * description from the same array index, then adds it to ItemShopAdapter. showPurchaseDialog
 * routes an item by resource_uri to one of four dialog builders; each builds its window with
 * createDialog and sends its own purchase request. State shared across the asynchronous callbacks
 * lives in fields: itemLevel for the level gate, selectedDay for the day picker, and selectedIndex
 * with emoticons for the emoticon grid.
 */
package net.ib.mn.activity;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.adapter.ItemShopAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.ConfigModel;
import net.ib.mn.model.EmoticonModel;
import net.ib.mn.model.ItemShopModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 아이템 구매 가능한 기능을 띄워주는 액티비티
 */
public class ItemShopActivity extends BaseActivity {
    /**
     * These four URIs serve as keys both for filtering the market list and for dispatch in
     * showPurchaseDialog, and both compare by exact string equality. A server URI that differs
     * even by a trailing slash is dropped from the list.
     */
    private final String marketListUri1 = "/api/v1/market_lists/1/";
    private final String marketListUri2 = "/api/v1/market_lists/2/";
    private final String marketListUri3 = "/api/v1/market_lists/3/";
    private final String marketListUri4 = "/api/v1/market_lists/4/";
    /**
     * badgeImages, marketUris and titleResources are parallel arrays: index n in each describes
     * the same item, so reordering one without the others mismatches images and titles. For
     * example, an item whose resource_uri equals marketListUri3 gets index 2, hence allinbadge_02
     * and item_title_3.
     */
    private int[] badgeImages = new int[]{R.drawable.policebadge_02,
            R.drawable.messengerbadge_02,
            R.drawable.allinbadge_02,
            R.drawable.emotion_badge_main_img};

    private String[] marketUris = new String[]{
            marketListUri1,
            marketListUri2,
            marketListUri3,
            marketListUri4
    };

    private int[] titleResources = new int[]{
            R.string.item_title_1,
            R.string.item_title_2,
            R.string.item_title_3,
            R.string.emoticon_badge,
    };
    private View emptyView; // 아이템 이용가능한게 없을때 표시할 뷰
    /**
     * Minimum account level checked by unregisterCurrentActivity. It holds 0 until the config
     * response in showItemThreeDialog assigns config.itemLevel to it.
     */
    private int itemLevel; //아이템 사용가능 레벨

    private ListView listView;

    // 아이템별 설명
    HashMap<String, String> descriptions = new HashMap<String, String>();
    // 현재 선택된 이모티콘 위치
    private int selectedIndex;
    /**
     * Holds only the viewable emoticons from the latest getEmoticons response. The grid adapter is
     * given this same list object, and selectedIndex is a position in it, so the purchase click
     * reads the emoticon that was tapped.
     */
    private ArrayList<EmoticonModel> emoticons = new ArrayList<EmoticonModel>();
    // 선택된 날짜 (yyyy-MM-dd)
    private String selectedDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_shop);
        // The layout must provide views with the framework ids list and empty; the market-list
        // response handler switches visibility between them.
        listView = (ListView) findViewById(android.R.id.list);
        emptyView = findViewById(android.R.id.empty);

        getSupportActionBar().setTitle(R.string.title_item_shop);

        // Copied into an ArrayList so that contains and indexOf can map a resource_uri back to its
        // position in the parallel arrays.
        final ArrayList<String> marketUriList = new ArrayList<String>(Arrays.asList(marketUris));

        // Descriptions are keyed by URI rather than by index, so the response handler looks them
        // up directly with item.resource_uri.
        descriptions.put(marketUris[0], getString(R.string.item_desc_1));
        descriptions.put(marketUris[1], getString(R.string.item_desc_2));
        descriptions.put(marketUris[2], getString(R.string.item_desc_3));
        descriptions.put(marketUris[3], getString(R.string.emoticon_badge_desc));

        final ItemShopAdapter adapter = new ItemShopAdapter(this);
        listView.setAdapter(adapter);

        // The request is asynchronous: the adapter stays empty until onSuccess adds items and
        // calls notifyDataSetChanged.
        ApiResources.getMarketLists(this,
                new RobustListener(this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // When success is false, the else branch shows the server's error text as
                        // a toast, and the list and empty view keep their current visibility.
                        if (response.optBoolean("success")) {
                            try {
                                JSONArray jsonArray = response.getJSONArray("objects");
                                Gson gson = IdolGson.getInstance();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    ItemShopModel item = gson.fromJson(object.toString(), ItemShopModel.class);
                                    // is_viewable이 Y이고 목록에 있는 아이템만 표시
                                    if (item.is_viewable.equals("Y") &&
                                            marketUriList.contains(item.resource_uri)) {
                                        // The filter above has already checked contains, so
                                        // indexOf cannot return -1 here. The four URIs are
                                        // distinct, so exactly one position matches.
                                        int index = marketUriList.indexOf(item.resource_uri);
                                        item.imageResource = badgeImages[index];
                                        item.title = getString(titleResources[index]);
                                        item.description = descriptions.get(item.resource_uri);
                                        adapter.add(item);
                                    }
                                }
                                adapter.notifyDataSetChanged();

                                // With zero matching items, for example when every entry has
                                // is_viewable other than Y, the list is hidden and emptyView is
                                // shown instead.
                                if (adapter.getCount() > 0) {
                                    listView.setVisibility(View.VISIBLE);
                                    emptyView.setVisibility(View.GONE);
                                } else {
                                    listView.setVisibility(View.GONE);
                                    emptyView.setVisibility(View.VISIBLE);
                                }

                            } catch (JSONException e) {
                                // A malformed element stops the loop part way. Items already added
                                // stay in the adapter, but notifyDataSetChanged and the visibility
                                // switch above are skipped.
                                e.printStackTrace();
                            }
                        } else {
                            String msg = ErrorControl.getErrorMessage(ItemShopActivity.this, response);
                            Toast.makeText(ItemShopActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new RobustErrorListener(this) {
                    @Override
                    public void onErrorResponse(VolleyError error, String msg) {
                        // Transport or HTTP failures show a generic toast. The detailed message
                        // appears as an alert only when Util.isDebugMode returns true.
                        Toast.makeText(ItemShopActivity.this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                        if (Util.isDebugMode()) showAlert(msg);
                    }
                });
    }

    /**
     * Grid adapter for the emoticon dialog. items must be assigned before the adapter is attached,
     * because getCount reads items.size(). The checked state comes from the outer selectedIndex,
     * so only the row at that position shows as checked.
     */
    public class EmoticonAdapter extends BaseAdapter {
        public ArrayList<EmoticonModel> items;

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            // Recycled rows are reused as given, so every field below is rebound, including the
            // checkbox, or a stale checked state would show.
            if (convertView == null) {
                convertView = View.inflate(ItemShopActivity.this, R.layout.emoticon_item, null);
            }

            EmoticonModel item = items.get(i);
            ImageView iv = (ImageView) convertView.findViewById(R.id.imageView);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            CheckBox radio = (CheckBox) convertView.findViewById(R.id.radio);

            ImageLoader.getInstance().displayImage(item.getEmojiUrl(), iv);
            title.setText(item.getTitle());
            // Rows act as a single-choice list: setting selectedIndex and calling
            // notifyDataSetChanged re-runs this line for each visible row.
            radio.setChecked(i == selectedIndex);

            return convertView;
        }
    }

    /**
     * Dispatches on exact resource_uri equality. An item whose URI matches none of the four opens
     * no dialog.
     */
    public void showPurchaseDialog(ItemShopModel item) {
        String resourceUri = item.resource_uri;
        if (resourceUri.equals(marketListUri1)) {
            showItemOneDialog(item);
        } else if (resourceUri.equals(marketListUri2)) {
            showItemTwoDialog(item);
        } else if (resourceUri.equals(marketListUri3)) {
            showItemThreeDialog(item);
        } else if (resourceUri.equals(marketListUri4)) {
            showEmoticonDialog(item);
        }
    }

    /**
     * dialog is a layout resource id. The layout must contain a Button with id btn_cancel, because
     * its click listener is set here without a null check.
     */
    public Dialog createDialog(int dialog) {
        Dialog dialogObj = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Together with the translucent no-title theme, FLAG_DIM_BEHIND at 0.7 darkens the
        // activity behind the centred, content-sized window.
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.7f;
        lp.gravity = Gravity.CENTER;
        dialogObj.getWindow().setAttributes(lp);
        dialogObj.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialogObj.setContentView(dialog);
        // Taps outside the window are ignored, but the back key and btn_cancel still cancel the
        // dialog.
        dialogObj.setCanceledOnTouchOutside(false);
        dialogObj.setCancelable(true);
        Button btnClose = (Button) dialogObj.findViewById(R.id.btn_cancel);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogObj.cancel();
            }
        });
        // A colour value of 0 is fully transparent, so only the layout's own background is drawn
        // rather than the theme's window background.
        dialogObj.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        return dialogObj;
    }

    /**
     * Level gate run before a purchase. It returns false and shows error_9900 when the account
     * level is below itemLevel, for example level 3 against itemLevel 5; equal levels pass.
     */
    private boolean unregisterCurrentActivity() {
        IdolAccount account = IdolAccount.getAccount(ItemShopActivity.this);
        int current = account.getLevel();
        if (current < itemLevel) {
            Toast.makeText(ItemShopActivity.this, R.string.error_9900, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public void showItemOneDialog(ItemShopModel item) {
        final Dialog dialog = createDialog(R.layout.dialog_item1_confirm);
        TextView guide1 = (TextView) dialog.findViewById(R.id.text_guide1);
        TextView guide2 = (TextView) dialog.findViewById(R.id.text_guide2);
        // heart_value fills the format placeholder in both guide strings, so each string resource
        // must accept that argument.
        guide1.setText(String.format(getString(R.string.item_guide_1_1), item.heart_value));
        guide2.setText(String.format(getString(R.string.item_guide_1_2), item.heart_value));

        Button ok = (Button) dialog.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!unregisterCurrentActivity()) {
                    return;
                }
                // The progress indicator shown here is closed in both the success and the error
                // callback.
                Util.showProgress(ItemShopActivity.this);
                ApiResources.buyPoliceBadge(ItemShopActivity.this, new RobustListener(ItemShopActivity.this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Util.closeProgress();
                        if (response.optBoolean("success")) {
                            Toast.makeText(ItemShopActivity.this, R.string.msg_item_purchased_1, Toast.LENGTH_SHORT).show();
                            // On a refused purchase the dialog stays open, and the server message
                            // is shown over it so the user can retry.
                            dialog.cancel();
                        } else {
                            String msg = ErrorControl.getErrorMessage(ItemShopActivity.this, response);
                            Util.showMessageDialog(ItemShopActivity.this, null, msg, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Util.closeMessageDialog();
                                }
                            });
                        }
                    }
                }, new RobustErrorListener(ItemShopActivity.this){
                    @Override
                    public void onErrorResponse(VolleyError error, String errorMsg) {
                        Util.closeProgress();
                        Toast.makeText(ItemShopActivity.this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                        if (Util.isDebugMode()) showAlert(Log.getStackTraceString(error));
                    }
                });
            }
        });

        // Any exception thrown by show is caught and ignored, so no dialog appears in that case.
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    public void showItemTwoDialog(ItemShopModel item) {
        final Dialog dialog = createDialog(R.layout.dialog_item2_confirm);
        TextView guide1 = (TextView) dialog.findViewById(R.id.text_guide1);
        TextView guide2 = (TextView) dialog.findViewById(R.id.text_guide2);
        // input_msg must exist in dialog_item2_confirm; its text is the message sent with the
        // purchase.
        final EditText input = (EditText) dialog.findViewById(R.id.input_msg);
        guide1.setText(String.format(getString(R.string.item_guide_2_1), item.heart_value));
        guide2.setText(String.format(getString(R.string.item_guide_2_2), item.heart_value));

        Button ok = (Button) dialog.findViewById(R.id.btn_ok);
        ok.setText(R.string.send);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!unregisterCurrentActivity()) {
                    return;
                }
                String msg = input.getText().toString();
                // An empty message gets a field error and no request is sent. The text is not
                // trimmed, so whitespace alone passes this check.
                if (msg.length() == 0) {
                    input.setError(getString(R.string.required_field));
                    return;
                }
                ApiResources.buyMessengerBadge(ItemShopActivity.this, msg, new RobustListener(ItemShopActivity.this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (response.optBoolean("success")) {
                            // optInt returns 0 when count is missing, and 0 selects the generic
                            // unknown message. A count of 12 instead formats msg_item_purchased_2
                            // with 12.
                            int memberCount = response.optInt("count");
                            String msg = memberCount > 0 ? String.format(getString(R.string.msg_item_purchased_2), memberCount) :
                                    getString(R.string.msg_item_purchased_2_unknown);
                            Toast.makeText(ItemShopActivity.this, msg, Toast.LENGTH_SHORT).show();
                            dialog.cancel();
                        } else {
                            String msg = ErrorControl.getErrorMessage(ItemShopActivity.this, response);
                            Util.showMessageDialog(ItemShopActivity.this, null, msg, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Util.closeMessageDialog();
                                }
                            });
                        }
                    }
                }, new RobustErrorListener(ItemShopActivity.this){
                    @Override
                    public void onErrorResponse(VolleyError error, String errorMsg) {
                        Toast.makeText(ItemShopActivity.this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                        if (Util.isDebugMode()) showAlert(Log.getStackTraceString(error));
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * The dialog is created at once but shown only after the config request succeeds, because the
     * first guide text and the level gate depend on config.itemLevel. If the request fails, only a
     * toast appears.
     */
    public void showItemThreeDialog(ItemShopModel item) {
        final Dialog dialog = createDialog(R.layout.dialog_item3_confirm);
        Util.showProgress(this);
        ApiResources.getConfigs(this, new RobustListener(this) {
            @Override
            public void onSuccess(JSONObject response) {
                Util.closeProgress();
                if (response.optBoolean("success")) {
                    ConfigModel config = ConfigModel.getInstance(ItemShopActivity.this);
                    // The shared ConfigModel instance is updated from the response before
                    // itemLevel is read from it.
                    config.parse(response);

                    // Stored in the field so that unregisterCurrentActivity compares against the
                    // latest configured level.
                    itemLevel = config.itemLevel;

                    TextView guide1 = (TextView) dialog.findViewById(R.id.text_guide1);
                    TextView guide2 = (TextView) dialog.findViewById(R.id.text_guide2);
                    guide1.setText(String.format(getString(R.string.item_guide_3_1), itemLevel));
                    guide2.setText(String.format(getString(R.string.item_guide_3_2), item.heart_value));

                    // days holds display labels for the spinner, and dayValues holds the
                    // yyyy-MM-dd strings sent to the server. Both are filled in the same loop, so
                    // spinner position i corresponds to dayValues.get(i).
                    final ArrayList<String> days = new ArrayList<String>();
                    final ArrayList<String> dayValues = new ArrayList<String>();
                    Calendar now = Calendar.getInstance();
                    SimpleDateFormat valueFormat = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat dayFormat = new SimpleDateFormat(getString(R.string.burning_day_format));
                    // Builds ten consecutive days starting today, and Calendar.add rolls over
                    // month ends. Starting on the 30th of a 31-day month, the list runs 30, 31,
                    // then 1 through 8 of the next month.
                    for (int i = 0; i < 10; i++) {
                        days.add(dayFormat.format(now.getTime()));
                        dayValues.add(valueFormat.format(now.getTime()));
                        now.add(Calendar.DATE, 1);
                    }

                    // Defaults to today, so a user who never touches the spinner still sends a
                    // valid day.
                    selectedDay = dayValues.get(0);
                    ArrayAdapter<String> daysAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spin_day, days);
                    Spinner spinner = (Spinner) dialog.findViewById(R.id.spinnerDay);
                    spinner.setAdapter(daysAdapter);
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // Keeps selectedDay in step with the spinner position through the
                            // parallel dayValues list.
                            selectedDay = dayValues.get(i);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });

                    Button ok = (Button) dialog.findViewById(R.id.btn_ok);
                    ok.setText(R.string.register);
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectedDay == null) {
                                Toast.makeText(ItemShopActivity.this, R.string.error_select_day, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            Util.showProgress(ItemShopActivity.this);
                            // Sends the yyyy-MM-dd value, not the displayed label.
                            ApiResources.buyAllInBadge(ItemShopActivity.this, selectedDay, new RobustListener(ItemShopActivity.this) {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    Util.closeProgress();
                                    if (response.optBoolean("success")) {
                                        // The dialog is cancelled only on success; a refusal shows
                                        // the server message and leaves the day picker open.
                                        dialog.cancel();
                                        Toast.makeText(ItemShopActivity.this, R.string.msg_item_purchased_3, Toast.LENGTH_SHORT).show();
                                    } else {
                                        String msg = ErrorControl.getErrorMessage(ItemShopActivity.this, response);
                                        Util.showMessageDialog(ItemShopActivity.this, null, msg, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Util.closeMessageDialog();
                                            }
                                        });
                                    }
                                }
                            }, new RobustErrorListener(ItemShopActivity.this){
                                @Override
                                public void onErrorResponse(VolleyError error, String errorMsg) {
                                    Util.closeProgress();
                                    Toast.makeText(ItemShopActivity.this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                                    if (Util.isDebugMode()) showAlert(Log.getStackTraceString(error));
                                }
                            });
                        }
                    });

                    // Exceptions from show are caught and ignored, as in showItemOneDialog.
                    try {
                        dialog.show();
                    } catch (Exception e) {
                    }
                } else {
                    // A config request that reports failure shows the server's message, and the
                    // prepared dialog is never shown.
                    String msg = ErrorControl.getErrorMessage(ItemShopActivity.this, response);
                    Toast.makeText(ItemShopActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        }, new RobustErrorListener(this){
            @Override
            public void onErrorResponse(VolleyError error, String errorMsg) {
                Util.closeProgress();
                Toast.makeText(ItemShopActivity.this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The grid stays empty until getEmoticons responds. The OK listener is attached before that,
     * but it sends nothing while emoticons has no entry at selectedIndex.
     */
    public void showEmoticonDialog(ItemShopModel item) {
        final Dialog dialog = createDialog(R.layout.dialog_emoticon);

        GridView gridView = (GridView) dialog.findViewById(R.id.gridView);
        final EmoticonAdapter adapter = new EmoticonAdapter();

        TextView tv = (TextView) dialog.findViewById(R.id.text_guide2);
        String text = String.format(getString(R.string.emoticon_badge_buy_guide), item.heart_value);
        tv.setText(text);

        Button ok = (Button) dialog.findViewById(R.id.btn_ok);
        ok.setText(R.string.register);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guards the list lookup below. For example, selectedIndex 0 with no emoticons
                // loaded returns without a request.
                if (selectedIndex < 0 || selectedIndex >= emoticons.size()) {
                    return;
                }
                Util.showProgress(ItemShopActivity.this);
                // Uses plain Volley listeners rather than RobustListener, and a refusal shows the
                // response's msg field directly instead of going through ErrorControl.
                ApiResources.buyEmoticonBadge(
                        ItemShopActivity.this,
                        emoticons.get(selectedIndex).getId(),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Util.closeProgress();

                                if (response.optBoolean("success")) {
                                    // Dismisses only if the dialog is still showing, since the
                                    // user may have closed it while the request ran. Exceptions
                                    // from dismiss are ignored.
                                    if (dialog.isShowing()) {
                                        try {
                                            dialog.dismiss();
                                        } catch (Exception e) {
                                        }
                                    }

                                    Util.showMessageDialog(
                                            ItemShopActivity.this,
                                            getString(R.string.emoticon_badge),
                                            getString(R.string.purchased),
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Util.closeMessageDialog();
                                                }
                                            }
                                    );
                                } else {
                                    String msg = response.optString("msg");
                                    Util.showMessageDialog(
                                            ItemShopActivity.this,
                                            null,
                                            msg,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Util.closeMessageDialog();
                                                }
                                            });
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Util.closeProgress();
                                Toast.makeText(ItemShopActivity.this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                            }
                        }
                );
            }
        });

        ApiResources.getEmoticons(ItemShopActivity.this, new RobustListener(ItemShopActivity.this) {
            @Override
            public void onSuccess(JSONObject response) {
                Util.closeProgress();
                try {
                    boolean success = response.optBoolean("success");
                    if (success) {
                        JSONArray jsonArray = response.optJSONArray("objects");
                        if (jsonArray != null) {
                            EmoticonModel model;
                            JSONObject json;
                            // The list is cleared before refilling, so opening the dialog again
                            // does not duplicate entries. Emoticons whose is_viewable is not Y are
                            // dropped.
                            emoticons.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                json = jsonArray.getJSONObject(i);
                                model = new EmoticonModel(json);
                                if (model.getIsViewable().equals("Y")) {
                                    emoticons.add(model);
                                }
                            }

                            // The adapter receives the field list itself rather than a copy, so
                            // grid positions and the OK button's lookup refer to the same entries.
                            adapter.items = emoticons;
                            gridView.setAdapter(adapter);

                            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // selectedIndex is a field and is never reset when a dialog
                                    // opens, so a new emoticon dialog starts with the previously
                                    // chosen position checked.
                                    selectedIndex = position;
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } else {
                        String msg = ErrorControl.getErrorMessage(ItemShopActivity.this, response);
                        Util.showMessageDialog(
                                ItemShopActivity.this,
                                null,
                                msg,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Util.closeMessageDialog();
                                    }
                                });
                    }
                } catch (JSONException e) {
                    // A malformed element stops filling part way, and the adapter is then never
                    // attached to the grid.
                    e.printStackTrace();
                }
            }
        }, new RobustErrorListener(ItemShopActivity.this){
            @Override
            public void onErrorResponse(VolleyError error, String msg) {
                Util.closeProgress();
                Toast.makeText(ItemShopActivity.this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                if (Util.isDebugMode()) showAlert(Log.getStackTraceString(error));
            }
        });

        // Shown immediately, before the emoticon list arrives, so the grid fills in once the
        // response is handled.
        dialog.show();
    }

}
