/*
 * Runs the app's single screen, where the user picks a role for the phone (a caller that places
 * test calls or a receiver that waits for them) and edits the settings kept in AppPreferences.
 * onCreate binds the views, copies the stored values into them and only then attaches listeners.
 * From then on, text edits and switch changes write every field back through savePreferences, and
 * a role change stops running services and rebuilds the role-specific layout. Start and stop
 * requests reach ReceiverService or CallerService as intents, test calls go through CallExecutor
 * and webhook tests through HAClient. Between onResume and onPause, two broadcast receivers keep
 * the log panel and badges current by calling refreshLogsAndStatus, which rereads everything from
 * prefs.
 */
package fr.gardevex;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * Tags the dialog launched by checkAndRequestPermissions; onRequestPermissionsResult only
     * reacts to results carrying this code.
     */
    private static final int PERMISSION_REQ_CODE = 101;

    /**
     * Created in onCreate before any view or listener touches it. Both receivers are registered
     * only in onResume, which runs after onCreate, so their callbacks always find it set.
     */
    private AppPreferences prefs;

    private TextView tvActiveRolePill;
    private TextView tvVersionBadge;
    private ImageView btnCopyTraceId;
    /**
     * True while loadPreferences checks a radio button from code. The role listener returns at
     * once while it is set, so restoring the stored role is never taken as a user switch, which
     * would stop running services and log a role change.
     */
    private boolean isUpdatingRoleUi = false;

    // Références UI
    private RadioGroup radioGroupRole;
    private RadioButton radioCaller;
    private RadioButton radioReceiver;
    private TextView tvConfigTitle;
    private TextInputLayout layoutPhoneNumber;
    private TextInputLayout layoutWebhookUrl;
    private TextInputEditText etPhoneNumber;
    private TextInputEditText etWebhookUrl;
    
    private TextInputLayout layoutContactName;
    private TextInputEditText etContactName;
    
    private LinearLayout layoutCallerParams;
    private TextInputEditText etInterval;
    private TextInputEditText etRingDuration;
    private LinearLayout layoutCallerSchedule;
    private SwitchMaterial switchSchedule;
    private LinearLayout layoutScheduleHours;
    private TextInputEditText etScheduleStart;
    private TextInputEditText etScheduleEnd;

    private LinearLayout layoutReceiverParams;
    private SwitchMaterial switchDismissNotifs;
    private SwitchMaterial switchEmissionEnabled;

    private TextView tvServiceStatus;
    private TextView tvLastTraceId;
    private TextView tvLogs;
    private Button btnClearLogs;
    private MaterialButton btnToggleService;
    private MaterialButton btnTestCall;
    private MaterialButton btnTestWebhook;
    private MaterialButton btnNotificationAccess;
    private MaterialButton btnRestrictedSettingsHelp;
    private MaterialButton btnBatteryOptim;
    private MaterialButton btnCheckUpdate;
    private MaterialButton btnOverlayPermission;

    /**
     * Registered in onResume for the app's own status broadcast. It reads nothing from the intent;
     * it only makes the screen reread the logs, the trace ID and the button states from prefs.
     */
    private final BroadcastReceiver uiUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshLogsAndStatus();
        }
    };

    /**
     * Only reacts in the receiver role and only to the ringing state, and all it does is write a
     * log line and refresh the screen; it starts or stops nothing.
     */
    private final BroadcastReceiver foregroundPhoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) return;
            // Traite l'appel localement et instantanément si l'activité GardeVex est au premier plan
            if (!"receiver".equals(prefs.getDeviceRole())) return;

            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            Log.d(TAG, "Foreground Activity PhoneState: state=" + state + ", number=" + incomingNumber);

            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                String targetNumber = prefs.getPhoneNumber();
                // An empty expected number accepts every caller. Otherwise the incoming number
                // must be present and pass CallStateReceiver.isNumberMatching against the stored
                // one.
                boolean matching = targetNumber.isEmpty() || (incomingNumber != null && CallStateReceiver.isNumberMatching(incomingNumber, targetNumber));
                
                // A missing incoming number is logged too, even when an expected number is set and
                // so matching is false. The Android system withholds the number from apps without
                // call-log access.
                if (matching || incomingNumber == null) {
                    // The label falls back in steps: incoming number, then the expected number,
                    // then "Inconnu". For example, a null incoming number with no expected number
                    // set gives matching true and the label "Inconnu".
                    prefs.appendLog("[" + HAClient.getHumanTimestamp() + "] ⚡ Appel détecté (Écran allumé) de " + (incomingNumber != null ? incomingNumber : (targetNumber.isEmpty() ? "Inconnu" : targetNumber)));
                    refreshLogsAndStatus();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // S'afficher par-dessus l'écran de verrouillage
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            // From API 27 the activity methods replace the window flags. The older branch also
            // adds FLAG_DISMISS_KEYGUARD, which the newer branch has no counterpart for.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                 android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                                 android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        
        setContentView(R.layout.activity_main);

        prefs = new AppPreferences(this);

        // The order matters. Views must exist before loadPreferences fills them, and listeners
        // come last. If the text watchers were attached first, setting the phone number would
        // trigger savePreferences while the contact name and webhook fields were still empty,
        // overwriting their stored values with empty strings before they were loaded.
        initViews();
        loadPreferences();
        setupListeners();

        // Vérifier permissions au lancement
        checkAndRequestPermissions();

        // Vérifier les mises à jour en arrière-plan (silencieux)
        checkForUpdates(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes before registering so that anything written to prefs while the activity was
        // paused (logs, trace ID, active flag) shows at once, not only on the next broadcast.
        refreshLogsAndStatus();

        // S'enregistrer pour les mises à jour des logs
        IntentFilter uiFilter = new IntentFilter("fr.gardevex.CALL_STATUS_UPDATED");
        // The overload taking a flag exists from API 33. RECEIVER_NOT_EXPORTED limits this status
        // receiver to broadcasts from the app itself and the system.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(uiUpdateReceiver, uiFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(uiUpdateReceiver, uiFilter);
        }
        
        // S'enregistrer pour réagir immédiatement à un appel au premier plan
        IntentFilter phoneFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // The phone state action is a system broadcast. It is registered only while the
            // activity is resumed, so a call that rings while another screen is in front is not
            // logged by this receiver.
            registerReceiver(foregroundPhoneStateReceiver, phoneFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(foregroundPhoneStateReceiver, phoneFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePreferences(); // Sauvegarde auto quand on quitte l'app
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Each call has its own try, so a failure on the first still lets the second
        // run.
        try {
            unregisterReceiver(uiUpdateReceiver);
        } catch (Exception ignored) {}
        try {
            unregisterReceiver(foregroundPhoneStateReceiver);
        } catch (Exception ignored) {}
    }

    /**
     * findViewById returns null for an id missing from the inflated layout. Only the views tested
     * for null elsewhere can be absent; all the others are dereferenced directly, so activity_main
     * must define them.
     */
    private void initViews() {
        tvActiveRolePill = findViewById(R.id.tvActiveRolePill);
        tvVersionBadge = findViewById(R.id.tvVersionBadge);
        btnCopyTraceId = findViewById(R.id.btnCopyTraceId);
        // The badge text is fixed here. It is not read from the package.
        if (tvVersionBadge != null) {
            tvVersionBadge.setText("v1.0.9");
        }

        radioGroupRole = findViewById(R.id.radioGroupRole);
        radioCaller = findViewById(R.id.radioCaller);
        radioReceiver = findViewById(R.id.radioReceiver);
        tvConfigTitle = findViewById(R.id.tvConfigTitle);
        
        layoutPhoneNumber = findViewById(R.id.layoutPhoneNumber);
        layoutWebhookUrl = findViewById(R.id.layoutWebhookUrl);
        etPhoneNumber = findViewById(R.id.etPhoneNumber);
        etWebhookUrl = findViewById(R.id.etWebhookUrl);
        
        layoutContactName = findViewById(R.id.layoutContactName);
        etContactName = findViewById(R.id.etContactName);

        layoutCallerParams = findViewById(R.id.layoutCallerParams);
        etInterval = findViewById(R.id.etInterval);
        etRingDuration = findViewById(R.id.etRingDuration);
        layoutCallerSchedule = findViewById(R.id.layoutCallerSchedule);
        switchSchedule = findViewById(R.id.switchSchedule);
        layoutScheduleHours = findViewById(R.id.layoutScheduleHours);
        etScheduleStart = findViewById(R.id.etScheduleStart);
        etScheduleEnd = findViewById(R.id.etScheduleEnd);

        layoutReceiverParams = findViewById(R.id.layoutReceiverParams);
        switchDismissNotifs = findViewById(R.id.switchDismissNotifs);
        switchEmissionEnabled = findViewById(R.id.switchEmissionEnabled);
        
        tvServiceStatus = findViewById(R.id.tvServiceStatus);
        tvLastTraceId = findViewById(R.id.tvLastTraceId);
        tvLogs = findViewById(R.id.tvLogs);
        
        btnToggleService = findViewById(R.id.btnToggleService);
        btnTestCall = findViewById(R.id.btnTestCall);
        btnTestWebhook = findViewById(R.id.btnTestWebhook);
        btnNotificationAccess = findViewById(R.id.btnNotificationAccess);
        btnRestrictedSettingsHelp = findViewById(R.id.btnRestrictedSettingsHelp);
        btnBatteryOptim = findViewById(R.id.btnBatteryOptim);
        btnCheckUpdate = findViewById(R.id.btnCheckUpdate);
        btnOverlayPermission = findViewById(R.id.btnOverlayPermission);
        btnClearLogs = findViewById(R.id.btnClearLogs);
    }

    /**
     * Runs before setupListeners, so none of the setText or setChecked calls below trigger
     * savePreferences or the switch and role listeners.
     */
    private void loadPreferences() {
        etPhoneNumber.setText(prefs.getPhoneNumber());
        etContactName.setText(prefs.getSenderContactName());
        etWebhookUrl.setText(prefs.getWebhookUrl());
        etInterval.setText(String.valueOf(prefs.getIntervalMinutes()));
        etRingDuration.setText(String.valueOf(prefs.getRingDurationSeconds()));
        
        switchDismissNotifs.setChecked(prefs.isDismissNotificationsEnabled());
        if (switchEmissionEnabled != null) {
            switchEmissionEnabled.setChecked(prefs.isEmissionEnabled());
        }
        switchSchedule.setChecked(prefs.isScheduleEnabled());
        // Sets the visibility by hand because the schedule switch listener, which normally keeps
        // it in sync, is not attached yet.
        layoutScheduleHours.setVisibility(prefs.isScheduleEnabled() ? View.VISIBLE : View.GONE);
        
        etScheduleStart.setText(prefs.getScheduleStart());
        etScheduleEnd.setText(prefs.getScheduleEnd());

        // Any stored role other than exactly "receiver", including an empty one, shows the caller
        // UI. The stored value itself is not rewritten here, so prefs may still hold the old
        // string.
        String role = prefs.getDeviceRole();
        // Set before check() and cleared in finally, so the guard is lifted even if applyRoleUi
        // throws.
        isUpdatingRoleUi = true;
        try {
            if ("receiver".equals(role)) {
                if (radioGroupRole != null) radioGroupRole.check(R.id.radioReceiver);
                applyRoleUi("receiver");
            } else {
                // Forçage du rôle par défaut sur Appelant (Sonde)
                if (radioGroupRole != null) radioGroupRole.check(R.id.radioCaller);
                applyRoleUi("caller");
            }
        } finally {
            isUpdatingRoleUi = false;
        }

        refreshLogsAndStatus();
    }

    private void savePreferences() {
        // Writes every field on each call, trimmed, not just the one that changed. It runs on
        // every keystroke, on every switch toggle, on pause and before each button action, so
        // services always read the latest on-screen values.
        if (etPhoneNumber.getText() != null) prefs.setPhoneNumber(etPhoneNumber.getText().toString().trim());
        if (etContactName.getText() != null) prefs.setSenderContactName(etContactName.getText().toString().trim());
        if (etWebhookUrl.getText() != null) prefs.setWebhookUrl(etWebhookUrl.getText().toString().trim());
        
        try {
            // A value that fails to parse leaves the previous stored value in place. For example,
            // an empty field or "1 5" throws NumberFormatException, which is swallowed, while " 15
            // " trims to 15. Any integer that parses, zero or negative included, is passed on
            // unchanged.
            int interval = Integer.parseInt(etInterval.getText().toString().trim());
            prefs.setIntervalMinutes(interval);
        } catch (Exception ignored) {}
        
        try {
            int duration = Integer.parseInt(etRingDuration.getText().toString().trim());
            prefs.setRingDurationSeconds(duration);
        } catch (Exception ignored) {}
        
        // Switch states are written with no null check, apart from the emission switch, which the
        // layout may omit.
        prefs.setDismissNotificationsEnabled(switchDismissNotifs.isChecked());
        if (switchEmissionEnabled != null) {
            prefs.setEmissionEnabled(switchEmissionEnabled.isChecked());
        }
        prefs.setScheduleEnabled(switchSchedule.isChecked());
        
        if (etScheduleStart.getText() != null) prefs.setScheduleStart(etScheduleStart.getText().toString().trim());
        if (etScheduleEnd.getText() != null) prefs.setScheduleEnd(etScheduleEnd.getText().toString().trim());
    }

    /**
     * The role argument drives the labels and layout, but updateServiceButtonState,
     * updateNotificationAccessButton and updateOverlayButton read the role from prefs. Callers
     * must therefore store the role before calling this, as the role listener does.
     */
    private void applyRoleUi(String role) {
        btnToggleService.setVisibility(View.VISIBLE);
        
        if ("receiver".equals(role)) {
            if (tvActiveRolePill != null) {
                tvActiveRolePill.setText("RÉCEPTEUR PRINCIPAL");
            }
            tvConfigTitle.setText("Configuration Récepteur (Téléphone Principal)");
            layoutPhoneNumber.setHint("Numéro de l'émetteur attendu (Tél 2)");
            // Only the receiver role shows the sender contact name field; the caller branch hides
            // it.
            layoutContactName.setVisibility(View.VISIBLE);
            
            layoutCallerParams.setVisibility(View.GONE);
            layoutReceiverParams.setVisibility(View.VISIBLE);
            
            // Masque les boutons de test d'émission et montre l'accès aux notifications
            btnTestCall.setVisibility(View.GONE);
            // The restricted-settings help button is left for updateNotificationAccessButton to
            // show or hide, because it depends on whether listener access is already granted.
            btnNotificationAccess.setVisibility(View.VISIBLE);
            
            updateServiceButtonState();
            updateNotificationAccessButton();
            updateOverlayButton();
        } else {
            if (tvActiveRolePill != null) {
                tvActiveRolePill.setText("SONDE ÉMETTEUR");
            }
            tvConfigTitle.setText("Configuration Émetteur (Sonde)");
            layoutPhoneNumber.setHint("Numéro cible à appeler (+33...)");
            layoutContactName.setVisibility(View.GONE);
            
            layoutCallerParams.setVisibility(View.VISIBLE);
            layoutReceiverParams.setVisibility(View.GONE);
            
            // Montre le bouton de test manuel et masque l'accès aux notifications et l'aide aux paramètres restreints
            btnTestCall.setVisibility(View.VISIBLE);
            btnNotificationAccess.setVisibility(View.GONE);
            // The caller branch hides the help button itself and skips
            // updateNotificationAccessButton, whose non-receiver path would hide the same two
            // buttons.
            btnRestrictedSettingsHelp.setVisibility(View.GONE);
            
            updateServiceButtonState();
            updateOverlayButton();
        }
    }

    private void updateNotificationAccessButton() {
        // Reads the role from prefs, not from the radio group, so it follows the stored role.
        if (!"receiver".equals(prefs.getDeviceRole())) {
            btnNotificationAccess.setVisibility(View.GONE);
            btnRestrictedSettingsHelp.setVisibility(View.GONE);
            return;
        }
        
        btnNotificationAccess.setVisibility(View.VISIBLE);
        Set<String> enabledListeners = NotificationManagerCompat.getEnabledListenerPackages(this);
        // Access counts as granted when this package is among the packages that have notification
        // listener access enabled.
        boolean isListenerActive = enabledListeners.contains(getPackageName());

        if (isListenerActive) {
            btnNotificationAccess.setText("✔ Nettoyage notifications : ACTIF");
            btnNotificationAccess.setTextColor(Color.parseColor("#16A34A")); // Vert
            // The help button only matters while access is missing, so it is hidden once access is
            // active.
            btnRestrictedSettingsHelp.setVisibility(View.GONE); // Inutile si dejà actif
        } else {
            btnNotificationAccess.setText("⚠️ Activer le masquage des notifications");
            btnNotificationAccess.setTextColor(Color.parseColor("#EA580C")); // Orange
            // Affiche le lien d'aide pour les restrictions sur Android 13/14
            btnRestrictedSettingsHelp.setVisibility(View.VISIBLE);
        }
    }

    private void updateServiceButtonState() {
        // Only the button label depends on the role. The status badge text is the same for both
        // roles.
        String role = prefs.getDeviceRole();
        boolean isReceiver = "receiver".equals(role);
        boolean active = prefs.isServiceActive();

        // Shows the stored active flag, not a live check of the services. The label stays wrong
        // until the flag in prefs changes.
        if (active) {
            btnToggleService.setText(isReceiver ? "Arrêter l'Écoute" : "Arrêter la Surveillance");
            btnToggleService.setIconResource(R.drawable.ic_stop_circle);
            btnToggleService.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.error));
            tvServiceStatus.setText("● SURVEILLANCE ACTIVE");
            tvServiceStatus.setBackgroundResource(R.drawable.bg_badge_active);
            tvServiceStatus.setTextColor(ContextCompat.getColor(this, R.color.success_dark));
        } else {
            btnToggleService.setText(isReceiver ? "Démarrer l'Écoute" : "Démarrer la Surveillance");
            btnToggleService.setIconResource(R.drawable.ic_play_arrow);
            btnToggleService.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.primary));
            tvServiceStatus.setText("○ EN VEILLE");
            tvServiceStatus.setBackgroundResource(R.drawable.bg_badge_inactive);
            tvServiceStatus.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        }
    }

    private void refreshLogsAndStatus() {
        String lastTrace = prefs.getLastTraceId();
        // Reads everything again from prefs each time, so it is safe to call after any change. The
        // receivers, the permission result and all button handlers use it as the single refresh
        // point.
        tvLastTraceId.setText(lastTrace);
        
        String logs = prefs.getLogs();
        // An empty log shows a placeholder instead of a blank panel.
        if (logs.isEmpty()) {
            tvLogs.setText("[Prêt] En attente de test...");
        } else {
            tvLogs.setText(logs);
        }
        updateServiceButtonState();
        updateNotificationAccessButton();
        updateOverlayButton();
    }

    private void updateOverlayButton() {
        // Guarded because the layout may omit this button.
        if (btnOverlayPermission == null) return;
        String role = prefs.getDeviceRole();
        // The button shows only when the stored role is exactly "caller". Any other value hides
        // it, even though loadPreferences treats unknown roles as caller.
        if (!"caller".equals(role)) {
            btnOverlayPermission.setVisibility(View.GONE);
            return;
        }
        btnOverlayPermission.setVisibility(View.VISIBLE);
        // canDrawOverlays reports whether the "display over other apps" access has been granted to
        // this package.
        boolean canOverlay = android.provider.Settings.canDrawOverlays(this);
        
        if (canOverlay) {
            btnOverlayPermission.setText("✔ Appels écran verrouillé : AUTORISÉ");
            btnOverlayPermission.setTextColor(ContextCompat.getColor(this, R.color.success_dark));
            btnOverlayPermission.setIconTint(ContextCompat.getColorStateList(this, R.color.success_dark));
        } else {
            btnOverlayPermission.setText("⚠️ Autoriser appels écran verrouillé");
            btnOverlayPermission.setTextColor(Color.parseColor("#EA580C"));
            btnOverlayPermission.setIconTint(android.content.res.ColorStateList.valueOf(Color.parseColor("#EA580C")));
        }
    }

    private void setupListeners() {
        // Observateurs pour sauvegarder les modifications de texte automatiquement
        TextWatcher autoSaveWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Saves the whole form on every edit of any watched field, so there is no separate
                // save button and no dirty state to track.
                savePreferences();
            }
        };
        
        // One watcher instance is shared by all seven text fields. It ignores which field fired,
        // since savePreferences writes them all anyway.
        etPhoneNumber.addTextChangedListener(autoSaveWatcher);
        etContactName.addTextChangedListener(autoSaveWatcher);
        etWebhookUrl.addTextChangedListener(autoSaveWatcher);
        etInterval.addTextChangedListener(autoSaveWatcher);
        etRingDuration.addTextChangedListener(autoSaveWatcher);
        etScheduleStart.addTextChangedListener(autoSaveWatcher);
        etScheduleEnd.addTextChangedListener(autoSaveWatcher);

        // Toggles
        switchSchedule.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Keeps the hours block in sync with the switch and stores the new state at once.
            layoutScheduleHours.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            savePreferences();
        });

        switchDismissNotifs.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Saves before the access check, so the setting is kept even when listener access is
            // not yet granted. The toast is only a hint.
            savePreferences();
            // Orienter conviviablement vers ouverture réglages si activé
            if (isChecked) {
                // Only turning the switch on checks listener access. Turning it off never shows
                // the hint.
                Set<String> enabledListeners = NotificationManagerCompat.getEnabledListenerPackages(this);
                if (!enabledListeners.contains(getPackageName())) {
                    Toast.makeText(this, "Pensez à autoriser l'accès aux notifications ci-dessous", Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        if (switchEmissionEnabled != null) {
            // Unchecking stores the flag at once. Both the start button and the test call button
            // refuse to place calls while it is off.
            switchEmissionEnabled.setOnCheckedChangeListener((buttonView, isChecked) -> {
                savePreferences();
                // The warning shows only in the caller role. A receiver can toggle the switch
                // silently.
                if (!isChecked && "caller".equals(prefs.getDeviceRole())) {
                    Toast.makeText(this, "Émission d'appels désactivée : aucun appel GSM ne sera passé", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Role Selection
        radioGroupRole.setOnCheckedChangeListener((group, checkedId) -> {
            // Ignores checks made by loadPreferences, see isUpdatingRoleUi.
            if (isUpdatingRoleUi) {
                return;
            }
            // Any checked id other than the receiver button maps to "caller".
            String newRole = (checkedId == R.id.radioReceiver) ? "receiver" : "caller";
            String currentRole = prefs.getDeviceRole();
            if (newRole.equals(currentRole)) {
                return; // Déjà dans ce rôle
            }
            
            // Si un rôle est différent, on arrête proprement le service lancé avec l'ancien rôle !
            if (prefs.isServiceActive()) {
                // Stops both services and cancels the caller alarm whatever the old role was, so
                // nothing keeps running under the role being left. Any exception from these calls
                // is swallowed.
                try {
                    Intent stopIntent = new Intent(MainActivity.this, ReceiverService.class);
                    stopIntent.setAction("fr.gardevex.STOP_RECEIVER_SERVICE");
                    startService(stopIntent);

                    Intent stopCallerIntent = new Intent(MainActivity.this, CallerService.class);
                    stopCallerIntent.setAction("fr.gardevex.STOP_SERVICE");
                    startService(stopCallerIntent);
                    
                    CallerService.cancelAlarm(MainActivity.this);
                } catch (Exception ignored) {}
                // The flag is cleared even if a stop request threw, so the UI always shows stopped
                // after a role change.
                prefs.setServiceActive(false);
                prefs.appendLog("[" + HAClient.getHumanTimestamp() + "] Changement de rôle (" + newRole + ") : services précédents arrêtés.");
            }

            // The new role must be stored before applyRoleUi and the refresh, because their
            // helpers read the role from prefs.
            prefs.setDeviceRole(newRole);
            applyRoleUi(newRole);
            // Asks again for any permission still missing. The set requested is the same for both
            // roles.
            checkAndRequestPermissions();
            refreshLogsAndStatus();
        });

        // Bouton Toggle Service
        btnToggleService.setOnClickListener(v -> {
            // Saves first so that the role, number and interval the services read match what is on
            // screen.
            savePreferences();
            
            String role = prefs.getDeviceRole();
            boolean isReceiver = "receiver".equals(role);
            
            // When a permission the role needs is missing, the handler opens the request dialog
            // and stops there. The user has to tap again after granting.
            if (!hasRequiredPermissions()) {
                checkAndRequestPermissions();
                return;
            }

            // Only the service for the current role gets the stop action. After a role change both
            // services were already stopped by the role listener.
            if (prefs.isServiceActive()) {
                // ARRÊTER
                if (isReceiver) {
                    Intent intent = new Intent(this, ReceiverService.class);
                    intent.setAction("fr.gardevex.STOP_RECEIVER_SERVICE");
                    startService(intent);
                } else {
                    Intent intent = new Intent(this, CallerService.class);
                    intent.setAction("fr.gardevex.STOP_SERVICE");
                    startService(intent);
                }
                // The stop path clears the active flag here. The start path below never sets it to
                // true, so the active label appears only once something else writes the flag.
                prefs.setServiceActive(false);
                prefs.appendLog("[" + HAClient.getHumanTimestamp() + "] Service arrêté manuellement.");
                updateServiceButtonState();
                refreshLogsAndStatus();
            } else {
                // DÉMARRER
                try {
                    // The receiver needs no number or emission check to start listening.
                    if (isReceiver) {
                        Intent intent = new Intent(this, ReceiverService.class);
                        intent.setAction("fr.gardevex.START_RECEIVER_SERVICE");
                        startForegroundService(intent);
                        prefs.appendLog("[" + HAClient.getHumanTimestamp() + "] Écoute Récepteur démarrée en arrière-plan.");
                    } else {
                        // These returns exit before the refresh at the end, leaving the button
                        // unchanged. An empty stored number is refused before the emission flag is
                        // checked.
                        if (prefs.getPhoneNumber().isEmpty()) {
                            Toast.makeText(this, "Veuillez entrer le numéro cible", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!prefs.isEmissionEnabled()) {
                            Toast.makeText(this, "Activez l'autorisation d'émission d'appels ci-dessus pour démarrer la surveillance", Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, CallerService.class);
                        intent.setAction("fr.gardevex.START_SERVICE");
                        // The logged interval is read back from prefs, so it is the value
                        // savePreferences kept. That is the old value if the field did not parse.
                        startForegroundService(intent);
                        prefs.appendLog("[" + HAClient.getHumanTimestamp() + "] Surveillance Appelant démarrée (" + prefs.getIntervalMinutes() + " min).");
                    }
                    updateServiceButtonState();
                    refreshLogsAndStatus();
                } catch (Exception e) {
                    Log.e(TAG, "Erreur démarrage service", e);
                    prefs.appendLog("[" + HAClient.getHumanTimestamp() + "] ❌ Erreur démarrage: " + e.getMessage());
                    Toast.makeText(this, "Erreur démarrage: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    refreshLogsAndStatus();
                }
            }
        });

        // Bouton Test Call
        btnTestCall.setOnClickListener(v -> {
            savePreferences();
            if (!hasRequiredPermissions()) {
                checkAndRequestPermissions();
                return;
            }
            if (!prefs.isEmissionEnabled()) {
                Toast.makeText(this, "Émission d'appels désactivée : activez-la ci-dessus pour lancer un appel", Toast.LENGTH_LONG).show();
                return;
            }
            if (prefs.getPhoneNumber().isEmpty()) {
                Toast.makeText(this, "Veuillez entrer un numéro de téléphone", Toast.LENGTH_SHORT).show();
                return;
            }

            // The button stays disabled until onCompleted, so a second test cannot start while one
            // is still running.
            btnTestCall.setEnabled(false);
            prefs.appendLog("[" + HAClient.getHumanTimestamp() + "] Test manuel déclenché...");
            refreshLogsAndStatus();

            // Lancer l'appel de test
            CallExecutor.executeCall(this, new CallExecutor.ExecutionCallback() {
                @Override
                public void onProgress(String message) {
                    // The progress text is not shown directly. The screen rereads the logs from
                    // prefs, and callbacks are moved to the UI thread first.
                    runOnUiThread(() -> refreshLogsAndStatus());
                }

                @Override
                public void onCompleted(boolean success, String resultMessage) {
                    // Re-enables the button and reports the result on the UI thread whether the
                    // call succeeded or failed.
                    runOnUiThread(() -> {
                        btnTestCall.setEnabled(true);
                        refreshLogsAndStatus();
                        Toast.makeText(MainActivity.this, success ? "Test terminé !" : "Erreur: " + resultMessage, Toast.LENGTH_LONG).show();
                    });
                }
            });
        });

        // Bouton Test Webhook
        btnTestWebhook.setOnClickListener(v -> {
            // Saves first so the URL tested is the one currently in the field. An empty URL is
            // refused before any request is made.
            savePreferences();
            String url = prefs.getWebhookUrl();
            if (url.isEmpty()) {
                Toast.makeText(this, "Veuillez saisir l'URL du Webhook", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                // The payload carries the event name, the stored role, a fixed message and an ISO
                // timestamp from HAClient.
                JSONObject payload = new JSONObject();
                payload.put("event", "test_webhook");
                payload.put("device_role", prefs.getDeviceRole());
                payload.put("message", "Connexion GardeVex vers Home Assistant fonctionnelle !");
                payload.put("timestamp", HAClient.getIsoTimestamp());

                // Disabled before sending and re-enabled in both callbacks, so only one test
                // request is in flight at a time.
                btnTestWebhook.setEnabled(false);
                HAClient.sendWebhook(url, payload, new HAClient.Callback() {
                    @Override
                    public void onSuccess(int responseCode, String message) {
                        // These callbacks touch views without runOnUiThread, so HAClient has to
                        // deliver them on the main thread.
                        btnTestWebhook.setEnabled(true);
                        prefs.appendLog("[" + HAClient.getHumanTimestamp() + "] Test Webhook SUCCÈS (" + message + ")");
                        refreshLogsAndStatus();
                        Toast.makeText(MainActivity.this, "Webhook OK (" + message + ")", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Exception e) {
                        btnTestWebhook.setEnabled(true);
                        prefs.appendLog("[" + HAClient.getHumanTimestamp() + "] Test Webhook ERREUR: " + e.getMessage());
                        refreshLogsAndStatus();
                        Toast.makeText(MainActivity.this, "Erreur Webhook: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                // Reached when building the JSON or calling sendWebhook throws. It only re-enables
                // the button, with no log line or toast.
                btnTestWebhook.setEnabled(true);
            }
        });

        // Bouton Notification access
        btnNotificationAccess.setOnClickListener(v -> {
            // Access is checked each time the button is tapped, so a grant made in system settings
            // is noticed even before the next refresh.
            Set<String> enabledListeners = NotificationManagerCompat.getEnabledListenerPackages(this);
            if (enabledListeners.contains(getPackageName())) {
                Toast.makeText(this, "Le masquage automatique des notifications est actif !", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // Opens the general notification listener list. That list is not specific to
                    // this package, so the toast tells the user what to enable in it.
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    startActivity(intent);
                    Toast.makeText(this, "Activez GardeVex dans la liste pour effacer automatiquement les notifications de test", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(this, "Impossible d'ouvrir les paramètres d'accès aux notifications", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Lien d'aide pour contourner le verrouillage "Paramètre restreint" Android 13/14
        if (btnRestrictedSettingsHelp != null) {
            // Guarded because the layout may omit this button. The dialog only explains steps and
            // changes nothing.
            btnRestrictedSettingsHelp.setOnClickListener(v -> showRestrictedSettingsHelpDialog());
        }

        // Bouton Copier Trace ID
        if (btnCopyTraceId != null) {
            btnCopyTraceId.setOnClickListener(v -> {
                String traceId = prefs.getLastTraceId();
                // Treats null, empty, "Aucun" in any letter case and "-" as having no trace ID to
                // copy.
                if (traceId == null || traceId.isEmpty() || "Aucun".equalsIgnoreCase(traceId) || "-".equals(traceId)) {
                    Toast.makeText(MainActivity.this, "Aucun Trace ID disponible à copier", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The clipboard service is null-checked. If it is missing, nothing is copied and
                // no toast is shown.
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("Trace ID", traceId);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(MainActivity.this, "Trace ID copié : " + traceId, Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Bouton Autorisation Overlay (appels écran verrouillé)
        if (btnOverlayPermission != null) {
            // Opens the overlay settings page of this package only while the access is missing.
            // Otherwise it just confirms.
            btnOverlayPermission.setOnClickListener(v -> {
                if (!android.provider.Settings.canDrawOverlays(this)) {
                    try {
                        // The "package:" URI points the settings screen at this app's own entry.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                        Toast.makeText(this, "Activez 'Afficher sur les autres applications' pour permettre à GardeVex d'appeler en veille", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(this, "Impossible d'ouvrir les paramètres d'overlay", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "L'autorisation d'appels écran verrouillé est déjà active !", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Bouton Optimisation Batterie
        btnBatteryOptim.setOnClickListener(v -> requestIgnoreBatteryOptimization());

        // Bouton MAJ
        btnCheckUpdate.setOnClickListener(v -> checkForUpdates(true));

        // Bouton Effacer Logs
        btnClearLogs.setOnClickListener(v -> {
            // Clears the stored log, and the refresh then shows the ready placeholder because the
            // log is empty.
            prefs.clearLogs();
            refreshLogsAndStatus();
        });
    }

    private void showRestrictedSettingsHelpDialog() {
        // A static help text with one button that only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Paramètre restreint sur Android 13/14")
                .setMessage("Si Android affiche 'Paramètre restreint' quand vous essayez d'activer l'accès aux notifications :\n\n" +
                        "1. Ouvrez les Paramètres Android de votre téléphone\n" +
                        "2. Allez dans 'Applications' puis sélectionnez 'GardeVex'\n" +
                        "3. Appuyez sur les 3 points verticaux en haut à droite (⋮)\n" +
                        "4. Cliquez sur 'Autoriser les paramètres restreints'\n" +
                        "5. Validez avec votre code PIN ou empreinte\n\n" +
                        "Une fois débloqué, revenez dans GardeVex et cliquez à nouveau sur 'Activer le masquage'.")
                .setPositiveButton("Compris", null)
                .show();
    }

    private void checkForUpdates(boolean manual) {
        // With manual false (as when called from onCreate), the up-to-date and error results stay
        // silent, but an available update still opens the dialog.
        if (manual) {
            Toast.makeText(this, "Vérification des mises à jour...", Toast.LENGTH_SHORT).show();
        }
        UpdateChecker.checkForUpdate(this, new UpdateChecker.CheckCallback() {
            @Override
            public void onUpdateAvailable(String newName, int newCode, String downloadUrl, String changelog) {
                // Shown whether the check was manual or not. An empty changelog is replaced by a
                // generic sentence before the install question.
                new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this)
                        .setTitle("🚀 Mise à jour disponible (" + newName + ")")
                        .setMessage((changelog.isEmpty() ? "Une nouvelle version de GardeVex est prête." : changelog) + "\n\nSouhaitez-vous la télécharger et l'installer maintenant ?")
                        .setPositiveButton("Mettre à jour", (dialog, which) -> downloadAndInstallUpdate(downloadUrl))
                        .setNegativeButton("Plus tard", null)
                        .show();
            }

            @Override
            public void onUpToDate() {
                // The version in this toast is a fixed string, matching the badge set in
                // initViews.
                if (manual) {
                    Toast.makeText(MainActivity.this, "GardeVex est à jour (v1.0.9) !", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String error) {
                if (manual) {
                    Toast.makeText(MainActivity.this, "Erreur vérification: " + error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void downloadAndInstallUpdate(String downloadUrl) {
        // Logs the start before calling downloadAndInstall, so the log panel shows the attempt
        // even if it fails at once.
        Toast.makeText(this, "Téléchargement de la mise à jour...", Toast.LENGTH_SHORT).show();
        prefs.appendLog("[" + HAClient.getHumanTimestamp() + "] Téléchargement de la mise à jour...");
        refreshLogsAndStatus();

        // The download outcome is reported through the log panel. Progress goes only to logcat,
        // and only errors also get a toast.
        UpdateChecker.downloadAndInstall(this, downloadUrl, new UpdateChecker.DownloadCallback() {
            @Override
            public void onProgress(int percentage) {
                // Percentages are not shown in the UI.
                Log.d(TAG, "Téléchargement: " + percentage + "%");
            }

            @Override
            public void onDownloaded(java.io.File apkFile) {
                prefs.appendLog("[" + HAClient.getHumanTimestamp() + "] Mise à jour téléchargée. Ouverture installateur.");
                refreshLogsAndStatus();
            }

            @Override
            public void onError(String error) {
                prefs.appendLog("[" + HAClient.getHumanTimestamp() + "] Échec mise à jour: " + error);
                refreshLogsAndStatus();
                Toast.makeText(MainActivity.this, "Échec: " + error, Toast.LENGTH_LONG).show();
            }
        });
    }

    // ==========================================
    // GESTION DES PERMISSIONS
    // ==========================================

    private boolean hasRequiredPermissions() {
        // Checks only what the current role needs to start or test: READ_PHONE_STATE for a
        // receiver, CALL_PHONE for a caller, and also ANSWER_PHONE_CALLS on API 28 and up.
        // checkAndRequestPermissions asks for a larger set.
        String role = prefs.getDeviceRole();
        if ("receiver".equals(role)) {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        } else {
            boolean hasCallPhone = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
            boolean hasAnswer = true;
            // ANSWER_PHONE_CALLS exists only from API 28. Below that it counts as granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                hasAnswer = ContextCompat.checkSelfPermission(this, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED;
            }
            return hasCallPhone && hasAnswer;
        }
    }

    private void checkAndRequestPermissions() {
        // Builds the list of permissions still missing across both roles and asks for them in one
        // dialog. For example, a fresh install on API 33 asks for all seven permissions, while API
        // 27 asks for at most five, without ANSWER_PHONE_CALLS and POST_NOTIFICATIONS.
        List<String> neededPermissions = new ArrayList<>();
        
        // Permissions de base pour appeler
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            neededPermissions.add(Manifest.permission.CALL_PHONE);
        }
        
        // Skipped below API 28, where this permission does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                neededPermissions.add(Manifest.permission.ANSWER_PHONE_CALLS);
            }
        }
        
        // Permissions pour le récepteur (lecture d'état & historique)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            neededPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            neededPermissions.add(Manifest.permission.READ_CALL_LOG);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            neededPermissions.add(Manifest.permission.WRITE_CALL_LOG);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            neededPermissions.add(Manifest.permission.READ_CONTACTS);
        }
        
        // Notifications Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                neededPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        // When nothing is missing, no dialog is shown and the method has no visible effect.
        if (!neededPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, neededPermissions.toArray(new String[0]), PERMISSION_REQ_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Refreshes whether the permissions were granted or denied. It does not retry the action
        // that triggered the request.
        if (requestCode == PERMISSION_REQ_CODE) {
            refreshLogsAndStatus(); // Refresh UI check state
        }
    }

    private void requestIgnoreBatteryOptimization() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A null PowerManager falls through to the "already disabled" toast, the same as an app
        // that is already exempt.
        if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
            try {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } catch (Exception e) {
                // Used when the per-app exemption screen cannot be opened. It shows the general
                // optimization list, and this startActivity has no guard of its own.
                Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                startActivity(intent);
            }
        } else {
            Toast.makeText(this, "Optimisation de batterie déjà désactivée pour GardeVex !", Toast.LENGTH_SHORT).show();
        }
    }
}
