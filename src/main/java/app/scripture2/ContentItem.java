/*
 * Holds one piece of lock-screen content in final fields: a type, an optional subtype, the text,
 * optional attribution and source, and theme tags. displayText picks the attribution line to show.
 * equals and hashCode cover every field, so two items built separately from the same data act as
 * the same key in sets and maps.
 */
package app.scripture2;

import app.channel.StringUtils;
import runtime.Checks;

import java.util.ArrayList;

public final class ContentItem {
    public final int id;

    public final String uid;

    public final String type;

    public final String subtype;

    public final String text;

    public final String reference;

    public final String author;

    public final String source;

    /**
     * Theme tags that ContentItemFilter matches against the active pools; there an empty list is
     * treated as the theme "all".
     */
    public final ArrayList<String> themes;

    public ContentItem(int id, String uid, String type, String subtype, String text, String reference, String author, String source, ArrayList<String> themes) {
        this.id = id;
        this.uid = uid;
        this.type = type;
        this.subtype = subtype;
        this.text = text;
        this.reference = reference;
        this.author = author;
        this.source = source;
        this.themes = themes;
    }

    // Leader quotes show their author, everything else its reference
    public final String displayText() {
        String str;
        // The chosen field is returned trimmed, and a missing field gives an empty string rather
        // than null. For example, an author of "  A. Writer " yields "A. Writer", and a null
        // reference on a non-quote item yields "".
        if (Checks.areEqual(this.type, "leader_quote")) {
            String str2 = this.author;
            if (str2 != null) {
                str = StringUtils.trim(str2).toString();
            } else {
                str = null;
            }
            if (str == null) {
                return "";
            }
            return str;
        }
        String str3 = this.reference;
        if (str3 != null) {
            str = StringUtils.trim(str3).toString();
        } else {
            str = null;
        }
        if (str == null) {
            return "";
        }
        return str;
    }

    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof ContentItem) {
                ContentItem it = (ContentItem)other;
                // uid, type, text and themes are compared with equals directly, so they are
                // expected non-null; subtype, reference, author and source go through
                // Checks.areEqual and may be null.
                if (this.id == it.id && this.uid.equals(it.uid) && this.type.equals(it.type) && Checks.areEqual(this.subtype, it.subtype) && this.text.equals(it.text) && Checks.areEqual(this.reference, it.reference) && Checks.areEqual(this.author, it.author) && Checks.areEqual(this.source, it.source) && this.themes.equals(it.themes)) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    public final int hashCode() {
        // Folds the fields in the same order as equals with the usual 31 multiplier, and each null
        // optional field contributes 0, so equal items always hash equally.
        int result = Integer.hashCode(this.id);
        result = (result * 31 + this.uid.hashCode()) * 31 + this.type.hashCode();
        String field = this.subtype;
        int fieldHash;
        if (field != null) {
            fieldHash = field.hashCode();
        } else {
            fieldHash = 0;
        }

        // The trailing * 31 here pre-multiplies for the next field, which is why the following
        // steps only add fieldHash before multiplying again.
        result = ((result * 31 + fieldHash) * 31 + this.text.hashCode()) * 31;
        field = this.reference;
        if (field != null) {
            fieldHash = field.hashCode();
        } else {
            fieldHash = 0;
        }

        result = (result + fieldHash) * 31;
        field = this.author;
        if (field != null) {
            fieldHash = field.hashCode();
        } else {
            fieldHash = 0;
        }

        result = (result + fieldHash) * 31;
        field = this.source;
        fieldHash = 0;
        if (field != null) {
            fieldHash = field.hashCode();
        }

        return (result + fieldHash) * 31 + this.themes.hashCode();
    }

    public final String toString() {
        return "ContentItem(id=" + this.id + ", uid=" + this.uid + ", type=" + this.type + ", subtype=" + this.subtype + ", text=" + this.text + ", reference=" + this.reference + ", author=" + this.author + ", source=" + this.source + ", themes=" + this.themes + ')';
    }
}
