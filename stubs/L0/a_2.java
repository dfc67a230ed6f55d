/* Stand-in for a library's internal continuation type: only the members the project calls. */
package L0;

import kotlin.coroutines.Continuation;

public interface a_2 extends Continuation<Object> {
}
