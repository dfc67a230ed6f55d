/*
 * Turns screen-off, screen-on and user-present broadcasts into content advances, each tagged with
 * its own reason string. It passes the application context rather than the receiver's context. Any
 * other action, a null intent or a null action is ignored.
 */
package app.scripture2;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.scripture.ScriptureHelper;
import runtime.Checks;

public final class ScreenStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        Checks.checkParameter(ctx, "context");
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;
        Context appCtx = ctx.getApplicationContext();

        switch (action) {
            case Intent.ACTION_SCREEN_OFF:
                Checks.checkNotNull(appCtx);
                ScriptureHelper.advanceOnUnlock(appCtx, "screen_off", false);
                break;
            case Intent.ACTION_SCREEN_ON: {
                // Only advance when the device is already unlocked.
                Checks.checkNotNull(appCtx);
                KeyguardManager km = appCtx.getSystemService(KeyguardManager.class);
                // A missing KeyguardManager counts as unlocked, so the advance still runs when the
                // service cannot be looked up.
                boolean deviceUnlocked = km == null || !km.isKeyguardLocked();
                if (deviceUnlocked) {
                    ScriptureHelper.advanceOnUnlock(appCtx, "screen_on_unlocked", false);
                }
                break;
            }
            case Intent.ACTION_USER_PRESENT:
                Checks.checkNotNull(appCtx);
                ScriptureHelper.advanceOnUnlock(appCtx, "user_present", false);
                break;
        }
    }
}
