/*
 * A mutable slot that a task on another thread fills and its caller reads afterwards.
 */
package runtime;

public final class ObjectHolder {
    public Object value;
}
