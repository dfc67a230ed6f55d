/*
 * Pairs a foreground and an accent colour as plain ints with value equality. Integer.hashCode
 * returns the int itself, so the hash is foreground * 31 + accent.
 */
package app.scripture2;

public final class StyleColors {
    public final int foreground;

    public final int accent;

    public StyleColors(int foreground, int accent) {
        this.foreground = foreground;
        this.accent = accent;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StyleColors)) {
            return false;
        }
        StyleColors it = (StyleColors)other;
        if (this.foreground != it.foreground) {
            return false;
        }
        return this.accent == it.accent;
    }

    public final int hashCode() {
        return Integer.hashCode(this.foreground) * 31 + Integer.hashCode(this.accent);
    }

    public final String toString() {
        return "StyleColors(foreground=" + this.foreground + ", accent=" + this.accent + ')';
    }
}
