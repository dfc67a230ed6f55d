/* Stand-in for a library's internal migration-context type: only the members the project calls. */
package E;

import java.util.List;

import kotlin.coroutines.Continuation;

@SuppressWarnings("rawtypes")
public final class h_2 {
    public final List<?> migrations;
    /** Raw so Kotlin can pass ArrayList<suspend () -> Unit>; the runner appends clean-ups to it. */
    public final List cleanUps;
    public final Continuation<?> continuation;

    public h_2(List<?> migrations, List cleanUps, Continuation<?> continuation) {
        this.migrations = migrations;
        this.cleanUps = cleanUps;
        this.continuation = continuation;
    }
}
