package fr.gardevex;

import static fr.gardevex.TestSupport.app;
import static fr.gardevex.TestSupport.click;
import static fr.gardevex.TestSupport.launch;
import static fr.gardevex.TestSupport.prefs;
import static fr.gardevex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The receiver's listening, ping detection and missed-call cleanup. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

    /** The system's call log, as the receiver reads and deletes it. */
    public static class CallLogProvider extends ContentProvider {
        final Map<Long, String> calls = new LinkedHashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER});
            calls.forEach((id, number) -> cursor.addRow(new Object[]{id, number}));
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return calls.remove(Long.parseLong(args[0])) != null ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void forgetEarlierRings() throws Exception {
        // The 5-second anti-duplicate window is process-wide and would swallow the next test's ring.
        Field lastRing = CallStateReceiver.class.getDeclaredField("lastRingTimestamp");
        lastRing.setAccessible(true);
        lastRing.setLong(null, 0);
    }

    private static void phoneState(String state, String number) {
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ServiceController<ReceiverService> startReceiver() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
        prefs().setDeviceRole(AppPreferences.ROLE_RECEIVER);
        prefs().setPhoneNumber("0612345678");
        return Robolectric.buildService(ReceiverService.class,
                new Intent("fr.gardevex.START_RECEIVER_SERVICE")).create().startCommand(0, 1);
    }

    private static Notification missedCall(String title, String text) {
        return new Notification.Builder(app(), "missed")
                .setContentTitle(title).setContentText(text).setCategory(Notification.CATEGORY_MISSED_CALL).build();
    }

    @Test
    public void listeningStartsFromTheScreenHandlesCallsAndStops() throws Exception {
        prefs().setPhoneNumber("0612345678");
        MainActivity activity = launch();
        click(activity, R.id.radioReceiver);
        click(activity, R.id.btnToggleService);
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals("fr.gardevex.START_RECEIVER_SERVICE", start.getAction());
        ServiceController<ReceiverService> service =
                Robolectric.buildService(ReceiverService.class, start).create().startCommand(0, 1);

        assertTrue(prefs().isServiceActive());
        assertTrue(shadowOf(service.get()).getLastForegroundNotification() != null);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0612345678");
        assertTrue(prefs().getLogs().contains("Ping GSM reçu avec succès de 0612345678"));

        click(activity, R.id.btnToggleService);
        Intent stop = shadowOf(activity).getNextStartedService();
        prefs().setServiceActive(true);
        service.withIntent(stop).startCommand(0, 2);
        assertFalse(prefs().isServiceActive());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        forgetEarlierRings();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0612345678");
        assertEquals(1, prefs().getLogs().split("Ping GSM").length - 1);
    }

    @Test
    public void matchingPingIsReportedThenWipedFromTheCallLogAndNotifications() throws Exception {
        CallLogProvider callLog = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        callLog.calls.put(1L, "+33612345678");
        callLog.calls.put(2L, "0700000000");
        MissedCallNotificationListenerService listener =
                Robolectric.buildService(MissedCallNotificationListenerService.class).create().get();
        try (TestSupport.Server server = new TestSupport.Server()) {
            prefs().setWebhookUrl(server.url("/api/webhook/gardevex"));
            startReceiver();
            // Posted while the listener's option was off: only the end of the ping removes it.
            prefs().setDismissNotificationsEnabled(false);
            String key = shadowOf(listener).addActiveNotification("com.android.dialer", 7,
                    missedCall("Appel manqué", "+33 6 12 34 56 78"));
            prefs().setDismissNotificationsEnabled(true);

            phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+33 6 12 34 56 78");
            assertTrue(prefs().getLogs().contains("Ping GSM reçu avec succès de +33 6 12 34 56 78"));
            waitFor(() -> server.received("call_detected"));
            JSONObject payload = new JSONObject(server.bodies.get(0));
            assertEquals("ringing_confirmed", payload.getString("status"));
            assertEquals("+33 6 12 34 56 78", payload.getString("caller_phone"));

            forgetEarlierRings();
            phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0700000000");
            assertFalse(prefs().getLogs().contains("0700000000"));

            phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
            assertFalse(Arrays.stream(listener.getActiveNotifications()).anyMatch(n -> n.getKey().equals(key)));
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
            assertEquals(Arrays.asList(2L), Arrays.asList(callLog.calls.keySet().toArray()));
            assertTrue(prefs().getLogs().contains("Nettoyage journal: Appel en absence retiré avec succès."));
            assertEquals(1, server.bodies.size());
        }
    }

    @Test
    public void numberlessCopyOfTheRingDoesNotSwallowThePing() {
        startReceiver();

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0612345678");

        assertTrue(prefs().getLogs().contains("Ping GSM reçu avec succès de 0612345678"));
    }

    @Test
    public void withoutAnExpectedNumberRealCallsStayInTheCallLog() {
        CallLogProvider callLog = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        callLog.calls.put(1L, "0700000000");
        startReceiver();
        prefs().setPhoneNumber("");

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0700000000");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

        assertEquals(1, callLog.calls.size());
    }

    @Test
    public void ringWhileTheScreenIsOnIsLogged() {
        prefs().setDeviceRole(AppPreferences.ROLE_RECEIVER);
        prefs().setPhoneNumber("0612345678");
        launch();

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+33612345678");

        assertTrue(prefs().getLogs().contains("⚡ Appel détecté (Écran allumé) de +33612345678"));
    }

    @Test
    public void missedCallNotificationsNamingTheSenderAreHidden() {
        prefs().setDeviceRole(AppPreferences.ROLE_RECEIVER);
        prefs().setPhoneNumber("0612345678");
        prefs().setSenderContactName("Maison");
        MissedCallNotificationListenerService listener =
                Robolectric.buildService(MissedCallNotificationListenerService.class).create().get();
        String byName = shadowOf(listener).addActiveNotification("com.android.dialer", 1, missedCall("Maison", "Appel manqué"));
        String other = shadowOf(listener).addActiveNotification("com.android.dialer", 2, missedCall("Appel manqué", "07 00 00 00 00"));

        for (StatusBarNotification posted : listener.getActiveNotifications()) {
            listener.onNotificationPosted(posted);
        }

        StatusBarNotification[] left = listener.getActiveNotifications();
        assertEquals(1, left.length);
        assertEquals(other, left[0].getKey());
        assertFalse(byName.equals(other));
        assertTrue(prefs().getLogs().contains("🔕 Notification d'appel manqué du test masquée (Maison)"));
    }
}
