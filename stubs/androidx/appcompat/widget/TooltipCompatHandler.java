/* Stand-in for AppCompat's tooltip handler: only the members the project calls. */
package androidx.appcompat.widget;

import android.view.View;

public final class TooltipCompatHandler {
    public static TooltipCompatHandler sPendingHandler;
    /** The shown handler. */
    public static TooltipCompatHandler sActiveHandler;

    public final View mAnchor;
    public final CharSequence mTooltipText;

    public TooltipCompatHandler(View anchor, CharSequence tooltipText) {
        this.mAnchor = anchor;
        this.mTooltipText = tooltipText;
        anchor.setOnLongClickListener(v -> {
            sActiveHandler = this;
            return true;
        });
        anchor.setOnHoverListener((v, e) -> false);
        anchor.setLongClickable(true);
    }

    public static void setPendingHandler(TooltipCompatHandler handler) {
        sPendingHandler = handler;
    }

    /** Hides this tooltip if it is the shown one. */
    public void hide() {
        if (sActiveHandler == this) {
            sActiveHandler = null;
        }
    }
}
