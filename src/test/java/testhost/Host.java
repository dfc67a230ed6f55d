/*
 * Test host helpers: the app's preferences, the lock wallpaper, and a loop that keeps the main
 * looper running while the app's background threads wait on it (applyWallpaper does).
 */
package testhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

public final class Host {
    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences("scripture_lock_native", 0);
    }

    public static Bitmap lockWallpaper() {
        return shadowOf(WallpaperManager.getInstance(app())).getBitmap(WallpaperManager.FLAG_LOCK);
    }

    // Idles the main looper until done holds, for at most 20 s; returns whether it held.
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return true;
    }
}
