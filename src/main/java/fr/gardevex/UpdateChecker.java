package fr.gardevex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.IntConsumer;

/**
 * Vérifie la présence d'une nouvelle version de GardeVex, puis la télécharge et ouvre
 * l'installateur du système.
 */
public class UpdateChecker {
    /**
     * The update manifest: a JSON object with versionName, versionCode, downloadUrl and changelog
     * for the newest version. The system property gardevex.update.url replaces this address.
     */
    private static final String UPDATE_URL = "https://gardevex.fr/update/version.json";
    private static final int TIMEOUT_MS = 15000;

    /** Called on the main thread. */
    public interface CheckCallback {
        void onUpdateAvailable(String newName, int newCode, String downloadUrl, String changelog);
        void onUpToDate();
        void onError(String error);
    }

    /** Called on the main thread. */
    public interface DownloadCallback {
        void onProgress(int percentage);
        void onDownloaded(File apkFile);
        void onError(String error);
    }

    public static void checkForUpdate(Context context, CheckCallback callback) {
        Context app = context.getApplicationContext();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection conn = open(System.getProperty("gardevex.update.url", UPDATE_URL));
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    copy(in, body, -1, null);
                } finally {
                    conn.disconnect();
                }
                JSONObject manifest = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
                String newName = manifest.getString("versionName");
                int newCode = manifest.getInt("versionCode");
                String downloadUrl = manifest.getString("downloadUrl");
                String changelog = manifest.optString("changelog", "");
                long installedCode = PackageInfoCompat.getLongVersionCode(
                        app.getPackageManager().getPackageInfo(app.getPackageName(), 0));
                if (newCode > installedCode) {
                    mainHandler.post(() -> callback.onUpdateAvailable(newName, newCode, downloadUrl, changelog));
                } else {
                    mainHandler.post(callback::onUpToDate);
                }
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(String.valueOf(e.getMessage())));
            }
        }).start();
    }

    /**
     * Downloads the APK into the folder that xml/file_paths shares, then opens the system
     * installer on it through the FileProvider.
     */
    public static void downloadAndInstall(Context context, String downloadUrl, DownloadCallback callback) {
        Context app = context.getApplicationContext();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection conn = open(downloadUrl);
                File dir = new File(app.getCacheDir(), "updates");
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Dossier de téléchargement indisponible");
                }
                File apkFile = new File(dir, "GardeVex-update.apk");
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apkFile)) {
                    copy(in, out, conn.getContentLength(), pct -> mainHandler.post(() -> callback.onProgress(pct)));
                } finally {
                    conn.disconnect();
                }
                mainHandler.post(() -> {
                    callback.onDownloaded(apkFile);
                    try {
                        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", apkFile);
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setDataAndType(uri, "application/vnd.android.package-archive");
                        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        app.startActivity(install);
                    } catch (Exception e) {
                        callback.onError(String.valueOf(e.getMessage()));
                    }
                });
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(String.valueOf(e.getMessage())));
            }
        }).start();
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + code);
        }
        return conn;
    }

    /** Copies the stream; with a known total it reports each new whole percentage. */
    private static void copy(InputStream in, OutputStream out, long total, IntConsumer progress) throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        int lastPct = -1;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            done += n;
            if (progress != null && total > 0 && (int) (done * 100 / total) != lastPct) {
                lastPct = (int) (done * 100 / total);
                progress.accept(lastPct);
            }
        }
    }
}
