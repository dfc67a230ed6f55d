/* Stand-in for a library's internal wrapping ActionMode callback: only the members the project calls. */
package B;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public final class r implements ActionMode.Callback {
    public final ActionMode.Callback wrapped;
    public final TextView textView;

    public r(ActionMode.Callback wrapped, TextView view) {
        this.wrapped = wrapped;
        this.textView = view;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return wrapped.onCreateActionMode(mode, menu);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return wrapped.onPrepareActionMode(mode, menu);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return wrapped.onActionItemClicked(mode, item);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        wrapped.onDestroyActionMode(mode);
    }
}
