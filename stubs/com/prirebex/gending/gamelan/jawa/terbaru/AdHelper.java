// Stand-in for the app's ad network helper: a plain stand-in that loads no ad, so the banner area stays empty.
package com.prirebex.gending.gamelan.jawa.terbaru;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

	public static void initialize() {
	}

	public static void loadBanner(Activity activity, LinearLayout layout) {
	}

	public static void resume() {
	}
}
