/*
 * Collects static wrappers for newer window, surface and image APIs: popup window flags, insets,
 * ImageReader creation, SurfaceControl building and transactions, styleable attribute capture, and
 * foreground start for the monitor service. Each wrapper fixes the extra arguments it passes, so
 * those constants live here rather than at the call sites.
 */
package app.scripture2;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.content.res.TypedArray;
import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.hardware.HardwareBuffer;
import android.media.ImageReader;
import android.util.AttributeSet;
import android.view.SurfaceControl;
import android.view.WindowInsets;

import androidx.appcompat.widget.ButtonBarLayout;

import com.selvalix.scripture_lock.UnlockMonitorService;

import popup.AppPopupWindow;

public abstract class WindowSurfaceHelper {
    public static void setClippedToScreen(AppPopupWindow window) {
        window.setIsClippedToScreen(true);
    }

    public static Insets bottomInsets(int bottom) {
        return Insets.of(0, 0, 0, bottom);
    }

    public static ImageReader newPrivateImageReader(int width, int height) {
        // The arguments after the size are format, the maximum number of images held at once, and
        // usage flags. This reader keeps up to 6 images; the one below keeps up to 3 and uses a
        // different format and usage.
        return ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 6, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static ImageReader newImageReader(int width, int height) {
        return ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
    }

    public static SurfaceControl.Builder newSurfaceBuilder() {
        return new SurfaceControl.Builder();
    }

    public static SurfaceControl.Transaction newSurfaceTransaction() {
        return new SurfaceControl.Transaction();
    }

    public static void setSurfaceLayer(SurfaceControl.Transaction txn, SurfaceControl control) {
        // Like the visibility setters below, this only records a change in txn, and nothing takes
        // effect until the transaction is applied; a higher layer draws above siblings with lower
        // ones.
        txn.setLayer(control, 1000);
    }

    public static void showSurface(SurfaceControl.Transaction txn, SurfaceControl control) {
        txn.setVisibility(control, true);
    }

    public static void hideSurface(SurfaceControl.Transaction txn, SurfaceControl control) {
        txn.setVisibility(control, false);
    }

    public static android.view.Surface createSurface(SurfaceControl control) {
        return new android.view.Surface(control);
    }

    public static WindowInsets.Builder newWindowInsetsBuilder(WindowInsets source) {
        return new WindowInsets.Builder(source);
    }

    public static void saveStyleableData(ButtonBarLayout layout, Context context, int[] attrs, AttributeSet attrSet, TypedArray arr) {
        // The two zeros are the default style attribute and the default style resource, so only
        // attrSet and arr supply the recorded values.
        layout.saveAttributeDataForStyleable(context, attrs, attrSet, arr, 0, 0);
    }

    public static void disableTouchModal(AppPopupWindow window) {
        window.setTouchModal(false);
    }

    public static void startForegroundNotification(UnlockMonitorService service, Notification notification) {
        // 77 is the notification id, and the third argument is the foreground service type mask; a
        // later notification posted with id 77 replaces this one.
        service.startForeground(77, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
