/*
 * Runs the whole app path once and prints what happens instead of asserting. The activity receives
 * the same channel calls that Dart sends, and iniciar stores the settings and asks Android for the
 * service. The recorded start intent is then turned into a real service instance, which connects
 * to the local server. Each line of stubs/mensagens.jsonl is pushed in turn and the notices it
 * causes are printed. The run ends with parar and a final status.
 */
package br.com.jalrolia.rs_rastreamento;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import server.TrackingServer;
import unnamed.BinaryMessenger;

/**
 * The app's start, with Robolectric as Android: the tracking-server stand-in on localhost, then
 * MainActivity, with calls made as the Dart side makes them, and the service that the app asks
 * Android to start. Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Every notice line printed so far. A notice whose id, channel, title or text changes prints
     * again as a new line.
     */
    private final Set<String> shown = new HashSet<>();

    @Test
    public void start() throws Exception {
        TrackingServer server = new TrackingServer("stubs/servidor.json");
        server.start();
        // The first user's token, read from the same file the server loaded, so the session call
        // is accepted.
        String token = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/servidor.json")), StandardCharsets.UTF_8))
                .getJSONArray("users").getJSONObject(0).getString("token");
        Application app = RuntimeEnvironment.getApplication();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Calls sent through this messenger arrive as if they came from Dart.
        BinaryMessenger dart = activity.flutterEngine.engineContext.messenger;

        // Printing status before iniciar shows the token state the run starts from.
        System.out.println("status -> " + dart.call(MainActivityTest.ALERTAS, "status", null).value);
        Map<String, Object> args = new HashMap<>();
        args.put("token", token);
        args.put("host", server.host());
        args.put("limite", 100);
        System.out.println("iniciar " + args + " -> " + dart.call(MainActivityTest.ALERTAS, "iniciar", args).value);

        ServiceController<AlertaService> service = Robolectric.buildService(AlertaService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        AlertaServiceTest.waitFor("socket", () -> server.sockets.size() == 1 && service.get().reconnectTask != null);
        System.out.println("connected to " + server.host());

        List<String> messages = Files.readAllLines(Paths.get("stubs/mensagens.jsonl"), StandardCharsets.UTF_8);
        for (String message : messages) {
            System.out.println("server sends " + message);
            server.push(message);
            // Prints the notices as they appear, until none has come for half a second.
            long quietSince = System.currentTimeMillis();
            while (System.currentTimeMillis() - quietSince < 500L) {
                // Idling first lets posts from the socket thread reach the handler before the
                // notices are read.
                shadowOf(Looper.getMainLooper()).idle();
                if (printNew(app)) {
                    quietSince = System.currentTimeMillis();
                }
                Thread.sleep(20);
            }
        }

        System.out.println("parar -> " + dart.call(MainActivityTest.ALERTAS, "parar", null).value);
        // parar only requests a stop, which Robolectric records. destroy is what actually runs
        // onDestroy.
        service.destroy();
        System.out.println("status -> " + dart.call(MainActivityTest.ALERTAS, "status", null).value);
        server.stop();
    }

    private boolean printNew(Application app) {
        boolean any = false;
        // The active list includes the foreground notice, so its text changes are printed as well.
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = posted.getNotification();
            String line = "notification " + posted.getId() + " [" + n.getChannelId() + "] "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (this.shown.add(line)) {
                System.out.println(line);
                any = true;
            }
        }
        return any;
    }
}
