/*
 * Runs a background service that keeps a session with the tracking server and turns the server's
 * data into Android notifications. onStartCommand checks the "ligado" flag and "token" in the
 * "rs_alertas" preferences, enters the foreground and starts connection attempts through
 * scheduleConnect. The generation counter set there lets handleDisconnect ignore stale attempts
 * and back off between retries. processMonitoringData takes one JSON message, raises speed and
 * block-state alerts from its positions, and passes each event to handleEvent. handleEvent
 * deduplicates events, translates their type into Portuguese text and picks a channel, using the
 * id-to-name maps filled by loadDevicesAndGeofences. onDestroy and onTaskRemoved set a restart
 * alarm while monitoring stays enabled.
 */
package br.com.jalrolia.rs_rastreamento;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import unnamed.AlertScheduler;
import unnamed.ConnectRunnable;
import unnamed.Closeables;
import unnamed.CollectionUtils;
import unnamed.ConnectionTask;
import unnamed.KeepAliveRunnable;
import unnamed.NetworkCallback;
import unnamed.NotificationHelper;
import unnamed.ParseUtils;
import unnamed.StringUtils;
import unnamed.TextSplitter;

public final class AlertaService extends Service {
    public static final int INIT_MARKER;
    /**
     * Bound to the main looper, so connect attempts and the keep-alive runnable posted here run on
     * the main thread, one at a time.
     */
    public final Handler handler;
    /**
     * Single-threaded, so any tasks given to it run one after another in submission order.
     */
    public final ExecutorService executor;
    public final OkHttpClient httpClient;
    /**
     * Incremented by every scheduleConnect; handleDisconnect acts only when the generation it is
     * given still equals this value, so callbacks from a replaced attempt do nothing.
     */
    public int generation;
    /**
     * Set by onDestroy, by the "parar" action and when monitoring is disabled; while true,
     * handleDisconnect schedules no reconnect. An enabled start command clears it again.
     */
    public boolean stopped;
    /**
     * The current connection attempt, if any; scheduleConnect, handleDisconnect, onDestroy and
     * "parar" cancel or drop it, and onStartCommand connects at once only while it is null.
     */
    public ConnectionTask reconnectTask;
    /**
     * Seconds to wait before the next reconnect; handleDisconnect doubles it before each use, up
     * to 120.
     */
    public long retryDelaySeconds;
    /**
     * Device id, as a string, mapped to its display name; ids not found here are shown as
     * "Veículo".
     */
    public final HashMap deviceNames;
    /**
     * Geofence id mapped to its name; an unknown id or an empty name makes geofence events use the
     * text without a name.
     */
    public final HashMap geofenceNames;
    /**
     * Recent event ids in insertion order, capped at 500 by handleEvent; the set also serves as
     * the lock for the stored payment-notice list in showPaymentNotice.
     */
    public final LinkedHashSet seenEventIds;
    /**
     * Compared with the userId of "cobranca" events; while it is empty, all such events are
     * dropped. Volatile so a write on one thread is seen by the others.
     */
    public volatile String userId;
    public volatile long startTime;
    public final KeepAliveRunnable keepAliveRunnable;
    public final NetworkCallback networkCallback;
    /**
     * Last known "blocked" attribute per device id, kept so a notice goes out only when it
     * changes.
     */
    public final HashMap blockedStates;
    /**
     * Time in ms of the last speed alert per device id, used for the five-minute throttle.
     */
    public final HashMap lastAlertTimes;
    /**
     * Created in onCreate and released in onDestroy if held; stays null if creation failed.
     */
    public PowerManager.WakeLock wakeLock;

    public AlertaService() {
        this.handler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15L, TimeUnit.SECONDS);
        // A read timeout of zero disables it in OkHttp, so a connection that stays quiet between
        // server messages is not cut off.
        builder.readTimeout(0L, TimeUnit.SECONDS);
        // OkHttp sends a ping every 30 s on web socket and HTTP/2 connections, keeping idle ones
        // alive and noticing dead ones.
        builder.pingInterval(30L, TimeUnit.SECONDS);
        this.httpClient = builder.build();
        // The first reconnect waits 10 s, because handleDisconnect doubles this value before using
        // it.
        this.retryDelaySeconds = 5L;
        this.deviceNames = new HashMap();
        this.geofenceNames = new HashMap();
        this.seenEventIds = new LinkedHashSet();
        this.userId = "";
        this.blockedStates = new HashMap();
        this.lastAlertTimes = new HashMap();
        this.startTime = System.currentTimeMillis();
        this.keepAliveRunnable = new KeepAliveRunnable(0, this);
        this.networkCallback = new NetworkCallback(this);
    }

    /**
     * Fills deviceNames and geofenceNames from the server using the given session cookie. A failed
     * fetch returns null and skips that list. Ids are stored as strings so numeric ids match the
     * deviceId strings used elsewhere, and entries are overwritten but never removed. Malformed
     * JSON or an entry without "id" throws JSONException, leaving any entries already stored.
     */
    public final void loadDevicesAndGeofences(final String cookie) throws JSONException {
        String devJson = fetchJson(cookie, "/api/devices");
        JSONArray array;
        if(devJson != null) {
            array = new JSONArray(devJson);
            int index = 0;

            for(int count = array.length(); index < count; ++index) {
                JSONObject obj = array.getJSONObject(index);
                String id = obj.get("id").toString();
                String name = obj.optString("name", "Veículo");
                this.deviceNames.put(id, name);
            }
        }

        // Runs even when the device fetch failed.
        String geofJson = this.fetchJson(cookie, "/api/geofences");
        if (geofJson != null) {
            array = new JSONArray(geofJson);
            int index = 0;

            for(int count = array.length(); index < count; ++index) {
                JSONObject obj = array.getJSONObject(index);
                String id = obj.get("id").toString();
                // A geofence without a name stores an empty string, which handleEvent treats like
                // an unknown geofence.
                String name = obj.optString("name", "");
                this.geofenceNames.put(id, name);
            }
        }

    }

    /**
     * Handles one monitoring message: each position may raise a speed alert and a block-state
     * alert, then each event goes to handleEvent. The "ultima" timestamp is stored at the end even
     * when the message has neither array. It is static with the service passed in, and reads the
     * service's maps directly.
     */
    public static final void processMonitoringData(AlertaService service, String jsonText) throws JSONException {
        HashMap deviceNames = service.deviceNames;
        HashMap lastAlertTimes = service.lastAlertTimes;
        JSONObject jsonObject = new JSONObject(jsonText);
        JSONArray positionsArray = jsonObject.optJSONArray("positions");
        if(positionsArray != null) {
            // A limit of 0, the default when unset, turns speed alerts off.
            int speedLimit = service.getSharedPreferences("rs_alertas", 0).getInt("limite", 0);
            int count = positionsArray.length();

            for(int i = 0; i < count; ++i) {
                JSONObject position = positionsArray.getJSONObject(i);
                Object deviceIdObj = position.opt("deviceId");
                if(deviceIdObj != null) {
                    String deviceId = deviceIdObj.toString();
                    if(deviceId != null) {
                        // Velocidade vem em nós; converte para km/h
                        double kmh = position.optDouble("speed", 0.0) * 1.852;

                        // Alerta de velocidade, no máximo um a cada 5 minutos por veículo
                        if(speedLimit > 0 && kmh > speedLimit) {
                            // Example: a speed of 50 gives 92.6 km/h; with a limit of 80 the text
                            // shows 93 km/h, and the next alert for that device waits until more
                            // than 300000 ms have passed.
                            long now = System.currentTimeMillis();
                            Long lastAlert = (Long)lastAlertTimes.get(deviceId);
                            // A device that was never alerted counts as time 0, so its first
                            // overspeed always alerts.
                            long lastTime = lastAlert != null ? lastAlert.longValue() : 0L;
                            if(now - lastTime > 300000L) {
                                lastAlertTimes.put(deviceId, Long.valueOf(now));
                                // Taking the clock modulo 2000000000 keeps the value inside the
                                // positive int range, so the cast cannot overflow.
                                int alertId = (int)(now % 2000000000L);

                                String deviceName = (String)deviceNames.get(deviceId);
                                if(deviceName == null) {
                                    deviceName = "Veículo";
                                }

                                String body = "Acima do limite: " + Math.round(kmh) + " km/h (limite " + speedLimit + ")";
                                NotificationHelper.showNotification(service, alertId, deviceName, body, "alertas_velocidade", null);
                            }
                        }

                        // Monitoramento de bloqueio: avisa quando o estado muda
                        JSONObject attributes = position.optJSONObject("attributes");
                        if (attributes != null && attributes.has("blocked")) {
                            boolean isBlocked = attributes.optBoolean("blocked");
                            // put returns the previous state, so the first report for a device
                            // only records it and notifies nothing; later reports notify when the
                            // value flips.
                            Boolean lastState = (Boolean) service.blockedStates.put(deviceId, isBlocked);

                            if (lastState != null && !lastState.equals(isBlocked)) {
                                int notifId = (int) (System.currentTimeMillis() % 2000000000L);
                                String name = (String) deviceNames.get(deviceId);
                                String title = (name != null) ? name : "Veículo";

                                String body = isBlocked ? "Veículo BLOQUEADO" : "Veículo DESBLOQUEADO";

                                NotificationHelper.showNotification(service, notifId, title, body, "alertas_veiculo", null);
                            }
                        }
                    }
                }
            }
        }

        // Events are handled after all positions, in array order.
        JSONArray eventsArray = jsonObject.optJSONArray("events");
        if(eventsArray != null) {
            int count = eventsArray.length();
            for(int i = 0; i < count; ++i) {
                JSONObject evt = eventsArray.getJSONObject(i);
                service.handleEvent(evt);
            }
        }
        // Stored for every message that parsed; handleEvent also stores it after each event it
        // notifies.
        service.getSharedPreferences("rs_alertas", 0).edit().putLong("ultima", System.currentTimeMillis()).apply();
    }

    /**
     * Reacts to the end of the connection attempt numbered gen. It does nothing when a newer
     * attempt was scheduled or the service is stopped. Otherwise it drops the task, changes the
     * foreground text and schedules the next attempt with a longer wait. Example: the waits go 10,
     * 20, 40, 80, 120, 120 s, because 80 is not below 60 and jumps straight to the 120 s cap.
     */
    public final void handleDisconnect(int gen) {
        if (gen == this.generation && !this.stopped) {
            this.reconnectTask = null;
            NotificationHelper.updateForegroundText(this, "Reconectando…");
            // Espera dobra a cada tentativa, até 120 s
            long delay = this.retryDelaySeconds;
            long next = 120L;
            if (delay < 60L) {
                next = 2L * delay;
            }
            this.retryDelaySeconds = next;
            scheduleConnect(next * 1000L);
        }
    }

    /**
     * Performs a blocking GET of the base URL plus path with the given cookie and returns the body
     * text for 2xx responses. A failure, a non-2xx code or a missing body all give null, so
     * callers cannot tell them apart. execute blocks the calling thread, and Android refuses
     * network I/O on the main thread.
     */
    public final String fetchJson(String cookie, final String path) {
        Response response;
        try {
            OkHttpClient client = this.httpClient;
            Request.Builder builder = new Request.Builder();
            builder.url(getBaseUrl().concat(path));
            builder.header("Cookie", cookie);
            builder.header("Accept", "application/json");
            Request req = builder.build();
            response = client.newCall(req).execute();
        } catch (Exception e) {
            return null;
        }

        String result;
        try {
            int code = response.code();
            if(200 <= code && code < 300) {
                ResponseBody body = response.body();
                if(body != null) {
                    // string() reads the whole body into memory.
                    result = body.string();
                } else {
                    result = null;
                }
            } else {
                result = null;
            }
        } catch (Throwable err) {
            try {
                // Closes the response with the read error attached as suppressed, then lands in
                // the catch below and returns null.
                Closeables.closeSuppressed(response, err);
                throw err;
            } catch (Exception e) {
                return null;
            }
        }

        try {
            // Closing here releases the connection after a successful read or a non-2xx code.
            response.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Starts a new connection attempt after delayMs. generation is bumped first, which marks every
     * earlier attempt as stale for handleDisconnect, and the current task is cancelled.
     */
    public final void scheduleConnect(long delayMs) {
        final int gen = ++generation;
        ConnectionTask task = this.reconnectTask;
        if(task != null) {
            task.cancel();
        }

        this.reconnectTask = null;
        ConnectRunnable connectRunnable = new ConnectRunnable(gen, this);
        // The ConnectRunnable carries the new generation and runs on the main thread once the
        // delay ends.
        this.handler.postDelayed(connectRunnable, delayMs);
    }

    /**
     * Shows a payment notice once per noticeId and ignores an empty id or message. The ids already
     * shown are kept in the "cobrancas_vistas_ord" preference as newline-separated text, oldest
     * first and capped at 80. A repeated id returns before any notification.
     */
    public final void showPaymentNotice(String noticeId, String kind, String message) {
        if (noticeId.length() == 0 || message.length() == 0) {
            return;
        }
        SharedPreferences prefs = this.getSharedPreferences("rs_alertas", 0);
        // Holding the lock across the read, the check and the write keeps two concurrent calls
        // from both passing the check for the same id.
        synchronized(this.seenEventIds) {
            // Lista dos avisos já exibidos, um por linha
            String current = prefs.getString("cobrancas_vistas_ord", "");
            Iterable parts = TextSplitter.split(current == null ? "" : current, new char[]{'\n'});
            ArrayList nonEmpty = new ArrayList();
            for (Object part : parts) {
                // Empty pieces from leading, trailing or doubled newlines are dropped.
                if (((String) part).length() > 0) {
                    nonEmpty.add(part);
                }
            }

            ArrayList seen = new ArrayList(nonEmpty);
            if(seen.contains(noticeId)) {
                return;
            }

            seen.add(noticeId);

            // Drops the oldest ids: with 80 stored and one added, index 0 goes.
            while(seen.size() > 80) {
                seen.remove(0);
            }

            prefs.edit().putString("cobrancas_vistas_ord", CollectionUtils.join(seen, "\n", null, null, null, 62)).apply();
        }

        String title;
        // Any kind other than "paid", including an empty one, is shown as an open charge.
        if(kind.equals("paid")) {
            title = "Pagamento recebido";
        } else {
            title = "Cobrança em aberto";
        }

        // Masking to the low 31 bits gives a non-negative id that is the same for the same
        // noticeId. Example: a hashCode of -1 gives 2147483647.
        int notifId = (int)(noticeId.hashCode() & 0x7fffffffL);
        NotificationHelper.showNotification(this, notifId, title, message, "alertas_cobranca", "assinatura");
    }


    /**
     * Turns one server event into a notification. "cobranca" events go to showPaymentNotice and
     * skip the dedupe. Other events are dropped if their id was already seen, then mapped from
     * type to text. An unknown type notifies nothing but is still recorded as seen. The channel is
     * chosen by type and the title is the device name.
     */
    public final void handleEvent(JSONObject evt) {
        if(Objects.equals(evt.optString("type"), "cobranca")) {
            JSONObject attrs = evt.optJSONObject("attributes");
            // Avisos de cobrança só valem para o usuário atual
            if(attrs != null && this.userId.length() != 0 && Objects.equals(attrs.optString("userId"), this.userId)) {
                String noticeId = attrs.optString("noticeId");
                String kind = attrs.optString("kind");
                String message = attrs.optString("message");
                this.showPaymentNotice(noticeId, kind, message);
            }
            return;
        }

        Object idObj = evt.opt("id");
        String eventId;
        if(idObj == null || (eventId = idObj.toString()) == null) {
            eventId = "";
        }
        synchronized(this.seenEventIds) {
            // Events without an id are never deduplicated and notify every time.
            if(eventId.length() > 0) {
                // Evento já notificado
                if(!this.seenEventIds.add(eventId)) {
                    return;
                }
                // Evicts the oldest ids in insertion order, keeping at most 500.
                while(this.seenEventIds.size() > 500) {
                    this.seenEventIds.remove(CollectionUtils.first(this.seenEventIds));
                }
            }
        }

        JSONObject attrs = evt.optJSONObject("attributes");
        Object geofenceObj = evt.opt("geofenceId");
        String geofenceId;
        if(geofenceObj == null || (geofenceId = geofenceObj.toString()) == null) {
            geofenceId = "";
        }
        // A missing or unknown geofence gives an empty name, which selects the nameless geofence
        // texts.
        String cerca = (String)this.geofenceNames.get(geofenceId);
        if(cerca == null) {
            cerca = "";
        }

        String type = evt.optString("type");
        String text = null;
        if(type != null) {
            switch(type) {
                case "deviceOverspeed":
                    text = "Excesso de velocidade";
                    break;
                case "deviceMoving":
                    text = "Veículo em movimento";
                    break;
                case "deviceOnline":
                    text = "Rastreador online";
                    break;
                case "ignitionOn":
                    text = "Ignição ligada";
                    break;
                case "alarm":
                    String alarm = null;
                    if(attrs != null) {
                        alarm = attrs.optString("alarm");
                    }
                    String alarmText;
                    // Without attributes the alarm is reported as "geral".
                    if(alarm == null) {
                        alarmText = "geral";
                    } else {
                        switch(alarm) {
                            case "accident": alarmText = "acidente"; break;
                            case "gpsAntennaCut": alarmText = "antena GPS cortada"; break;
                            case "overspeed": alarmText = "excesso de velocidade"; break;
                            case "tampering": alarmText = "violação"; break;
                            case "removing": alarmText = "rastreador removido"; break;
                            case "lowBattery": alarmText = "bateria fraca"; break;
                            case "movement": alarmText = "movimento"; break;
                            case "vibration": alarmText = "vibração"; break;
                            case "general": alarmText = "geral"; break;
                            case "sos": alarmText = "SOS"; break;
                            case "door": alarmText = "porta"; break;
                            case "powerCut": alarmText = "energia cortada"; break;
                            case "powerRestored": alarmText = "energia restaurada"; break;
                            // Códigos desconhecidos aparecem como vieram
                            default: alarmText = alarm; break;
                        }
                    }
                    // Example: alarm "sos" gives "Alarme: SOS".
                    text = "Alarme: ".concat(alarmText);
                    break;
                case "commandResult":
                    String result = "";
                    if(attrs != null) {
                        String value = attrs.optString("result");
                        if(value != null) {
                            result = value;
                        }
                    }
                    // A missing or empty result gives the generic text.
                    if(result.length() == 0) {
                        text = "Comando executado pelo rastreador";
                        break;
                    }
                    text = "Resposta do rastreador ao comando: ".concat(result);
                    break;
                case "geofenceEnter":
                    if(cerca.length() == 0) {
                        text = "Entrou na cerca";
                        break;
                    }
                    // Example: a geofence named Casa gives Entrou na cerca "Casa".
                    text = StringUtils.concat3("Entrou na cerca \"", cerca, "\"");
                    break;
                case "geofenceExit":
                    if(cerca.length() == 0) {
                        text = "Saiu da cerca";
                        break;
                    }
                    text = StringUtils.concat3("Saiu da cerca \"", cerca, "\"");
                    break;
                case "deviceStopped":
                    text = "Veículo parado";
                    break;
                case "ignitionOff":
                    text = "Ignição desligada";
                    break;
                case "deviceOffline":
                    text = "Rastreador offline";
                    break;
                // Other types leave text null, so no notification follows.
                default:
                    break;
            }
        }

        if(text != null) {
            Object deviceObj = evt.opt("deviceId");
            String deviceId;
            if(deviceObj == null || (deviceId = deviceObj.toString()) == null) {
                deviceId = "";
            }
            Long parsedId = ParseUtils.parseLong(eventId);
            // A numeric event id gives the same notification id each time; otherwise the current
            // time is used. Example: id 2000000123 gives 123.
            int notifId = (int)((parsedId != null ? parsedId.longValue() : System.currentTimeMillis()) % 2000000000L);

            String name = (String)this.deviceNames.get(deviceId);
            String title = name == null ? "Veículo" : name;

            // The channel is chosen by the same type string, and each channel picked here is
            // created in onCreate.
            String channelType = evt.optString("type");
            String channel;
            if(channelType != null) {
                switch(channelType) {
                    case "deviceOverspeed":
                        channel = "alertas_velocidade";
                        break;
                    case "ignitionOn":
                        channel = "alertas_ignicao";
                        break;
                    case "geofenceEnter":
                        channel = "alertas_cerca";
                        break;
                    case "geofenceExit":
                        channel = "alertas_cerca";
                        break;
                    case "ignitionOff":
                        channel = "alertas_ignicao";
                        break;
                    default:
                        channel = "alertas_veiculo";
                        break;
                }
            } else {
                channel = "alertas_veiculo";
            }

            NotificationHelper.showNotification(this, notifId, title, text, channel, null);
            // Only events that produced a notification update "ultima" here.
            this.getSharedPreferences("rs_alertas", 0).edit().putLong("ultima", System.currentTimeMillis()).apply();
        }
    }

    public final String getBaseUrl() {
        return StringUtils.concat("https://", this.getSharedPreferences("rs_alertas", 0).getString("host", "servidor.example"));
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Channels exist only from API 26 and must be created before posting on these ids.
        // The ongoing service notice gets low importance.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = this.getSystemService(NotificationManager.class);
            NotificationHelper.createChannel(nm, "alertas_veiculo", "Alertas do veículo", NotificationManager.IMPORTANCE_HIGH, "Ignição, cerca virtual, alarmes e conexão do rastreador");
            NotificationHelper.createChannel(nm, "alertas_cerca", "Cerca virtual", NotificationManager.IMPORTANCE_HIGH, "Entrada e saída das cercas virtuais");
            NotificationHelper.createChannel(nm, "alertas_ignicao", "Ignição", NotificationManager.IMPORTANCE_DEFAULT, "Ignição ligada ou desligada");
            NotificationHelper.createChannel(nm, "alertas_velocidade", "Velocidade", NotificationManager.IMPORTANCE_HIGH, "Excesso de velocidade");
            NotificationHelper.createChannel(nm, "alertas_cobranca", "Cobrança", NotificationManager.IMPORTANCE_HIGH, "Avisos de cobrança enviados pelo administrador");
            NotificationHelper.createChannel(nm, "servico_rastreamento", "Monitoramento ativo", NotificationManager.IMPORTANCE_LOW, "Mantém o app recebendo os alertas em segundo plano");
        }

        try {
            PowerManager pm = this.getSystemService(PowerManager.class);
            // A partial wake lock. Because it is not reference-counted, one release
            // frees it however often it was acquired. Any failure leaves wakeLock null, which
            // onDestroy tolerates.
            PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rs:alertas");
            lock.setReferenceCounted(false);
            this.wakeLock = lock;
        } catch (Exception e) {
            ;
        }
    }

    @Override
    public final void onDestroy() {
        this.stopped = true;
        // Passing null removes every callback and message on this handler.
        this.handler.removeCallbacksAndMessages(null);
        ConnectionTask task = this.reconnectTask;
        if(task != null) {
            task.cancel();
        }

        this.reconnectTask = null;

        try {
            // Unregistering a callback that was never registered throws, and the catch ignores it.
            this.getSystemService(ConnectivityManager.class).unregisterNetworkCallback(this.networkCallback);
        } catch (Exception e) {
            ;
        }

        try {
            PowerManager.WakeLock lock = this.wakeLock;
            if(lock != null && lock.isHeld()) {
                lock = this.wakeLock;
                if(lock != null) {
                    lock.release();
                }
            }
        } catch (Exception e) {
            ;
        }

        // Reagenda o serviço se o monitoramento continua ligado
        if(this.getSharedPreferences("rs_alertas", 0).getBoolean("ligado", false)) {
            String token = this.getSharedPreferences("rs_alertas", 0).getString("token", null);
            if(token != null && token.length() != 0) {
                AlertScheduler.scheduleAlarm(this, 10L * 1000L);
            }
        }

        super.onDestroy();
    }

    @Override
    public final int onStartCommand(final Intent intent, int flags, int startId) {
        boolean enabled = this.getSharedPreferences("rs_alertas", 0).getBoolean("ligado", false);
        if (enabled) {
            String token = this.getSharedPreferences("rs_alertas", 0).getString("token", null);
            if (token != null && token.length() != 0) {
                try {
                    Notification notification = NotificationHelper.buildForegroundNotification(this, "Monitorando seus veículos");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        // The special-use foreground service type is passed from API 34.
                        this.startForeground(888, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                    } else {
                        // 888 is the id of the ongoing notice, shared by both branches and by the
                        // stop path.
                        this.startForeground(888, notification);
                    }
                } catch (Exception ex) {
                    // If entering the foreground fails, a retry is asked for in 60 s and the
                    // service stops without being recreated.
                    AlertScheduler.scheduleAlarm(this, 60L * 1000L);
                    this.stopSelf();
                    return START_NOT_STICKY;
                }

                // intent is null when the system recreates a sticky service.
                String action = intent != null ? intent.getStringExtra("acao") : null;
                // "parar" tears everything down, turns "ligado" off so onDestroy sets no restart
                // alarm, and cancels the restart alarm so the service stays off.
                if (Objects.equals(action, "parar")) {
                    this.stopped = true;
                    this.getSharedPreferences("rs_alertas", 0).edit().putBoolean("ligado", false).apply();
                    this.handler.removeCallbacksAndMessages(null);
                    ConnectionTask task = this.reconnectTask;
                    if (task != null) {
                        task.cancel();
                    }
                    this.reconnectTask = null;

                    try {
                        this.getSystemService(AlarmManager.class).cancel(
                                PendingIntent.getBroadcast(
                                        this,
                                        7,
                                        new Intent(this, ReiniciaReceiver.class).setAction("rs.vigia"),
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                                )
                        );
                    } catch (Exception e) {
                        ;
                    }

                    this.stopForeground(true);
                    this.stopSelf();
                    return START_NOT_STICKY;
                }

                // An enabled start re-arms a service that an earlier stop path marked as stopped.
                this.stopped = false;
                if (this.reconnectTask == null) {
                    this.scheduleConnect(0L);
                }

                // Removing first keeps repeated start commands from stacking several keep-alive
                // posts; the first run comes 60 s later.
                this.handler.removeCallbacks(this.keepAliveRunnable);
                this.handler.postDelayed(this.keepAliveRunnable, 60L * 1000L);

                try {
                    // A failure here is ignored, and the service then runs without network-change
                    // callbacks.
                    this.getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(this.networkCallback);
                } catch (Exception e) {
                    ;
                }

                // Asks AlertScheduler for an alarm 15 minutes ahead on each enabled start.
                AlertScheduler.scheduleAlarm(this, 15L * 60L * 1000L);
                return START_STICKY;
            }
        }

        // Monitoring is off or no token is stored, so the service marks itself stopped and ends.
        this.stopped = true;

        try {
            // startForeground is still called before stopping, because a service started with
            // startForegroundService must call it or the system raises an error; a failure is
            // ignored.
            Notification notification = NotificationHelper.buildForegroundNotification(this, "Monitorando seus veículos");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                this.startForeground(888, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                this.startForeground(888, notification);
            }
        } catch (Exception e) {
            ;
        }

        // Passing true removes the ongoing notice as the service leaves the foreground.
        this.stopForeground(true);
        this.stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        // Runs when the app's task is removed from recents; while monitoring is enabled with a
        // token, a restart alarm is set 5 s ahead before the default handling.
        if(this.getSharedPreferences("rs_alertas", 0).getBoolean("ligado", false)) {
            String token = this.getSharedPreferences("rs_alertas", 0).getString("token", null);
            if(token != null && token.length() != 0) {
                AlertScheduler.scheduleAlarm(this, 5L * 1000L);
            }
        }

        super.onTaskRemoved(rootIntent);
    }

    static {
        INIT_MARKER = 0;
    }
}
