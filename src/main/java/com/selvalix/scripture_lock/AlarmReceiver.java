/*
 * Starts background alarm work when one of its broadcasts arrives and the shared "enabled"
 * preference is on, using goAsync so the work can run on a new thread after onReceive returns; it
 * also offers a static lock-or-screen-off check.
 */
package com.selvalix.scripture_lock;

import app.scripture2.AlarmTask;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

public final class AlarmReceiver extends BroadcastReceiver {
    public static final int REQUEST_CODE = 0;

    // True while the keyguard is showing or the screen is not interactive.
    public static boolean isLockedOrScreenOff(Context context) {
        // A missing KeyguardManager falls through to the power check, and a missing PowerManager
        // counts as unlocked, so the result is false only when neither service reports a locked or
        // dark screen.
        KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
        if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
            return true;
        }
        PowerManager powerManager = context.getSystemService(PowerManager.class);
        if (powerManager == null) {
            return false;
        }
        return !powerManager.isInteractive();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        // The same preference file and "enabled" key are read by BootReceiver, so one switch gates
        // every scheduled path; a missing key reads as false and does nothing.
        SharedPreferences prefs = appContext.getSharedPreferences("scripture_lock_native", Context.MODE_PRIVATE);
        if (!action.equals("com.selvalix.scripture_lock.ACTION_KEEP_ALIVE")) {
            if (action.equals("com.selvalix.scripture_lock.ACTION_UPDATE") && prefs.getBoolean("enabled", false)) {
                // goAsync keeps the broadcast alive past onReceive; the PendingResult goes to
                // AlarmTask with the work.
                new Thread(new AlarmTask(appContext, goAsync())).start();
            }
        } else if (prefs.getBoolean("enabled", false)) {
            // The keep-alive path passes this receiver to AlarmTask as well, unlike the update
            // path.
            new Thread(new AlarmTask(appContext, this, goAsync())).start();
        }
    }
}
