/* Stand-in for a library's internal list-state type: only the members the project calls. */
package L;

public class G_2 {
    public int itemCount;

    public int a() {
        return itemCount;
    }
}
