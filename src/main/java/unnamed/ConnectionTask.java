/*
 * Receives the socket callbacks for one connection generation. Text messages are handled directly
 * on OkHttp's socket thread. Open, closing and failure are forwarded to the service's main-thread
 * handler, and disconnects are tagged with gen.
 */
package unnamed;

import org.json.JSONException;

import br.com.jalrolia.rs_rastreamento.AlertaService;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The live socket of one connection generation. Each text message is a monitoring payload.
 */
public final class ConnectionTask extends WebSocketListener {
    public final int gen;
    public final AlertaService service;
    public volatile WebSocket webSocket;

    public ConnectionTask(int gen, AlertaService service) {
        this.gen = gen;
        this.service = service;
    }

    public final void cancel() {
        // The volatile field is read once into a local, because it is written from another thread.
        WebSocket socket = this.webSocket;
        if (socket != null) {
            socket.cancel();
        }
    }

    @Override
    public final void onOpen(WebSocket webSocket, Response response) {
        this.service.handler.post(() -> {
            // A successful open resets the retry wait to its starting value of 5 seconds.
            this.service.retryDelaySeconds = 5L;
            NotificationHelper.updateForegroundText(this.service, "Monitorando seus veículos");
        });
    }

    @Override
    public final void onMessage(WebSocket webSocket, String text) {
        try {
            AlertaService.processMonitoringData(this.service, text);
        } catch (JSONException e) {
            // A message that isn't JSON is skipped.
        }
    }

    @Override
    public final void onClosing(WebSocket webSocket, int code, String reason) {
        // Replying with a normal close (1000) completes the close handshake that the server began.
        webSocket.close(1000, null);
        this.service.handler.post(() -> this.service.handleDisconnect(this.gen));
    }

    @Override
    public final void onFailure(WebSocket webSocket, Throwable t, Response response) {
        this.service.handler.post(() -> this.service.handleDisconnect(this.gen));
    }
}
