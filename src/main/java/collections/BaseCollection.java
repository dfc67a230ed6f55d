/*
 * Base for read-only collections. Printing lists the elements in brackets, and an element that is
 * the collection itself prints as a marker (ContentItemFilter's formatting mode).
 */
package collections;

import app.scripture2.ContentItemFilter;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import java.util.AbstractCollection;

public abstract class BaseCollection<E> extends AbstractCollection<E> {
    @Override
    public String toString() {
        return CollectionsKt.joinToString(this, ", ", "[", "]", -1, "...", (Function1) new ContentItemFilter(2, this));
    }
}
