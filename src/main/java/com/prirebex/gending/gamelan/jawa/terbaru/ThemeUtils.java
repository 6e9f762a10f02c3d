package com.prirebex.gending.gamelan.jawa.terbaru;

import android.content.Context;
import android.util.TypedValue;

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
}
