/* Stand-in for a library's internal TextView subclass: only the members the project calls. */
package h;

import android.content.Context;
import android.widget.TextView;

public class u_2 extends TextView {
    public u_2(Context context) {
        super(context);
    }
}
