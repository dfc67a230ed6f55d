/*
 * Gathers static one-call wrappers around platform APIs for notification channels and builders,
 * text auto-sizing, autofill, receiver registration and foreground service start, so callers reach
 * them through one place. Each builder's channel id must match its create*Channel: the verses pair
 * uses scripture_lock_verses and the monitor pair uses scripture_lock_monitor. A change to one id
 * must therefore be made in both places.
 */
package app.scripture2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorSpace;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.selvalix.scripture_lock.UnlockMonitorService;

import touch.TouchView;

public abstract class SystemApiHelper {
    public static NotificationChannel createVersesChannel() {
        // Default importance lets verse notifications make sound, unlike the monitor channel,
        // whose low importance shows its notification without sound.
        return new NotificationChannel("scripture_lock_verses", "Scripture for You", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void setVersesChannelDescription(NotificationChannel channel) {
        channel.setDescription("Displays Bible verses when lock-screen wallpaper is unavailable.");
    }

    public static Notification.Builder createVersesNotificationBuilder(Context context) {
        return new Notification.Builder(context, "scripture_lock_verses");
    }

    public static NotificationChannel createMonitorChannel() {
        return new NotificationChannel("scripture_lock_monitor", "BibleLock", NotificationManager.IMPORTANCE_LOW);
    }

    public static void setMonitorChannelDescription(NotificationChannel channel) {
        channel.setDescription("Keeps BibleLock listening so lock-screen content can change.");
    }

    public static void hideChannelBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static Notification.Builder createMonitorNotificationBuilder(UnlockMonitorService service) {
        return new Notification.Builder(service, "scripture_lock_monitor");
    }

    public static ColorSpace srgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static void setFontVariation(TextView view, String settings) {
        view.setFontVariationSettings(settings);
    }

    public static void setAutoSizePresetSizes(TextView view, int[] sizes) {
        // Sizes are read as pixels because of COMPLEX_UNIT_PX, so callers must convert from sp or
        // dp first; the same holds for the uniform configuration below.
        view.setAutoSizeTextTypeUniformWithPresetSizes(sizes, TypedValue.COMPLEX_UNIT_PX);
    }

    public static void setUniformAutoSizeText(TextView view, int minTextSize, int maxTextSize, int stepGranularity) {
        view.setAutoSizeTextTypeUniformWithConfiguration(minTextSize, maxTextSize, stepGranularity, TypedValue.COMPLEX_UNIT_PX);
    }

    public static void setImportantForAutofill(TouchView view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    public static void registerExportedReceiver(UnlockMonitorService service, ScreenStateReceiver receiver, IntentFilter filter) {
        // RECEIVER_EXPORTED lets broadcasts from outside the app reach the receiver, and it makes
        // the exported choice explicit for runtime registration.
        service.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    public static void startForegroundServiceCompat(Context context, Intent intent) {
        // A service started this way is expected to call startForeground soon after it starts.
        context.startForegroundService(intent);
    }
}
