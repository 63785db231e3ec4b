/*
 * Shows an idol's lens page in an in-app WebView with JavaScript and cookies on, and turns load
 * problems into a retry dialog. createIntent packs the idol under EXTRA_IDOL, and onCreate reads
 * it back, sets up the WebView and its two clients, then loads the URL. When the device is offline
 * or a load times out, the clients swap in a bundled asset page and showLoadError offers to retry
 * the failing URL or to close the activity. Cookie syncing runs between onResume and onPause, and
 * back navigation walks the web history before leaving.
 */
package net.ib.mn.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.exodus.myloveidol.R;

import java.net.MalformedURLException;
import java.net.URL;

import net.ib.mn.model.IdolModel;

/**
 * Feature: Lens
 * Desc: Shows the idol's lens url in a web view
 */
public class LensActivity extends BaseActivity {
    /**
     * Key shared by createIntent and onCreate; the idol is read back with getSerializableExtra.
     */
    private static String EXTRA_IDOL = "idol";
    private WebView webView;
    private IdolModel idol;

    /**
     * Create intent
     */
    public static Intent createIntent (Context context, IdolModel idolModel){
        Intent intent = new Intent(context, LensActivity.class);
        intent.putExtra(EXTRA_IDOL, idolModel);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lens);
        webView = (WebView) findViewById(R.id.webview);

        if(getIntent() != null){
           idol = (IdolModel) getIntent().getSerializableExtra(EXTRA_IDOL);
        }

        // With no idol or an empty lens URL there is nothing to show. The return keeps the code
        // below, which dereferences idol, from running, and an activity finished in onCreate skips
        // onResume and onPause.
        if(idol == null || TextUtils.isEmpty(idol.getLensUrl())){
            finish();
            return;
        }

        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        setTitleView(idol, null);

        // Creates the CookieSyncManager singleton that onResume, onPause and onPageFinished later
        // fetch with getInstance.
        CookieSyncManager.createInstance(this);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setEnableSmoothTransition(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        String userAgent = webSettings.getUserAgentString();
        // Appends an app marker to the stock agent; for example, a version resource of 5.2 makes
        // the agent end with " Idol/5.2".
        String extranUa = userAgent + " Idol/" + getString(R.string.app_version);
        webSettings.setUserAgentString(extranUa);

        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);

        final WebChromeClient chromeWebClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports 0 to 100 while the activity progress bar spans 0 to 10000, so 50
                // percent becomes 5000.
                LensActivity.this.setProgress(progress * 100);
            }
        };
        webView.setWebChromeClient(chromeWebClient);
        // Passes only the connectivity seen at creation time; the clients below check again on
        // each event.
        webView.setNetworkAvailable(isNetworkAvailable());

        WebViewClient webViewClient = new WebViewClient() {
            // Older callback form: i is the error code and s2 the failing URL, which goes to the
            // dialog so retry reloads the page that failed rather than the asset page. Being
            // offline takes precedence over a timeout, and other error codes get no extra handling
            // here.
            @Override
            public void onReceivedError(WebView view, int i, String s, String s2) {
                // network error
                if (!isNetworkAvailable()) {
                    view.stopLoading();
                    view.loadUrl("file:///android_asset/offline.html");
                    showLoadError(getString(R.string.desc_failed_to_connect_internet), s2);
                    return;
                }

                // network timeout
                if (i == WebViewClient.ERROR_TIMEOUT) {
                    view.stopLoading();
                    view.loadUrl("file:///android_asset/timeout.html");
                    showLoadError(getString(R.string.desc_failed_to_connect_internet), s2);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading url itself while offline; when
                // online, false lets the link load in this WebView.
                if (!isNetworkAvailable()) {
                    view.loadUrl("file:///android_asset/offline.html");
                    showLoadError(getString(R.string.desc_failed_to_connect_internet), url);
                    return true;
                }

                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Forces cookies set by the finished page out to persistent storage.
                CookieSyncManager.getInstance().sync();
                try {
                    URL urlObj = new URL(url);
                    CookieManager.getInstance().getCookie(urlObj.getHost());
                } catch (MalformedURLException e) { }
            }
        };
        webView.setWebViewClient(webViewClient);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        webView.loadUrl(idol.getLensUrl());
    }

    @Override
    protected void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Sends the action bar Up button through onBackPressed, so it also steps back through
            // the web history first.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();

            return;
        }
        super.onBackPressed();
    }

    // Network Connection Checker
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Any state other than CONNECTED, such as CONNECTING, counts as offline; a null
            // ConnectivityManager is treated as online.
            if (activeNetwork == null || activeNetwork.getState() != android.net.NetworkInfo.State.CONNECTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cancel closes the whole activity; retry reloads url in the same WebView, which replaces the
     * asset error page once the connection is back.
     */
    private void showLoadError(String s, final String url) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.failed_to_load_page)
                .setMessage(s)
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        webView.loadUrl(url);
                    }
                })
                .show();
    }
}
