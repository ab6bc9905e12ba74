package fr.gardevex;

import static fr.gardevex.TestSupport.click;
import static fr.gardevex.TestSupport.launch;
import static fr.gardevex.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The update check at launch and from btnCheckUpdate, the download and the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String CLOSED = "http://127.0.0.1:1/version.json";

    @After
    public void pointBackAtNothing() {
        System.setProperty("gardevex.update.url", CLOSED);
    }

    private static TestSupport.Server updateServer(int versionCode) throws Exception {
        TestSupport.Server server = new TestSupport.Server();
        server.answer = ("{\"versionName\":\"1.1.0\",\"versionCode\":" + versionCode + ",\"downloadUrl\":\""
                + server.url("/GardeVex-1.1.0.apk") + "\",\"changelog\":\"Corrections\"}").getBytes(StandardCharsets.UTF_8);
        System.setProperty("gardevex.update.url", server.url("/version.json"));
        return server;
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        MainActivity activity = launch();
        try (TestSupport.Server server = updateServer(10)) {
            click(activity, R.id.btnCheckUpdate);
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());

            server.answer = "APK-BYTES".getBytes(StandardCharsets.UTF_8);
            shadowOf(activity).clearNextStartedActivities();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);

            Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("content://fr.gardevex.fileprovider/updates/GardeVex-update.apk", install.getDataString());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            File apk = new File(activity.getCacheDir(), "updates/GardeVex-update.apk");
            assertArrayEquals("APK-BYTES".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(apk.toPath()));
            assertTrue(new AppPreferences(activity).getLogs().contains("Mise à jour téléchargée. Ouverture installateur."));
        }
    }

    @Test
    public void sameVersionIsReportedUpToDate() throws Exception {
        MainActivity activity = launch();
        try (TestSupport.Server ignored = updateServer(9)) {
            click(activity, R.id.btnCheckUpdate);
            waitFor(() -> "GardeVex est à jour (v1.0.9) !".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void serverDownIsSilentAtLaunchAndToastedOnAManualCheck() throws Exception {
        MainActivity activity = launch();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        click(activity, R.id.btnCheckUpdate);
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Erreur vérification: "));
    }
}
