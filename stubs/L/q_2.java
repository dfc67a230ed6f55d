/* Stand-in for a library's internal orientation helper: only the members the project calls. */
package L;

import android.view.View;

public class q_2 {
    public final x_2 a;
    /** Orientation: 0 horizontal, 1 vertical. */
    public final int b;

    public q_2(x_2 manager, int orientation) {
        this.a = manager;
        this.b = orientation;
    }

    /** Decorated end of the view on this axis. */
    public int b(View view) {
        return b == 0 ? view.getRight() : view.getBottom();
    }

    /** Decorated start of the view on this axis. */
    public int c(View view) {
        return b == 0 ? view.getLeft() : view.getTop();
    }
}
