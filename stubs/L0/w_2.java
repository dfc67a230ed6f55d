/* Stand-in for a library's internal coroutine-state helpers: only the members the project calls. */
package L0;

public final class w_2 {
    /** State meaning the coroutine is still running or suspended. */
    public static final Object d = new Object();

    private w_2() {
    }

    /** Unboxes a finished state; the caller has already handled failures. */
    public static Object k(Object state) {
        return state;
    }
}
