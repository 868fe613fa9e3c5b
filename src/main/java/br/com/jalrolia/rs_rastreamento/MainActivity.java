/*
 * Hosts the Flutter UI and links it to native code through two method channels, "…/alertas" and
 * "…/sistema", whose calls go to ChannelCallHandler built with 0 and 1. A screen name passed as
 * the "abrir_tela" extra is kept in pendingRoute when the activity is created or gets a new
 * intent. A new one is also sent to Dart as an "abrir" call once the alert channel exists.
 * componentIntent and startActivitySafely build and launch explicit intents.
 */
package br.com.jalrolia.rs_rastreamento;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import unnamed.ChannelCallHandler;
import unnamed.EngineContext;
import unnamed.FlutterActivity;
import unnamed.FlutterEngine;
import unnamed.FlutterFragment;
import unnamed.MethodChannel;
import unnamed.PluginRegistrant;

public final class MainActivity extends FlutterActivity {
    public static final int INIT_MARKER;
    public MethodChannel alertChannel;
    public String pendingRoute;

    static {
        INIT_MARKER = 0;
    }

    public static Intent componentIntent(String pkg, String className) {
        return new Intent().setComponent(new ComponentName(pkg, className));
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK and returns false instead of throwing when the start fails, for
     * example when no activity matches.
     */
    public final boolean startActivitySafely(Intent intent) {
        boolean started = false;

        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
            started = true;
        } catch (Exception e) {
        }

        return started;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = this.getIntent();
        this.pendingRoute = intent != null ? intent.getStringExtra("abrir_tela") : null;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one that
        // created the activity.
        this.setIntent(intent);
        String route = intent.getStringExtra("abrir_tela");
        if (route != null) {
            this.pendingRoute = route;
            MethodChannel channel = this.alertChannel;
            // Before configureFlutterEngine has run the channel is null, and the route is only
            // kept in pendingRoute.
            if (channel != null) {
                channel.invokeMethod("abrir", route, null);
            }
        }
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine engine) {
        EngineContext engineContext = engine.engineContext;
        FlutterFragment fragment = this.flutterFragment;
        if (fragment == null) {
            fragment = (FlutterFragment) this.getSupportFragmentManager().findFragmentByTag("flutter_fragment");
        }

        // Plugins are registered unless a fragment exists whose delegate reports engineFromHost.
        if (fragment == null || !fragment.delegate.engineFromHost) {
            PluginRegistrant.registerWith(engine);
        }

        this.alertChannel = new MethodChannel(engineContext.messenger, "br.com.example.rs_rastreamento/alertas");
        this.alertChannel.setMethodCallHandler(new ChannelCallHandler(this, 0));

        MethodChannel systemChannel = new MethodChannel(engineContext.messenger, "br.com.example.rs_rastreamento/sistema");
        systemChannel.setMethodCallHandler(new ChannelCallHandler(this, 1));
    }
}
