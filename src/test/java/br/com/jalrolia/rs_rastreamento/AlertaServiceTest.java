/*
 * Drives AlertaService under Robolectric against a local tracking server that is started for each
 * test, using the same shared preferences the service reads. A typical test starts the service,
 * waits until its socket is open and kept as reconnectTask, pushes JSON messages through the
 * server, then checks notices, preferences, alarms and retry state. Results from the executor and
 * OkHttp threads only land after the main looper is idled. That is why waiting is a loop of idle
 * and sleep rather than a single idle.
 */
package br.com.jalrolia.rs_rastreamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import server.TrackingServer;
import unnamed.AlertScheduler;

@RunWith(RobolectricTestRunner.class)
public class AlertaServiceTest {
    private Application app;
    private SharedPreferences prefs;
    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The same file name and mode the service uses, so values written here are exactly what it
        // reads.
        prefs = app.getSharedPreferences("rs_alertas", 0);
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The server loads its users, devices and geofences from this file, which supplies names
        // asserted below such as device 10 "Caminhão 1" and geofence 5 "Garagem".
        server = new TrackingServer("stubs/servidor.json");
        server.start();
        // commit rather than apply, so the settings are stored before the service starts: switched
        // on, a token the server knows, its host and a speed limit of 100.
        prefs.edit().putBoolean("ligado", true).putString("token", "token-ana")
                .putString("host", server.host()).putInt("limite", 100).commit();
    }

    @After
    public void tearDown() throws Exception {
        // Stopping the server after each test keeps one test's sockets from reaching the next.
        server.stop();
    }

    /**
     * Up to 500 rounds of 20 ms, about ten seconds in total. Each round first runs whatever is
     * queued on the main looper, because the service's results arrive as posts to its handler.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    private ServiceController<AlertaService> start(Intent intent) {
        // Flags 0 and start id 1. A null intent here is the same thing the system passes when it
        // restarts a sticky service.
        return Robolectric.buildService(AlertaService.class, intent).create().startCommand(0, 1);
    }

    private AlertaService startConnected() throws InterruptedException {
        AlertaService service = start(null).get();
        // Both checks are needed, because the server seeing a socket does not mean the main-thread
        // post that sets reconnectTask has run yet.
        waitFor("socket", () -> server.sockets.size() == 1 && service.reconnectTask != null);
        return service;
    }

    /** Pushes one message and waits until the service has handled all of it ("ultima" is stamped at its end). */
    private void pushAndWait(String message) throws InterruptedException {
        // Clearing "ultima" first stops a stamp left by an earlier message from ending the wait at
        // once.
        prefs.edit().remove("ultima").commit();
        // Expects push to return 1 while the single socket is open.
        assertEquals(1, server.push(message));
        waitFor("message handled", () -> prefs.getLong("ultima", 0L) > 0L);
    }

    /** The alerts posted, without the service's own notice. */
    private List<Notification> alerts() {
        List<Notification> alerts = new ArrayList<>(notifications.getAllNotifications());
        // Channel "servico_rastreamento" belongs to the foreground notice built by
        // NotificationHelper.
        alerts.removeIf(n -> n.getChannelId().equals("servico_rastreamento"));
        return alerts;
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private long alarmIn() {
        // Milliseconds from now until the earliest pending alarm. Callers compare it with a
        // tolerance, because the alarm was set a little before this reads the clock.
        return alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
    }

    @Test
    public void startWhenOnConnectsAndKeepsRunning() throws Exception {
        AlertaService service = startConnected();

        // 888 is the id NotificationHelper gives the foreground notice.
        assertEquals(888, shadowOf(service).getLastForegroundNotificationId());
        // The user id comes from the session body; the device and geofence names come from the
        // loading done before the socket opened.
        assertEquals("1", service.userId);
        assertEquals("Caminhão 1", service.deviceNames.get("10"));
        assertEquals("Garagem", service.geofenceNames.get("5"));
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().contains(service.networkCallback));
        // A running service keeps a restart alarm about 15 minutes ahead; 5 s of slack covers the
        // time since it was set.
        assertTrue(Math.abs(alarmIn() - 15 * 60 * 1000L) < 5000L);

        // Sixty simulated seconds let the keep-alive round run, which takes the wake lock for 70
        // s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void speedOverTheLimitAlertsOnceInFiveMinutes() throws Exception {
        startConnected();

        // The expected 111 km/h is 60.0 × 1.852 = 111.12 cut to a whole number, so the first
        // reading of device 10 alerts and the 70.0 right after it does not. Device 11's 50.0 works
        // out to 92.6 km/h, which is under 100.
        pushAndWait("{\"positions\": [{\"deviceId\": 10, \"speed\": 60.0}, {\"deviceId\": 10, \"speed\": 70.0},"
                + " {\"deviceId\": 11, \"speed\": 50.0}]}");

        assertEquals(1, alerts().size());
        Notification alert = alerts().get(0);
        assertEquals("alertas_velocidade", alert.getChannelId());
        assertEquals("Caminhão 1", title(alert));
        assertEquals("Acima do limite: 111 km/h (limite 100)", text(alert));
    }

    @Test
    public void blockedFlagChangePostsItsNotice() throws Exception {
        startConnected();

        // Only device 10's change from false to true is expected to post. The first reading of
        // each device in the message posts nothing.
        pushAndWait("{\"positions\": [{\"deviceId\": 10, \"attributes\": {\"blocked\": false}},"
                + " {\"deviceId\": 10, \"attributes\": {\"blocked\": true}}, {\"deviceId\": 11, \"attributes\": {\"blocked\": true}}]}");

        assertEquals(1, alerts().size());
        Notification notice = alerts().get(0);
        assertEquals("alertas_veiculo", notice.getChannelId());
        assertEquals("Caminhão 1", title(notice));
        assertEquals("Veículo BLOQUEADO", text(notice));
    }

    @Test
    public void eventsPostTheirTextOnTheirChannelAndRepeatsAreDropped() throws Exception {
        startConnected();

        // Each posted event stamps "ultima", so the last event marks the end here.
        assertEquals(1, server.push("{\"events\": [{\"id\": 101, \"type\": \"geofenceEnter\", \"deviceId\": 10, \"geofenceId\": 5},"
                + " {\"id\": 102, \"type\": \"alarm\", \"deviceId\": 11, \"attributes\": {\"alarm\": \"sos\"}},"
                + " {\"id\": 103, \"type\": \"ignitionOn\", \"deviceId\": 10}, {\"id\": 103, \"type\": \"ignitionOff\", \"deviceId\": 10},"
                + " {\"id\": 104, \"type\": \"deviceOnline\", \"deviceId\": 10}]}"));
        // The lookups below rely on each event being posted with its event id as the notification
        // id.
        waitFor("last event", () -> notifications.getNotification(104) != null);

        Notification fence = notifications.getNotification(101);
        assertEquals("alertas_cerca", fence.getChannelId());
        assertEquals("Entrou na cerca \"Garagem\"", text(fence));
        // Device 11's name, "Moto", is the title, and the alarm attribute "sos" is shown in upper
        // case.
        assertEquals("Moto", title(notifications.getNotification(102)));
        assertEquals("Alarme: SOS", text(notifications.getNotification(102)));
        // 103 keeps the text of the first event that carried that id.
        assertEquals("Ignição ligada", text(notifications.getNotification(103)));
        assertEquals(4, alerts().size());
    }

    @Test
    public void billingNoticeForTheUserPostsOnceAcrossRestarts() throws Exception {
        // Only the first notice carries userId "1", which the session returned. The notice for
        // user "2" must not post.
        String notices = "{\"events\": [{\"type\": \"cobranca\", \"attributes\": {\"userId\": \"1\", \"noticeId\": \"fatura-12\","
                + " \"kind\": \"open\", \"message\": \"Sua fatura vence amanhã\"}}, {\"type\": \"cobranca\", \"attributes\":"
                + " {\"userId\": \"2\", \"noticeId\": \"outra\", \"kind\": \"paid\", \"message\": \"Paga\"}}]}";
        ServiceController<AlertaService> first = start(null);
        waitFor("socket", () -> server.sockets.size() == 1 && first.get().reconnectTask != null);

        pushAndWait(notices);

        assertEquals(1, alerts().size());
        // The id is the noticeId's hash with the sign bit cleared, so it is never negative.
        Notification notice = notifications.getNotification("fatura-12".hashCode() & 0x7fffffff);
        assertEquals("alertas_cobranca", notice.getChannelId());
        assertEquals("Cobrança em aberto", title(notice));
        // The tap intent carries the route that MainActivity receives on launch.
        assertEquals("assinatura", shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("abrir_tela"));

        // Waiting until the server sees no socket makes sure the second start opens a fresh
        // connection.
        first.destroy();
        waitFor("socket closed", () -> server.sockets.isEmpty());
        // With the shade cleared, any alert seen next must have been posted by the new instance.
        app.getSystemService(NotificationManager.class).cancelAll();
        startConnected();
        pushAndWait(notices);
        // The notice shown before the restart is not posted again, so the record of seen notices
        // outlives the service object.
        assertEquals(0, alerts().size());
    }

    @Test
    public void startWhenOffOrWithoutATokenStops() {
        // With "ligado" false the start command stops the service and sets stopped.
        prefs.edit().putBoolean("ligado", false).commit();
        AlertaService off = start(null).get();
        assertTrue(shadowOf(off).isStoppedBySelf());
        assertTrue(off.stopped);

        // An empty token stops the service too, even while it is switched on.
        prefs.edit().putBoolean("ligado", true).putString("token", "").commit();
        assertTrue(shadowOf(start(null).get()).isStoppedBySelf());
    }

    @Test
    public void pararActionCancelsTheAlarmAndStops() {
        // An alarm is armed first so that parar's cancellation of it can be seen.
        AlertScheduler.scheduleAlarm(app, 60000L);

        // The command travels as the "acao" extra of the start intent.
        ServiceController<AlertaService> controller = start(new Intent().putExtra("acao", "parar"));
        AlertaService service = controller.get();

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // No connection was begun, so reconnectTask stays null.
        assertNull(service.reconnectTask);
        // The system destroys the service that stopped itself; no restart alarm may follow.
        controller.destroy();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void destroyedOrSwipedAwayWhileOnArmsTheRestartAlarm() {
        // The service is created but not started, while "ligado" is still true from setUp.
        ServiceController<AlertaService> controller = Robolectric.buildService(AlertaService.class).create();
        // Removing the task arms the restart alarm 5 s ahead.
        controller.get().onTaskRemoved(null);
        assertTrue(Math.abs(alarmIn() - 5000L) < 1000L);

        // Destroying the service arms it 10 s ahead. Both calls share one PendingIntent, so this
        // alarm replaces the first.
        controller.destroy();
        assertTrue(Math.abs(alarmIn() - 10000L) < 1000L);
    }

    @Test
    public void lostConnectionShowsReconnectingAndConnectsAgain() throws Exception {
        AlertaService service = startConnected();

        // Dropping the socket sends the failure to handleDisconnect, which shows "Reconectando…"
        // and doubles the wait from 5 to 10 s.
        server.dropSockets();
        waitFor("Reconectando", () -> "Reconectando…".equals(text(notifications.getNotification(888))));
        assertEquals(10L, service.retryDelaySeconds);
        // Advancing the main looper by the 10 s wait runs the scheduled connect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("reconnected", () -> server.sockets.size() == 1 && service.reconnectTask != null
                && "Monitorando seus veículos".equals(text(notifications.getNotification(888))));
        // Once the socket opens, the wait is back to 5 s.
        assertEquals(5L, service.retryDelaySeconds);

        // Network back: it connects again at once.
        server.dropSockets();
        // reconnectTask turns null on disconnect, and NetworkCallback needs exactly that before it
        // connects again.
        waitFor("Reconectando", () -> service.reconnectTask == null);
        // A null Network is fine here, because onAvailable never reads its argument.
        service.networkCallback.onAvailable(null);
        waitFor("reconnected", () -> server.sockets.size() == 1 && service.reconnectTask != null);
    }

    @Test
    public void retryWaitDoublesUpTo120Seconds() {
        // The service is created but not started, so no connection runs while handleDisconnect is
        // called by hand.
        AlertaService service = Robolectric.buildService(AlertaService.class).create().get();
        long[] waits = new long[5];
        // Each call doubles the wait up to a cap of 120: 20 → 40 → 80 → 160, held at 120, and it
        // stays there.
        service.retryDelaySeconds = 20L;
        for (int i = 0; i < waits.length; i++) {
            // Passing the current generation makes each call count as a report from the live
            // attempt.
            service.handleDisconnect(service.generation);
            waits[i] = service.retryDelaySeconds;
        }
        assertEquals("[40, 80, 120, 120, 120]", java.util.Arrays.toString(waits));
    }

    @Test
    public void unknownTokenIsMarkedInvalid() throws Exception {
        // A token the server does not know gets a 401 from the session call.
        prefs.edit().putString("token", "token-errado").commit();
        AlertaService service = start(null).get();
        waitFor("token_invalido", () -> prefs.getBoolean("token_invalido", false));
        // The failed attempt doubles the wait from 5 to 10 s, and no socket is ever opened.
        waitFor("retry", () -> service.retryDelaySeconds == 10L);
        assertTrue(server.sockets.isEmpty());
    }

    @Test
    public void restartAlarmStartsTheServiceAndRearmsWhenTheStartFails() throws Exception {
        AlertScheduler.scheduleAlarm(app, 1000L);
        // send fires the alarm's broadcast at once instead of waiting for the trigger time.
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver's start shows up as the next started service, aimed at AlertaService.
        assertEquals(new ComponentName(app, AlertaService.class), shadowOf(app).getNextStartedService().getComponent());

        // A context that refuses foreground starts, as the system may do for an app in the
        // background.
        ContextWrapper refusing = new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("em segundo plano");
            }
        };
        new ReiniciaReceiver().onReceive(refusing, new Intent("rs.vigia"));
        // After the refusal, the receiver arms the alarm again 60 s ahead.
        assertTrue(Math.abs(alarmIn() - 60000L) < 1000L);
        // The same PendingIntent: the new alarm replaced the first.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
