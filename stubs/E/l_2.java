/* Stand-in for a library's internal migration-runner interface: only the members the project calls. */
package E;

public interface l_2 {
    void a(h_2 migrationContext);
}
