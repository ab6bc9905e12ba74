package fr.gardevex;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Client des webhooks Home Assistant : horodatages des logs et des payloads, et envoi des
 * événements JSON par HTTP POST.
 */
public class HAClient {
    private static final int TIMEOUT_MS = 10000;

    /**
     * Both methods are called on the main thread: MainActivity touches views and shows toasts in
     * them.
     */
    public interface Callback {
        void onSuccess(int responseCode, String message);
        void onError(Exception e);
    }

    /** Date et heure locales des lignes de log, ex. 18/12/2026 11:40:24. */
    public static String getHumanTimestamp() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /** Date et heure ISO 8601 avec le décalage horaire, ex. 2026-12-18T11:40:24+01:00. */
    public static String getIsoTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date());
    }

    /**
     * POSTs the payload off the main thread. A 2xx answer gives onSuccess; any other status, a
     * refused connection or a malformed URL gives onError.
     */
    public static void sendWebhook(String url, JSONObject payload, Callback callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code);
                }
                mainHandler.post(() -> callback.onSuccess(code, "HTTP " + code));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e));
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }
}
