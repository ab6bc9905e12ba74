/*
 * Keeps the receiver listening in the background. On start it marks the service active, runs in
 * the foreground with an ongoing low-priority notification and registers a CallStateReceiver for
 * phone-state broadcasts for as long as it runs. The STOP action leaves the foreground, stops the
 * service and clears the active flag.
 */
package fr.gardevex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

public class ReceiverService extends Service {
    public static final String ACTION_STOP = "fr.gardevex.STOP_RECEIVER_SERVICE";
    private static final String CHANNEL_ID = "gardevex_receiver_channel";
    private static final int NOTIFICATION_ID = 1002;

    private CallStateReceiver callStateReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopForeground(true);
            stopSelf();
            new AppPreferences(this).setServiceActive(false);
            return START_NOT_STICKY;
        }

        new AppPreferences(this).setServiceActive(true);

        Intent appIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingApp = PendingIntent.getActivity(
                this, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Écoute GardeVex active")
                .setContentText("En attente des appels de surveillance")
                .setSmallIcon(R.drawable.ic_phone)
                .setContentIntent(pendingApp)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        // A restart delivers a new start command: the receiver is registered only once.
        if (callStateReceiver == null) {
            callStateReceiver = new CallStateReceiver();
            IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            // The phone-state broadcast comes from the system, so the receiver must be exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(callStateReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(callStateReceiver, filter);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (callStateReceiver != null) {
            unregisterReceiver(callStateReceiver);
            callStateReceiver = null;
        }
        super.onDestroy();
    }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Écoute GardeVex",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Maintient l'écoute des appels de surveillance en arrière-plan");
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is not supported.
        return null;
    }
}
