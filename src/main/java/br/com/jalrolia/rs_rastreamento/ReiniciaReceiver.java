/*
 * When its broadcast arrives while "ligado" is on and a token is stored, starts the alert service
 * through AlertScheduler, and asks for another try in 60 s if starting throws.
 */
package br.com.jalrolia.rs_rastreamento;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.AlertScheduler;

public final class ReiniciaReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (context.getSharedPreferences("rs_alertas", 0).getBoolean("ligado", false)) {
            String token = context.getSharedPreferences("rs_alertas", 0).getString("token", null);
            if (token != null && token.length() != 0) {
                try {
                    AlertScheduler.startService(context);
                } catch (Exception e) {
                    AlertScheduler.scheduleAlarm(context, 60L * 1000L);
                }
            }
        }
    }
}
