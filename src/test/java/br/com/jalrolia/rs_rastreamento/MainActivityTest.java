/*
 * Checks MainActivity's two method channels by calling them through the engine's messenger as the
 * Dart side would. It then reads the effects Robolectric records: shared preferences, started and
 * stopped services, scheduled alarms, started activities and messages sent back to Dart. Every
 * test begins from an activity launched with the route "veiculos", so the route tests find that
 * extra already pending.
 */
package br.com.jalrolia.rs_rastreamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

import unnamed.AlertScheduler;
import unnamed.BinaryMessenger;
import unnamed.ChannelCallHandler;
import unnamed.MethodResultImpl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * ALERTAS carries the service and route calls below, and SISTEMA carries fabricante and abrir.
     */
    static final String ALERTAS = "br.com.example.rs_rastreamento/alertas";
    static final String SISTEMA = "br.com.example.rs_rastreamento/sistema";

    private Application app;
    private ShadowApplication shadowApp;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BinaryMessenger dart;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        prefs = app.getSharedPreferences("rs_alertas", 0);
        // Launched with a route so that the pending-route tests have one to read.
        launch(new Intent(app, MainActivity.class).putExtra("abrir_tela", "veiculos"));
    }

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Calls sent here reach the handlers the activity registered.
        dart = activity.flutterEngine.engineContext.messenger;
    }

    private Object call(String channel, String method, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        // Arguments come in key, value pairs; an odd count fails at the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        MethodResultImpl result = dart.call(channel, method, args);
        // A call that no handler claims fails here, with the method name as the message.
        assertTrue(method, result.implemented);
        return result.value;
    }

    private String startedService() {
        // Reading consumes the recorded start, so each check sees only the starts since the
        // previous read. It returns null when there are none.
        Intent started = shadowApp.getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void launchRegistersBothChannelsAndKeepsTheRoute() {
        // Handler ids follow registration order: alerts first, then system.
        assertEquals(0, ((ChannelCallHandler) dart.handlers.get(ALERTAS)).handlerId);
        assertEquals(1, ((ChannelCallHandler) dart.handlers.get(SISTEMA)).handlerId);
        // The launch route is held until Dart asks for it.
        assertEquals("veiculos", activity.pendingRoute);
    }

    @Test
    public void newIntentSendsTheRouteToDart() {
        // A new intent on the running activity pushes the route to Dart as method "abrir" instead
        // of holding it.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("abrir_tela", "assinatura"));

        assertEquals("abrir", dart.sent.get(ALERTAS).get(0).method);
        assertEquals("assinatura", dart.sent.get(ALERTAS).get(0).arguments);
    }

    @Test
    public void telaPendenteGivesTheRouteOnce() {
        assertEquals("veiculos", call(ALERTAS, "telaPendente"));
        // The second call returns null, and the extra has been removed from the intent so a later
        // read cannot return it again.
        assertNull(call(ALERTAS, "telaPendente"));
        assertFalse(activity.getIntent().hasExtra("abrir_tela"));
    }

    @Test
    public void iniciarStoresTheSettingsAndStartsTheService() {
        // A leftover invalid-token flag, which iniciar must clear.
        prefs.edit().putBoolean("token_invalido", true).commit();

        assertNull(call(ALERTAS, "iniciar", "token", "abc", "host", "localhost:8443", "limite", 90));

        assertEquals("abc", prefs.getString("token", null));
        assertEquals("localhost:8443", prefs.getString("host", null));
        assertEquals(90, prefs.getInt("limite", 0));
        // Storing the token also stores a timestamp above zero.
        assertTrue(prefs.getLong("tokenEm", 0L) > 0L);
        assertFalse(prefs.getBoolean("token_invalido", true));
        assertTrue(prefs.getBoolean("ligado", false));
        assertEquals(AlertaService.class.getName(), startedService());
    }

    @Test
    public void garantirStartsOnlyWhenOnWithAToken() {
        // Off with a token starts nothing. On with an empty token starts nothing. Only on with a
        // token starts the service.
        prefs.edit().putBoolean("ligado", false).putString("token", "abc").commit();
        call(ALERTAS, "garantir");
        assertNull(startedService());

        prefs.edit().putBoolean("ligado", true).putString("token", "").commit();
        call(ALERTAS, "garantir");
        assertNull(startedService());

        prefs.edit().putString("token", "abc").commit();
        call(ALERTAS, "garantir");
        assertEquals(AlertaService.class.getName(), startedService());
    }

    @Test
    public void limiteStoresTheSpeedLimit() {
        call(ALERTAS, "limite", "v", 80);
        assertEquals(80, prefs.getInt("limite", -1));

        // Without "v" the limit is stored as 0 rather than left at 80.
        call(ALERTAS, "limite");
        assertEquals(0, prefs.getInt("limite", -1));
    }

    @Test
    public void statusReportsTheToken() {
        Map<?, ?> status = (Map<?, ?>) call(ALERTAS, "status");
        // With nothing stored, the key order is pinned, semToken is true and tokenEm is 0 as a
        // long.
        assertEquals("[tokenInvalido, semToken, tokenEm]", status.keySet().toString());
        assertEquals(true, status.get("semToken"));
        assertEquals(0L, status.get("tokenEm"));

        // The stored flag and time are reported back exactly as stored.
        prefs.edit().putString("token", "").putBoolean("token_invalido", true).putLong("tokenEm", 42L).commit();
        status = (Map<?, ?>) call(ALERTAS, "status");
        assertEquals(true, status.get("semToken"));
        assertEquals(true, status.get("tokenInvalido"));
        assertEquals(42L, status.get("tokenEm"));

        prefs.edit().putString("token", "abc").commit();
        assertEquals(false, ((Map<?, ?>) call(ALERTAS, "status")).get("semToken"));
    }

    @Test
    public void pararTurnsOffCancelsTheAlarmAndStopsTheService() {
        prefs.edit().putBoolean("ligado", true).commit();
        // An armed alarm, so that its cancellation can be checked.
        AlertScheduler.scheduleAlarm(app, 30000L);

        call(ALERTAS, "parar");

        assertFalse(prefs.getBoolean("ligado", true));
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        // The service is stopped through a stop request, which Robolectric records.
        assertEquals(AlertaService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        // Unknown methods report not implemented on both channels rather than raising an error.
        assertFalse(dart.call(ALERTAS, "outro", null).implemented);
        assertFalse(dart.call(SISTEMA, "outro", null).implemented);
    }

    @Test
    public void fabricanteGivesTheMaker() {
        // The value set through ShadowBuild is the one fabricante returns.
        ShadowBuild.setManufacturer("Xiaomi");
        assertEquals("Xiaomi", call(SISTEMA, "fabricante"));
    }

    @Test
    public void abrirAutoinicioOpensTheFirstVendorScreenThatStarts() {
        // From here on, startActivity throws for any intent that no registered activity resolves,
        // so only the screens added below can open.
        shadowApp.checkActivities(true);
        ComponentName oppo = new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity");
        ComponentName vivo = new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
        // The screens are registered in the reverse of the expected order. Which screen opens is
        // decided by the activity's own list of candidates, not by registration order.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(vivo);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(oppo);

        call(SISTEMA, "abrir", "tela", "autoinicio");

        assertEquals(oppo, shadowApp.getNextStartedActivity().getComponent());
        // Only one screen opens; the search stops at the first start that succeeds.
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void abrirBateriaAsksForTheExemptionThenFallsBackToTheDetailsScreen() {
        // Activities are not checked yet, so every start succeeds and the exemption request opens
        // on the first try.
        call(SISTEMA, "abrir", "tela", "bateria");
        Intent request = shadowApp.getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());
        // Nothing else opens after the request.
        assertNull(shadowApp.getNextStartedActivity());

        // Neither battery screen resolves: the app's details screen opens.
        shadowApp.checkActivities(true);
        Intent details = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                .setData(Uri.parse("package:" + app.getPackageName()));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.Detalhes";
        // From now on only the details intent resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, settings);

        // This call passes no "tela" argument, and the details screen is still what opens.
        call(SISTEMA, "abrir");

        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowApp.getNextStartedActivity().getAction());
    }
}
