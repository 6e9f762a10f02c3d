package com.prirebex.gending.gamelan.jawa.terbaru;

import android.content.Context;
import android.content.Intent;

// builds and starts the intents that leave the app
public class IntentLauncher 
{
	// an intent that shares a link to this app
	public static Intent createShareIntent(Context context)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_app_text, context.getString(R.string.app_name),
				"https://play.google.com/store/apps/details?id=" + context.getPackageName()));
		return Intent.createChooser(intent, context.getString(R.string.options_menu_share));
	}
}
