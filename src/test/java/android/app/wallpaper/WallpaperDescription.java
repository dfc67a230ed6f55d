/*
 * Fault of the test host, not of the project: Robolectric 4.18.1's WallpaperManager shadow names
 * this SDK 36 class, which the SDK 35 android-all jar lacks. Empty, so the shadow can load.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
