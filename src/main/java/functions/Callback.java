/*
 * A one-argument function that Kotlin code can take as a lambda.
 */
package functions;

import kotlin.jvm.functions.Function1;

public interface Callback extends Function1<Object, Object> {
    @Override
    Object invoke(Object value);
}
