// Boot re-arm of the update and keep-alive alarms, and the keep-alive path.
package com.selvalix.scripture_lock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import app.scripture.ScriptureHelper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import testhost.Host;

/**
 * Robolectric tests of AlarmReceiver, driven by real broadcasts and the shadow AlarmManager. With
 * the app enabled, each boot-style broadcast must book a daily alarm under request code 1001 and a
 * one-shot keep-alive under 1002, five minutes ahead. A disabled app must book nothing. Each
 * keep-alive firing must rebook itself, and it must change the lock wallpaper only while the
 * keyguard is locked.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    private static final String P = "com.selvalix.scripture_lock.ACTION_";
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // Static state on ScriptureHelper, zeroed so that an earlier case's advance cannot satisfy
        // this case's checks.
        ScriptureHelper.lastAdvanceTime = 0;
        ScriptureHelper.advancing = false;
        alarms = shadowOf(Host.app().getSystemService(AlarmManager.class));
    }

    private void enable(boolean on, boolean locked) {
        Host.prefs().edit().putBoolean("enabled", on).commit();
        shadowOf(Host.app().getSystemService(KeyguardManager.class)).setKeyguardLocked(locked);
    }

    /**
     * Returns the alarm with this request code, asserting on the way that it targets AlarmReceiver
     * with action P + action. It returns null when none matches, which the polling in the
     * keep-alive test tolerates.
     */
    private ScheduledAlarm alarm(int code, String action) {
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == code) {
                Intent i = shadowOf(a.operation).getSavedIntent();
                assertEquals(P + action, i.getAction());
                assertEquals(AlarmReceiver.class.getName(), i.getComponent().getClassName());
                return a;
            }
        }
        return null;
    }

    private void send(String action) {
        Host.app().sendBroadcast(new Intent(action).setPackage(Host.app().getPackageName()));
        // Drains the main looper so that onReceive has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootWhileEnabledArmsBothAlarms() {
        enable(true, false);
        for (String a : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // Cancelling first makes each action show on its own that it arms both alarms.
            ScriptureHelper.cancelAlarms(Host.app());
            assertTrue(alarms.getScheduledAlarms().isEmpty());
            send(a);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm(1001, "UPDATE").interval);
            ScheduledAlarm keep = alarm(1002, "KEEP_ALIVE");
            // Interval 0 means a one-shot alarm, rebooked on each firing rather than repeating.
            assertEquals(0, keep.interval);
            assertEquals(SystemClock.elapsedRealtime() + 300_000, keep.triggerAtTime);
            assertEquals(2, alarms.getScheduledAlarms().size());
        }
    }

    @Test
    public void bootWhileDisabledArmsNothing() {
        enable(false, false);
        send(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void keepAliveBooksNextAndAdvancesOnlyWhileLocked() throws Exception {
        enable(true, false);
        ScriptureHelper.scheduleKeepAlive(Host.app());
        for (boolean locked : new boolean[] {false, true}) {
            enable(true, locked);
            // Moves the clock five minutes so the booked alarm is due; next then lies five minutes
            // past the new time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            long next = SystemClock.elapsedRealtime() + 300_000;
            alarms.fireAlarm(alarm(1002, "KEEP_ALIVE"));
            // The work may finish after fireAlarm returns, so this polls until three things hold:
            // the keep-alive is rebooked at next, no advance is in flight, and on the locked pass
            // a content id is saved.
            assertTrue(Host.idleUntil(() -> {
                ScheduledAlarm a = alarm(1002, "KEEP_ALIVE");
                return a != null && a.triggerAtTime == next && !ScriptureHelper.advancing
                    && (!locked || Host.prefs().contains("last_applied_content_id"));
            }));
            assertEquals(locked, Host.lockWallpaper() != null);
            assertEquals(locked, ScriptureHelper.lastAdvanceTime != 0);
        }
    }

    @Test
    public void keepAliveWhileDisabledDoesNothing() throws Exception {
        enable(false, true);
        Host.app().sendBroadcast(new Intent(P + "KEEP_ALIVE").setClass(Host.app(), AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // Sleeps and idles again so that work posting back late would still show up before the
        // empty-schedule check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, ScriptureHelper.lastAdvanceTime);
        assertNull(Host.lockWallpaper());
    }
}
