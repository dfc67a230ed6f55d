/*
 * Kotlin's trim: drops leading and trailing whitespace and returns a CharSequence.
 */
package app.channel;

import kotlin.text.StringsKt;

public final class StringUtils {
    private StringUtils() {
    }

    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }
}
