/*
 * Runs ScriptureHelper.applyWallpaper with a fixed set of verse details and passes its return
 * value back through a shared ObjectHolder. It signals completion on a CountDownLatch. A caller on
 * another thread can post this task, wait on the latch, and then read holder.value.
 */
package app.scripture2;

import runtime.ObjectHolder;

import android.content.Context;

import app.scripture.ScriptureHelper;

import java.util.concurrent.CountDownLatch;

public final class WallpaperApplyTask implements Runnable {
    public final ObjectHolder holder;
    public final Context context;
    public final String reference;
    public final String text;
    public final String type;
    public final String fontFamily;
    public final String fontSize;
    public final String sourceBadge;
    public final String displayReference;
    public final CountDownLatch doneLatch;

    public WallpaperApplyTask(ObjectHolder holder, Context context, String reference, String text, String type, String fontFamily, String fontSize, String sourceBadge, String displayReference, CountDownLatch doneLatch) {
        this.holder = holder;
        this.context = context;
        this.reference = reference;
        this.text = text;
        this.type = type;
        this.fontFamily = fontFamily;
        this.fontSize = fontSize;
        this.sourceBadge = sourceBadge;
        this.displayReference = displayReference;
        this.doneLatch = doneLatch;
    }

    @Override
    public void run() {
        try {
            // If applyWallpaper throws, value keeps its old content and the exception propagates.
            // The latch is still counted down, so a waiting thread is released either way and must
            // not assume value was set.
            holder.value = ScriptureHelper.applyWallpaper(context, reference, text, type, fontFamily,
                fontSize, sourceBadge, displayReference);
        } finally {
            doneLatch.countDown();
        }
    }
}
