package com.prirebex.gending.gamelan.jawa.terbaru;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.app.Activity;
import android.view.MenuItem;

// menu and naming helpers shared by the activities
public class ActivityMenuHelper 
{
	// returns the title of the activity at the given index of the activity list, or the app's name
	public static String getActivityName(Context context, int index)
	{
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classes.length)
		{
			int resId = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
			if (resId != 0)
				return context.getString(resId);
		}
		return context.getString(R.string.app_name);
	}

	// returns the color of the activity's icons
	public static int getIconColor(Activity activity)
	{
		return ThemeUtils.resolveColor(activity, R.attr.colorPrimary);
	}

	// handles the option items shared by all activities
	public static boolean handleOptionsItem(AppCompatActivity activity, MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			activity.finish();
			return true;
		}
		return false;
	}
}
