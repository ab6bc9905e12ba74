package fr.gardevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The app's start (README), not a test: surefire leaves it out of the test run. It opens the
 * manifest's MAIN/LAUNCHER activity through Robolectric, as the launcher does, with the saved
 * settings pointing the webhook and the update check at the stand-in on 127.0.0.1
 * (stubs/StandInServer.java). It keeps the main screen up for -Dstart.seconds, clicks the views
 * named in -Dstart.click (ids; "dialog" presses the open dialog's positive button), writes
 * target/main-screen.png and prints the screen's main texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {
    private static final String[] TEXTS = {"tvActiveRolePill", "tvVersionBadge", "tvServiceStatus",
            "tvConfigTitle", "etPhoneNumber", "etWebhookUrl", "etInterval", "etRingDuration",
            "btnToggleService", "tvLastTraceId", "tvLogs"};

    @Test
    public void start() throws Exception {
        String server = "http://127.0.0.1:" + System.getProperty("start.port", "8123");
        System.setProperty("gardevex.update.url", server + "/update/version.json");
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences prefs = new AppPreferences(app);
        prefs.setPhoneNumber(System.getProperty("start.number", "0612345678"));
        prefs.setWebhookUrl(server + "/api/webhook/gardevex");

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        keepUp();
        for (String name : System.getProperty("start.click", "").split(",")) {
            if (name.isEmpty()) continue;
            if (name.equals("dialog")) {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                activity.findViewById(activity.getResources().getIdentifier(name, "id", app.getPackageName())).performClick();
            }
            System.out.println("clicked: " + name);
            keepUp();
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (String name : TEXTS) {
            TextView view = activity.findViewById(activity.getResources().getIdentifier(name, "id", app.getPackageName()));
            System.out.println(name + ": " + view.getText());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("started activity: " + (started == null ? "none" : started));
        System.out.println("screenshot: target/main-screen.png");
    }

    /** Lets the background work (webhooks, update check) answer and runs what it posts. */
    private static void keepUp() throws InterruptedException {
        long end = System.nanoTime() + (long) (Double.parseDouble(System.getProperty("start.seconds", "3")) * 1e9);
        while (System.nanoTime() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
