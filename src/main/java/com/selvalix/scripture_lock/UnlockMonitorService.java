/*
 * Runs as a foreground service with an ongoing notification, registers one screen-state receiver
 * while alive and reacts to force-advance and keep-alive start actions. The static running flag is
 * set in onCreate and cleared in onDestroy so other code can see whether the service exists. Every
 * start re-posts the notification, schedules keep-alive and registers the receiver only if none is
 * held yet; onDestroy unregisters it. The notification channel must exist before the notification
 * is built on newer API levels, so that step comes first.
 */
package com.selvalix.scripture_lock;

import app.scripture.ScriptureHelper;

import app.scripture2.SystemApiHelper;
import app.scripture2.WindowSurfaceHelper;
import app.scripture2.ScreenStateReceiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public final class UnlockMonitorService extends Service {
    /**
     * Shared across the process; true from onCreate until onDestroy.
     */
    public static final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Held so it can be registered once and unregistered in onDestroy; null means not registered.
     */
    public ScreenStateReceiver screenReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running.set(true);
    }

    @Override
    public void onDestroy() {
        running.set(false);
        if (this.screenReceiver != null) {
            try {
                // Unregistering a receiver that is no longer registered throws; the exception is
                // swallowed so shutdown always reaches running cleanup and super.onDestroy.
                unregisterReceiver(this.screenReceiver);
            } catch (Exception e) {
            }
        }
        // Reset so a later onStartCommand on a new instance state registers afresh.
        this.screenReceiver = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Channels exist only from API 26; the channel is created before the builder below refers
        // to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                NotificationChannel channel = SystemApiHelper.createMonitorChannel();
                SystemApiHelper.setMonitorChannelDescription(channel);
                SystemApiHelper.hideChannelBadge(channel);
                manager.createNotificationChannel(channel);
            }
        }
        Intent openIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = SystemApiHelper.createMonitorNotificationBuilder(this);
        } else {
            builder = new Notification.Builder(this);
        }
        // Ongoing keeps the notification from being swiped away, and only-alert-once stops
        // repeated starts from alerting again.
        Notification notification = builder.setContentTitle("BibleLock is active").setContentText("Lock your phone to see the next Scripture").setSmallIcon(android.R.drawable.ic_menu_info_details).setContentIntent(contentIntent).setOngoing(true).setOnlyAlertOnce(true).build();
        // From API 34 the foreground start goes through WindowSurfaceHelper; below that the
        // notification is posted with id 77.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            WindowSurfaceHelper.startForegroundNotification(this, notification);
        } else {
            startForeground(77, notification);
        }
        // The null check keeps repeated start commands from registering a second receiver for the
        // same screen events.
        if (this.screenReceiver == null) {
            ScreenStateReceiver receiver = new ScreenStateReceiver();
            IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction("android.intent.action.SCREEN_OFF");
            screenFilter.addAction("android.intent.action.USER_PRESENT");
            screenFilter.addAction("android.intent.action.SCREEN_ON");
            screenFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            // From API 33 registration goes through a helper that marks the receiver exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                SystemApiHelper.registerExportedReceiver(this, receiver, screenFilter);
            } else {
                registerReceiver(receiver, screenFilter);
            }
            this.screenReceiver = receiver;
            Log.i("UnlockMonitor", "Unlock/screen receiver registered");
        }
        // Keep-alive is rescheduled on every start, whatever the action.
        ScriptureHelper.scheduleKeepAlive(this);
        // A null intent skips the action switch but the foreground, receiver and keep-alive steps
        // above have already run.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            switch (action) {
                case "com.selvalix.scripture_lock.ACTION_FORCE_ADVANCE": {
                    // Advance is requested with the "force" reason and true flag on the
                    // application context.
                    ScriptureHelper.advanceOnUnlock(getApplicationContext(), "force", true);
                    break;
                }
                case "com.selvalix.scripture_lock.ACTION_KEEP_ALIVE": {
                    Log.d("UnlockMonitor", "Keepalive \u2014 monitor alive");
                    break;
                }
            }
        }
        return START_STICKY;
    }
}
