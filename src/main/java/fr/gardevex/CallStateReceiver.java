package fr.gardevex;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import org.json.JSONObject;

/**
 * Receiver-side handling. It detects the expected ping call while it is ringing, reports it to the
 * webhook, and removes it from the call log once the line goes idle.
 */
public class CallStateReceiver extends BroadcastReceiver {
    private static final String TAG = "CallStateReceiver";
    /**
     * These static fields live only as long as the process. If the process is killed between
     * RINGING and IDLE, the pending cleanup is lost.
     */
    private static long lastRingTimestamp = 0;
    private static String pendingCleanupNumber = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }

        AppPreferences prefs = new AppPreferences(context);
        
        // Vérifier si nous sommes en mode récepteur
        if (!"receiver".equals(prefs.getDeviceRole())) {
            return;
        }

        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            // Anti-doublon de 5 secondes pour prévenir les répétitions de diffusion d'état
            long now = System.currentTimeMillis();
            // RINGING broadcasts that arrive within 5 s of the last accepted one are dropped,
            // because the same ring can be delivered more than once. Only a matching ring is
            // accepted, so a copy without the number does not hide the copy that carries it.
            if (now - lastRingTimestamp < 5000) {
                return;
            }

            // The incoming number can be null, for example when call log permission is missing. If
            // an expected number is set, a null number never matches it.
            String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            String expectedNumber = prefs.getPhoneNumber();
            
            Log.d(TAG, "Appel entrant: " + incomingNumber + " (Attendu: " + expectedNumber + ")");

            // Validation du numéro (on compare les 9 derniers chiffres si numéro expéditeur configuré)
            boolean isPingMatch = true;
            if (!expectedNumber.isEmpty()) {
                isPingMatch = isNumberMatching(incomingNumber, expectedNumber);
            }

            if (isPingMatch) {
                lastRingTimestamp = now;
                // Sauvegarder ce numéro pour le nettoyage du journal d'appels dès que l'appel se termine
                // (sans numéro attendu, tout appel est signalé mais aucun n'est effacé du journal)
                pendingCleanupNumber = expectedNumber.isEmpty() ? null : expectedNumber;

                // 1. Vérifier si l'utilisateur est ACTUELLEMENT en ligne/en communication (ex: appel hôpital)
                boolean currentlyInCall = isUserInCall(context);

                if (currentlyInCall) {
                    Log.i(TAG, "L'utilisateur est déjà en communication ! Ne pas toucher à l'appel.");
                    String logMsg = "[" + HAClient.getHumanTimestamp() + "] Ping GSM reçu pendant communication active (Hôpital/tiers). Ligne confirmée fonctionnelle !";
                    prefs.appendLog(logMsg);
                    sendReceiverWebhook(context, prefs, incomingNumber, "already_in_call_line_active");
                    notifyUi(context);
                } else {
                    String logMsg = "[" + HAClient.getHumanTimestamp() + "] Ping GSM reçu avec succès de " + (incomingNumber != null ? incomingNumber : "Tél 2");
                    prefs.appendLog(logMsg);

                    // 2. Envoyer le webhook pour l'appel entrant confirmé (call_detected / ringing_confirmed)
                    sendReceiverWebhook(context, prefs, incomingNumber, "ringing_confirmed");
                    notifyUi(context);
                }
            } else {
                Log.d(TAG, "Appel provenant d'un tiers (ex: hôpital), ignoré par GardeVex.");
            }

        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            // Nettoyer le journal d'appels si un appel en absence de GardeVex a été déclenché
            if (pendingCleanupNumber != null) {
                // The pending number is copied and cleared before the delayed tasks are posted, so
                // a later IDLE does not schedule the same cleanup again.
                String firstPingCleanedNum = pendingCleanupNumber;
                pendingCleanupNumber = null;
                MissedCallNotificationListenerService.notifyTestCallEnded(firstPingCleanedNum);

                // Lancer deux tentatives de nettoyage (à 1.5s et 3.5s) pour couvrir les délais système de Android
                Handler handler = new Handler(Looper.getMainLooper());
                // The call log entry may be written after IDLE, so deletion is retried at 1.5 s
                // and 3.5 s. Running both is harmless because the second pass finds nothing left
                // to match.
                handler.postDelayed(() -> cleanCallLog(context, firstPingCleanedNum), 1500);
                handler.postDelayed(() -> cleanCallLog(context, firstPingCleanedNum), 3500);
            }
        }
    }

    /**
     * Vérifie si l'utilisateur est actuellement en communication active.
     */
    private static boolean isUserInCall(Context context) {
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                int mode = am.getMode();
                // The audio mode check needs no permission. tm.isInCall is consulted only when
                // READ_PHONE_STATE is granted, and the method returns false on any failure.
                if (mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION) {
                    return true;
                }
            }
            
            TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (tm != null && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                return tm.isInCall();
            }
        } catch (Exception e) {
            Log.e(TAG, "Erreur vérification appel en cours", e);
        }
        return false;
    }

    /**
     * Envoie l'événement réceptionnel au webhook Home Assistant.
     */
    private static void sendReceiverWebhook(Context context, AppPreferences prefs, String incomingNumber, String status) {
        String webhookUrl = prefs.getWebhookUrl();
        if (webhookUrl.isEmpty()) return;
        try {
            JSONObject payload = new JSONObject();
            payload.put("event", "call_detected");
            payload.put("device_role", "receiver");
            // If the incoming number is unknown, the configured number is reported in its place.
            payload.put("caller_phone", incomingNumber != null ? incomingNumber : prefs.getPhoneNumber());
            payload.put("status", status);
            payload.put("timestamp", HAClient.getIsoTimestamp());

            HAClient.sendWebhook(webhookUrl, payload, new HAClient.Callback() {
                @Override
                public void onSuccess(int responseCode, String message) {
                    prefs.appendLog("[" + HAClient.getHumanTimestamp() + "] Webhook HA 'call_detected' OK (" + message + ")");
                    notifyUi(context);
                }

                @Override
                public void onError(Exception e) {
                    prefs.appendLog("[" + HAClient.getHumanTimestamp() + "] Webhook HA 'call_detected' Échec: " + e.getMessage());
                    notifyUi(context);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Erreur JSON webhook récepteur", e);
        }
    }

    /**
     * Supprime silencieusement les appels manqués correspondant au numéro récemment reçu.
     */
    private static void cleanCallLog(Context context, String targetNum) {
        // Requiert la permission WRITE_CALL_LOG
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Permission WRITE_CALL_LOG non accordée, impossible de supprimer l'appel en absence");
            return;
        }

        try {
            ContentResolver resolver = context.getContentResolver();
            Uri callLogUri = CallLog.Calls.CONTENT_URI;
            
            // Only entries from the last 45 s are scanned, which limits deletion to entries around
            // the recent ping. Any matching entry in that window is deleted, not only missed
            // calls.
            long efficientLimit = System.currentTimeMillis() - 45000; // Dernières 45 secondes suffiront amplement
            String selection = CallLog.Calls.DATE + " >= ?";
            String[] selectionArgs = new String[]{ String.valueOf(efficientLimit) };
            
            Cursor cursor = resolver.query(callLogUri, new String[]{ CallLog.Calls._ID, CallLog.Calls.NUMBER }, selection, selectionArgs, null);
            
            int deletedCount = 0;
            if (cursor != null) {
                try {
                    int idIndex = cursor.getColumnIndex(CallLog.Calls._ID);
                    int numIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);
                    
                    while (cursor.moveToNext()) {
                        long callId = cursor.getLong(idIndex);
                        String recordedNum = cursor.getString(numIndex);
                        
                        // Entries with a null number are skipped. Matching uses the same
                        // last-9-digit rule as the ring check.
                        if (recordedNum != null && isNumberMatching(recordedNum, targetNum)) {
                            // Supprimer cette entrée précise
                            resolver.delete(callLogUri, CallLog.Calls._ID + " = ?", new String[]{ String.valueOf(callId) });
                            deletedCount++;
                        }
                    }
                    
                    if (deletedCount > 0) {
                        AppPreferences prefs = new AppPreferences(context);
                        prefs.appendLog("[" + HAClient.getHumanTimestamp() + "] Nettoyage journal: Appel en absence retiré avec succès.");
                        Log.i(TAG, "Appel(s) en absence supprimé(s) du journal: " + deletedCount);
                        notifyUi(context);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Erreur lors du nettoyage du journal d'appels", e);
        }
    }

    /**
     * Vérifie la concordance de deux numéros en ne comparant que les 9 derniers chiffres.
     */
    public static boolean isNumberMatching(String num1, String num2) {
        if (num1 == null || num2 == null) return false;
        
        // Supprimer tout ce qui n'est pas numérique (espaces, plus, tirets, parenthèses)
        String cleanNum1 = num1.replaceAll("[^0-9]", "");
        String cleanNum2 = num2.replaceAll("[^0-9]", "");
        
        // Numbers with fewer than 9 digits must match exactly. For example, 0612345678 and
        // +33612345678 share the last nine digits 612345678 and so match.
        if (cleanNum1.length() < 9 || cleanNum2.length() < 9) {
            // Two numbers with no digits at all both reduce to an empty string and compare equal
            // here.
            return cleanNum1.equals(cleanNum2);
        }
        
        String last9_1 = cleanNum1.substring(cleanNum1.length() - 9);
        String last9_2 = cleanNum2.substring(cleanNum2.length() - 9);
        
        return last9_1.equals(last9_2);
    }

    private static void notifyUi(Context context) {
        Intent intent = new Intent(CallExecutor.ACTION_CALL_STATUS_UPDATED);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
