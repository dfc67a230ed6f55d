/* Stand-in for a library's internal tooltip handler: only the members the project calls. */
package h;

import android.view.View;

public final class s0_2 {
    /** The pending handler. */
    public static s0_2 j;
    /** The active (shown) handler. */
    public static s0_2 k;

    public final View a;
    public final CharSequence text;

    public s0_2(View view, CharSequence text) {
        this.a = view;
        this.text = text;
        view.setOnLongClickListener(v -> {
            k = this;
            return true;
        });
        view.setOnHoverListener((v, e) -> false);
        view.setLongClickable(true);
    }

    public static void b(s0_2 handler) {
        j = handler;
    }

    /** Hides this tooltip if it is the active one. */
    public void a() {
        if (k == this) {
            k = null;
        }
    }
}
