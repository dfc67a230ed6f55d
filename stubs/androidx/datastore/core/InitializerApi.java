/* Stand-in for DataStore's initializer API, through which migrations run: only the members the project calls. */
package androidx.datastore.core;

public interface InitializerApi {
    void updateData(MigrationTransform transform);
}
