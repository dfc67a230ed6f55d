// The monitor service and the advance on screen events.
package com.selvalix.scripture_lock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import app.scripture.ScriptureHelper;
import app.scripture2.ScreenStateReceiver;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication.Wrapper;
import testhost.Host;

/**
 * Robolectric tests of UnlockMonitorService and the ScreenStateReceiver it registers. However many
 * start commands arrive, the service must run in the foreground with notification 77, register one
 * receiver for screen off, screen on and user present, and book the keep-alive; destroying it must
 * unregister. Screen events advance the lock wallpaper through ScriptureHelper's static time and
 * in-flight flag. An event within the debounce is ignored. The force action skips the debounce but
 * not the flag, and screen on counts only while unlocked.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {
    private static final String FORCE = "com.selvalix.scripture_lock.ACTION_FORCE_ADVANCE";

    @Before
    public void setUp() {
        ScriptureHelper.lastAdvanceTime = 0;
        ScriptureHelper.advancing = false;
        // Every case runs with the feature enabled, and the static advance state is zeroed so that
        // the debounce starts clear.
        Host.prefs().edit().putBoolean("enabled", true).commit();
    }

    /**
     * Builds and creates the service and sends one start command, startId 1, with the given
     * action; a null action means a plain start.
     */
    private static ServiceController<UnlockMonitorService> start(String action) {
        return Robolectric.buildService(UnlockMonitorService.class, new Intent(action)).create().startCommand(0, 1);
    }

    /**
     * Keeps only ScreenStateReceiver registrations, so the count reflects the service's own
     * receiver.
     */
    private static Wrapper[] receivers() {
        return shadowOf(Host.app()).getRegisteredReceivers().stream()
            .filter(w -> w.broadcastReceiver instanceof ScreenStateReceiver).toArray(Wrapper[]::new);
    }

    private static void screen(String action) {
        Host.app().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the advance to finish, then asserts that a new wallpaper object replaced before
     * (null for the first advance) and that a content id was saved. It returns the new wallpaper
     * for the next comparison.
     */
    private static Bitmap advanced(Bitmap before) throws Exception {
        assertTrue(Host.idleUntil(() -> !ScriptureHelper.advancing));
        Bitmap now = Host.lockWallpaper();
        assertNotNull(now);
        assertNotSame(before, now);
        assertTrue(Host.prefs().contains("last_applied_content_id"));
        return now;
    }

    @Test
    public void startRegistersOnceAndDestroyUnregisters() {
        // Three start commands (ids 1, 2, 3) on one instance must still leave a single receiver
        // registered.
        ServiceController<UnlockMonitorService> c = start(null).startCommand(0, 2).startCommand(0, 3);
        UnlockMonitorService s = c.get();
        assertTrue(UnlockMonitorService.running.get());
        assertEquals(77, shadowOf(s).getLastForegroundNotificationId());
        assertEquals("scripture_lock_monitor", shadowOf(s).getLastForegroundNotification().getChannelId());
        assertNotNull(Host.app().getSystemService(NotificationManager.class).getNotificationChannel("scripture_lock_monitor"));
        Wrapper[] r = receivers();
        assertEquals(1, r.length);
        for (String a : new String[] {Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT}) {
            assertTrue(r[0].intentFilter.hasAction(a));
        }
        assertEquals(1002, shadowOf(shadowOf(Host.app().getSystemService(AlarmManager.class))
            .peekNextScheduledAlarm().operation).getRequestCode());
        c.destroy();
        assertEquals(0, receivers().length);
        assertFalse(UnlockMonitorService.running.get());
    }

    @Test
    public void screenEventAdvancesOnceWithinDebounceUnlessForced() throws Exception {
        start(null);
        screen(Intent.ACTION_SCREEN_OFF);
        Bitmap first = advanced(null);
        // Time of the first advance. The user-present event right after it falls within the
        // debounce, so both this time and the wallpaper must stay unchanged.
        long at = ScriptureHelper.lastAdvanceTime;
        screen(Intent.ACTION_USER_PRESENT);
        assertEquals(at, ScriptureHelper.lastAdvanceTime);
        assertFalse(ScriptureHelper.advancing);
        assertSame(first, Host.lockWallpaper());
        // A second start with the force action advances despite the debounce, giving a new
        // wallpaper and a new time.
        start(FORCE);
        advanced(first);
        assertNotEquals(at, ScriptureHelper.lastAdvanceTime);
    }

    @Test
    public void advancingBlocksEvenForcedAdvance() {
        // With an advance marked in flight, even the force action must not advance: the time stays
        // 0 and no wallpaper is set.
        ScriptureHelper.advancing = true;
        start(FORCE);
        assertEquals(0, ScriptureHelper.lastAdvanceTime);
        assertNull(Host.lockWallpaper());
    }

    @Test
    public void screenOnAdvancesOnlyWhileUnlocked() throws Exception {
        start(null);
        // Screen on while locked is ignored; after unlocking, the same event advances.
        shadowOf(Host.app().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        screen(Intent.ACTION_SCREEN_ON);
        assertEquals(0, ScriptureHelper.lastAdvanceTime);
        shadowOf(Host.app().getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        screen(Intent.ACTION_SCREEN_ON);
        assertNotEquals(0, ScriptureHelper.lastAdvanceTime);
        advanced(null);
    }
}
