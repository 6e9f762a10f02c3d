/*
 * Resolves a MAIN/LAUNCHER intent limited to the app's package, then builds that activity through
 * setup and visible. It walks the decor view depth first, printing each shown, non-empty
 * TextView's text under a title line.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The app's start (README): launches the manifest's launcher activity under Robolectric and prints the texts it shows.
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first match; if the manifest declares no launcher activity, get(0) throws and
		// the test fails.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		// visible() attaches the window, which isShown() needs before it can be true for the views
		// walked below.
		Activity activity = Robolectric.buildActivity(type, main).setup().visible().get();
		System.out.println("== " + activity.getTitle() + " ==");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A hidden view's text is skipped but its children are still visited; they print nothing
		// either, since isShown() checks every ancestor.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
