/*
 * Runs the work for one alarm broadcast and then releases the broadcast. The two-argument
 * constructor builds a scheduled-update task, and the three-argument constructor builds a
 * keepalive task. run switches on mode to pick the path. Both paths first initialise the shared
 * ScriptureHelper state. Both always call finish on the pending result, whether or not the work
 * throws.
 */
package app.scripture2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.Log;

import app.scripture.ScriptureHelper;
import com.selvalix.scripture_lock.AlarmReceiver;

public final class AlarmTask implements Runnable {
    /**
     * 0 selects the keepalive path and 1 the scheduled update; any other value also runs the
     * scheduled update through the default branch.
     */
    public final int mode;
    public final Context context;
    public final BroadcastReceiver.PendingResult pendingResult;

    public AlarmTask(Context context, BroadcastReceiver.PendingResult pendingResult) {
        this.mode = 1;
        this.context = context;
        this.pendingResult = pendingResult;
    }

    public AlarmTask(Context context, AlarmReceiver receiver, BroadcastReceiver.PendingResult pendingResult) {
        this.mode = 0;
        this.context = context;
        this.pendingResult = pendingResult;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                // Keepalive
                try {
                    ScriptureHelper.initialize(context);
                    // Rescheduling happens before the advance decision, so the next keepalive is
                    // already booked even if advanceOnUnlock then throws.
                    ScriptureHelper.scheduleKeepAlive(context);
                    if (AlarmReceiver.isLockedOrScreenOff(context)) {
                        ScriptureHelper.advanceOnUnlock(context, "keepalive_locked", false);
                    }
                } catch (Exception error) {
                    Log.e("ScriptureAlarm", "Keepalive failed", error);
                } finally {
                    // finish hands the broadcast back to the system; keeping it in finally means a
                    // thrown exception cannot leave the broadcast unfinished.
                    pendingResult.finish();
                }
                break;
            }
            case 1:
            default: {
                // Scheduled update
                try {
                    ScriptureHelper.initialize(context);
                    ScriptureHelper.applyScriptureUpdate(context);
                    // This sits after the update inside the same try, so an exception from
                    // applyScriptureUpdate skips this rescheduling and goes straight to the log
                    // and finish.
                    ScriptureHelper.scheduleKeepAlive(context);
                } catch (Exception error) {
                    Log.e("ScriptureAlarm", "Scheduled update failed", error);
                } finally {
                    pendingResult.finish();
                }
                break;
            }
        }
    }
}
