package com.prirebex.gending.gamelan.jawa.terbaru;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

// base class of the app's screens
public abstract class AndromoActivity extends AppCompatActivity 
{
	// -- nested helpers

	// decides whether a screen of the given navigation mode leads up to its parent
	public static class NavigationHelper
	{
		public boolean handle(Activity activity, String navigationMode)
		{
			// without a navigation drawer, the up button returns to the dashboard
			return "none".equals(navigationMode) && !activity.isTaskRoot();
		}
	}

	// -- abstract helpers

	// the list of all activities of this app
	public abstract String[] getActivityClasses();

	// returns the activity title
	protected abstract String getActivityTitle();

	// sets the content view
	protected abstract void setContentLayout();

	// -- protected helpers

	// returns true, if this activity leads up to its parent
	protected boolean checkNavigation()
	{
		return false;
	}

	// returns the type name of this activity
	protected String getActivityType()
	{
		return "";
	}

	// applies the background and foreground colors, -1 for none
	protected void applyColors(int backgroundColor, int foregroundColor)
	{
	}

	// tints the activity's icons, 0 for none
	protected void updateIconColors(int themedColor, int originalColor)
	{
	}

	// updates the title bar's text
	protected void setActivityTitle(int resId)
	{
		setTitle(resId);
	}

	// -- public helpers

	// reloads the activity's ads
	public void loadAds()
	{
	}

	// creates the options menu items shared by all activities
	public boolean createOptionsMenu(MenuInflater inflater, Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	// -- public overrides

	// creates the activity and its layout
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentLayout();
		setTitle(getActivityTitle());

		// show the up button when there is a parent to return to
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(checkNavigation());

		applyColors(-1, -1);
		updateIconColors(ActivityMenuHelper.getIconColor(this), 0);
	}

	// handles a selected option item
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return ActivityMenuHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	// restarts the activity
	@Override
	protected void onRestart()
	{
		super.onRestart();
		loadAds();
	}
}
