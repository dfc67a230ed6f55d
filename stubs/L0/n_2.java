/* Stand-in for a library's internal completed-with-failure marker: only the members the project calls. */
package L0;

public class n_2 {
    public final Throwable a;
    public final boolean handled;

    public n_2(Throwable cause, boolean handled) {
        this.a = cause;
        this.handled = handled;
    }
}
