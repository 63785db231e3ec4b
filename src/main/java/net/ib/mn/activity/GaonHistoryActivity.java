/*
 * Shows an idol's rank history for one chart category as a list headed by a line chart, and can
 * share a screenshot of the screen. onCreate reads the idol and three gaon extras from the intent
 * and requests the history. On success it fills the adapter, then posts a task that reads the
 * adapter back to find the rank range and plot the chart, so the chart always follows the list
 * contents. The capture menu item checks storage permission and asks the server whether to stamp
 * the time. It then draws the root view into a JPEG with a text caption and offers it through a
 * share chooser.
 */
package net.ib.mn.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.idol.app.IdolApplication;
import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.github.mikephil.charting.c.c;
import com.github.mikephil.charting.c.h;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.d.d;
import com.github.mikephil.charting.d.f;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.i;
import com.github.mikephil.charting.f.b.e;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.adapter.HallAggHistoryAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.HallAggHistoryModel;
import net.ib.mn.model.IdolModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.Const;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GaonHistoryActivity extends BaseActivity
{
    private ListView hallOfFameList;
    public String gaonType;
    public String gaonCategory;
    public String gaonEvent;
    private ImageLoader imageLoader;
    private HallAggHistoryAdapter adapter;
    private IdolModel idol;
    private LineChart chart;
    /**
     * minRank starts at 999 and maxRank at 1, so the first rank below 999 or above 1 replaces
     * them; the chart-building method fills both from the adapter.
     */
    private int minRank = 999;
    private int maxRank = 1;
    private View chartHeader;
    private LinearLayout mainScreen;

    /**
     * Only the "idol" extra is set here; the three gaon extras read in onCreate come back null
     * unless the caller adds them.
     */
    public static Intent createIntent(Context context, IdolModel model)
    {
        Intent intent = new Intent(context, GaonHistoryActivity.class);
        intent.putExtra("idol", model);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_halloffametop);

        hallOfFameList = (ListView) findViewById(R.id.halloffame_top_list);
        mainScreen = (LinearLayout) findViewById(R.id.main_screen);
        gaonType = getIntent().getStringExtra("extra_gaon_type");
        gaonCategory = getIntent().getStringExtra("extra_gaon_category");
        gaonEvent = getIntent().getStringExtra("extra_gaon_event");
        imageLoader = IdolApplication.getInstance(this).getGlobalProfileImageLoader();
        idol = (IdolModel) getIntent().getSerializableExtra("idol");
        getSupportActionBar();
        // The title uses the part of the format string after the first "%s"; if nothing follows
        // that placeholder, split returns one element and index 1 throws.
        setTitleView(idol, getString(R.string.title_agg_history_format).split("%s")[1]);
        chartHeader = View.inflate(this, R.layout.chart_header, null);
        // The chart header is added before setAdapter, which ListView requires on older Android
        // versions.
        hallOfFameList.addHeaderView(chartHeader);
        chart = (LineChart) chartHeader.findViewById(R.id.chart);
        // The loading text stays until the chart is built; an empty result replaces it with "No
        // data".
        chart.setNoDataText(getResources().getString(R.string.loading));
        adapter = new HallAggHistoryAdapter(this, imageLoader);
        hallOfFameList.setAdapter(adapter);
        // Rows do not react to taps.
        hallOfFameList.setOnItemClickListener(null);

        // Both the success and the error callback close this dialog.
        Util.showProgressDialog(this);
        ApiResources.getGaonHistory(this, String.valueOf(idol.getId()), gaonType, gaonCategory, gaonEvent, new RobustListener(this)
        {
            @Override
            public void onSuccess(JSONObject response)
            {
                // The dialog is closed before parsing, so a JSONException leaves the screen with
                // no dialog, no rows and the loading text on the chart.
                Util.closeProgressDialog();
                List<HallAggHistoryModel> list = new ArrayList<HallAggHistoryModel>();
                JSONArray results = null;
                try
                {
                    // Each element of "objects" is turned back into JSON text and mapped by Gson
                    // onto HallAggHistoryModel.
                    results = response.getJSONArray("objects");
                    Gson g = IdolGson.createGson(true);
                    for (int i = 0; i < results.length(); i++)
                    {
                        list.add(g.fromJson(results.getJSONObject(i).toString(), HallAggHistoryModel.class));
                    }

                    // Clearing first replaces any earlier rows instead of appending to them.
                    adapter.clear();
                    adapter.addAll(list);
                    adapter.notifyDataSetChanged();
                    // The chart build is queued on the header's message queue, so it runs after
                    // this callback returns and reads the rows just added.
                    chartHeader.post(new Runnable() {
                        public void run() {unregisterCurrentActivity();
                        }
                    });

                } catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }
        }, new RobustErrorListener(this)
        {
            @Override
            public void onErrorResponse(VolleyError error, String errorMessage)
            {
                Util.closeProgressDialog();
                Toast.makeText(GaonHistoryActivity.this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                if (Util.shouldShowErrorDetail())
                    showAlert(errorMessage);
            }
        });
    }

    /**
     * Despite its name, this styles the chart and plots one line from the adapter's rows, so it
     * must run only after the adapter is filled. With no rows it shows "No data" and stops before
     * any rank arithmetic.
     */
    private void unregisterCurrentActivity()
    {

        chart.getXAxis().a(h.a.BOTTOM);
        chart.getXAxis().e(8f);
        chart.getXAxis().a(Typeface.create("sans-serif-light", Typeface.NORMAL));
        c description = new c();
        description.a("");
        chart.setDescription(description);
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setDrawGridBackground(false);

        chart.getLegend().c(false);
        chart.getAxisLeft().c(false);
        chart.getAxisRight().c(false);
        chart.getAxisLeft().a(false);
        chart.getXAxis().a(false);
        chart.getXAxis().b(false);
        chart.setDragEnabled(true);

        if (adapter.getCount() == 0) {
            chart.setNoDataText("No data");
            chart.invalidate();
            return;
        }

        // Example: ranks 4, 2 and 7 give minRank 2 and maxRank 7.
        for (int i = 0; i < adapter.getCount(); i++) {
            HallAggHistoryModel data = adapter.getItem(i);
            if (data.rank < minRank) minRank = data.rank;
            if (data.rank > maxRank) maxRank = data.rank;
        }


        // With that example these values are 2 - 2 = 0 and 7 * 1.1 = 7.7.
        chart.getAxisLeft().a((float) (minRank - 2));
        chart.getAxisLeft().b(maxRank * 1.1f);

        // This formatter returns an empty string for every x value, so the x axis shows no label
        // text.
        chart.getXAxis().a(new d() {
            public String a(float v, com.github.mikephil.charting.c.a axis) {
                return "";
            }
        });

        // ranks are flipped so that the best rank is drawn at the top
        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        // Entries are built in reverse adapter order, so the last row gets x 0. With minRank 2 and
        // maxRank 7, rank 2 maps to 7, rank 7 to 2 and rank 4 to 5, while the third argument keeps
        // the real rank as text.
        for (int i = 0; i < adapter.getCount(); i++) {
            HallAggHistoryModel item = adapter.getItem(adapter.getCount() - 1 - i);
            yVals1.add(new Entry(i, maxRank - item.rank + minRank, String.valueOf(item.rank)));
        }
        i set1;
        set1 = new i(yVals1, "");
        set1.b(ContextCompat.getColor(this, R.color.default_red));
        set1.d(1f);
        set1.a(true);
        set1.c(-7171438);
        set1.a(10f);
        set1.b(false);
        set1.g(ContextCompat.getColor(this, R.color.default_red));
        set1.c(3f);

        ArrayList<e> dataSets = new ArrayList<e>();
        dataSets.add(set1);


        com.github.mikephil.charting.data.h data = new com.github.mikephil.charting.data.h(dataSets);
        // This formatter returns entry.h() cast to String, so an entry whose h() is not a String
        // would throw ClassCastException here.
        data.a(new f(){
            @Override
            public String a(float value, Entry entry, int dataSetIndex, com.github.mikephil.charting.i.i viewPortHandler) {
                return ((String) entry.h());
            }
        });
        chart.setData(data);

        chart.h();


        chart.invalidate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button acts like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_capture) {
            // Capturing writes a file. Without storage permission, this requests it with code 1000
            // and returns true without capturing.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1000);
                return true;
            }
            checkCaptureEnabled();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * optString gives "" when "active" is absent, so a missing key picks the date-only caption,
     * while a network error falls back to the caption with time.
     */
    private void checkCaptureEnabled() {
        RobustListener listener = new RobustListener(this) {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.optString("active").equals("Y")) {
                    captureAndShare(true);
                }
                else {
                    captureAndShare(false);
                }
            }
        };

        RobustErrorListener errorListener = new RobustErrorListener(this) {
            @Override
            public void onErrorResponse(VolleyError error, String errorMessage) {
                captureAndShare(true);
            }
        };


        ApiResources.getCaptureSetting(this, listener, errorListener);
    }

    /**
     * showTimeInfo picks the caption: true stamps date and time, false stamps the date plus the
     * final-result label.
     */
    private void captureAndShare(boolean showTimeInfo) {


        // When capture is unavailable, only a toast is shown.
        if (Util.isCaptureAvailable()) {
            View v = mainScreen.getRootView();
            v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);


            // The bitmap takes the root view's measured size; Bitmap.createBitmap throws
            // IllegalArgumentException if either dimension is zero.
            Bitmap bmp = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

            Canvas cv =new Canvas(bmp);


            // Drawing the root view copies the whole window content, list and chart included, onto
            // the bitmap.
            v.draw(cv);




            // PHOTO
            String imgName = "FavoriteIdol_" + Util.getCurrentDateString("yyyy-MM-dd-HH-mm-ss");

            File dirs = new File(Const.favoriteDirPath); // directory 인스턴스 생성
            if (!dirs.exists()) {
                dirs.mkdirs(); // doesn't exist? create!
            }
            // The name has one-second resolution, so two captures within the same second write to
            // the same file.
            File f = new File(Const.favoriteDirPath, imgName + ".jpeg");

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(f);

                // Caption paint: 15dp text, opaque orange, default typeface.
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        15, getResources().getDisplayMetrics()));
                p.setColor(Color.argb(255, 255, 120, 30));
                p.setStyle(Paint.Style.FILL);
                p.setTypeface(Typeface.DEFAULT);
                p.setAntiAlias(true);

                String name = "";
                // The user name is appended in brackets only when an account exists; otherwise the
                // caption ends after the date part.
                IdolAccount account = IdolAccount.getAccount(this);
                if (account != null) {
                    name = " [" + account.getUserName() + "]";
                }

                String timeString;

                if (showTimeInfo) {
                    timeString = getString(
                            com.kakao.friends.R.string.app_name)
                            + " "
                            + Util.getCurrentDateString("yyyy.MM.dd HH:mm")
                            + name;
                } else {
                    timeString = getString(
                            com.kakao.friends.R.string.app_name)
                            + " "
                            + Util.getCurrentDateString("yyyy.MM.dd")
                            + " "
                            + getString(R.string.lable_final_result)
                            + name;
                }
                // The caption starts 8dp from the left with its baseline 20dp from the top. It is
                // drawn on the bitmap's canvas before compress, so it appears in the saved JPEG.
                float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                float py = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
                cv.drawText(timeString, px, py, p);

                // JPEG at quality 100, the highest setting.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);

                // 미디어 스캐닝
                if (f.exists()) {
                    // Only a file that exists and is non-empty is announced to the media scanner
                    // and shared; otherwise the user gets a toast.
                    if (f.length() != 0) {
                        this.sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                                .fromFile(f)));


                        Uri imageUri = Uri.fromFile(f);
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("image/jpg");
                        share.putExtra(Intent.EXTRA_STREAM, imageUri);
                        // The file Uri is handed to a system chooser so the user picks the
                        // receiving app.
                        startActivity(Intent.createChooser(share, "Choose"));
                    } else {
                        Toast.makeText(this, getString(R.string.msg_unable_use_capture_2), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.msg_unable_use_capture_2), Toast.LENGTH_SHORT).show();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A file that cannot be opened for writing ends in the same toast as an empty one.
                Toast.makeText(this, getString(R.string.msg_unable_use_capture_2), Toast.LENGTH_SHORT).show();
            } finally {
                // Once opened, the stream is closed on every path; a failure while closing is only
                // logged.
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else {
            Toast.makeText(this, getString(R.string.msg_unable_use_capture_1), Toast.LENGTH_SHORT).show();
        }
    }
}
