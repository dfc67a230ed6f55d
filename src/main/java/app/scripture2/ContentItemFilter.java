/*
 * Serves as a predicate or formatter wherever a Callback is expected. mode chooses the behaviour,
 * and argument carries its input: a type string, a set of active pool names, or a collection. The
 * predicate modes return a Boolean, and the formatting mode returns a String.
 */
package app.scripture2;

import functions.Callback;
import runtime.Checks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public final class ContentItemFilter implements Callback {
    public final int mode;
    public final Object argument;

    public ContentItemFilter(int mode, Object argument) {
        this.mode = mode;
        this.argument = argument;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.mode) {
            case 0: {
                // Matches items of the given content type
                ContentItem item = (ContentItem) value;
                Checks.checkParameter(item, "it");
                return Checks.areEqual(item.type, (String) this.argument);
            }
            case 1: {
                // Matches items sharing a theme with the active pools; items without themes count as "all"
                ContentItem item = (ContentItem) value;
                Checks.checkParameter(item, "item");
                Set activeContentPools = (Set) this.argument;
                ArrayList themes = item.themes;
                if (!themes.isEmpty()) {
                    Iterator iterator = themes.iterator();
                    while (iterator.hasNext()) {
                        if (activeContentPools.contains((String) iterator.next())) {
                            return true;
                        }
                    }
                }
                // Reached only when no theme matched. For a non-empty list the first theme was
                // already tested and fails again, so only the empty case can succeed. For example,
                // themes [] with pools {"all"} gives true, and themes ["hope"] with pools
                // {"peace"} gives false.
                String firstTheme = (String) (themes.isEmpty() ? null : themes.get(0));
                return activeContentPools.contains(firstTheme == null ? "all" : firstTheme);
            }
            default:
                // Turns an element into text for printing a collection. It compares by identity
                // with the argument collection, so a collection that contains itself prints a
                // marker instead of recursing.
                return value == this.argument ? "(this Collection)" : String.valueOf(value);
        }
    }
}
