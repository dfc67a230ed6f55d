/* Stand-in for the host's popup window class: only the members the project calls. */
package popup;

import android.content.Context;
import android.widget.PopupWindow;

public class AppPopupWindow extends PopupWindow {
    public AppPopupWindow(Context context) {
        super(context);
    }
}
