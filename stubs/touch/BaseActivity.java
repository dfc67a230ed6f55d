/*
 * Stand-in for the host's activity (Flutter's), which these machines lack: a plain Activity, so
 * that MainActivity runs.
 */
package touch;

import android.app.Activity;

public class BaseActivity extends Activity {
}
