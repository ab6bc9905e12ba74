package fr.gardevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

/**
 * BroadcastReceiver pour déclencher l'appel périodiquement via AlarmManager.
 */
public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Alarm déclenchée pour GardeVex");

        AppPreferences prefs = new AppPreferences(context);
        // Any one of these three checks failing cancels the alarm without rescheduling it, so the
        // periodic chain stops until something schedules it again.
        if (!prefs.isServiceActive() || !AppPreferences.ROLE_CALLER.equals(prefs.getDeviceRole()) || !prefs.isEmissionEnabled()) {
            Log.d(TAG, "Service inactif ou appareil non émetteur, annulation alarme");
            CallerService.cancelAlarm(context);
            return;
        }

        // Vérification de la plage horaire autorisée
        if (!prefs.isCurrentTimeInSchedule()) {
            String timestamp = HAClient.getHumanTimestamp();
            prefs.appendLog("[" + timestamp + "] 🌙 En dehors de la plage horaire (" + prefs.getScheduleStart() + " - " + prefs.getScheduleEnd() + "). Appel reporté.");
            Intent uiIntent = new Intent("fr.gardevex.CALL_STATUS_UPDATED");
            // Limiting the broadcast to this package means only this app's receivers get the
            // status update.
            uiIntent.setPackage(context.getPackageName());
            context.sendBroadcast(uiIntent);
            // Reprogrammer la prochaine alarme immédiatement pour ne pas la perdre
            CallerService.scheduleNextAlarm(context);
            return;
        }

        // WakeLock de sécurité (max 15 secondes)
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock finalLock = null;
        if (powerManager != null) {
            try {
                finalLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    "GardeVex:AlarmReceiverLock"
                );
            } catch (Exception e) {
                // If the screen-waking flags are rejected, a partial lock keeps the CPU awake but
                // does not turn the screen on.
                finalLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GardeVex:AlarmReceiverLock");
            }

            if (finalLock != null) {
                // The timeout releases the lock on its own if onCompleted never runs or runs late.
                finalLock.acquire(15000); // 15 secondes maximum
            }
        }

        // This single-element array gives the anonymous callback a handle on the lock.
        final PowerManager.WakeLock[] holder = new PowerManager.WakeLock[]{finalLock};

        CallExecutor.executeCall(context, new CallExecutor.ExecutionCallback() {
            @Override
            public void onProgress(String message) {
                // Aucune action UI dans le receiver
            }

            @Override
            public void onCompleted(boolean success, String message) {
                // Nouvelle programmation de la prochaine alarme
                CallerService.scheduleNextAlarm(context);
                // The 15-second timeout may already have released the lock, and releasing a lock
                // that is not held throws, hence the isHeld check.
                if (holder[0] != null && holder[0].isHeld()) {
                    try {
                        holder[0].release();
                    } catch (Exception ignored) {}
                }
            }
        });
    }
}
