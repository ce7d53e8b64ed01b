package lanvivel.commons.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.squareup.otto.Subscribe;

import lanvivel.commons.R;
import lanvivel.commons.panicflow.DoNotPanicActivity;
import unnamed.BusProvider;
import unnamed.PanicAlert;

/**
 * The guardian network's long-running service. The push service starts it (in the foreground) for
 * every push; while it runs it listens on the bus, and a panic alert raised by someone in the
 * user's network opens the alarm screen.
 */
public class CloveNetService extends Service {
    private static final String CHANNEL_ID = "clove-net";
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public void onCreate() {
        super.onCreate();
        BusProvider.getInstance().getBus().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService on Android 8+, so it must go to the foreground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.clove_net_channel), NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.notificat)
                .setContentTitle(getString(R.string.clove_net_running))
                .build());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        BusProvider.getInstance().getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Opens the alarm screen for the alert.
     */
    @Subscribe
    public void onPanicAlert(PanicAlert panicAlert) {
        Intent alarm = new Intent(this, DoNotPanicActivity.class);
        alarm.putExtra("panic-message-key", panicAlert);
        alarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(alarm);
    }
}
