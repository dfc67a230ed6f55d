/*
 * Puts the next content on the lock screen after a screen event, as a scheduled update does, and
 * then lets the next event advance again: advancing is cleared however the update ends.
 */
package unlock;

import android.content.Context;
import android.util.Log;

import app.scripture.ScriptureHelper;
import app.scripture2.WallpaperApplyResult;

public final class UnlockAdvanceTask implements Runnable {
    public final Context context;
    public final String trigger;

    public UnlockAdvanceTask(Context context, String trigger) {
        this.context = context;
        this.trigger = trigger;
    }

    @Override
    public void run() {
        try {
            WallpaperApplyResult result = ScriptureHelper.applyScriptureUpdate(context);
            Log.i("UnlockAdvance", "Advanced (" + trigger + "): " + result.message);
        } finally {
            ScriptureHelper.advancing = false;
        }
    }
}
