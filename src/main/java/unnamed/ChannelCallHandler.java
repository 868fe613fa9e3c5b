/*
 * Answers method-channel calls, with handlerId choosing one of two command sets. Set 0 keeps the
 * alert service's settings in the "rs_alertas" preferences (token, host, limit, token time,
 * invalid-token flag and the "ligado" on flag) and uses them to start, stop or check the
 * background alert service. Any other id reports the device maker or opens system settings screens
 * for autostart or battery optimization. Each branch answers the result sink exactly once, and
 * unknown method names get notImplemented. "garantir" restarts the service only after "iniciar"
 * has saved the on flag and a non-empty token, and "parar" clears that flag so later "garantir"
 * calls do nothing.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import br.com.jalrolia.rs_rastreamento.AlertaService;
import br.com.jalrolia.rs_rastreamento.MainActivity;
import br.com.jalrolia.rs_rastreamento.ReiniciaReceiver;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One handler object serves one channel, and the id given at construction fixes which command set
 * it answers for its whole life.
 */
public final class ChannelCallHandler implements MethodCallHandler {
    /**
     * 0 selects the alert-service commands; every other value selects the device-settings
     * commands.
     */
    public final int handlerId;
    public final MainActivity activity;

    public ChannelCallHandler(MainActivity activity, int handlerId) {
        this.handlerId = handlerId;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCallData call, MethodResultSink result) {
        switch (this.handlerId) {
            case 0:
                MainActivity activity = this.activity;
                // Mode 0 is the platform's private mode, so the preferences belong to this app
                // alone; every alert case reads and writes this same file.
                SharedPreferences prefs = activity.getSharedPreferences("rs_alertas", 0);
                String method = call.method;
                switch (method) {
                    case "telaPendente": {
                        // The pending screen is handed out only once: the field is nulled and the
                        // "abrir_tela" extra is removed from the launch intent, so a second call
                        // answers null.
                        String tela = activity.pendingRoute;
                        activity.pendingRoute = null;
                        Intent intent = activity.getIntent();
                        if (intent != null) {
                            intent.removeExtra("abrir_tela");
                        }
                        result.success(tela);
                        return;
                    }
                    case "garantir": {
                        // The service is started only when both the on flag is set and a non-empty
                        // token is stored. Otherwise the call is a no-op that still answers
                        // success.
                        if (activity.getSharedPreferences("rs_alertas", 0)
                                .getBoolean("ligado", false)) {
                            String tok =
                                    activity.getSharedPreferences("rs_alertas", 0)
                                            .getString("token",
                                                    null);
                            if (tok != null && tok.length() != 0) {
                                try {
                                    // A failed start is ignored, and the caller gets success
                                    // either way, so this call cannot report whether the service
                                    // is running.
                                    AlertScheduler.startService(activity);
                                } catch (Exception e) {
                                }
                            }
                        }
                        result.success(null);
                        return;
                    }
                    case "limite": {
                        SharedPreferences.Editor editor =
                                prefs.edit();
                        Integer limite =
                                (Integer) call.argument("v");
                        // A missing "v" argument stores 0, not the previous limit.
                        editor.putInt("limite", limite == null ? 0 : limite).apply();
                        result.success(null);
                        return;
                    }
                    case "status": {
                        KeyValuePair tokenInvalido = new KeyValuePair(
                                "tokenInvalido",
                                Boolean.valueOf(
                                        prefs.getBoolean(
                                                "token_invalido",
                                                false)));
                        String token = prefs.getString("token", null);
                        // A token counts as absent when it is null or empty, so a stored ""
                        // reports semToken true.
                        boolean semToken = token == null || token.length() == 0;
                        KeyValuePair[] pairs = new KeyValuePair[]{
                                tokenInvalido,
                                new KeyValuePair(
                                        "semToken",
                                        Boolean.valueOf(semToken)),
                                new KeyValuePair("tokenEm",
                                        Long.valueOf(
                                                prefs.getLong(
                                                        "tokenEm",
                                                        0L)))
                        };
                        // The LinkedHashMap keeps the keys in insertion order. For example, right
                        // after "iniciar" with a token, the map is {tokenInvalido=false,
                        // semToken=false, tokenEm=the start time in ms}, and tokenEm is 0 if
                        // "iniciar" never ran.
                        Map map = new LinkedHashMap<>(CollectionUtils.mapCapacity(3));
                        for (int i = 0; i < 3; i++) {
                            KeyValuePair pair = pairs[i];
                            map.put(pair.key, pair.value);
                        }
                        result.success(map);
                        return;
                    }
                    case "parar": {
                        // The on flag is cleared first, so a "garantir" call arriving afterwards
                        // does not start the service again.
                        prefs.edit()
                                .putBoolean("ligado", false)
                                .apply();
                        try {
                            AlarmManager am = activity.getSystemService(AlarmManager.class);
                            Intent restartIntent = new Intent(activity,
                                    ReiniciaReceiver.class)
                                    .setAction("rs.vigia");
                            // cancel only removes an alarm whose PendingIntent matches this
                            // request code 7, this receiver component and the "rs.vigia" action.
                            // FLAG_IMMUTABLE is required for PendingIntents on newer platform
                            // versions.
                            PendingIntent pi = PendingIntent.getBroadcast(
                                    activity, 7, restartIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                                            | PendingIntent.FLAG_IMMUTABLE);
                            // Any exception here, including a missing alarm service, is swallowed,
                            // so the service is still stopped below.
                            am.cancel(pi);
                        } catch (Exception e) {
                        }
                        activity.stopService(new Intent(activity,
                                AlertaService.class));
                        result.success(null);
                        return;
                    }
                    case "iniciar": {
                        // A null token argument is passed to putString, which removes the "token"
                        // key; "status" then reports semToken true.
                        SharedPreferences.Editor editor =
                                prefs.edit().putString("token",
                                        (String) call.argument("token"));
                        String host = (String) call.argument("host");
                        // When the caller sends no host, a fixed default host is stored.
                        if (host == null) {
                            host = "servidor.example";
                        }
                        SharedPreferences.Editor hostEditor =
                                editor.putString("host", host);
                        Integer limite =
                                (Integer) call.argument("limite");
                        // A single apply writes the token, host, limit, current time as tokenEm, a
                        // cleared invalid-token flag and the on flag together, before the service
                        // start is tried.
                        hostEditor.putInt("limite", limite == null ? 0 : limite)
                                .putLong("tokenEm", System.currentTimeMillis())
                                .putBoolean("token_invalido", false)
                                .putBoolean("ligado", true)
                                .apply();
                        // If starting right away throws, scheduleAlarm is called with a delay of
                        // 30000 ms, which is 30 s.
                        try {
                            AlertScheduler.startService(activity);
                        } catch (Exception e) {
                            AlertScheduler.scheduleAlarm(activity, 30000L);
                        }
                        result.success(null);
                        return;
                    }
                    default:
                        break;
                }
                // Reached for any method name in set 0 that no case handles.
                result.notImplemented();
                return;
            default:
                MainActivity activity2 = this.activity;
                String method2 = call.method;
                // If the platform's manufacturer string is null, an empty string is returned so
                // the caller always receives a String.
                if (method2.equals("fabricante")) {
                    String brand = Build.MANUFACTURER;
                    if (brand == null) {
                        brand = "";
                    }
                    result.success(brand);
                } else if (method2.equals("abrir")) {
                    // A missing "tela" defaults to "bateria"; any value other than "autoinicio"
                    // takes the battery branch.
                    String tela =
                            (String) call.argument("tela");
                    if (tela == null) {
                        tela = "bateria";
                    }
                    boolean foi = false;
                    if (tela.equals("autoinicio")) {
                        // The vendor autostart and battery screens are tried in list order, and
                        // the loop stops at the first one startActivitySafely reports as started.
                        // For example, if the first two fail and the third opens, foi becomes true
                        // and the rest are never tried; if all eight fail, foi stays false.
                        Iterator iterator = Arrays.asList(new Intent[]{
                                MainActivity.componentIntent(
                                        "com.miui.securitycenter",
                                        "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                                MainActivity.componentIntent(
                                        "com.huawei.systemmanager",
                                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                                MainActivity.componentIntent(
                                        "com.huawei.systemmanager",
                                        "com.huawei.systemmanager.optimize.process.ProtectActivity"),
                                MainActivity.componentIntent(
                                        "com.coloros.safecenter",
                                        "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                                MainActivity.componentIntent("com.oppo.safe",
                                        "com.oppo.safe.permission.startup.StartupAppListActivity"),
                                MainActivity.componentIntent(
                                        "com.vivo.permissionmanager",
                                        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                                MainActivity.componentIntent("com.iqoo.secure",
                                        "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
                                MainActivity.componentIntent(
                                        "com.samsung.android.lool",
                                        "com.samsung.android.sm.ui.battery.BatteryActivity")
                        }).iterator();
                        while (true) {
                            if (iterator.hasNext()) {
                                if (activity2.startActivitySafely(
                                        (Intent) iterator.next())) {
                                    foi = true;
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    } else {
                        PowerManager pm =
                                activity2.getSystemService(PowerManager.class);
                        // The exemption request dialog is shown only while the app is still under
                        // battery optimization. A null PowerManager or an app that is already
                        // exempt skips straight to the general settings list.
                        if (pm != null && !pm.isIgnoringBatteryOptimizations(
                                activity2.getPackageName())) {
                            Intent requestIntent = new Intent("android.settings" +
                                    ".REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                            Uri packageUri =
                                    Uri.parse("package:" + activity2.getPackageName());
                            requestIntent.setData(packageUri);
                            if (activity2.startActivitySafely(requestIntent)) {
                                foi = true;
                            }
                        }
                        // The general battery-optimization list opens only when no request dialog
                        // was started.
                        if (!foi && activity2.startActivitySafely(new Intent(
                                "android.settings" +
                                        ".IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))) {
                            foi = true;
                        }
                    }
                    // Fall back to the app's details screen when no specific screen could be opened
                    if (!foi) {
                        Intent detailsIntent = new Intent(
                                "android.settings.APPLICATION_DETAILS_SETTINGS");
                        detailsIntent.setData(Uri.parse("package:" +
                                activity2.getPackageName()));
                        activity2.startActivitySafely(detailsIntent);
                    }
                    // Success is returned even when no screen could be opened, so the caller
                    // learns nothing about which screen appeared.
                    result.success(null);
                } else {
                    result.notImplemented();
                }
        }
    }
}
