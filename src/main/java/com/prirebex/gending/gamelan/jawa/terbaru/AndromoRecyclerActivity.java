package com.prirebex.gending.gamelan.jawa.terbaru;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

// base class of the screens that show a list
public abstract class AndromoRecyclerActivity extends AndromoActivity 
{
	// -- data members

	protected RecyclerView recyclerView;

	// -- public overrides

	// creates the activity and its list
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		if (recyclerView != null)
			recyclerView.setLayoutManager(new LinearLayoutManager(this));
	}
}
