package com.prirebex.gending.gamelan.jawa.terbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

// theme attribute helpers
public class ThemeUtils 
{
	// returns the color the theme sets for the given attribute, 0 if none
	public static int resolveColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true) && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
			return value.data;
		return 0;
	}

	// returns the resource id the theme sets for the given attribute, 0 if none
	public static int resolveAttr(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	// returns the context themed with the given style
	public static Context getThemedContext(Context context, int style)
	{
		return new ContextThemeWrapper(context, style);
	}

	// returns the theme's primary text color
	public static int themeColor(Context context)
	{
		return textColor(context, android.R.attr.textColorPrimary, 0);
	}

	// returns the theme's secondary text color, or the fallback
	public static int themeColor(Context context, int fallback)
	{
		return textColor(context, android.R.attr.textColorSecondary, fallback);
	}

	private static int textColor(Context context, int attr, int fallback)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}
}
