/*
 * Starts the monitoring service with the call that the API level requires, and arms a single
 * wake-up alarm whose broadcast goes to ReiniciaReceiver. Both methods need only a Context, so a
 * receiver, the service and the activity can all use them. The alarm's PendingIntent is fixed by
 * target, action and request code, so each later call updates that one intent rather than creating
 * a second.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import br.com.jalrolia.rs_rastreamento.AlertaService;
import br.com.jalrolia.rs_rastreamento.ReiniciaReceiver;

/**
 * Starts AlertaService, and arms the alarm that restarts it through ReiniciaReceiver.
 */
public final class AlertScheduler {
    /**
     * Starts the service in the foreground from API 26. It throws when the system refuses the
     * start, and the callers then arm the alarm.
     */
    public static void startService(Context context) {
        Intent intent = new Intent(context, AlertaService.class);
        // From API 26 a background app may only start a service as a foreground start, and that
        // service must then show its notice. Older versions take a plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * One wake-up alarm at now + delayMs. Its PendingIntent, request code 7 with action "rs.vigia"
     * and flags update-current plus immutable, is the one that both "parar" paths cancel, and a
     * new alarm replaces the old one.
     */
    public static void scheduleAlarm(Context context, long delayMs) {
        Intent intent = new Intent(context, ReiniciaReceiver.class).setAction("rs.vigia");
        PendingIntent pi = PendingIntent.getBroadcast(context, 7, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = context.getSystemService(AlarmManager.class);
        // This is a one-shot alarm measured on the wall clock. For example, delayMs 60000 set at
        // time t fires at t + 60000 and wakes the device if it is asleep.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pi);
    }
}
