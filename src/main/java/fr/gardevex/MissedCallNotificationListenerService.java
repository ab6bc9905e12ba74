/*
 * Hides missed-call notifications from test calls on a device whose stored role is "receiver" with
 * the dismiss option on. Every posted notification goes through checkAndCancelIfMatch, and so does
 * every active one when the listener connects or requestClean is called. That check skips ongoing
 * and call-category entries and needs a missed-call category or keyword, then matchesTarget
 * decides whether the configured contact name or number appears in the notification. A static
 * sInstance lets other components ask for a cleanup without binding, and only the instance that
 * set it clears it. Each cancellation is logged to AppPreferences and announced to the UI by a
 * broadcast scoped to this package.
 */
package fr.gardevex;

import android.Manifest;
import android.app.Notification;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class MissedCallNotificationListenerService extends NotificationListenerService {
    private static final String TAG = "GardeVexNotifListener";
    /**
     * Set in both onCreate and onListenerConnected; while it is null, requestClean does nothing.
     */
    private static MissedCallNotificationListenerService sInstance = null;
    
    /**
     * Written by notifyTestCallEnded; volatile so that writes from the calling thread are visible
     * to other threads.
     */
    private static volatile long sLastTestCallEndedAt = 0;
    private static volatile String sLastTestCallNumber = "";

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        Log.d(TAG, "MissedCallNotificationListenerService créé");
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        sInstance = this;
        Log.d(TAG, "NotificationListener connecté avec succès au système");
        
        AppPreferences prefs = new AppPreferences(this);
        prefs.appendLog("[" + HAClient.getHumanTimestamp() + "] 🟢 Service de masquage des notifications connecté au système.");
        notifyUi();
        
        // Notifications already showing before the connection never reach onNotificationPosted, so
        // the active ones are scanned once here.
        cleanExistingMissedCalls();
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        Log.d(TAG, "NotificationListener déconnecté du système");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaves the reference alone if a newer instance has already replaced it.
        if (sInstance == this) {
            sInstance = null;
        }
    }

    /**
     * Mémorise la fin d'un appel de test et relance le nettoyage des notifications actives.
     */
    public static void notifyTestCallEnded(String number) {
        sLastTestCallEndedAt = System.currentTimeMillis();
        sLastTestCallNumber = number != null ? number : "";
        requestClean();
    }

    public static void requestClean() {
        // Runs synchronously on the caller's thread.
        if (sInstance != null) {
            sInstance.cleanExistingMissedCalls();
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null) return;
        checkAndCancelIfMatch(sbn);
    }

    public void cleanExistingMissedCalls() {
        try {
            // The catch stops any failure while querying or cancelling from reaching callers such
            // as requestClean.
            StatusBarNotification[] active = getActiveNotifications();
            if (active != null) {
                for (StatusBarNotification sbn : active) {
                    checkAndCancelIfMatch(sbn);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Erreur cleanExistingMissedCalls", e);
        }
    }

    private void checkAndCancelIfMatch(StatusBarNotification sbn) {
        if (sbn == null) return;
        Notification notification = sbn.getNotification();
        if (notification == null) return;

        // Ongoing notifications are never cancelled here; both the record's ongoing state and the
        // raw flag bit are checked.
        if (sbn.isOngoing() || (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0) return;

        // Catégorie "call" : notification d'appel en cours ou entrant, à préserver
        if (Notification.CATEGORY_CALL.equals(notification.category)) return;

        // Chercher dans les préférences si l'option "Masquer les notifications" est activée
        AppPreferences prefs = new AppPreferences(this);
        // Preferences are read for each notification, so a change of role or option applies to the
        // next one without restarting the listener.
        if (!"receiver".equals(prefs.getDeviceRole())) return;
        if (!prefs.isDismissNotificationsEnabled()) return;

        String targetNumber  = prefs.getPhoneNumber();
        String configuredContactName = prefs.getSenderContactName();

        // With neither a number nor a contact name configured nothing can match, so the
        // notification is left as it is.
        if (targetNumber.isEmpty() && configuredContactName.isEmpty()) return;

        Bundle extras = notification.extras;
        String title      = "";
        String text       = "";
        String subText    = "";
        String bigText = "";

        if (extras != null) {
            CharSequence csTitle = extras.getCharSequence(Notification.EXTRA_TITLE);
            if (csTitle != null) title = csTitle.toString();

            CharSequence csText = extras.getCharSequence(Notification.EXTRA_TEXT);
            if (csText != null) text = csText.toString();

            CharSequence csSubText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
            if (csSubText != null) subText = csSubText.toString();

            CharSequence csBigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            if (csBigText != null) bigText = csBigText.toString();
        }

        // The four fields are joined with spaces and lowercased so the keyword test ignores case;
        // missing extras count as empty strings.
        String combined = (title + " " + text + " " + subText + " " + bigText).toLowerCase();

        // On cherche des mots clés manqués ou la catégorie CATEGORY_MISSED_CALL si elle existe
        boolean isMissedCategory = Notification.CATEGORY_MISSED_CALL.equals(notification.category);
        // The keywords are partial stems: "manqu" matches both "manqué" and "manquée", so a title
        // such as "Appel manqué" passes without the missed-call category.
        boolean hasMissedKeywords = combined.contains("manqu") || combined.contains("absence") || combined.contains("missed") || combined.contains("sans réponse");

        if (!isMissedCategory && !hasMissedKeywords) {
            return;
        }

        boolean contentMatched = matchesTarget(targetNumber, configuredContactName, title, text, subText, bigText, notification);

        if (contentMatched) {
            Log.d(TAG, "Notification d'appel manqué du test détectée. Annulation: " + sbn.getKey());
            try {
                // Approche 1: Annulation via clé
                cancelNotification(sbn.getKey());
                
                // Approche 2: Annulation à l'ancienne via paquet/tag/id (si supporté par OEM)
                try {
                    cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
                } catch (Exception ignored) {}
                
                // The log shows the configured contact name when there is one, otherwise the
                // number, whichever of the two produced the match.
                String matchedLabel = !configuredContactName.isEmpty() ? configuredContactName : targetNumber;
                prefs.appendLog("[" + HAClient.getHumanTimestamp() + "] 🔕 Notification d'appel manqué du test masquée (" + matchedLabel + ")");
                notifyUi();
            } catch (Exception e) {
                Log.e(TAG, "Erreur cancelNotification", e);
            }
        }
    }

    /**
     * Tries each strategy in order and returns true on the first hit: the configured contact name,
     * the digit suffix of the number, CallStateReceiver's matcher on title and text, the
     * address-book name for the number, then tel: URIs in the people extras. A trimmed name
     * shorter than two characters is ignored, and a number with fewer than six digits returns
     * false before any number check.
     */
    private boolean matchesTarget(String targetNumber, String contactName, String title, String text, String subText, String bigText, Notification notification) {
        String combined = title + " " + text + " " + subText + " " + bigText;

        // 1. Correspondance directe avec le nom de contact
        if (contactName != null && contactName.trim().length() >= 2) {
            // Lowercased on both sides, so "Maison" in the settings matches "MAISON" in the
            // notification.
            String lowerContact = contactName.trim().toLowerCase();
            if (title.toLowerCase().contains(lowerContact) || text.toLowerCase().contains(lowerContact) || combined.toLowerCase().contains(lowerContact)) {
                return true;
            }
        }

        // 2. Correspondance par numéro de téléphone
        if (targetNumber != null && !targetNumber.trim().isEmpty()) {
            // Every non-digit is stripped, so "+44 123-456-789" becomes "44123456789".
            String cleanTarget = targetNumber.replaceAll("[^0-9]", "");
            if (cleanTarget.length() < 6) return false;

            // For that 11-digit target only "123456789" is kept, which is also contained in the
            // national form "0123456789"; targets of 6 to 8 digits are used whole.
            String targetLast9 = cleanTarget.length() >= 9 ? cleanTarget.substring(cleanTarget.length() - 9) : cleanTarget;

            // A. Recherche du numéro nettoyé dans tout le texte
            String cleanCombined = combined.replaceAll("[^0-9]", "");
            if (cleanCombined.contains(targetLast9)) return true;

            // B. Appel à CallStateReceiver pour tenter un match sur les textes normaux
            if (CallStateReceiver.isNumberMatching(title, targetNumber) || CallStateReceiver.isNumberMatching(text, targetNumber)) {
                return true;
            }

            // C. Lookup de nom de contact dans le répertoire pour ce numéro
            String bookContact = getContactName(this, targetNumber);
            // getContactName returns null without READ_CONTACTS or when no contact matches, and
            // this step is then skipped.
            if (bookContact != null && bookContact.trim().length() >= 2) {
                String lowerBook = bookContact.trim().toLowerCase();
                if (title.toLowerCase().contains(lowerBook) || text.toLowerCase().contains(lowerBook)) return true;
            }

            // D. Inspection des extras persons
            if (notification.extras != null) {
                // Tentative via tableau d'URI tel:
                String[] people = notification.extras.getStringArray("android.people");
                // The legacy "android.people" key holds the URI strings; the Person list attempt
                // below reads "android.people.list".
                if (people != null) {
                    for (String personUri : people) {
                        if (personUri != null && personUri.startsWith("tel:")) {
                            // substring(4) removes the "tel:" prefix before the digits are
                            // extracted.
                            String num = personUri.substring(4).replaceAll("[^0-9]", "");
                            if (num.contains(targetLast9)) return true;
                        }
                    }
                }

                // Tentative via ArrayList de Person (Android 9+)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // A type mismatch or an unparcelling error is swallowed, so matching falls
                    // through to false.
                    try {
                        ArrayList<Person> personList = notification.extras.getParcelableArrayList("android.people.list");
                        if (personList != null) {
                            for (Person p : personList) {
                                if (p != null && p.getUri() != null && p.getUri().startsWith("tel:")) {
                                    String num = p.getUri().substring(4).replaceAll("[^0-9]", "");
                                    if (num.contains(targetLast9)) return true;
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                }
            }
        }

        return false;
    }

    /**
     * Returns the display name of the first contact that matches the number, or null when the
     * permission is missing, no row is found or the query fails.
     */
    public static String getContactName(Context context, String phoneNumber) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            // The number is URI-encoded because it is appended to the lookup URI as a path
            // segment.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    private void notifyUi() {
        Intent intent = new Intent("fr.gardevex.CALL_STATUS_UPDATED");
        // setPackage restricts delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
