/* Stand-in for a library's internal version type: only the members the project calls. */
package R;

public final class h_2 {
    public final int major;
    public final int minor;
    public final int patch;
    public final String suffix;

    public h_2(int major, int minor, int patch, String suffix) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.suffix = suffix;
    }
}
