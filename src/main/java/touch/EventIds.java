/*
 * Process-wide counter for the ids of cached touch events.
 */
package touch;

import java.util.concurrent.atomic.AtomicLong;

public final class EventIds {
    public static final AtomicLong counter = new AtomicLong();

    private EventIds() {
    }
}
