/*
 * Shows each track of a Playlist in a row inflated from the layout passed in, with its title and
 * description, and activates the row of the current track. A null playlist gives an empty list,
 * and setPlaylist swaps the playlist and redraws every row. Taps and long presses go back to the
 * owner through the two callback interfaces as a row position, which the owner can turn into a
 * track with getItem.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// shows a playlist's tracks, one row each, and marks the current track
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> 
{
	// fills the context menu of a track's row
	public interface ContextMenuCreator
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	// receives a tap on a track's row
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder
	{
		final TextView titleView;
		final TextView descriptionView;

		TrackViewHolder(View itemView)
		{
			super(itemView);
			titleView = (TextView)itemView.findViewById(R.id.title_text);
			// A row layout may lack the description view; findViewById then gives null, which
			// onBindViewHolder checks for.
			descriptionView = (TextView)itemView.findViewById(R.id.description_text);
		}
	}

	// -- data members

	private final Context context;
	private final ContextMenuCreator menuCreator;
	private final ItemClickListener clickListener;
	private final int rowLayout;
	private Playlist playlist;

	// -- initialization

	public PlaylistAdapter(Context context, ContextMenuCreator menuCreator, ItemClickListener clickListener, Playlist playlist, int rowLayout)
	{
		this.context = context;
		this.menuCreator = menuCreator;
		this.clickListener = clickListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	// -- public helpers

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public Object getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	// -- overrides

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(final TrackViewHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		// An empty title falls back to the URI: a track with title "" and uri "songs/a.mp3" shows
		// "songs/a.mp3".
		holder.titleView.setText(item.title.length() > 0 ? item.title : item.uri);
		if (holder.descriptionView != null)
		{
			holder.descriptionView.setText(item.description);
			holder.descriptionView.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
		}
		// Only the row at the playlist's current index is activated, so a new current index shows
		// only after the rows are bound again.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));

		// play on tap, the track's context menu on a long press
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The position is read at tap time rather than captured at bind time, so a holder
				// bound again later reports its newer row.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				menuCreator.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
	}
}
