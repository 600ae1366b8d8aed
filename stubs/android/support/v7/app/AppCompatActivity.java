/*
 * Stand-in for the support library's AppCompatActivity, which no reachable registry serves: an
 * Activity whose support action bar is the framework's action bar.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        // The support library returns its own ActionBar type.
        return getActionBar();
    }
}
