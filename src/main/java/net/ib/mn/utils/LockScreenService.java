package net.ib.mn.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.exodus.myloveidol.R;

/**
 * 잠금화면 서비스. Runs while the lock screen is on (started from LockScreenSettingActivity and,
 * after boot, from LockScreenReceiver) and keeps a LockScreenReceiver registered for screen off
 * and on, which only a registered receiver can hear. From Android O it runs in the foreground
 * with a notification, as a service started with startForegroundService must.
 */
public class LockScreenService extends Service {
    private static final String CHANNEL_ID = "lockscreen";
    private static final int NOTIFICATION_ID = 7001;

    private LockScreenReceiver receiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        receiver = new LockScreenReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        // Restarted by the system after being killed, so the lock screen keeps working.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        super.onDestroy();
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.util_lockscreen_channel), NotificationManager.IMPORTANCE_MIN);
        manager.createNotificationChannel(channel);
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.setting_lockscreen))
                .setContentText(getString(R.string.util_lockscreen_running))
                .setOngoing(true)
                .build();
    }
}
