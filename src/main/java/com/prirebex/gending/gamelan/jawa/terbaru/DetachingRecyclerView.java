/*
 * A RecyclerView that drops its adapter every time it is detached from the window.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView 
{
	// -- initialization
	
	public DetachingRecyclerView(Context context) 
	{
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	// -- public overrides
	
	// detaches the adapter when the view leaves the window
	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// Unregisters from the old adapter and removes and recycles the current item views; a
		// reattached view shows no items until an adapter is set again.
		swapAdapter(null, true);
	}
}
