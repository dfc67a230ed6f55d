/* Stand-in for a library's internal layout-manager type: only the members the project calls. */
package L;

public class x_2 {
    /** Width. */
    public int f;
    /** Height. */
    public int g;
    public int childCount;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;

    /** Child count. */
    public int p() {
        return childCount;
    }

    /** Padding top. */
    public int r() {
        return paddingTop;
    }

    /** Padding right. */
    public int s() {
        return paddingRight;
    }

    /** Padding left. */
    public int t() {
        return paddingLeft;
    }

    /** Padding bottom. */
    public int u() {
        return paddingBottom;
    }
}
