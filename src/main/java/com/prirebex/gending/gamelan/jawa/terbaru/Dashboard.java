/*
 * Fills the start screen's list with one row per entry of the activity_000_classes array. Each row
 * is labelled by ActivityMenuHelper.getActivityName for the same index, and a tap starts the
 * activity class named by that entry. The row count, titles and targets all come from that one
 * array, so they stay in step.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// the start screen: lists the app's screens and opens the one tapped
public class Dashboard extends DashboardActivity 
{
	// -- protected overrides

	@Override
	protected boolean hidesActionBar()
	{
		return true;
	}

	@Override
	protected boolean showsAdBanner()
	{
		return true;
	}

	@Override
	public String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitle()
	{
		return getString(R.string.app_name);
	}

	@Override
	protected void setContentLayout()
	{
		setContentView(R.layout.dashboard_main);
	}

	// -- public overrides

	// creates the activity and its list of screens
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// recyclerView has to be assigned by the superclass's onCreate, which is why that call
		// runs first.
		recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
		{
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				return new RecyclerView.ViewHolder(LayoutInflater.from(Dashboard.this).inflate(R.layout.dashboard_row, parent, false)) {};
			}

			@Override
			public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
			{
				((TextView)holder.itemView.findViewById(R.id.title)).setText(ActivityMenuHelper.getActivityName(Dashboard.this, position));
				// Rows are recycled, so each bind replaces the listener with one for the current
				// position.
				holder.itemView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The class name is relative to the package: an entry "Player" starts
						// "<package>.Player".
						startActivity(new Intent().setClassName(Dashboard.this, getPackageName() + "." + getActivityClasses()[position]));
					}
				});
			}

			@Override
			public int getItemCount()
			{
				return getActivityClasses().length;
			}
		});
	}
}
