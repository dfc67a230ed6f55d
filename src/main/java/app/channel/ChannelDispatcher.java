/*
 * Shared state between the host channel and the activity: a cache of copied touch events by id,
 * with their ids in order, and the result of a notification permission request that is still
 * waiting for Android's answer (MainActivity completes it).
 */
package app.channel;

import android.Manifest;
import android.app.Activity;
import android.util.LongSparseArray;
import android.view.MotionEvent;

import result.MethodResult;

import java.util.PriorityQueue;

public final class ChannelDispatcher {
    public static ChannelDispatcher instance;
    public static MethodResult pendingResult;

    public final LongSparseArray<MotionEvent> motionEvents;
    public final PriorityQueue<Long> motionEventIds;

    public ChannelDispatcher(int capacity) {
        this.motionEvents = new LongSparseArray<>(capacity);
        this.motionEventIds = new PriorityQueue<>(capacity);
    }

    // Parks result first, so the answer to request 4101 finds it.
    public void requestNotificationPermission(Activity activity, MethodResult result) {
        pendingResult = result;
        activity.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 4101);
    }
}
