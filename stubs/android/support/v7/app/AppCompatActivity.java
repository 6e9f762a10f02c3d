// Stand-in for the Android support library's AppCompatActivity (not served by any reachable registry): the members this app calls, on the framework's Activity.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

	public ActionBar getSupportActionBar() {
		android.app.ActionBar actionBar = getActionBar();
		return actionBar != null ? new ActionBar(actionBar) : null;
	}

	// hands the framework's retained instance to the support hook
	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}
}
