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
    public final String translation;
    public final String book;
    public final String chapter;
    public final String verse;
    public final String verseText;
    public final String reference;
    public final String theme;
    public final CountDownLatch doneLatch;

    public WallpaperApplyTask(ObjectHolder holder, Context context, String translation, String book, String chapter, String verse, String verseText, String reference, String theme, CountDownLatch doneLatch) {
        this.holder = holder;
        this.context = context;
        this.translation = translation;
        this.book = book;
        this.chapter = chapter;
        this.verse = verse;
        this.verseText = verseText;
        this.reference = reference;
        this.theme = theme;
        this.doneLatch = doneLatch;
    }

    @Override
    public void run() {
        ObjectHolder result = holder;
        Context ctx = context;
        String trans = translation;
        String bk = book;
        String ch = chapter;
        String vs = verse;
        String text = verseText;
        String ref = reference;
        String themeSnapshot = theme;
        CountDownLatch countDownLatch = doneLatch;
        try {
            // If applyWallpaper throws, value keeps its old content and the exception propagates.
            // The latch is still counted down, so a waiting thread is released either way and must
            // not assume value was set.
            result.value = ScriptureHelper.applyWallpaper(ctx, trans, bk, ch, vs,
                text, ref, themeSnapshot);
            return;
        } finally {
            countDownLatch.countDown();
        }
    }
}
