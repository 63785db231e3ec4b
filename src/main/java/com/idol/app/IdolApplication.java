package com.idol.app;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.exodus.myloveidol.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * The application object. It sets up the shared image loader once, keeps the main screen while it
 * is alive and the per-idol heart box states. The Java files reach the same object as
 * com.app.core.AppState.
 */
public class IdolApplication extends Application {

    private static IdolApplication instance;

    /**
     * Per idol id: false once the heart box of that idol has been opened.
     */
    public final Map<Integer, Boolean> heartBoxStates = new HashMap<Integer, Boolean>();

    private Activity mainActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initImageLoader(this);
        createPushChannels();
    }

    /**
     * The channels that MyGcmListenerService shows pushes in; from Android O a notification in a
     * channel that was never created is not shown.
     */
    private void createPushChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String[] ids = {"service", "notice", "heart", "comment", "friend", "coupon", "schedule"};
        int[] names = {R.string.push_channel_service, R.string.push_channel_notice, R.string.push_channel_heart,
                R.string.push_channel_comment, R.string.push_channel_friend, R.string.push_channel_coupon,
                R.string.push_channel_schedule};
        for (int i = 0; i < ids.length; i++) {
            manager.createNotificationChannel(new NotificationChannel("myloveidol_" + ids[i],
                    getString(names[i]), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * The application object behind any context of this app.
     */
    public static IdolApplication getInstance(Context context) {
        if (instance == null && context != null) {
            Context app = context.getApplicationContext();
            if (app instanceof IdolApplication) {
                instance = (IdolApplication) app;
                initImageLoader(app);
            }
        }
        return instance;
    }

    /**
     * Configures universal-image-loader once: memory and disk cache for every image.
     */
    private static synchronized void initImageLoader(Context context) {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheOnDisk(true).cacheInMemory(true)
                    .build();
            loader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext()).defaultDisplayImageOptions(options).build());
        }
    }

    /**
     * Loader of user and profile pictures.
     */
    public ImageLoader getGlobalProfileImageLoader() {
        initImageLoader(this);
        return ImageLoader.getInstance();
    }

    /**
     * Loader of idol and article pictures. It shares the configuration and caches of the profile
     * loader.
     */
    public ImageLoader getGlobalImageLoader() {
        initImageLoader(this);
        return ImageLoader.getInstance();
    }

    /**
     * The main screen while it exists, otherwise null.
     */
    public Activity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(Activity activity) {
        mainActivity = activity;
    }
}
