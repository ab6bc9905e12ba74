package fr.gardevex;

import static fr.gardevex.TestSupport.app;
import static fr.gardevex.TestSupport.click;
import static fr.gardevex.TestSupport.launch;
import static fr.gardevex.TestSupport.prefs;
import static fr.gardevex.TestSupport.text;
import static fr.gardevex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The caller's monitoring, its periodic call and the test call. */
@RunWith(RobolectricTestRunner.class)
public class CallerTest {

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static ShadowTelecomManager telecom() {
        return shadowOf((TelecomManager) app().getSystemService(Context.TELECOM_SERVICE));
    }

    @Test
    public void monitoringStartsArmsTheAlarmAndStops() {
        prefs().setPhoneNumber("0612345678");
        prefs().setIntervalMinutes(15);
        MainActivity activity = launch();

        click(activity, R.id.btnToggleService);
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(CallerService.ACTION_START, start.getAction());
        long now = System.currentTimeMillis();
        CallerService service = Robolectric.buildService(CallerService.class, start).create().startCommand(0, 1).get();

        assertTrue(prefs().isServiceActive());
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(now + 15 * 60_000L, alarm.getTriggerAtMs(), 1000);
        assertTrue(alarm.isAllowWhileIdle());
        Notification shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1001);
        assertEquals("Prochain appel à " + new SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                .format(new Date(alarm.getTriggerAtMs())), shown.extras.getString(Notification.EXTRA_TEXT));

        click(activity, R.id.btnToggleService);
        Intent stop = shadowOf(activity).getNextStartedService();
        assertEquals(CallerService.ACTION_STOP, stop.getAction());
        prefs().setServiceActive(true);
        service.onStartCommand(stop, 0, 2);
        assertNull(alarms().peekNextScheduledAlarm());
        assertFalse(prefs().isServiceActive());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void monitoringNeedsANumberAndEmission() {
        MainActivity activity = launch();
        click(activity, R.id.btnToggleService);
        assertEquals("Veuillez entrer le numéro cible", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.etPhoneNumber)).setText("0612345678");
        click(activity, R.id.switchEmissionEnabled);
        click(activity, R.id.btnToggleService);
        assertEquals("Activez l'autorisation d'émission d'appels ci-dessus pour démarrer la surveillance",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedService());
        assertFalse(prefs().isServiceActive());
    }

    @Test
    public void alarmInsideTheWindowCallsThenArmsTheNext() {
        launch();
        prefs().setPhoneNumber("0612345678");
        prefs().setServiceActive(true);
        CallerService.scheduleNextAlarm(app());

        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("tel:0612345678", telecom().getOnlyOutgoingCall().address.toString());
        assertNull(alarms().peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper(prefs().getRingDurationSeconds(), TimeUnit.SECONDS);
        assertTrue(alarms().peekNextScheduledAlarm() != null);
        assertTrue(prefs().getLogs().contains("raccroch"));
    }

    @Test
    public void alarmOutsideTheWindowOnlyLogsAndRearms() {
        launch();
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        prefs().setPhoneNumber("0612345678");
        prefs().setScheduleEnabled(true);
        prefs().setScheduleStart(String.format(Locale.ROOT, "%02d:00", (hour + 2) % 24));
        prefs().setScheduleEnd(String.format(Locale.ROOT, "%02d:00", (hour + 3) % 24));
        prefs().setServiceActive(true);
        CallerService.scheduleNextAlarm(app());

        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs().getLogs().contains("En dehors de la plage horaire"));
        assertTrue(telecom().getAllOutgoingCalls().isEmpty());
        assertTrue(alarms().peekNextScheduledAlarm() != null);
    }

    @Test
    public void testCallReportsBothEndsToTheWebhook() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            prefs().setPhoneNumber("+33 6 12 34 56 78");
            prefs().setWebhookUrl(server.url("/api/webhook/gardevex"));
            prefs().setRingDurationSeconds(5);
            MainActivity activity = launch();

            click(activity, R.id.btnTestCall);

            String traceId = prefs().getLastTraceId();
            assertTrue(traceId.startsWith("trk_"));
            assertEquals(traceId, text(activity, R.id.tvLastTraceId));
            assertEquals("tel:%2B33%206%2012%2034%2056%2078", telecom().getOnlyOutgoingCall().address.toString());
            assertFalse(activity.findViewById(R.id.btnTestCall).isEnabled());
            waitFor(() -> server.received("call_initiated"));

            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            waitFor(() -> server.received("call_completed"));
            JSONObject completed = new JSONObject(server.bodies.get(1));
            assertEquals(traceId, completed.getString("trace_id"));
            assertEquals(5, completed.getInt("duration_seconds"));
            assertTrue(activity.findViewById(R.id.btnTestCall).isEnabled());
            assertEquals("Test terminé !", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void testCallWithEmissionOffPlacesNoCall() {
        prefs().setPhoneNumber("0612345678");
        MainActivity activity = launch();
        click(activity, R.id.switchEmissionEnabled);

        click(activity, R.id.btnTestCall);

        assertEquals("Émission d'appels désactivée : activez-la ci-dessus pour lancer un appel",
                ShadowToast.getTextOfLatestToast());
        assertTrue(telecom().getAllOutgoingCalls().isEmpty());
        assertEquals("Aucun", prefs().getLastTraceId());
    }
}
