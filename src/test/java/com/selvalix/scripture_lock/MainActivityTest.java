// MainActivity: launch, the answer to permission request 4101, and applyAndSave.
package com.selvalix.scripture_lock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import app.channel.ChannelDispatcher;
import app.scripture.ScriptureHelper;
import app.scripture2.WallpaperApplyResult;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import result.MethodResult;
import settings.SettingsStore;
import testhost.Host;

/**
 * Robolectric tests of MainActivity and ScriptureHelper.applyAndSave on a launched activity. A
 * notification-permission request must park its MethodResult in ChannelDispatcher.pendingResult
 * until the answer for request code 4101 completes it exactly once. applyAndSave must set the lock
 * wallpaper. Only when saving as default must it also store the content id, start
 * UnlockMonitorService and book the keep-alive.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private final List<Object> calls = new ArrayList<>();
    /**
     * Every value passed to complete is appended to calls, so both the order and the count of
     * completions can be asserted.
     */
    private final MethodResult result = calls::add;

    @Before
    public void setUp() {
        // Static slot, cleared before each case so that a result parked by an earlier case cannot
        // show up here.
        ChannelDispatcher.pendingResult = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launchSetsPermissionHelper() {
        assertNotNull(activity.permissionHelper);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void permissionAnswerCompletesParkedResultOnce() {
        activity.permissionHelper.requestNotificationPermission(activity, result);
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(4101, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        String[] perms = asked.requestedPermissions;

        // An answer for another request code must leave the parked result in place and complete
        // nothing.
        activity.onRequestPermissionsResult(7, perms, new int[] {0});
        assertSame(result, ChannelDispatcher.pendingResult);
        assertTrue(calls.isEmpty());

        // The first 4101 answer completes with true and empties the slot. The second finds the
        // slot empty and must not complete again.
        activity.onRequestPermissionsResult(4101, perms, new int[] {0});
        activity.onRequestPermissionsResult(4101, perms, new int[] {0});
        assertNull(ChannelDispatcher.pendingResult);

        // A denial (-1) completes with false, and so does the empty answer that Android delivers
        // when a request is interrupted.
        activity.permissionHelper.requestNotificationPermission(activity, result);
        activity.onRequestPermissionsResult(4101, perms, new int[] {-1});
        activity.permissionHelper.requestNotificationPermission(activity, result);
        activity.onRequestPermissionsResult(4101, new String[0], new int[0]);
        assertEquals(Arrays.asList(true, false, false), calls);
        assertNull(ChannelDispatcher.pendingResult);
    }

    @Test
    public void applyAndSaveSetsWallpaperPrefsAndRestartsWork() {
        Host.prefs().edit().putBoolean("enabled", true).commit();
        // true asks to save as default, and 3 is the content id expected back in
        // last_applied_content_id.
        WallpaperApplyResult r = ScriptureHelper.applyAndSave(activity, "John 3:16", "For God so loved", "scripture",
            true, new SettingsStore(activity), "Verse", "A. Author", null, null, 3);

        assertTrue(r.success);
        assertFalse(r.usedNotificationFallback);
        assertEquals("Scripture applied to your lock screen.", r.message);
        assertEquals(720, Host.lockWallpaper().getWidth());
        // Read with a default of true, so this passes only if false was actually written.
        assertFalse(Host.prefs().getBoolean("use_notification_fallback", true));
        assertEquals(3, Host.prefs().getInt("last_applied_content_id", -1));
        // Saving with enabled on must start UnlockMonitorService and leave the keep-alive, request
        // code 1002, as the next alarm.
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(UnlockMonitorService.class.getName(), started.getComponent().getClassName());
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1002, shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getRequestCode());
    }

    @Test
    public void applyWithoutSaveAsDefaultStartsNothing() {
        Host.prefs().edit().putBoolean("enabled", true).commit();
        // Saving is off and the content id is null: the wallpaper still changes, but no id is
        // stored, no service starts and no alarm is booked.
        WallpaperApplyResult r = ScriptureHelper.applyAndSave(activity, "Psalm 23:1", "The Lord is my shepherd", "scripture",
            false, new SettingsStore(activity), "Verse", "", null, null, null);

        assertTrue(r.success);
        assertNotNull(Host.lockWallpaper());
        assertFalse(Host.prefs().contains("last_applied_content_id"));
        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertNull(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }
}
