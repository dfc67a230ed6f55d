/*
 * Stand-in for the coroutines library's completed-with-failure state, internal to that library:
 * only the members the project calls.
 */
package kotlinx.coroutines;

public class CompletedExceptionally {
    public final Throwable cause;
    public final boolean handled;

    public CompletedExceptionally(Throwable cause, boolean handled) {
        this.cause = cause;
        this.handled = handled;
    }
}
