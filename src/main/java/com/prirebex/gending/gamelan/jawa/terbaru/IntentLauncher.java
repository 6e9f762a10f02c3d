package com.prirebex.gending.gamelan.jawa.terbaru;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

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

	// opens the dialer with the given number
	public static void dialPhone(Context context, String number)
	{
		context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
	}

	// composes an e-mail to the given address
	public static void sendEmail(Context context, String address, String subject, String body)
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		context.startActivity(intent);
	}

	// opens the given URL; throws ActivityNotFoundException if no app can open it
	public static void openUrl(Context context, String url)
	{
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	// shows a map with a marker at the given "latitude,longitude"
	public static void showMapAt(Context context, String coordinates, String label)
	{
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + coordinates + "?q=" + Uri.encode(coordinates + "(" + label + ")"))));
	}

	// shows a map searched for the given address
	public static void showMapForAddress(Context context, String address, String label)
	{
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))));
	}
}
