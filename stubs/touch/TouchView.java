/* Stand-in for the host's touch view: only the members the project calls. */
package touch;

import android.content.Context;
import android.view.View;

public class TouchView extends View {
    public TouchView(Context context) {
        super(context);
    }
}
