package fr.gardevex;

import static fr.gardevex.TestSupport.click;
import static fr.gardevex.TestSupport.launch;
import static fr.gardevex.TestSupport.prefs;
import static fr.gardevex.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The main screen as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void opensWithSavedSettingsUnderTheAppTheme() throws Exception {
        AppPreferences prefs = prefs();
        prefs.setPhoneNumber("0612345678");
        prefs.setWebhookUrl("http://127.0.0.1:8123/api/webhook/x");
        prefs.setIntervalMinutes(15);
        prefs.setLastTraceId("trk_1_ab");
        prefs.appendLog("[x] ligne");

        MainActivity activity = launch();

        assertEquals(R.style.Theme_AutoCaller, activity.getPackageManager()
                .getActivityInfo(new ComponentName(activity, MainActivity.class), 0).getThemeResource());
        assertEquals("v1.0.9", text(activity, R.id.tvVersionBadge));
        assertEquals("○ EN VEILLE", text(activity, R.id.tvServiceStatus));
        assertEquals("SONDE ÉMETTEUR", text(activity, R.id.tvActiveRolePill));
        assertEquals("0612345678", text(activity, R.id.etPhoneNumber));
        assertEquals("http://127.0.0.1:8123/api/webhook/x", text(activity, R.id.etWebhookUrl));
        assertEquals("15", text(activity, R.id.etInterval));
        assertEquals("trk_1_ab", text(activity, R.id.tvLastTraceId));
        assertEquals("[x] ligne\n", text(activity, R.id.tvLogs));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutScheduleHours).getVisibility());
    }

    @Test
    public void editsAreSavedTrimmedAndBadNumbersKeepTheStoredValue() {
        MainActivity activity = launch();

        ((EditText) activity.findViewById(R.id.etPhoneNumber)).setText("  0611223344 ");
        ((EditText) activity.findViewById(R.id.etInterval)).setText("45");
        ((EditText) activity.findViewById(R.id.etRingDuration)).setText("1");
        assertEquals("0611223344", prefs().getPhoneNumber());
        assertEquals(45, prefs().getIntervalMinutes());
        assertEquals(3, prefs().getRingDurationSeconds());

        ((EditText) activity.findViewById(R.id.etInterval)).setText("4a");
        ((EditText) activity.findViewById(R.id.etRingDuration)).setText("");
        assertEquals(45, prefs().getIntervalMinutes());
        assertEquals(3, prefs().getRingDurationSeconds());

        click(activity, R.id.switchSchedule);
        assertTrue(prefs().isScheduleEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutScheduleHours).getVisibility());
        click(activity, R.id.switchSchedule);
        assertEquals(View.GONE, activity.findViewById(R.id.layoutScheduleHours).getVisibility());
    }

    @Test
    public void choosingTheReceiverRoleChangesTheScreen() {
        MainActivity activity = launch();

        click(activity, R.id.radioReceiver);

        assertEquals(AppPreferences.ROLE_RECEIVER, prefs().getDeviceRole());
        assertEquals("RÉCEPTEUR PRINCIPAL", text(activity, R.id.tvActiveRolePill));
        assertEquals("Configuration Récepteur (Téléphone Principal)", text(activity, R.id.tvConfigTitle));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutCallerParams).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutReceiverParams).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnTestCall).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnNotificationAccess).getVisibility());
        assertEquals("Démarrer l'Écoute", text(activity, R.id.btnToggleService));
        // No service was running: nothing is stopped.
        assertEquals(null, shadowOf(activity).getNextStartedService());
    }

    @Test
    public void roleSwitchStopsRunningServices() {
        MainActivity activity = launch();
        prefs().setServiceActive(true);

        click(activity, R.id.radioReceiver);

        assertEquals("fr.gardevex.STOP_RECEIVER_SERVICE", shadowOf(activity).getNextStartedService().getAction());
        assertEquals(CallerService.ACTION_STOP, shadowOf(activity).getNextStartedService().getAction());
        assertFalse(prefs().isServiceActive());
        assertTrue(prefs().getLogs().contains("Changement de rôle (receiver) : services précédents arrêtés."));
        assertEquals("○ EN VEILLE", text(activity, R.id.tvServiceStatus));
    }

    @Test
    public void copiesTheTraceIdOnlyWhenThereIsOne() {
        MainActivity activity = launch();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        click(activity, R.id.btnCopyTraceId);
        assertEquals("Aucun Trace ID disponible à copier", ShadowToast.getTextOfLatestToast());
        assertFalse(clipboard.hasPrimaryClip());

        prefs().setLastTraceId("trk_42_beef");
        click(activity, R.id.btnCopyTraceId);
        assertEquals("trk_42_beef", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void clearsTheLogs() {
        prefs().appendLog("[x] ancienne ligne");
        MainActivity activity = launch();

        click(activity, R.id.btnClearLogs);

        assertEquals("", prefs().getLogs());
        assertEquals("[Prêt] En attente de test...", text(activity, R.id.tvLogs));
    }

    @Test
    public void shortcutsOpenTheSystemSettings() {
        MainActivity activity = launch();
        shadowOf(activity).clearNextStartedActivities();

        click(activity, R.id.btnBatteryOptim);
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:fr.gardevex", battery.getDataString());

        click(activity, R.id.btnOverlayPermission);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations("fr.gardevex", true);
        ShadowSettings.setCanDrawOverlays(true);
        click(activity, R.id.btnBatteryOptim);
        assertEquals("Optimisation de batterie déjà désactivée pour GardeVex !", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.btnOverlayPermission);
        assertEquals("L'autorisation d'appels écran verrouillé est déjà active !", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        click(activity, R.id.radioReceiver);
        click(activity, R.id.btnNotificationAccess);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        click(activity, R.id.btnRestrictedSettingsHelp);
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
    }
}
