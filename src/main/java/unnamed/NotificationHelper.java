/*
 * Builds and posts the service's notices, using platform icons only. The ongoing notice always
 * uses channel "servico_rastreamento" and id 888, so updating its text replaces the notice already
 * shown. Alerts use whatever channel and id the caller passes, and tapping one relaunches
 * MainActivity. On API 26 and later a channel must exist before anything is posted on it;
 * createChannel makes one at a time.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import br.com.jalrolia.rs_rastreamento.MainActivity;

/**
 * Channels and notices of AlertaService. No app resources: platform icons serve as small icons.
 */
public final class NotificationHelper {
    /**
     * NotificationChannel exists only from API 26 on. Creating a channel that already exists
     * updates its name and description.
     */
    public static void createChannel(NotificationManager manager, String id, String name, int importance, String description) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        manager.createNotificationChannel(channel);
    }

    private static Notification.Builder builder(Context context, String channel) {
        // Below API 26 there are no channels, so the channel argument is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(context, channel);
        }
        return new Notification.Builder(context);
    }

    /**
     * The ongoing notice of the foreground service, id 888.
     */
    public static Notification buildForegroundNotification(Context context, String text) {
        return builder(context, "servico_rastreamento")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentText(text)
                .setOngoing(true)
                .build();
    }

    public static void updateForegroundText(Service service, String text) {
        // Posting again under id 888 swaps the text of the foreground notice instead of adding a
        // second notice.
        service.getSystemService(NotificationManager.class).notify(888, buildForegroundNotification(service, text));
    }

    /**
     * Posts an alert on channel. Its tap opens MainActivity, with extra "abrir_tela" = route when
     * route is not null.
     */
    public static void showNotification(Context context, int id, String title, String text, String channel, String route) {
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (route != null) {
            intent.putExtra("abrir_tela", route);
        }
        // The id as request code keeps each notice's intent apart.
        PendingIntent pi = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = builder(context, channel)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build();
        // Posting with an id already in use replaces the earlier alert that has that id.
        context.getSystemService(NotificationManager.class).notify(id, notification);
    }
}
