/* Stand-in for a library's button-bar layout: only the members the project calls. */
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class ButtonBarLayout extends LinearLayout {
    public ButtonBarLayout(Context context) {
        super(context);
    }
}
