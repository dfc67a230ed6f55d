/* Stand-in for RecyclerView's orientation helper: only the members the project calls. */
package androidx.recyclerview.widget;

import android.view.View;

public class OrientationHelper {
    public final RecyclerView.LayoutManager layoutManager;
    /** 0 horizontal, 1 vertical. */
    public final int orientation;

    public OrientationHelper(RecyclerView.LayoutManager layoutManager, int orientation) {
        this.layoutManager = layoutManager;
        this.orientation = orientation;
    }

    /** Decorated end of the view on this axis. */
    public int getDecoratedEnd(View view) {
        return orientation == 0 ? view.getRight() : view.getBottom();
    }

    /** Decorated start of the view on this axis. */
    public int getDecoratedStart(View view) {
        return orientation == 0 ? view.getLeft() : view.getTop();
    }
}
