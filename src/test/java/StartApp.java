/*
 * The start: opens MainActivity as Android does when the app is launched, with Robolectric as the
 * host, and prints what it shows. Run with: mvn -q test -Dtest=StartApp
 */
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvalix.scripture_lock.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Started " + activity.getComponentName().flattenToShortString() + ", titled \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName()
            + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "") + (view.isShown() ? " (shown)" : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
