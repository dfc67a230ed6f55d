/*
 * Reports the outcome of one wallpaper apply. It records whether the apply succeeded, whether the
 * lock screen could be set, whether the notification fallback was used, and a required message.
 * Two results are equal only when all four fields match.
 */
package app.scripture2;

import runtime.Checks;

public final class WallpaperApplyResult {
    public final String message;

    public final boolean usedNotificationFallback;

    public final boolean success;

    public final boolean lockScreenSupported;

    /**
     * Parameter order differs from field order: the three booleans come first as success,
     * lockScreenSupported and usedNotificationFallback, then message, which Checks.checkParameter
     * requires to be non-null.
     */
    public WallpaperApplyResult(boolean success, boolean lockScreenSupported, boolean usedNotificationFallback, String message) {
        Checks.checkParameter(message, "message");
        this.success = success;
        this.lockScreenSupported = lockScreenSupported;
        this.usedNotificationFallback = usedNotificationFallback;
        this.message = message;
    }

    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof WallpaperApplyResult) {
                WallpaperApplyResult it = (WallpaperApplyResult)other;
                if (this.success == it.success && this.lockScreenSupported == it.lockScreenSupported && this.usedNotificationFallback == it.usedNotificationFallback && Checks.areEqual(this.message, it.message)) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    public final int hashCode() {
        // Folds the fields in the order of equals with the 31 multiplier; Boolean.hashCode gives
        // 1231 for true and 1237 for false.
        return (((Boolean.hashCode(this.success) * 31 + Boolean.hashCode(this.lockScreenSupported)) * 31 + Boolean.hashCode(this.usedNotificationFallback)) * 31) + this.message.hashCode();
    }

    public final String toString() {
        return "WallpaperApplyResult(success=" + this.success + ", lockScreenSupported=" + this.lockScreenSupported + ", usedNotificationFallback=" + this.usedNotificationFallback + ", message=" + this.message + ')';
    }
}
