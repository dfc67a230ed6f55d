/*
 * Pairs a chosen ContentItem with the list of recent verse ids that came with the choice, compared
 * by value on both parts.
 */
package app.scripture2;

import java.util.ArrayList;

public final class VerseSearchResult {
    public final ContentItem item;

    /**
     * Must be non-null, because equals and hashCode call it directly.
     */
    public final ArrayList<Integer> recentVerseIds;

    public VerseSearchResult(ContentItem item, ArrayList<Integer> recentVerseIds) {
        this.item = item;
        this.recentVerseIds = recentVerseIds;
    }

    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof VerseSearchResult) {
                VerseSearchResult it = (VerseSearchResult)other;
                if (this.item.equals(it.item) && this.recentVerseIds.equals(it.recentVerseIds)) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    public final int hashCode() {
        return this.item.hashCode() * 31 + this.recentVerseIds.hashCode();
    }

    /**
     * Prints under the label Result rather than the class name.
     */
    public final String toString() {
        return "Result(item=" + this.item + ", recentVerseIds=" + this.recentVerseIds + ')';
    }
}
