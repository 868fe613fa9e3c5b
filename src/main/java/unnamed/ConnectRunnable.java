/*
 * Runs one connect attempt in two hops. run executes on the thread that posted it and drops the
 * attempt when its generation is old or the service has stopped; it then hands connect to the
 * service's executor for the blocking HTTP calls. connect chains the session, the name loading and
 * the socket, and every change to service state goes back through the service's handler. The
 * generation number ties all later callbacks to this one attempt.
 */
package unnamed;

import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.Response;

import br.com.jalrolia.rs_rastreamento.AlertaService;

/**
 * One connection attempt, posted by scheduleConnect. It opens a session with the stored token,
 * loads the names, then opens the live socket. Any failure ends in handleDisconnect on the main
 * thread.
 */
public final class ConnectRunnable implements Runnable {
    /**
     * The service's generation at the time this attempt was scheduled. It is compared again before
     * the new socket is kept.
     */
    public final int gen;
    public final AlertaService service;

    public ConnectRunnable(int gen, AlertaService service) {
        this.gen = gen;
        this.service = service;
    }

    @Override
    public final void run() {
        // A newer attempt or a stop makes this one stale.
        if (this.gen != this.service.generation || this.service.stopped) {
            return;
        }
        this.service.executor.execute(this::connect);
    }

    public final void connect() {
        final AlertaService service = this.service;
        final int gen = this.gen;
        try {
            SharedPreferences prefs = service.getSharedPreferences("rs_alertas", 0);
            String token = prefs.getString("token", "");
            String base = service.getBaseUrl();
            Request sessionRequest = new Request.Builder()
                    .url(base + "/api/session?token=" + URLEncoder.encode(token, "UTF-8"))
                    .header("Accept", "application/json")
                    .build();
            String cookie = null;
            try (Response response = service.httpClient.newCall(sessionRequest).execute()) {
                if (response.code() == 401) {
                    // The token was refused: status reports it until iniciar stores a new one.
                    prefs.edit().putBoolean("token_invalido", true).apply();
                }
                // Every non-2xx answer, 401 included, ends the attempt here after the flag is
                // stored. The thrown exception leads to the retry path below.
                if (response.code() < 200 || response.code() >= 300 || response.body() == null) {
                    throw new IOException("Sessão recusada: " + response.code());
                }
                // The body is the signed-in user, whose id billing notices are matched against.
                service.userId = new JSONObject(response.body().string()).get("id").toString();
                // Only the name=value part of the header is kept: "JSESSIONID=abc; Path=/" becomes
                // "JSESSIONID=abc". If several headers match, the last one wins.
                for (String setCookie : response.headers("Set-Cookie")) {
                    if (setCookie.startsWith("JSESSIONID=")) {
                        int end = setCookie.indexOf(';');
                        cookie = end < 0 ? setCookie : setCookie.substring(0, end);
                    }
                }
            }
            if (cookie == null) {
                throw new IOException("Sessão sem cookie");
            }
            // This runs on the worker thread with the same cookie, before the socket is requested.
            service.loadDevicesAndGeofences(cookie);

            final ConnectionTask task = new ConnectionTask(gen, service);
            Request socketRequest = new Request.Builder()
                    .url(base + "/api/socket")
                    .header("Cookie", cookie)
                    .build();
            // The listener keeps its own socket, so cancel can reach it later.
            task.webSocket = service.httpClient.newWebSocket(socketRequest, task);
            // On the main thread the generation is checked again. If a newer attempt or a stop
            // happened during the blocking calls, this socket is cancelled instead of becoming
            // reconnectTask.
            service.handler.post(() -> {
                if (gen == service.generation && !service.stopped) {
                    service.reconnectTask = task;
                } else {
                    task.cancel();
                }
            });
        } catch (Exception e) {
            service.handler.post(() -> service.handleDisconnect(gen));
        }
    }
}
