/*
 * Re-arms the scheduled alarms and keep-alive after the device boots, including the locked boot
 * phase, or after the app package is replaced, because alarms set earlier do not survive those
 * events. Nothing is scheduled unless the shared "enabled" preference is true.
 */
package com.selvalix.scripture_lock;

import app.scripture.ScriptureHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // Any other action, or a null intent or action, returns without touching preferences.
        if (action.equals("android.intent.action.BOOT_COMPLETED") || action.equals("android.intent.action.LOCKED_BOOT_COMPLETED") || action.equals("android.intent.action.MY_PACKAGE_REPLACED")) {
            Context appContext = context.getApplicationContext();
            SharedPreferences sharedPreferences = appContext.getSharedPreferences("scripture_lock_native", Context.MODE_PRIVATE);
            if (!sharedPreferences.getBoolean("enabled", false)) {
                return;
            }
            // Alarms are scheduled before keep-alive; both take the application context, not the
            // receiver's.
            ScriptureHelper.scheduleAlarms(appContext);
            ScriptureHelper.scheduleKeepAlive(appContext);
        }
    }
}
