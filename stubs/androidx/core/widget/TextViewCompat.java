/* Stand-in for TextViewCompat's wrapping selection callback: only the members the project calls. */
package androidx.core.widget;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public final class TextViewCompat {
    private TextViewCompat() {
    }

    public static final class OreoCallback implements ActionMode.Callback {
        public final ActionMode.Callback wrapped;
        public final TextView textView;

        public OreoCallback(ActionMode.Callback wrapped, TextView view) {
            this.wrapped = wrapped;
            this.textView = view;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return wrapped.onCreateActionMode(mode, menu);
        }

        /**
         * Only delegates here, unlike the library's callback, which first refreshes the menu's
         * text-processing items.
         */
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
}
