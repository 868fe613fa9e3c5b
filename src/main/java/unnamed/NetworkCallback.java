/*
 * Moves the availability signal, which arrives on a system thread, onto the service's handler.
 * There stopped and reconnectTask are read and changed in the same place as every other update.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

import br.com.jalrolia.rs_rastreamento.AlertaService;

/**
 * When a network comes back and the service has no live socket, it connects again at once.
 */
public final class NetworkCallback extends ConnectivityManager.NetworkCallback {
    public final AlertaService service;

    public NetworkCallback(AlertaService service) {
        this.service = service;
    }

    @Override
    public final void onAvailable(Network network) {
        this.service.handler.post(() -> {
            if (!this.service.stopped && this.service.reconnectTask == null) {
                // The backoff is reset, so a failure after this reconnect waits 5 s again rather
                // than the last doubled value.
                this.service.retryDelaySeconds = 5L;
                this.service.scheduleConnect(0L);
            }
        });
    }
}
