package fr.gardevex;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telecom.TelecomManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import org.json.JSONObject;

/**
 * Places a test call to the configured number, hangs it up after the configured ring duration and
 * reports both ends to the webhook. Every exit path calls onCompleted once, except the
 * empty-number and missing-permission exits, which skip broadcastUpdate.
 */
public class CallExecutor {
    public static final String ACTION_CALL_STATUS_UPDATED = "fr.gardevex.CALL_STATUS_UPDATED";
    private static final String TAG = "CallExecutor";

    /**
     * Callbacks run on whatever thread calls them: onProgress and the early onCompleted calls run
     * on the caller's thread, while the final onCompleted runs on the main looper.
     */
    public interface ExecutionCallback {
        void onProgress(String message);
        void onCompleted(boolean success, String message);
    }

    /**
     * Exécute l'appel vers le numéro configuré.
     */
    public static void executeCall(Context context, ExecutionCallback callback) {
        AppPreferences prefs = new AppPreferences(context);
        
        // Vérifier si l'émission d'appels est activée
        if (!"caller".equals(prefs.getDeviceRole()) || !prefs.isEmissionEnabled()) {
            String disabledMsg = "[" + HAClient.getHumanTimestamp() + "] ⛔ Appel GSM bloqué : l'émission est désactivée sur cet appareil (" + prefs.getDeviceRole() + ")";
            Log.w(TAG, disabledMsg);
            prefs.appendLog(disabledMsg);
            if (callback != null) {
                callback.onCompleted(false, disabledMsg);
            }
            broadcastUpdate(context);
            return;
        }

        String targetPhone = prefs.getPhoneNumber();
        String webhookUrl = prefs.getWebhookUrl();
        int ringDuration = prefs.getRingDurationSeconds();

        if (targetPhone.isEmpty()) {
            String errorMsg = "[" + HAClient.getHumanTimestamp() + "] Erreur: Numéro de téléphone non configuré";
            prefs.appendLog(errorMsg);
            if (callback != null) callback.onCompleted(false, errorMsg);
            return;
        }

        // Vérifier la permission CALL_PHONE
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            String errorMsg = "[" + HAClient.getHumanTimestamp() + "] Erreur: Permission CALL_PHONE non accordée";
            prefs.appendLog(errorMsg);
            if (callback != null) callback.onCompleted(false, errorMsg);
            return;
        }

        // Calculer le Trace ID
        String traceId = "trk_" + (System.currentTimeMillis() / 1000) + "_" + Integer.toHexString((int) (Math.random() * 65535));
        // The trace ID is stored before dialling, so it is recorded even when launching the call
        // later fails.
        prefs.setLastTraceId(traceId);

        String formattedLog = "[" + HAClient.getHumanTimestamp() + "] Début test (Trace: " + traceId + ") vers " + targetPhone;
        prefs.appendLog(formattedLog);
        if (callback != null) callback.onProgress(formattedLog);

        // Obtenir le PowerManager pour garder le téléphone réveillé
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = null;
        if (pm != null) {
            try {
                // The screen wake lock flags are tried first. If creating that lock throws, a
                // partial wake lock with the same tag is used instead.
                wl = pm.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE,
                        "GardeVex:CallExecutionWakeLock"
                );
            } catch (Exception e) {
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GardeVex:CallExecutionWakeLock");
            }
            if (wl != null) {
                // The timeout is the ring duration plus 10 s, e.g. 30 s of ringing holds the lock
                // for at most 40 s. This covers the delayed hang-up even if the release below
                // never runs.
                wl.acquire((ringDuration + 10) * 1000L); // Durée de sonnerie + marge de 10s
            }
        }

        // Lancer le webhook d'initialisation call_initiated
        if (!webhookUrl.isEmpty()) {
            try {
                JSONObject payload = new JSONObject();
                payload.put("event", "call_initiated");
                payload.put("trace_id", traceId);
                payload.put("device_role", "caller");
                payload.put("target_phone", targetPhone);
                payload.put("ring_duration_seconds", ringDuration);
                payload.put("timestamp", HAClient.getIsoTimestamp());

                HAClient.sendWebhook(webhookUrl, payload, new HAClient.Callback() {
                    @Override
                    public void onSuccess(int responseCode, String message) {
                        prefs.appendLog("[" + HAClient.getHumanTimestamp() + "] Webhook HA 'call_initiated' OK (" + message + ")");
                        broadcastUpdate(context);
                    }

                    @Override
                    public void onError(Exception e) {
                        prefs.appendLog("[" + HAClient.getHumanTimestamp() + "] Webhook HA 'call_initiated' Échec: " + e.getMessage());
                        broadcastUpdate(context);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Erreur création JSON webhook", e);
            }
        }

        // Lancer l'appel téléphonique via TelecomManager.placeCall()
        boolean callPlaced = false;
        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        // CALL_PHONE is checked again here, even though it was checked above, before placeCall is
        // used.
        if (tm != null && ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            try {
                Uri uri = Uri.parse("tel:" + Uri.encode(targetPhone));
                Bundle extras = new Bundle();
                // An exception here is only logged. callPlaced stays false, so ACTION_CALL is
                // tried next.
                tm.placeCall(uri, extras);
                callPlaced = true;
                prefs.appendLog("[" + HAClient.getHumanTimestamp() + "] Appel GSM placé (TelecomManager)... attente " + ringDuration + "s");
                broadcastUpdate(context);
            } catch (Exception e) {
                Log.w(TAG, "TelecomManager.placeCall échoué, repli sur Intent.ACTION_CALL: " + e.getMessage());
            }
        }

        if (!callPlaced) {
            try {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + Uri.encode(targetPhone)));
                // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(callIntent);
                prefs.appendLog("[" + HAClient.getHumanTimestamp() + "] Appel GSM placé (ACTION_CALL)... attente " + ringDuration + "s");
                broadcastUpdate(context);
            } catch (Exception e) {
                String errMsg = "[" + HAClient.getHumanTimestamp() + "] Échec lancement appel: " + e.getMessage();
                prefs.appendLog(errMsg);
                // If the fallback fails too, the wake lock is released here, because the delayed
                // hang-up task below is never scheduled.
                if (wl != null && wl.isHeld()) wl.release();
                if (callback != null) callback.onCompleted(false, errMsg);
                broadcastUpdate(context);
                return;
            }
        }

        // Préparer Handler pour couper l'appel automatiquement après ringDuration
        PowerManager.WakeLock finalWl = wl;
        // This runs on the main looper after ringDuration seconds. The wait counts from posting,
        // not from when the remote phone starts ringing.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Raccrocher l'appel
            boolean successfulHangup = hangUpCall(context);
            // endCall returns false when the permission is missing or the SDK is below P. The
            // webhook still reports this as hung_up=false.
            String hangupMsg = successfulHangup ? "Appel raccroché avec succès" : "Tentative raccrochage exécutée";
            prefs.appendLog("[" + HAClient.getHumanTimestamp() + "] " + hangupMsg);
            
            // Lancer le webhook de fin call_completed
            if (!webhookUrl.isEmpty()) {
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("event", "call_completed");
                    payload.put("trace_id", traceId);
                    payload.put("device_role", "caller");
                    payload.put("target_phone", targetPhone);
                    // duration_seconds is the configured ring time, not a measured call length.
                    payload.put("duration_seconds", ringDuration);
                    payload.put("hung_up", successfulHangup);
                    payload.put("timestamp", HAClient.getIsoTimestamp());

                    HAClient.sendWebhook(webhookUrl, payload, new HAClient.Callback() {
                        @Override
                        public void onSuccess(int responseCode, String message) {
                            prefs.appendLog("[" + HAClient.getHumanTimestamp() + "] Webhook HA 'call_completed' OK (" + message + ")");
                            broadcastUpdate(context);
                        }

                        @Override
                        public void onError(Exception e) {
                            prefs.appendLog("[" + HAClient.getHumanTimestamp() + "] Webhook HA 'call_completed' Échec: " + e.getMessage());
                            broadcastUpdate(context);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Erreur JSON webhook fin", e);
                }
            }

            // Libérer WakeLock
            if (finalWl != null && finalWl.isHeld()) {
                try {
                    finalWl.release();
                } catch (Exception ignored) {}
            }

            if (callback != null) {
                // The test is reported as successful even when the hang-up failed, because only
                // launching the call decides success.
                callback.onCompleted(true, "Test terminé avec Trace ID: " + traceId);
            }
            broadcastUpdate(context);
        }, ringDuration * 1000L);
    }

    /**
     * Only ends a call on Android P and later with ANSWER_PHONE_CALLS granted. Every other case
     * returns false.
     */
    private static boolean hangUpCall(Context context) {
        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (tm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                try {
                    return tm.endCall();
                } catch (Exception e) {
                    Log.e(TAG, "Erreur TelecomManager.endCall()", e);
                    return false;
                }
            } else {
                Log.w(TAG, "Permission ANSWER_PHONE_CALLS manquante pour endCall()");
            }
        }
        return false;
    }

    private static void broadcastUpdate(Context context) {
        Intent intent = new Intent(ACTION_CALL_STATUS_UPDATED);
        // Setting the package limits delivery of the broadcast to receivers in this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
