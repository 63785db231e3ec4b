package com.idol.app;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.b.a.b.e_2;
import com.exodus.myloveidol.R;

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
        d_2 loader = d_2.a();
        if (!loader.b()) {
            c_2 options = new c_2.a()
                    .c(true).b(true)
                    .a();
            loader.a(new e_2.a(context.getApplicationContext()).a(options).a());
        }
    }

    /**
     * Loader of user and profile pictures.
     */
    public d_2 getGlobalProfileImageLoader() {
        initImageLoader(this);
        return d_2.a();
    }

    /**
     * Loader of idol and article pictures. It shares the configuration and caches of the profile
     * loader.
     */
    public d_2 getGlobalImageLoader() {
        initImageLoader(this);
        return d_2.a();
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
