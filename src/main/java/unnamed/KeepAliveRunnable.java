/*
 * A self-reposting main-thread task that keeps the CPU awake for the service. Each round renews a
 * timed wake lock and schedules the next round 60 seconds later. Once stopped is set, the next
 * round returns without reposting, which ends the chain.
 */
package unnamed;

import android.os.PowerManager;

import br.com.jalrolia.rs_rastreamento.AlertaService;

/**
 * Runs every 60 s while the service is not stopped and holds the partial wake lock until the next
 * round.
 */
public final class KeepAliveRunnable implements Runnable {
    public final int runnableId;
    public final AlertaService service;

    public KeepAliveRunnable(int runnableId, AlertaService service) {
        this.runnableId = runnableId;
        this.service = service;
    }

    @Override
    public final void run() {
        if (this.service.stopped) {
            return;
        }
        PowerManager.WakeLock lock = this.service.wakeLock;
        if (lock != null) {
            // The lock is not reference-counted, so this renews it, and onDestroy's one release
            // frees it. The timeout outlasts the 60 s round.
            lock.acquire(70L * 1000L);
        }
        this.service.handler.postDelayed(this, 60L * 1000L);
    }
}
