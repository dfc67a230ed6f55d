/*
 * Turns one pointer of an Android MotionEvent into a fixed record of 36 eight-byte values (12
 * longs, 24 doubles, 288 bytes) in a ByteBuffer for the Flutter renderer. mapActionToPhase
 * converts the event's action code to the phase the caller passes in, and encodePointer uses it
 * with the tool type to fill the record. A buttonless mouse hover that starts is remembered in
 * pointerPositions so later events for that pointer report a start point and a running delta until
 * the sequence ends. When trackEvents is set, each encoded event is also copied into the shared
 * ChannelDispatcher cache under a new id that leads the record.
 */
package touch;

import app.channel.ChannelDispatcher;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Build;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

import java.nio.ByteBuffer;
import java.util.HashMap;

public final class PointerPacketEncoder {
    /**
     * Process-wide ChannelDispatcher shared by every encoder; holds copies of events when
     * trackEvents is on.
     */
    public final ChannelDispatcher eventCache;
    /**
     * Zero means not yet resolved; filled by getListItemHeight.
     */
    public int cachedItemHeight;
    /**
     * Keys are pointer keys built as pointerId shifted left three bits with the tool type in the
     * low bits; values are the transformed start positions.
     */
    public final HashMap pointerPositions;
    public final FlutterRenderer renderer;
    public final boolean trackEvents;
    public static final Matrix identityMatrix = new Matrix();

    public PointerPacketEncoder(FlutterRenderer renderer, boolean trackEvents) {
        this.renderer = renderer;
        this.pointerPositions = new HashMap();
        // Creates the shared dispatcher lazily on first use, so later encoders reuse the same
        // cache.
        if (ChannelDispatcher.instance == null) {
            ChannelDispatcher.instance = new ChannelDispatcher(10);
        }
        eventCache = ChannelDispatcher.instance;
        this.trackEvents = trackEvents;
    }

    /**
     * A result of -1 makes encodePointer write nothing; for example action 2 gives 5 and action 4
     * gives -1.
     */
    public static int mapActionToPhase(int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN: return 4;
            case MotionEvent.ACTION_UP: return 6;
            case MotionEvent.ACTION_MOVE: return 5;
            case MotionEvent.ACTION_CANCEL: return 0;
            case MotionEvent.ACTION_OUTSIDE: return -1;
            case MotionEvent.ACTION_POINTER_DOWN: return 4;
            case MotionEvent.ACTION_POINTER_UP: return 6;
            case MotionEvent.ACTION_HOVER_MOVE: return 3;
            case MotionEvent.ACTION_SCROLL: return 3;
            default: return -1;
        }
    }

    // Writes one pointer of the event as a fixed sequence of longs and doubles into the buffer.
    public final void encodePointer(MotionEvent event, int pointerIndex, int phase, int deviceId, Matrix matrix, ByteBuffer buffer, Context context) {
        long buttons;
        int pointerKey;
        int trackedPhase;
        long cacheId;
        int signalKind;
        // Returning early leaves the buffer untouched, so the caller must not count a record for
        // this pointer.
        if (phase == -1) {
            return;
        }
        int pointerId = event.getPointerId(pointerIndex);
        // For example pointer id 2 with tool type 1 gives (2 << 3) | 1 = 17, so each id and tool
        // pair gets its own key.
        pointerKey = (pointerId << 3) | (event.getToolType(pointerIndex) & 7);
        int deviceKind;
        switch (event.getToolType(pointerIndex)) {
            case MotionEvent.TOOL_TYPE_FINGER:
                deviceKind = 0;
                break;
            case MotionEvent.TOOL_TYPE_STYLUS:
                deviceKind = 2;
                break;
            case MotionEvent.TOOL_TYPE_MOUSE:
                deviceKind = 1;
                break;
            case MotionEvent.TOOL_TYPE_ERASER:
                deviceKind = 3;
                break;
            default:
                deviceKind = 5;
                break;
        }
        float[] position = {event.getX(pointerIndex), event.getY(pointerIndex)};
        // Positions are mapped through the caller's matrix before being stored or written.
        matrix.mapPoints(position);
        HashMap<Integer, float[]> map = this.pointerPositions;
        if (deviceKind == 1) {
            buttons = event.getButtonState() & 31;
            // Remember where a buttonless mouse hover began so later events can report a delta.
            if (buttons == 0 && event.getSource() == InputDevice.SOURCE_MOUSE && phase == 4) {
                map.put(pointerKey, position);
            }
        } else if (deviceKind != 2) {
            buttons = 0;
        } else {
            // For kind 2, bits 4 to 7 of the button state are used; a state of 32 gives (32 >> 4)
            // & 15 = 2.
            buttons = (event.getButtonState() >> 4) & 15;
        }
        boolean containsKey = map.containsKey(pointerKey);
        // A remembered pointer switches to the tracked phase set: phase 4 becomes 7, 5 becomes 8,
        // 6 or 0 becomes 9, and any other phase writes nothing.
        if (containsKey) {
            if (phase != 4) {
                trackedPhase = 8;
                if (phase != 5) {
                    if (phase != 6 && phase != 0) {
                        trackedPhase = -1;
                    } else {
                        trackedPhase = 9;
                    }
                }
            } else {
                trackedPhase = 7;
            }
            if (trackedPhase == -1) {
                return;
            }
        } else {
            trackedPhase = -1;
        }
        if (trackEvents) {
            // Ids come from a shared counter, so they increase across all encoders; the copied
            // event is kept in the cache under that id.
            cacheId = EventIds.counter.incrementAndGet();
            MotionEvent copy = MotionEvent.obtain(event);
            this.eventCache.motionEvents.put(cacheId, copy);
            this.eventCache.motionEventIds.add(cacheId);
        } else {
            cacheId = 0;
        }
        // A masked ACTION_SCROLL marks the record as a scroll, which fills the scroll slots further
        // down.
        if (event.getActionMasked() == MotionEvent.ACTION_SCROLL) {
            signalKind = 1;
        } else {
            signalKind = 0;
        }
        // Event time is in milliseconds and is multiplied by 1000 to give microseconds.
        long eventTime = event.getEventTime() * 1000;
        buffer.putLong(cacheId);
        buffer.putLong(eventTime);
        if (containsKey) {
            buffer.putLong(trackedPhase);
        } else {
            buffer.putLong(phase);
        }
        // Tracked pointers always report device kind 4 instead of their tool-derived kind.
        buffer.putLong(!containsKey ? deviceKind : 4);
        buffer.putLong(signalKind);
        buffer.putLong(pointerKey);
        buffer.putLong(0);
        // For a tracked pointer the position slots hold the start point; the current offset from
        // it goes into the delta slots below.
        if (containsKey) {
            float[] start = map.get(pointerKey);
            buffer.putDouble(start[0]);
            buffer.putDouble(start[1]);
        } else {
            buffer.putDouble(position[0]);
            buffer.putDouble(position[1]);
        }
        buffer.putDouble(0.0d);
        buffer.putDouble(0.0d);
        buffer.putLong(buttons);
        buffer.putLong(0);
        buffer.putLong(0);
        buffer.putDouble(event.getPressure(pointerIndex));
        double maxPressure = 1.0d;
        double minPressure = 0.0d;
        InputDevice device = event.getDevice();
        // Pressure range defaults to 0 to 1 when the event has no device or the device has no
        // range for the pressure axis.
        InputDevice.MotionRange motionRange = device != null ? device.getMotionRange(MotionEvent.AXIS_PRESSURE) : null;
        if (motionRange != null) {
            minPressure = motionRange.getMin();
            maxPressure = motionRange.getMax();
        }
        buffer.putDouble(minPressure);
        buffer.putDouble(maxPressure);
        if (deviceKind == 2) {
            buffer.putDouble(event.getAxisValue(MotionEvent.AXIS_DISTANCE, pointerIndex));
            buffer.putDouble(0.0d);
        } else {
            buffer.putDouble(0.0d);
            buffer.putDouble(0.0d);
        }
        buffer.putDouble(event.getSize(pointerIndex));
        buffer.putDouble(event.getToolMajor(pointerIndex));
        buffer.putDouble(event.getToolMinor(pointerIndex));
        buffer.putDouble(0.0d);
        buffer.putDouble(0.0d);
        buffer.putDouble(event.getAxisValue(MotionEvent.AXIS_ORIENTATION, pointerIndex));
        if (deviceKind == 2) {
            buffer.putDouble(event.getAxisValue(MotionEvent.AXIS_TILT, pointerIndex));
        } else {
            buffer.putDouble(0.0d);
        }
        buffer.putLong(deviceId);
        if (signalKind == 1) {
            double listItemHeight = 48.0d;
            // Scroll amounts are the negated axis value times a per-pixel factor from
            // ViewConfiguration on API 26 and later, the list item height before that, or 48 with
            // no context; a vertical axis of 1.0 with factor 64 writes -64.
            double horizontalScroll = (context != null ? Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ViewConfiguration.get(context).getScaledHorizontalScrollFactor() : getListItemHeight(context) : 48) * (-event.getAxisValue(MotionEvent.AXIS_HSCROLL, pointerIndex));
            if (context != null) {
                listItemHeight = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ViewConfiguration.get(context).getScaledVerticalScrollFactor() : getListItemHeight(context);
            }
            double verticalScroll = listItemHeight * (-event.getAxisValue(MotionEvent.AXIS_VSCROLL, pointerIndex));
            buffer.putDouble(horizontalScroll);
            buffer.putDouble(verticalScroll);
        } else {
            buffer.putDouble(0.0d);
            buffer.putDouble(0.0d);
        }
        // Example: a hover started at (100, 50) and a move at (130, 40) writes start (100, 50) and
        // delta (30, -10); the first event writes delta 0 because it stores the same array it
        // reads.
        if (containsKey) {
            float[] start = map.get(pointerKey);
            buffer.putDouble(position[0] - start[0]);
            buffer.putDouble(position[1] - start[1]);
        } else {
            buffer.putDouble(0.0d);
            buffer.putDouble(0.0d);
        }
        buffer.putDouble(0.0d);
        buffer.putDouble(0.0d);
        buffer.putDouble(1.0d);
        buffer.putDouble(0.0d);
        buffer.putLong(0);
        // The entry is dropped only after phase 9 has been written, so the ending event still
        // carries its start and delta.
        if (containsKey && trackedPhase == 9) {
            map.remove(pointerKey);
        }
    }

    /**
     * Resolves the theme's preferred list item height once and caches it; a failed lookup returns
     * 48 without caching, so it is tried again next call.
     */
    public final int getListItemHeight(Context context) {
        if (cachedItemHeight != 0) {
            return cachedItemHeight;
        }
        TypedValue typedValue = new TypedValue();
        if (!context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true)) {
            return 48;
        }
        cachedItemHeight = (int) typedValue.getDimension(context.getResources().getDisplayMetrics());
        return cachedItemHeight;
    }

}
