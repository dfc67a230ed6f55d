/*
 * Stand-in for the host channel's result type, which the host hands in with a call.
 */
package result;

public interface MethodResult {
    void complete(Object value);
}
