// Tests of PointerPacketEncoder: 288-byte pointer records, mouse hover tracking, event cache, scroll.
package touch;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import android.graphics.Matrix;
import android.view.MotionEvent;
import app.channel.ChannelDispatcher;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric tests that feed single-pointer MotionEvents to PointerPacketEncoder.encodePointer.
 * Each test reads back the 288-byte record appended to a ByteBuffer, checking slots by byte
 * offset. A buttonless mouse stream must report its start point and its offset from it until it
 * ends. An encoder built with its flag set must cache a copy of each event under a fresh id.
 * Scroll records must scale the axis values by a factor that depends on whether a context is
 * given.
 */
@RunWith(RobolectricTestRunner.class)
public class PointerPacketEncoderTest {
    /**
     * One pointer with id 2, pressure 0.75, event time 7 ms and device id 3. Axis 9 is vertical
     * scroll and axis 10 horizontal scroll. Tool 1 is a finger and 3 a mouse; source 4098 is the
     * touchscreen and 8194 the mouse.
     */
    static MotionEvent ev(int action, int tool, int source, float x, float y, float v, float h) {
        PointerProperties p = new PointerProperties();
        p.id = 2;
        p.toolType = tool;
        PointerCoords c = new PointerCoords();
        c.x = x;
        c.y = y;
        c.pressure = 0.75f;
        c.setAxisValue(9, v);
        c.setAxisValue(10, h);
        return MotionEvent.obtain(5, 7, action, 1, new PointerProperties[] {p},
                new PointerCoords[] {c}, 0, 0, 1, 1, 3, 0, source, 0);
    }

    // returns the record's start
    static int put(PointerPacketEncoder e, MotionEvent v, ByteBuffer b, Matrix m) {
        int at = b.position();
        // No context is passed, so scroll records use the encoder's own factor, 48 by the numbers
        // in scrollWritesScrollSlots.
        e.encodePointer(v, 0, PointerPacketEncoder.mapActionToPhase(v.getActionMasked()), 9, m, b, null);
        return at;
    }

    @Test
    public void touchDownAndMoveFillOneRecordEach() {
        PointerPacketEncoder e = new PointerPacketEncoder(new FlutterRenderer(), false);
        Matrix m = new Matrix();
        m.setScale(2, 3);
        // The translation applies after the scale, so (x, y) maps to (2x + 10, 3y); for example,
        // (4, 5) lands at (18, 15).
        m.postTranslate(10, 0);
        ByteBuffer b = ByteBuffer.allocate(1000);
        float[][] xy = {{4, 5}, {6, 8}};
        int[] actions = {ACTION_DOWN, ACTION_MOVE};
        for (int i = 0; i < 2; i++) {
            int at = put(e, ev(actions[i], 1, 4098, xy[i][0], xy[i][1], 0, 0), b, m);
            assertEquals(288 * (i + 1), b.position());
            assertEquals(0, b.getLong(at));
            // Event time 7 ms is stored as 7000, in microseconds.
            assertEquals(7000, b.getLong(at + 8));
            assertEquals(i == 0 ? 4 : 5, b.getLong(at + 16));
            assertEquals(0, b.getLong(at + 24));
            assertEquals(17, b.getLong(at + 40));
            assertEquals(xy[i][0] * 2 + 10, b.getDouble(at + 56), 1e-6);
            assertEquals(xy[i][1] * 3, b.getDouble(at + 64), 1e-6);
            assertEquals(0.75, b.getDouble(at + 112), 1e-6);
        }
        // ACTION_OUTSIDE appends nothing, so the position stays at 576.
        put(e, ev(ACTION_OUTSIDE, 1, 4098, 1, 1, 0, 0), b, m);
        assertEquals(576, b.position());
    }

    @Test
    public void buttonlessMouseHoverGivesStartAndDeltaUntilItEnds() {
        PointerPacketEncoder e = new PointerPacketEncoder(new FlutterRenderer(), false);
        Matrix m = new Matrix();
        ByteBuffer b = ByteBuffer.allocate(1800);
        int[] actions = {ACTION_DOWN, ACTION_MOVE, ACTION_UP};
        float[] xs = {100, 130, 90};
        for (int i = 0; i < 3; i++) {
            // A buttonless mouse starting at (100, 50). Every record keeps that start at offsets
            // 56/64 and writes the offset from it at 232/240, so x 130 gives 30 and y 40 gives
            // -10. Offset 16 steps 7, 8, 9.
            int at = put(e, ev(actions[i], 3, 8194, xs[i], 50 - 10 * i, 0, 0), b, m);
            assertEquals(7 + i, b.getLong(at + 16));
            assertEquals(4, b.getLong(at + 24));
            assertEquals(19, b.getLong(at + 40));
            assertEquals(100, b.getDouble(at + 56), 0);
            assertEquals(50, b.getDouble(at + 64), 0);
            assertEquals(xs[i] - 100, b.getDouble(at + 232), 0);
            assertEquals(-10 * i, b.getDouble(at + 240), 0);
        }
        // After the up ends the stream, a move is an ordinary record again: offset 24 reads 1, the
        // position is the raw point and the offset slot is 0.
        int at = put(e, ev(ACTION_MOVE, 3, 8194, 60, 20, 0, 0), b, m);
        assertEquals(5, b.getLong(at + 16));
        assertEquals(1, b.getLong(at + 24));
        assertEquals(60, b.getDouble(at + 56), 0);
        assertEquals(0, b.getDouble(at + 232), 0);
        // tracked: a hover phase writes nothing
        put(e, ev(ACTION_DOWN, 3, 8194, 1, 1, 0, 0), b, m);
        at = b.position();
        put(e, ev(ACTION_HOVER_MOVE, 3, 8194, 1, 1, 0, 0), b, m);
        assertEquals(at, b.position());
        // a non-mouse source is not tracked
        at = put(new PointerPacketEncoder(null, false), ev(ACTION_DOWN, 3, 4098, 1, 1, 0, 0), b, m);
        assertEquals(1, b.getLong(at + 24));
    }

    @Test
    public void trackEventsCachesACopyUnderTheLeadingId() {
        // The flag turns caching on. The second encoder shows that eventCache defaults to
        // ChannelDispatcher.instance, where the copies are checked below.
        PointerPacketEncoder e = new PointerPacketEncoder(null, true);
        assertSame(ChannelDispatcher.instance, new PointerPacketEncoder(null, false).eventCache);
        ByteBuffer b = ByteBuffer.allocate(600);
        MotionEvent ev = ev(ACTION_DOWN, 1, 4098, 3, 4, 0, 0);
        put(e, ev, b, new Matrix());
        // Encoding the same event twice gives two consecutive ids at offset 0 of each record, and
        // EventIds.counter ends at the second id.
        put(e, ev, b, new Matrix());
        long id = b.getLong(0);
        assertEquals(id + 1, b.getLong(288));
        assertEquals(id + 1, EventIds.counter.get());
        for (long k = id; k <= id + 1; k++) {
            MotionEvent copy = ChannelDispatcher.instance.motionEvents.get(k);
            assertNotSame(ev, copy);
            assertEquals(3, copy.getX(), 0);
            assertEquals(7, copy.getEventTime());
            assertTrue(ChannelDispatcher.instance.motionEventIds.contains(k));
        }
    }

    @Test
    public void scrollWritesScrollSlots() {
        PointerPacketEncoder e = new PointerPacketEncoder(null, false);
        ByteBuffer b = ByteBuffer.allocate(600);
        // Vertical 1 and horizontal -0.5 are stored negated and scaled. Offset 216 gets 0.5 × 48 =
        // 24 from the horizontal, and 224 gets -1 × 48 = -48 from the vertical.
        MotionEvent ev = ev(ACTION_SCROLL, 3, 8194, 1, 1, 1, -0.5f);
        put(e, ev, b, new Matrix());
        assertEquals(3, b.getLong(16));
        assertEquals(1, b.getLong(32));
        assertEquals(24, b.getDouble(216), 0);
        assertEquals(-48, b.getDouble(224), 0);
        // with a context the factor is ViewConfiguration's, 64 here
        e.encodePointer(ev, 0, 3, 0, new Matrix(), b, RuntimeEnvironment.getApplication());
        assertEquals(32, b.getDouble(288 + 216), 1e-6);
        assertEquals(-64, b.getDouble(288 + 224), 1e-6);
    }
}
