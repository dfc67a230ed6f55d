/* Stand-in for a library's internal layout-params type: only the members the project calls. */
package L;

import android.view.ViewGroup;

public class y_2 extends ViewGroup.LayoutParams {
    /** Layout position of the view these params belong to. */
    public int position;

    public y_2(int width, int height) {
        super(width, height);
    }
}
