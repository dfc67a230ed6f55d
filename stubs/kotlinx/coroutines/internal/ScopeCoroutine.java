/*
 * Stand-in for the coroutines library's scope coroutine, whose members are internal to that library
 * and so can't be called from here: only the members the project calls.
 */
package kotlinx.coroutines.internal;

public interface ScopeCoroutine {
    /** Takes the block's result and returns the coroutine state after completion. */
    Object makeCompletingOnce(Object proposedUpdate);
}
