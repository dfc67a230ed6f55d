/* Stand-in for RecyclerView's state, layout manager and layout params: only the members the project calls. */
package androidx.recyclerview.widget;

import android.view.ViewGroup;

public final class RecyclerView {
    private RecyclerView() {
    }

    public static class State {
        public int itemCount;
    }

    public static class LayoutManager {
        public int width;
        public int height;
        public int childCount;
        public int paddingLeft;
        public int paddingTop;
        public int paddingRight;
        public int paddingBottom;
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        /** Layout position of the view these params belong to. */
        public int viewLayoutPosition;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
