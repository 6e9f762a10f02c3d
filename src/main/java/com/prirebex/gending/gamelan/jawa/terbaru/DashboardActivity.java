package com.prirebex.gending.gamelan.jawa.terbaru;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Base for dashboard screens. Subclasses decide whether the action bar is hidden and whether the
 * ad banner is shown.
 */
public abstract class DashboardActivity extends AndromoRecyclerActivity 
{
	// -- data members
	
	private ImageView backgroundImage;

	// the position of this class in the list of activity classes
	int classIndex = -1;

	// -- protected abstract helpers
	
	// returns true, if this activity has a hidden action bar
	protected abstract boolean hidesActionBar();

	// returns whether or not this activity shows the ad banner
	protected abstract boolean showsAdBanner();

	// -- public overrides

	// called if the back button has been pressed
	@Override
	public void onBackPressed()
	{
		// pass on to base implementation
		super.onBackPressed();
	}

	// creates the activity and its layout
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// adjust this activity's action bar
		if (hidesActionBar())
		{
			final ActionBar actionBar = getSupportActionBar();
			if (actionBar != null)
				actionBar.setDisplayHomeAsUpEnabled(false);
		}
		
		// determine the class index for this class
		else if (classIndex == -1)
		{
			// determine the class index of this activity
			String[] classList = getActivityClasses();
			// Entries in the class list are relative to the app package. With package "a.b", the
			// entry "Main" matches the class named "a.b.Main". If nothing matches, the index stays
			// -1.
			String className = getClass().getName();
			String packageName = getPackageName() + ".";
			int classCount = classList.length;
			int foundIndex = -1;
			for (int index = 0; index < classCount; ++index)
				if (className.equals(packageName + classList[index]))
				{
					foundIndex = index;
					break;
				}
			classIndex = foundIndex;
		}

		// update the ad banner layout
		if (showsAdBanner())
			AdHelper.loadBanner(DashboardActivity.this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		AdHelper.initialize();
	}

	// displays the options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		if (inflater != null)
			inflater.inflate(R.menu.dashboard_options_menu, menu);

		// add a share button
		MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
		if (shareItem != null)
		{
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			// add a share icon
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	// about to destroy the activity
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// reset background
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	// handles a selected option item
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.share)
		{
			startActivity(IntentLauncher.createShareIntent(DashboardActivity.this));
			return true;
		}
		// Items other than share go first to the shared menu helper, and only if it declines do
		// they reach the base class.
		return ActivityMenuHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	// pauses the activity
	@Override
	public void onPause() 
	{
		super.onPause();
	}

	// continues the activity
	@Override
	public void onResume() 
	{
		super.onResume();
	}

	// starts the activity
	@Override
	public void onStart() 
	{
		super.onStart();
	}

	// stops the activity
	@Override
	public void onStop()
	{
		super.onStop();
	}
}
