package fr.gardevex;

import static fr.gardevex.TestSupport.click;
import static fr.gardevex.TestSupport.launch;
import static fr.gardevex.TestSupport.prefs;
import static fr.gardevex.TestSupport.text;
import static fr.gardevex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

/** btnTestWebhook through HAClient. */
@RunWith(RobolectricTestRunner.class)
public class WebhookTest {

    @Test
    public void postsTheTestEventAndLogsSuccess() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            prefs().setWebhookUrl(server.url("/api/webhook/gardevex"));
            MainActivity activity = launch();

            click(activity, R.id.btnTestWebhook);
            waitFor(() -> text(activity, R.id.tvLogs).contains("Test Webhook SUCCÈS (HTTP 200)"));

            JSONObject payload = new JSONObject(server.bodies.get(0));
            assertEquals("test_webhook", payload.getString("event"));
            assertEquals("caller", payload.getString("device_role"));
            assertTrue(payload.getString("timestamp").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(Z|[+-]\\d\\d:\\d\\d)"));
            assertTrue(activity.findViewById(R.id.btnTestWebhook).isEnabled());
        }
    }

    @Test
    public void serverErrorAndRefusedConnectionAreLoggedAsErrors() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.status = 500;
            prefs().setWebhookUrl(server.url("/api/webhook/gardevex"));
            MainActivity activity = launch();

            click(activity, R.id.btnTestWebhook);
            waitFor(() -> text(activity, R.id.tvLogs).contains("Test Webhook ERREUR: HTTP 500"));
        }
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        prefs().setWebhookUrl("http://127.0.0.1:" + closedPort + "/api/webhook/gardevex");
        MainActivity activity = launch();
        click(activity, R.id.btnTestWebhook);
        waitFor(() -> text(activity, R.id.tvLogs).contains("Test Webhook ERREUR: Connection refused"));
    }

    @Test
    public void emptyUrlSendsNothing() throws Exception {
        MainActivity activity = launch();

        click(activity, R.id.btnTestWebhook);

        assertEquals("Veuillez saisir l'URL du Webhook", ShadowToast.getTextOfLatestToast());
        assertEquals("[Prêt] En attente de test...", text(activity, R.id.tvLogs));
    }
}
