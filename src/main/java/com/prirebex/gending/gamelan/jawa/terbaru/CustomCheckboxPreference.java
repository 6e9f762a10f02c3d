/*
 * Extends the support library checkbox preference so that its title text wraps instead of being
 * cut to one line. The constructors only forward to the matching base constructors, so it can be
 * created from preference XML or from code.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A checkbox preference whose title may span several lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference
{
	// -- initialization
	
	public CustomCheckboxPreference(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) 
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs,
			int defStyleAttr) 
	{
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	// -- overrides

	// called before displaying the preference
	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder)
	{
		// The base bind runs first so the title view is filled in, then single-line mode is turned
		// off on it; a row layout with no standard title view is left unchanged.
		super.onBindViewHolder(holder);

		// allow multi-line text in title
		TextView titleView = (TextView)holder.findViewById(android.R.id.title);
		if (titleView != null)
			titleView.setSingleLine(false);
	}
}
