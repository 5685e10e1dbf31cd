/*
 * Adapts a Playlist to RecyclerView rows. The count and items come from the playlist, or 0 and
 * null while none is set. Each bound row shows the title, falling back to the URI, and hides an
 * empty description. It marks the current track from the playlist's playbackState. Clicks and
 * context-menu creation on a row go to the two listeners, with the holder's adapter position
 * looked up at that moment. setPlaylist swaps the data and redraws every row.
 */
package com.privibex.khumam;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the row layout it is given (ids title, description and
 * playback_indicator). The current track's row is activated and its indicator shows the
 * playback state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	/**
	 * Receives getAdapterPosition(), which RecyclerView reports as NO_POSITION (-1) while an
	 * update to the row is still pending.
	 */
	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener menuListener;
	/**
	 * Layout resource inflated once per holder in onCreateViewHolder; TrackHolder looks up its
	 * three child views without null checks.
	 */
	private final int rowLayout;
	/**
	 * Not final so setPlaylist can replace it; null makes the adapter report an empty list.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The new playlist may differ in size and at every position, so every row is rebound.
		notifyDataSetChanged();
	}

	/**
	 * Null when there is no playlist or no item at that position.
	 */
	public AudioItem getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
		// layout params for the row's root.
		return new TrackHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = getItem(position);
		// A position without an item returns before any view is touched.
		if (item == null) {
			return;
		}
		// An empty or null title falls back to the URI: title "" with uri "one.wav" shows
		// "one.wav".
		holder.title.setText(((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri);
		holder.description.setText(item.description);
		// GONE collapses the description's space, so a row without one is shorter.
		holder.description.setVisibility(((item.description != null) && (item.description.length() > 0))
				? View.VISIBLE : View.GONE);

		// Playing and preparing show the play icon, paused the pause icon, stopped none.
		boolean current = playlist.isCurrentTrack(position);
		// A null state hides the indicator, the same as Stopped.
		AudioService.PlaybackState state = playlist.playbackState;
		// Set on every bind, true or false, so a recycled holder never keeps the mark of the row
		// it showed before.
		holder.itemView.setActivated(current);
		if (current && (state != null) && (state != AudioService.PlaybackState.Stopped)) {
			holder.indicator.setImageResource((state == AudioService.PlaybackState.Paused)
					? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
			holder.indicator.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the indicator's space, so current and other rows stay aligned.
			holder.indicator.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Inner, non-static, so its handlers can reach the adapter's two listeners; it registers
	 * itself as the row's click and context-menu listener.
	 */
	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView indicator;

		TrackHolder(View view) {
			super(view);
			title = view.findViewById(R.id.title);
			description = view.findViewById(R.id.description);
			indicator = view.findViewById(R.id.playback_indicator);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
