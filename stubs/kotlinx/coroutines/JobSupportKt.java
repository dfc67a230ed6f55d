/*
 * Stand-in for the coroutines library's job state helpers, internal to that library: only the
 * members the project calls.
 */
package kotlinx.coroutines;

public final class JobSupportKt {
    /** State meaning the coroutine is still waiting for its children. */
    public static final Object COMPLETING_WAITING_CHILDREN = new Object();

    private JobSupportKt() {
    }

    /** Unboxes a finished state; the caller has already handled failures. */
    public static Object unboxState(Object state) {
        return state;
    }
}
