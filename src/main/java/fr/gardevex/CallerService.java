/*
 * Keeps a foreground service running on a device whose stored role is "caller" with emission
 * enabled, and arms one-shot exact alarms that deliver AlarmReceiver broadcasts. onStartCommand
 * checks the preferences, marks the service active, posts the ongoing notification and schedules
 * the first alarm. scheduleNextAlarm re-checks the same three conditions and cancels instead of
 * arming when any of them fails. The active flag in AppPreferences is shared state: onStartCommand
 * sets it and cancelAlarm clears it, so a stop or a block also halts later rescheduling. Every
 * notification uses one id and one channel, so each update replaces the previous text.
 */
package fr.gardevex;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CallerService extends Service {
    public static final String ACTION_START = "fr.gardevex.START_SERVICE";
    public static final String ACTION_STOP = "fr.gardevex.STOP_SERVICE";
    private static final String CHANNEL_ID = "gardevex_channel";
    /**
     * Shared by startForeground and updateServiceNotification, so the scheduled-time text replaces
     * the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Must be identical in scheduleNextAlarm and cancelAlarm: the same request code and an Intent
     * for the same component give back the same PendingIntent, which lets cancel find the pending
     * alarm and lets a new alarm replace the old one instead of stacking.
     */
    private static final int ALARM_REQUEST_CODE = 2001;
    private static final String TAG = "CallerService";

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before any notification with CHANNEL_ID is posted.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as a start request, which is what a START_STICKY restart
        // delivers.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopForeground(true);
            stopSelf();
            // cancelAlarm also clears the active flag, so any later scheduleNextAlarm call cancels
            // instead of rescheduling.
            cancelAlarm(this);
            return START_NOT_STICKY;
        }

        AppPreferences prefs = new AppPreferences(this);
        // Role and emission switch are read again on every start, so a restart after the user
        // switched to receiver mode or turned emission off stops here.
        if (!"caller".equals(prefs.getDeviceRole()) || !prefs.isEmissionEnabled()) {
            Log.w(TAG, "CallerService bloqué: rôle=" + prefs.getDeviceRole() + ", émission=" + prefs.isEmissionEnabled());
            prefs.appendLog("[" + HAClient.getHumanTimestamp() + "] ⛔ Service émetteur bloqué (mode récepteur ou émission coupée).");
            cancelAlarm(this);
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Set before scheduling, because scheduleNextAlarm refuses to arm an alarm while this flag
        // is false.
        prefs.setServiceActive(true);
        Notification notification = buildNotification("Surveillance GardeVex active", "Prochain appel programmé");

        // startForeground sécurisé pour Android 14+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // Android 14
            // If a typed call throws, the nested catches fall back to the next form and end with
            // the untyped overload, so the service still reaches the foreground.
            try {
                // Tenter le type specialUse
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } catch (Exception e) {
                try {
                    // Fallback sur le type dataSync de base
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } catch (Exception e2) {
                    // Fallback ultime
                    startForeground(NOTIFICATION_ID, notification);
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10+
            try {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } catch (Exception e2) {
                startForeground(NOTIFICATION_ID, notification);
            }
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        // The first alarm fires one full interval from now, not immediately.
        scheduleNextAlarm(this);
        // The system may recreate the service after killing it; that restart comes with a null
        // intent and passes the checks above again.
        return START_STICKY;
    }

    public static void scheduleNextAlarm(Context context) {
        AppPreferences prefs = new AppPreferences(context);
        // All three conditions must hold; otherwise any pending alarm is cancelled and the active
        // flag cleared.
        if (!prefs.isServiceActive() || !"caller".equals(prefs.getDeviceRole()) || !prefs.isEmissionEnabled()) {
            cancelAlarm(context);
            return;
        }

        int intervalMinutes = prefs.getIntervalMinutes();
        // The 1000L literal makes the product a long: with 15 minutes, 15 * 60 * 1000 = 900000 ms
        // are added to the wall-clock time, and a zero interval targets the current instant.
        long triggerAtMillis = System.currentTimeMillis() + (intervalMinutes * 60 * 1000L);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (alarmManager == null) return;

        Intent intent = new Intent(context, AlarmReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
        // FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent.
        flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, ALARM_REQUEST_CODE, intent, flags);

        // api requirée: Alarm exacte autorisée même en sommeil
        alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                pendingIntent
        );

        // Formatted in the device's default time zone, and used only for the log and the
        // notification text.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String nextTime = sdf.format(new Date(triggerAtMillis));
        Log.d(TAG, "Prochain appel planifié pour: " + nextTime);

        // Mise à jour de la notification discrète (sans son / faible priorité)
        updateServiceNotification(context, "GardeVex actif (" + intervalMinutes + " min)", "Prochain appel à " + nextTime);
    }

    /**
     * Rebuilds the same PendingIntent as scheduleNextAlarm so that cancel matches it; the active
     * flag is cleared even when no AlarmManager is available.
     */
    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (alarmManager != null) {
            Intent intent = new Intent(context, AlarmReceiver.class);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            flags |= PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, ALARM_REQUEST_CODE, intent, flags);
            alarmManager.cancel(pendingIntent);
        }
        new AppPreferences(context).setServiceActive(false);
    }

    /**
     * Static so it can run from any Context; it posts under NOTIFICATION_ID, which updates the
     * foreground notification in place, and uses the launcher icon rather than the phone icon from
     * buildNotification.
     */
    private static void updateServiceNotification(Context context, String title, String text) {
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            Intent appIntent = new Intent(context, MainActivity.class);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            flags |= PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingApp = PendingIntent.getActivity(
                    context, 0, appIntent, flags);

            Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingApp)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .build();
            nm.notify(NOTIFICATION_ID, notification);
        }
    }

    private Notification buildNotification(String title, String text) {
        Intent appIntent = new Intent(this, MainActivity.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingApp = PendingIntent.getActivity(
                this, 0, appIntent, flags);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_phone)
                .setContentIntent(pendingApp)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    /**
     * IMPORTANCE_LOW makes the notifications on this channel appear without sound.
     */
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Service de surveillance GardeVex",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Maintient la surveillance des appels active en arrière-plan");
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
