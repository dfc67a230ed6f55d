/* Stand-in for a library's internal coroutine type: only the members the project calls. */
package Q0;

public interface u_2 {
    /** Takes the block's result and returns the coroutine state after completion. */
    Object K(Object state);
}
