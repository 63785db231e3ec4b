/*
 * Shows one article's media full screen and lets the user save it, open a heart box and watch a
 * video ad for a reward. onCreate reads the article from the intent and picks a path. When the
 * article has a video URL, a looping video plays through a proxy. Otherwise the image loader fills
 * a zoomable photo view. Layout callbacks and image loading call updateBannerPosition to keep the
 * date label just under the visible media. The download button asks for storage permission, then
 * either fetches bytes through a lazily built Volley queue or copies the image loader's disk-cache
 * file, falling back to re-encoding the bitmap.
 */
package net.ib.mn.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.exodus.myloveidol.R;
import com.facebook.ads.s;
import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.idol.app.IdolApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.sprylab.android.widget.TextureVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;

import net.ib.mn.fragment.VideoAdFragment;
import net.ib.mn.model.ArticleModel;
import net.ib.mn.model.ConfigModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.InputStreamVolleyRequest;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.Const;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.PermissionHelper;
import net.ib.mn.utils.ProxyFactory;
import net.ib.mn.utils.Util;

import org.json.JSONObject;

/**
 * The activity is also its own click listener, but only the heart box button is registered with it
 * here; the banner case in onClick fires only if another caller registers the banner view.
 */
public class WidePhotoActivity extends BaseActivity implements View.OnClickListener {

    private PhotoView photoView;
    private Button closeButton;
    private Button downloadButton;
    /**
     * Taken from the heart box button's background after the animated drawable is set on it. Close
     * and heart box clicks stop it.
     */
    private AnimationDrawable heartAnimation;
    private Button heartBoxButton;
    /**
     * Read once in onCreate from the "model" extra. The video and download paths choose their
     * branch by whether its video URL is null.
     */
    protected ArticleModel article;
    private s facebookAd;
    protected TextView dateView;
    private ImageView bannerView;
    /**
     * Visible only for articles with a video URL; the photo view is hidden in that case, and
     * updateBannerPosition measures this view instead.
     */
    private TextureVideoView videoView;

    /**
     * Compared with the "result_code" extra returned by the video ad activity to pick the "ad
     * failed" dialog.
     */
    private final int adFailedCode = 200;
    /**
     * Request code for the video ad activity; onActivityResult ignores results with any other
     * code.
     */
    private final int videoAdRequestCode = 900;
    /**
     * Delays the heart box request: onClick posts an empty message with a delay, and handleMessage
     * forwards it to requestHeartBox.
     */
    private final MyHandler handler = new MyHandler(this);
    /**
     * Created on the first GIF download and reused for later ones; onDestroy stops it if it was
     * ever created.
     */
    private RequestQueue downloadQueue;

    /**
     * Stores the article under the "model" key, the same key onCreate reads back with
     * getSerializableExtra.
     */
    public static Intent createIntent(Context context, ArticleModel article) {
        Intent intent = new Intent(context, WidePhotoActivity.class);
        intent.putExtra("model", article);
        return intent;
    }

    /**
     * Holds the activity only weakly, so a delayed message still queued does not keep a finished
     * activity reachable; if the activity has been collected, the message is dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<WidePhotoActivity> activity;

        public MyHandler(WidePhotoActivity activity) {
            this.activity = new WeakReference<WidePhotoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WidePhotoActivity activity = this.activity.get();
            if (activity != null) {
                activity.requestHeartBox(msg);
            }
        }

    }

    /**
     * Asks the server for the heart box event and shows one of three dialogs. Nothing happens
     * unless "success" is true. The "viewable" flag is stored as a preference, which onCreate
     * reads to show or hide the heart box button next time. A non-zero "heart" shows the reward
     * dialog; otherwise a non-empty "event_url" shows the event dialog; otherwise the empty-box
     * dialog is shown, with "button" defaulting to false. The error listener shows nothing.
     */
    private void requestHeartBox(Message msg) {
        Context context = this;
        if (context != null) {
            ApiResources.requestEvent(this, "heartbox", new RobustListener(this) {
                @Override
                public void onSuccess(JSONObject response) {
                    boolean success = response.optBoolean("success");
                    if (success) {
                        Context context = WidePhotoActivity.this;
                        if(context == null) return;
                        boolean viewable = response.optBoolean("viewable");
                        if (viewable) {
                            Util.setPreference(context, "heart_box_viewable", true);
                        } else {
                            Util.setPreference(context, "heart_box_viewable", false);
                        }
                        int heart = response.optInt("heart");
                        // optInt returns 0 when "heart" is missing, so a response without it falls
                        // through to the event URL check.
                        if (heart != 0) {
                            Util.showHeartBoxReward(context, String.valueOf(heart));
                        } else {
                            String event_url = response.optString("event_url");
                            // optString returns an empty string for a missing key, so a missing
                            // "event_url" leads to the empty-box dialog.
                            if (!event_url.equals("")) {
                                Util.showHeartBoxEvent(context, event_url);
                            } else {
                                boolean button = response.optBoolean("button", false);
                                Util.showHeartBoxEmpty(context, button);
                            }
                        }
                    }

                }
            }, new RobustErrorListener(context) {
                @Override
                public void onErrorResponse(VolleyError error, String code) {

                }
            });
        }
    }


    /**
     * Views must be looked up before the article is read, because both media branches register
     * listeners on these views right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ConfigModel config = ConfigModel.getInstance(getBaseContext());

        setContentView(R.layout.activity_photo_detail_1);
        photoView = (PhotoView) findViewById(R.id.photo);
        closeButton = (Button) findViewById(R.id.btn_close);
        downloadButton = (Button) findViewById(R.id.btn_download);
        heartBoxButton = (Button) findViewById(R.id.btn_heart_box);
        bannerView = (ImageView) findViewById(R.id.banner);
        videoView = (TextureVideoView) findViewById(R.id.video);
        dateView = findViewById(R.id.text_date);

        facebookAd = CommunityActivity.facebookAd;

        // The cast on the next line works only because this resource is inflated as an
        // AnimationDrawable; starting it here makes the button animate as soon as the screen
        // opens.
        heartBoxButton.setBackgroundResource(R.drawable.btn_moving_heart_btn);
        heartAnimation = (AnimationDrawable) heartBoxButton.getBackground();
        heartAnimation.start();
        article = (ArticleModel) getIntent().getSerializableExtra("model");
        final ImageLoader imageLoader = IdolApplication.getInstance(this).getGlobalImageLoader();
        // A non-null video URL switches to the video view and hides the photo view, so the date
        // label is then placed relative to the video.
        if(article.getUmjjalUrl() != null) {
            photoView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            // Playback does not request audio focus, so audio from other apps is not interrupted
            // when this screen opens.
            videoView.setShouldRequestAudioFocus(false);
            // The video URL is routed through the proxy; the player opens the proxy URL, not the
            // article URL.
            String proxyUrl = ProxyFactory.getProxy(this).getProxyUrl(article.getUmjjalUrl());
            videoView.setVideoPath(proxyUrl);

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Looping is turned on once the player is prepared, and playback then starts
                    // without user input.
                    mp.setLooping(true);
                    mp.start();
                }

            });

            // On completion the proxy URL is fetched again, the path is reset and playback
            // restarts, which restarts the video if playback ends.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    String url = ProxyFactory.getProxy(WidePhotoActivity.this).getProxyUrl(article.getUmjjalUrl());
                    videoView.setVideoPath(url);
                    videoView.start();
                }

            });

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener above and playback is not restarted after an
                    // error.
                    return true;
                }
            });

            // This listener is never removed, so every layout pass of the video view moves the
            // date label again, for example after the video size becomes known.
            videoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    updateBannerPosition();
                }
            });

        } else {
            // Each layout pass of the photo view repositions the date label; before the bitmap
            // arrives, updateBannerPosition fails inside its own try block and leaves the label as
            // it is.
            photoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    updateBannerPosition();
                }
            });

            // On success the bitmap is set again and the label moved at once, without waiting for
            // the next layout pass; load failures leave the view empty and the label unmoved.
            imageLoader.displayImage(article.getImageUrl(), photoView, new ImageLoadingListener() {
                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    photoView.setImageBitmap(bitmap);
                    updateBannerPosition();
                }

                @Override
                public void onLoadingStarted(String s, View view) {
                }
                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });
        }

        // Stops the heart animation if it is running, then returns RESULT_OK to the caller, the
        // same result the back button gives.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (heartAnimation.isRunning())
                    heartAnimation.stop();
                setResult(RESULT_OK);
                finish();
            }
        });
        // The permission is requested only after the storage check, so with no SD card the user
        // sees the first "unable" message and no permission prompt.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logUiEvent("button_press", "community_widephoto_download");
                if(!Util.isSdcardAvailable()) {
                    Toast.makeText(WidePhotoActivity.this, getString(R.string.msg_unable_use_download_1), Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] p = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                String[] r = {getString(R.string.permission_storage)};
                PermissionHelper.PermissionListener listener = new PermissionHelper.PermissionListener() {
                    @Override
                    public void onGranted() {

                        // For video articles, the bytes at the article's image URL are fetched
                        // with a raw GET and written unchanged to a file with a .gif extension.
                        if(article.getUmjjalUrl() != null) {
                            String url = article.getImageUrl();
                            Util.showProgress(WidePhotoActivity.this);
                            InputStreamVolleyRequest request = new InputStreamVolleyRequest(
                                    0, // GET
                                    url,
                                    new Response.Listener<byte[]>() {
                                        @Override
                                        public void onResponse(byte[] bytes) {
                                            try {
                                                if (bytes != null) {
                                                    // Files are named "FavoriteIdol_" plus the current
                                                    // time in yyyy-MM-dd-HH-mm-ss format, so two saves
                                                    // within the same second share a name.
                                                    String filename = Util.getCurrentDate("yyyy-MM-dd-HH-mm-ss");
                                                    File directory = new File(Const.DOWNLOAD_PATH);
                                                    if (!directory.exists()) {
                                                        directory.mkdirs();
                                                    }
                                                    filename = "FavoriteIdol_" + filename;
                                                    File file = new File(Const.DOWNLOAD_PATH, filename + ".gif");
                                                    // The finally block closes the stream even when
                                                    // write throws; the exception then reaches the outer
                                                    // catch, which closes the progress dialog and shows
                                                    // the failure message.
                                                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                                                    try {
                                                        fileOutputStream.write(bytes);
                                                    } finally {
                                                        fileOutputStream.close();
                                                    }
                                                    Util.closeProgress();
                                                    // The media scan broadcast lets the gallery list the
                                                    // new file without waiting for a rescan.
                                                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                                                    Toast.makeText(WidePhotoActivity.this, getString(R.string.msg_save_ok), Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (Exception e) {
                                                Util.closeProgress();
                                                Toast.makeText(WidePhotoActivity.this, getString(R.string.msg_unable_use_download_2), Toast.LENGTH_SHORT).show();
                                                e.printStackTrace();
                                            }
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            Util.closeProgress();
                                            Toast.makeText(WidePhotoActivity.this, getString(R.string.msg_unable_use_download_2), Toast.LENGTH_SHORT).show();
                                            error.printStackTrace();
                                        }
                                    }, null);
                            // Downloads share one request queue built on the application
                            // context.
                            if (downloadQueue == null) {
                                // The queue uses the application context, so it does not keep a
                                // reference to this activity.
                                downloadQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack());
                            }
                            downloadQueue.add(request);
                        } else {
                            // For still images, the image loader loads the URL again and, once it
                            // completes, its disk-cache file is copied byte for byte to the
                            // download folder.
                            imageLoader.loadImage(article.getImageUrl(), new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    String filename = Util.getCurrentDate("yyyy-MM-dd-HH-mm-ss");
                                    // The extension comes from the image URI, so a URL ending in
                                    // .png gives a file named "FavoriteIdol_<time>.png".
                                    String mimetype = Util.getFileExtension(imageUri);
                                    filename = "FavoriteIdol_" + filename + "." + mimetype;

                                    File directory = new File(Const.DOWNLOAD_PATH);
                                    if (!directory.exists()) {
                                        directory.mkdirs();
                                    }
                                    File destFile = new File(Const.DOWNLOAD_PATH, filename);
                                    // findInCache returns null when the image is not in the disk
                                    // cache. FileInputStream then throws NullPointerException,
                                    // fileSrc stays null, and the finally block writes the bitmap
                                    // instead.
                                    File cacheFile = DiskCacheUtils.findInCache(article.getImageUrl(), ImageLoader.getInstance().getDiskCache());
                                    FileChannel fileSrc = null;
                                    FileChannel fileDest = null;
                                    try{
                                        fileSrc = new FileInputStream(cacheFile).getChannel();
                                        fileDest = new FileOutputStream(destFile).getChannel();
                                        // Copies fileSrc.size() bytes starting at position 0 of
                                        // the destination, so the copy matches the cache file's
                                        // length at the time of the call.
                                        fileDest.transferFrom(fileSrc, 0, fileSrc.size());

                                        // A missing or zero-length file counts as a failed save,
                                        // even though no exception was thrown.
                                        if(destFile.exists()) {
                                            if(destFile.length() != 0) {
                                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destFile)));
                                                Toast.makeText(WidePhotoActivity.this, getString(R.string.msg_save_ok), Toast.LENGTH_SHORT).show();
                                                scanFile(destFile);
                                            } else {
                                                Toast.makeText(WidePhotoActivity.this, getString(R.string.msg_unable_use_download_2), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(WidePhotoActivity.this, getString(R.string.msg_unable_use_download_2), Toast.LENGTH_SHORT).show();
                                        }
                                    }catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    }catch (IOException e) {
                                        e.printStackTrace();
                                        // The copy broke off: the partial file is closed, so that
                                        // the bitmap is saved over it below.
                                        try {
                                            if (fileDest != null) {
                                                fileDest.close();
                                            }
                                        } catch (IOException ignored) {
                                        }
                                        fileDest = null;
                                    }finally {
                                        try {
                                            // The channels are both non-null only if the cache
                                            // file and the destination both opened and the copy
                                            // went through. Otherwise the decoded bitmap is written
                                            // instead as JPEG at quality 100. The file name keeps
                                            // the extension taken from the URL.
                                            if(fileSrc != null && fileDest != null) {
                                                fileSrc.close();
                                                fileDest.close();
                                            } else {
                                                if (fileSrc != null) {
                                                    fileSrc.close();
                                                }
                                                // The cached file could not be copied, so save the loaded bitmap instead
                                                FileOutputStream outputStream = null;
                                                try {
                                                    outputStream = new FileOutputStream(destFile, false);
                                                    // Quality 100 is the highest JPEG setting; with a
                                                    // non-JPEG extension from the URL, the file still
                                                    // holds JPEG data.
                                                    loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                                    // The fallback applies the same existence and
                                                    // zero-length checks as the copy path before
                                                    // reporting success.
                                                    if (destFile.exists()) {
                                                        if (destFile.length() != 0) {
                                                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destFile)));
                                                            Toast.makeText(WidePhotoActivity.this, getString(R.string.msg_save_ok), Toast.LENGTH_SHORT).show();
                                                            scanFile(destFile);
                                                        } else {
                                                            Toast.makeText(WidePhotoActivity.this, getString(R.string.msg_unable_use_download_2), Toast.LENGTH_SHORT).show();
                                                        }
                                                    } else {
                                                        Toast.makeText(WidePhotoActivity.this, getString(R.string.msg_unable_use_download_2), Toast.LENGTH_SHORT).show();
                                                    }
                                                }catch (FileNotFoundException e) {
                                                    e.printStackTrace();
                                                    Toast.makeText(WidePhotoActivity.this, getString(R.string.msg_unable_use_download_2), Toast.LENGTH_SHORT).show();
                                                } finally {
                                                    // An IOException from this close reaches the outer
                                                    // catch, which only prints the stack trace.
                                                    if (outputStream != null) {
                                                        outputStream.close();
                                                    }
                                                }
                                            }
                                        }catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {

                                }
                            });
                        }
                    }

                    @Override
                    public void onDenied() {

                    }
                };
                // Request code 1000 matches the download branch of onRequestPermissionsResult. The
                // listener's onGranted starts the save; onDenied does nothing.
                PermissionHelper.requestPermissions2(WidePhotoActivity.this, null, p, r, 1000, listener);
            }
        });

        // The preference defaults to false, so the button stays invisible until a heart box
        // response or a rewarded ad sets it to true.
        boolean viewable = Util.getPreferenceBool(this, "heart_box_viewable", false);
        if (viewable) {
            heartBoxButton.setVisibility(View.VISIBLE);
        } else {
            heartBoxButton.setVisibility(View.INVISIBLE);
        }
        heartBoxButton.setOnClickListener(this);

        // A special event of "H", in any letter case, hides the heart box button even when the
        // preference allows it.
        if (config.specialEvent != null && "H".equalsIgnoreCase(config.specialEvent)) {
            heartBoxButton.setVisibility(View.INVISIBLE);
        }

        // With no native ad, the photo area gets full-size layout params with weight 0, so it
        // takes the whole height instead of sharing it with the ad container.
        bannerView.setVisibility(View.GONE);
        if(CommunityActivity.unifiedAd != null) {
            showNativeAd(CommunityActivity.unifiedAd);
        } else {
            RelativeLayout relativeLayout = findViewById(R.id.photo_area);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, 0);
            relativeLayout.setLayoutParams(params);
        }
        // The date label shows only at zoom 1 or below and hides once the user zooms in, so it
        // does not cover the enlarged image.
        photoView.setOnScaleChangeListener(new OnScaleChangedListener() {
            @Override
            public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                if(photoView.getScale() <= 1) {
                    dateView.setVisibility(View.VISIBLE);
                } else {
                    dateView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Places the date label just below the media. For the photo, the image is fitted into the
     * view. With a 1080×1920 view and a 1000×500 bitmap, 1920·1000 > 1080·500, so the image height
     * is 1080·500/1000 = 540. The top margin is then 960 + 270 + 13dp, just under the centered
     * image. A bitmap tall enough to fill the height uses the view height instead, which puts the
     * label 13dp below the view.
     */
    private void updateBannerPosition() {
        try {
            if(photoView.getVisibility() == View.VISIBLE) {
                // Before a bitmap is set, getDrawable is null or not a BitmapDrawable; the
                // resulting exception is caught below and the label keeps its old margin.
                Bitmap bitmap = ((BitmapDrawable)photoView.getDrawable()).getBitmap();

                int pHeight = photoView.getHeight();
                int pWidth = photoView.getWidth();
                int bHeight = bitmap.getHeight();
                int bWidth = bitmap.getWidth();
                int imageHeight = 0;
                if(pHeight * bWidth > pWidth * bHeight) {
                    imageHeight = pWidth * bHeight / bWidth;
                } else {
                    imageHeight = pHeight;
                }
                int margin = (int)Util.convertDpToPixel(this, 13f);
                int topMargin = photoView.getHeight()/2 + imageHeight/2 + margin;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)dateView.getLayoutParams();
                params.topMargin = topMargin;
                dateView.setLayoutParams(params);
            } else {
                int height = videoView.getHeight();
                int margin = (int)Util.convertDpToPixel(this, 13f);
                // The video view is placed by its top edge rather than centered, so its Y offset
                // plus its height plus 13dp gives the label's margin.
                int topMargin = (int) videoView.getY() + height + margin;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)dateView.getLayoutParams();
                params.topMargin = topMargin;
                dateView.setLayoutParams(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills a native ad layout with the ad's headline, body, call to action and media view, then
     * replaces whatever the container held.
     */
    private void showNativeAd(UnifiedNativeAd ad) {
        ViewGroup adContainer = (ViewGroup) findViewById(
                R.id.admob_native_ad_container);
        LayoutInflater inflater = (LayoutInflater) adContainer.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate a layout and add it to the parent ViewGroup.
        UnifiedNativeAdView adView = (UnifiedNativeAdView) inflater
                .inflate(R.layout.native_ads_layout, null);
        // Locate the view that will hold the headline, set its text, and use the
        // UnifiedNativeAdView's headlineView property to register it.
        TextView headlineView = ((TextView) adView.findViewById(R.id.native_ad_title));
        headlineView.setText(ad.getHeadline());
        adView.setHeadlineView(headlineView);

        // Locate the view that will hold the body, set its text, and use the
        // UnifiedNativeAdView's bodyView property to register it.
        TextView bodyView = ((TextView) adView.findViewById(R.id.native_ad_body));
        bodyView.setText(ad.getBody());
        adView.setBodyView(bodyView);

        // Set the remaining assets: the call to action button and the media view.
        Button ctaView = (Button) adView.findViewById(R.id.native_ad_call_to_action);
        // A null call to action hides the button but keeps its space, since INVISIBLE is used
        // rather than GONE.
        ctaView.setVisibility(ad.getCallToAction() != null ? View.VISIBLE : View.INVISIBLE);
        ctaView.setText(ad.getCallToAction());
        adView.setMediaView((MediaView) adView.findViewById(R.id.native_ad_media));

        // The ad is attached only after every asset view is registered on the ad view, so the SDK
        // sees the full set of views.
        adView.setNativeAd(ad);
        // Clearing the container first means calling this again swaps in the new ad instead of
        // stacking two.
        adContainer.removeAllViews();
        adContainer.addView(adView);
    }

    /**
     * The heart box click stops the animation, hides the button and posts a message due after 1000
     * ms; the handler then runs requestHeartBox. The banner click opens the video ad player with
     * videoAdRequestCode.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.banner:
                startActivityForResult(new Intent(this, MezzoPlayerActivity.class), videoAdRequestCode);
                break;
            case R.id.btn_heart_box:
                heartAnimation.stop();
                heartBoxButton.setVisibility(View.INVISIBLE);
                handler.sendEmptyMessageDelayed(0, 1000);

        }
    }

    /**
     * Code 1000 is the download request made from the download button; code 0 shows the heart box
     * event messages. A grant counts only when exactly one result is returned and it is granted.
     * Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 0) {
            // Check if the only required permission has been granted
            Util.log("Received response for read phone state permission request.");
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.msg_heart_box_event_ok),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.msg_heart_box_event_fail),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 1000) { // download
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.msg_download_ok),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.msg_download_fail),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Stopping the download queue ends its dispatcher threads when the screen closes; a queue that
     * was never built is skipped.
     */
    @Override
    protected void onDestroy() {
        if (downloadQueue != null) {
            downloadQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Back behaves like the close button and returns RESULT_OK; the heart animation is not stopped
     * here.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    //비디오광고 수신 코드
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if(requestCode == videoAdRequestCode) {
            Util.updateVideoAdState(this);
            logUiEvent("button_press", "widephoto_videoad");
            if(resultCode == RESULT_CANCELED) {
                if(data != null) {
                    int result_code = data.getIntExtra("result_code", -1);
                    switch (result_code) {
                        case 100:
                            VideoAdFragment.showAd(getSupportFragmentManager());
                            break;
                        case adFailedCode:
                            Util.showMessageDialog(this,null, getString(R.string.video_ad_failed), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Util.closeMessageDialog();
                                }
                            }, true);
                            break;
                        default:
                            Util.showMessageDialog(this,null, getString(R.string.video_ad_cancelled), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Util.closeMessageDialog();
                                }
                            }, true);
                            break;
                    }
                }
            } else if(resultCode == RESULT_OK) {
                requestReward("mezzo");
            } else if(resultCode == 400) {
                requestReward("admob");
            }
        }
    }

    //비디오 광고 수신 요청 및 결과 콜백
    private void requestReward(String ad) {
        if(this != null) {
            Util.showProgress(this);
        }
        RobustListener listener = new RobustListener(this) {
            @Override
            public void onSuccess(JSONObject response) {
                boolean result = response.optBoolean("success");
                String errorCode = "";
                if (result) {
                    Toast.makeText(WidePhotoActivity.this, R.string.video_ad_success, Toast.LENGTH_SHORT).show();
                    Util.closeProgress();
                    Util.setPreference(WidePhotoActivity.this, "heart_box_viewable", true);
                } else {
                    errorCode = ErrorControl.getErrorMessage(WidePhotoActivity.this, response);
                    Toast.makeText(WidePhotoActivity.this, errorCode, Toast.LENGTH_SHORT).show();
                    Util.closeProgress();
                }
            }
        };
        RobustErrorListener errorListener = new RobustErrorListener(this) {
            @Override
            public void onErrorResponse(VolleyError error, String code) {
                Toast.makeText(WidePhotoActivity.this, R.string.desc_failed_to_connect_internet, Toast.LENGTH_SHORT).show();
                Util.closeProgress();
            }
        };
        Util.updateVideoAdState(this);
        ApiResources.giveRewardHeart(this, ad, listener, errorListener);
    }

    /**
     * On SDK 19 and later only the given file is scanned; on older versions a media-mounted
     * broadcast for the whole external storage root is sent instead. Any exception from sending is
     * caught and printed.
     */
    public final void scanFile(File file){
        try {
            if (Build.VERSION.SDK_INT >= 19) { // Build.VERSION_CODES.KITKAT
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            } else {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                        Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
