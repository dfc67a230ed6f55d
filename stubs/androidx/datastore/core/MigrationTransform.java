/* Stand-in for the transform that runMigrations hands to InitializerApi.updateData: only the members the project calls. */
package androidx.datastore.core;

import java.util.List;

import kotlin.coroutines.Continuation;

@SuppressWarnings("rawtypes")
public final class MigrationTransform {
    public final List<?> migrations;
    /** Raw so Kotlin can pass ArrayList<suspend () -> Unit>; the runner appends clean-ups to it. */
    public final List cleanUps;
    public final Continuation<?> continuation;

    public MigrationTransform(List<?> migrations, List cleanUps, Continuation<?> continuation) {
        this.migrations = migrations;
        this.cleanUps = cleanUps;
        this.continuation = continuation;
    }
}
