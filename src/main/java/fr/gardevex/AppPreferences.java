package fr.gardevex;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * Utilitaire pour stocker et récupérer les préférences de l'application GardeVex.
 */
public class AppPreferences {
    private static final String PREF_NAME = "gardevex_prefs";
    
    public static final String KEY_PHONE_NUMBER = "phone_number";
    public static final String KEY_WEBHOOK_URL = "webhook_url";
    public static final String KEY_SERVICE_ACTIVE = "service_active";
    public static final String KEY_LAST_TRACE_ID = "last_trace_id";
    public static final String KEY_LOGS = "app_logs";
    public static final String KEY_RING_DURATION = "ring_duration";
    public static final String KEY_DISMISS_NOTIFICATIONS = "dismiss_notifications";
    public static final String KEY_DEVICE_ROLE = "device_role";
    public static final String KEY_EMISSION_ENABLED = "emission_enabled";
    public static final String KEY_SENDER_CONTACT_NAME = "sender_contact_name";
    public static final String KEY_SCHEDULE_ENABLED = "schedule_enabled";
    public static final String KEY_SCHEDULE_START = "schedule_start";
    public static final String KEY_SCHEDULE_END = "schedule_end";

    public static final String ROLE_CALLER = "caller";
    public static final String ROLE_RECEIVER = "receiver";
    
    public static final String KEY_INTERVAL_MINUTES = "interval_minutes";
    
    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        // Using the application context keeps this object from holding on to an Activity.
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getPhoneNumber() {
        return prefs.getString(KEY_PHONE_NUMBER, "");
    }

    public void setPhoneNumber(String number) {
        prefs.edit().putString(KEY_PHONE_NUMBER, number != null ? number.trim() : "").apply();
    }

    public String getWebhookUrl() {
        return prefs.getString(KEY_WEBHOOK_URL, "");
    }

    public void setWebhookUrl(String url) {
        prefs.edit().putString(KEY_WEBHOOK_URL, url != null ? url.trim() : "").apply();
    }

    public int getIntervalMinutes() {
        return prefs.getInt(KEY_INTERVAL_MINUTES, 30);
    }

    public void setIntervalMinutes(int minutes) {
        // Values below 1 are stored as 1, so zero or negative intervals are never saved.
        prefs.edit().putInt(KEY_INTERVAL_MINUTES, Math.max(1, minutes)).apply();
    }

    public int getRingDurationSeconds() {
        return prefs.getInt(KEY_RING_DURATION, 10);
    }

    public void setRingDurationSeconds(int seconds) {
        // Sécurité bloquante (minimum 3 secondes)
        prefs.edit().putInt(KEY_RING_DURATION, Math.max(3, seconds)).apply();
    }

    public boolean isServiceActive() {
        return prefs.getBoolean(KEY_SERVICE_ACTIVE, false);
    }

    public void setServiceActive(boolean active) {
        prefs.edit().putBoolean(KEY_SERVICE_ACTIVE, active).apply();
    }

    public String getDeviceRole() {
        // Storing a null role removes the key, so reads fall back to the caller role.
        return prefs.getString(KEY_DEVICE_ROLE, ROLE_CALLER);
    }

    public void setDeviceRole(String role) {
        prefs.edit().putString(KEY_DEVICE_ROLE, role).apply();
    }

    public boolean isEmissionEnabled() {
        // The receiver role always reports emission as disabled, whatever value is stored.
        if (ROLE_RECEIVER.equals(getDeviceRole())) {
            return false; // Le récepteur désactive automatiquement l'émission logicielle
        }
        return prefs.getBoolean(KEY_EMISSION_ENABLED, true);
    }

    public void setEmissionEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_EMISSION_ENABLED, enabled).apply();
    }

    public String getLastTraceId() {
        // "Aucun" is returned until a trace id has been stored.
        return prefs.getString(KEY_LAST_TRACE_ID, "Aucun");
    }

    public void setLastTraceId(String traceId) {
        prefs.edit().putString(KEY_LAST_TRACE_ID, traceId).apply();
    }

    public String getLogs() {
        return prefs.getString(KEY_LOGS, "");
    }

    /**
     * The lock is per instance. Callers that each create their own AppPreferences are not
     * serialized against each other, so concurrent appends can lose entries.
     */
    public synchronized void appendLog(String logEntry) {
        String currentLogs = getLogs();
        // Garder uniquement les 5000 premiers caractères (entrées les plus récentes) pour éviter de surcharger l'espace de stockage / mémoire
        String newLogs = logEntry + "\n" + currentLogs;
        // Entries are prepended, so truncation drops the oldest text, possibly mid-entry. With
        // 4950 existing characters, a 100-character entry plus the newline gives 5051, and the
        // oldest 51 characters are cut.
        if (newLogs.length() > 5000) {
            newLogs = newLogs.substring(0, 5000);
        }
        prefs.edit().putString(KEY_LOGS, newLogs).apply();
    }

    public boolean isDismissNotificationsEnabled() {
        return prefs.getBoolean(KEY_DISMISS_NOTIFICATIONS, true); // Activé par défaut
    }

    public void setDismissNotificationsEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_DISMISS_NOTIFICATIONS, enabled).apply();
    }

    public String getSenderContactName() {
        return prefs.getString(KEY_SENDER_CONTACT_NAME, "");
    }

    public void setSenderContactName(String name) {
        prefs.edit().putString(KEY_SENDER_CONTACT_NAME, name != null ? name.trim() : "").apply();
    }

    // --- GESTION DE LA PLAGE HORAIRE (FENÊTRE DE LIVRAISON) ---
    public boolean isScheduleEnabled() {
        return prefs.getBoolean(KEY_SCHEDULE_ENABLED, false); // Désactivé par défaut
    }

    public void setScheduleEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_SCHEDULE_ENABLED, enabled).apply();
    }

    public String getScheduleStart() {
        return prefs.getString(KEY_SCHEDULE_START, "08:00");
    }

    public void setScheduleStart(String start) {
        prefs.edit().putString(KEY_SCHEDULE_START, start != null ? start.trim() : "08:00").apply();
    }

    public String getScheduleEnd() {
        return prefs.getString(KEY_SCHEDULE_END, "22:00");
    }

    public void setScheduleEnd(String end) {
        prefs.edit().putString(KEY_SCHEDULE_END, end != null ? end.trim() : "22:00").apply();
    }

    /**
     * Vérifie si l'heure actuelle se situe dans la plage horaire autorisée.
     * @return true si l'on a le droit d'appeler maintenant, false sinon.
     */
    public boolean isCurrentTimeInSchedule() {
        if (!isScheduleEnabled()) {
            return true; // Si la plage horaire est désactivée, on peut appeler 24h/24.
        }

        try {
            Calendar calendar = Calendar.getInstance();
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
            int currentMinute = calendar.get(Calendar.MINUTE);
            int currentTotalMinutes = currentHour * 60 + currentMinute;

            String startStr = getScheduleStart();
            String[] startParts = startStr.split(":");
            int startTotalMinutes = Integer.parseInt(startParts[0].trim()) * 60 + Integer.parseInt(startParts[1].trim());

            String endStr = getScheduleEnd();
            String[] endParts = endStr.split(":");
            int endTotalMinutes = Integer.parseInt(endParts[0].trim()) * 60 + Integer.parseInt(endParts[1].trim());

            // The end is exclusive. With 08:00 to 22:00, 21:59 (1319) is allowed and 22:00 (1320)
            // is not. An equal start and end falls in this branch and gives an empty window, so
            // calls are never allowed.
            if (startTotalMinutes <= endTotalMinutes) {
                // Fenêtre simple (ex: 08:00 à 22:00)
                return currentTotalMinutes >= startTotalMinutes && currentTotalMinutes < endTotalMinutes;
            } else {
                // Fenêtre de nuit (ex: 22:00 à 08:00)
                return currentTotalMinutes >= startTotalMinutes || currentTotalMinutes < endTotalMinutes;
            }
        } catch (Exception e) {
            // En cas d'erreur de format de chaîne, on autorise par défaut l'appel pour ne pas rester bloqué en silence.
            return true;
        }
    }

    public void clearLogs() {
        prefs.edit().putString(KEY_LOGS, "").apply();
    }
}
