/*
 * Runs a playlist screen that lists tracks, drives AudioService through start intents and a bound
 * reference, and shows per-track info. onCreate wires the controls, registers one local receiver
 * for the playlist manager's broadcasts and the service's changes, then either asks the manager to
 * load a saved playlist or builds it from resource arrays, and binds the service. The timer
 * refreshes the controls and re-posts itself while playing. A context menu item opens progress
 * dialog 3 and starts a lookup whose result fills the track fields shown in dialog 2.
 */
package com.privibex.khumam;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * The Audio592173 playlist screen: its list, a tapped track played by AudioService and the track
 * info dialog.
 */
public class Audio592173 extends AndromoActivity implements PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackContextMenuListener {

	/**
	 * Registered in onCreate and unregistered in onDestroy with the same receiver.
	 */
	private LocalBroadcastManager broadcastManager;
	private RecyclerView recyclerView;
	/**
	 * Null until built from resources or delivered by the manager's broadcast; every use checks it
	 * first.
	 */
	private Playlist playlist;
	/**
	 * Created with the activity on the main thread, so the timer always runs there and may touch
	 * views.
	 */
	private Handler handler = new Handler();

	/**
	 * Null until the binding connects and again after a disconnect; every use checks it.
	 */
	private AudioService audioService;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is cast to LocalBinder and its serviceRef read to reach the service
			// object directly; the timer starts at once so the controls show the service's state.
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			startTimer();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Until it reconnects, play, seek, next and previous do nothing and the timer stops
			// refreshing.
			audioService = null;
		}
	};

	/**
	 * URI of the last live stream whose status read failed; getTrackInfo answers a new request for
	 * that same URI without a read. Only one URI is kept, so another failing stream replaces it.
	 */
	volatile String lastBadHtml;
	/**
	 * The track fields below are what onPrepareDialog shows in dialog 2; showTrackInfo and the
	 * helper classes write them all before calling showDialog(2).
	 */
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Set true whenever dialog 2 is shown, false when it is confirmed or cancelled.
	 */
	boolean showingTrackInfo;
	/**
	 * The running lookup; cleared when its result arrives or the progress dialog is cancelled, and
	 * cancelled in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Inflated in onCreateDialog(2); onPrepareDialog and showTrackInfoRow use it, which works
	 * because a managed dialog is created before it is prepared.
	 */
	private View trackInfoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class sets the audio_main content and the toolbar here, so the lookups below
		// find their views.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio592173_activity_title);

		// The stub is replaced by the music_controls layout; the control ids used below exist only
		// after this inflate.
		ViewStub stub = findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		stub.inflate();
		// Play and pause go through playOrPause, previous and next to the service. This screen keeps
		// no shuffle or repeat mode, so those buttons are hidden.
		View.OnClickListener controls = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if ((view.getId() == R.id.play) || (view.getId() == R.id.pause)) {
					playOrPause();
				} else if (audioService != null) {
					// Next and previous go as start intents carrying the action strings the
					// service reports, not as direct calls.
					startService(new Intent((view.getId() == R.id.next) ? audioService.getNextAction()
							: audioService.getPreviousAction(), null, Audio592173.this, AudioService.class));
				}
			}
		};
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
			findViewById(id).setOnClickListener(controls);
		}
		findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
		findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
		((SeekBar) findViewById(R.id.seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only a user's move seeks; the timer's setProgress calls do not.
				if (fromUser && (audioService != null)) {
					// startTimer follows the seek so the times refresh at once and polling resumes
					// if playing.
					audioService.seekTo(progress);
					startTimer();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// All three playlist actions share the manager's prefix, which the receiver uses to tell
		// them from the service's actions.
		String prefix = Audio592173_PlaylistManager.getPrefix();
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction("com.privibex.khumam.broadcast.STATE_CHANGED");
		filter.addAction("com.privibex.khumam.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the manager is started below, so its first broadcast is not missed.
		broadcastManager.registerReceiver(broadcastReceiver, filter);

		// A playlist file among the tracks is expanded by the manager, which saves the result;
		// later starts load that file while it is at most a day old.
		if (Playlist.needsExpansion(this, R.array.Audio592173_track_types, R.array.Audio592173_track_files)) {
			Intent intent = new Intent(prefix + "action.LOAD", null, this, Audio592173_PlaylistManager.class);
			intent.putExtra("com.privibex.khumam.PlaylistManager.extra.FILENAME", "Audio592173_playlist.json");
			// DateUtils.DAY_IN_MILLIS is 86,400,000 ms.
			intent.putExtra("com.privibex.khumam.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			startService(intent);
		} else {
			// Without a playlist file the list is built at once from the four resource arrays and
			// shown immediately.
			playlist = newPlaylistBuilder().fromResources(this, R.array.Audio592173_track_files,
					R.array.Audio592173_track_titles, R.array.Audio592173_track_descriptions,
					R.array.Audio592173_track_types).build();
			showPlaylist();
		}

		// BIND_AUTO_CREATE creates the service if needed; audioService stays null until
		// onServiceConnected runs.
		bindService(new Intent("com.privibex.khumam.audio.action.START", null, this, AudioService.class),
				audioServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// The timer is removed first so it cannot run on a screen being torn down; unregistering
		// and unbinding mirror what onCreate set up.
		handler.removeCallbacks(timer);
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
		}
		broadcastManager.unregisterReceiver(broadcastReceiver);
		unbindService(audioServiceConnection);
		super.onDestroy();
	}

	/**
	 * Used both for the playlist built from resources and for the empty playlist handed to the
	 * manager, so both carry the same name and owner class.
	 */
	private Playlist.PlaylistBuilder newPlaylistBuilder() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio592173/playlist_1031626_591227_592173";
		builder.ownerClassName = getClass().getName();
		return builder;
	}

	/**
	 * The first call creates the adapter with this screen as click and context menu listener;
	 * later calls swap the playlist into the same adapter.
	 */
	private void showPlaylist() {
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio592173));
		} else {
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		}
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String prefix = Audio592173_PlaylistManager.getPrefix();
			// Checked before the prefix test below, since this action carries the same prefix; the
			// expanded result is saved under the same filename, so a later LOAD can find it.
			if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				// The manager expands the empty playlist it holds from the resource arrays.
				Audio592173_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
				Intent expand = new Intent(prefix + "action.EXPAND", null, context,
						Audio592173_PlaylistManager.class);
				expand.putExtra("com.privibex.khumam.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio592173_track_files);
				expand.putExtra("com.privibex.khumam.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio592173_track_titles);
				expand.putExtra("com.privibex.khumam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio592173_track_descriptions);
				expand.putExtra("com.privibex.khumam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio592173_track_types);
				expand.putExtra("com.privibex.khumam.PlaylistManager.extra.FILENAME", "Audio592173_playlist.json");
				expand.putExtra("com.privibex.khumam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
				startService(expand);
			} else if (intent.getAction().startsWith(prefix)) {
				playlist = Audio592173_PlaylistManager.getCurrentPlaylist();
				showPlaylist();
			} else if (recyclerView.getAdapter() != null) {
				// The service's state shows in the current track's row.
				recyclerView.getAdapter().notifyDataSetChanged();
			}
			// Every broadcast restarts the timer, e.g. a state change after play turns the play
			// button into pause.
			startTimer();
		}
	};

	@Override
	public void onTrackClick(int position) {
		// Negative positions are ignored, as are taps before the playlist exists.
		if ((position >= 0) && (playlist != null)) {
			// Setting the current track lets playOrPause later resume from it.
			playlist.setCurrentTrack(position);
			play(position);
		}
	}

	private void play(int position) {
		if (audioService != null) {
			// The service is handed this playlist before every play intent.
			audioService.setPlaylist(playlist);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
			intent.putExtra("com.privibex.khumam.extra.TRACK_INDEX", position);
			intent.putExtra("com.privibex.khumam.extra.PLAYER_TYPE", 0);
			startService(intent);
			startTimer();
		}
	}

	/**
	 * Pauses the playing service; otherwise plays the playlist's current track.
	 */
	void playOrPause() {
		if ((audioService != null) && audioService.isPlaying()) {
			startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
		} else if (playlist != null) {
			// A negative current index is clamped, e.g. -1 plays track 0.
			play(Math.max(playlist.getCurrentTrackIndex(), 0));
		}
	}

	/**
	 * Shows the service's now-playing text, position and duration, then once a second while it
	 * plays. The playlist broadcasts and the service's state and text changes restart it.
	 */
	void startTimer() {
		// Removing first keeps at most one timer chain pending; posting twice would refresh twice
		// as often.
		handler.removeCallbacks(timer);
		handler.post(timer);
	}

	private Runnable timer = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				int position = audioService.getCurrentPosition();
				int duration = audioService.getDuration();
				SeekBar seekBar = findViewById(R.id.seekbar);
				// Negative values are clamped only for the seek bar, e.g. a duration of -1 gives
				// max 0, while the time labels get the raw values.
				seekBar.setMax(Math.max(duration, 0));
				seekBar.setProgress(Math.max(position, 0));
				((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.format(position));
				((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.format(duration));
				String text = audioService.getNowPlayingText();
				((TextView) findViewById(R.id.track_title)).setText(
						TextUtils.isEmpty(text) ? getString(R.string.no_track) : text);
				// Exactly one of play and pause shows.
				findViewById(R.id.play).setVisibility(audioService.isPlaying() ? View.GONE : View.VISIBLE);
				findViewById(R.id.pause).setVisibility(audioService.isPlaying() ? View.VISIBLE : View.GONE);
				if (audioService.isPlaying()) {
					// Re-posted only while playing; when paused the chain stops until a broadcast,
					// seek, play or connection restarts it.
					handler.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Sends the track info as text, e.g. "Listening to Song, Artist, Album, 2001".
	 */
	void shareTrackInfo() {
		// The title always leads; empty parts are skipped, e.g. artist A, album empty and year
		// 1999 give Song, A, 1999.
		String text = trackTitle;
		for (String part : new String[] {trackArtist, trackAlbum, trackYear}) {
			if (!TextUtils.isEmpty(part)) {
				text += ", " + part;
			}
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
		startActivity(intent);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		AudioItem audioItem = (playlist != null) ? playlist.getItem(position) : null;
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			// The item id carries the position and group 6 marks the item, so
			// onContextItemSelected recovers the track from the id.
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem = (playlist != null) ? playlist.getItem(item.getItemId()) : null;
		// Items of other groups, or with no track at that position, get the default handling.
		if ((item.getGroupId() != 6) || (audioItem == null)) {
			return super.onContextItemSelected(item);
		}
		// The progress dialog is shown before the lookup starts; each result path removes it.
		showDialog(3);
		getTrackInfo(audioItem);
		return true;
	}

	/**
	 * Reads the info of a live stream, a bundled file or a remote file. The stream's status goes
	 * to the StreamInfoListener and a failed one to TrackInfoError; a file read with tags goes to
	 * TrackInfoCallback, one without to TrackInfoFallback.
	 */
	private void getTrackInfo(final AudioItem item) {
		final Audio592173_StreamInfoListener streamListener = new Audio592173_StreamInfoListener(this, item);
		TrackInfoTask.TrackInfoReceiver receiver = new TrackInfoTask.TrackInfoReceiver() {
			@Override
			public void onTrackInfoReceived(IcecastMetadata metadata) {
				// Cleared first, so cancelling dialog 3 afterwards does not cancel a finished
				// task.
				trackInfoTask = null;
				// Compared by identity: only the object returned by none() counts as no result.
				boolean none = (metadata == IcecastMetadata.none());
				// A file with a result goes to the callback with its TrackInfo, a file without one
				// to the fallback, a stream with a result to showTrackInfo, and a stream without
				// one records its URI with code -1 and shows the error toast.
				if (!item.trackType.isLiveStream()) {
					if (none) {
						new Audio592173_TrackInfoFallback(Audio592173.this, item).run();
					} else {
						new Audio592173_TrackInfoCallback(Audio592173.this, item).onTrackInfoLoaded(metadata.trackInfo);
					}
				} else if (!none) {
					streamListener.onMetadataLoaded(metadata);
				} else {
					streamListener.onLoadError(item.uri, -1);
					new Audio592173_TrackInfoError(Audio592173.this).run();
				}
			}
		};
		// Checked before any task starts, so a stream whose read failed before takes the
		// receiver's error branch at once.
		if (item.trackType.isLiveStream() && item.uri.equals(lastBadHtml)) {
			// The status page of this stream failed last time: it is not asked again.
			receiver.onTrackInfoReceived(IcecastMetadata.none());
		} else if (item.trackType.isLiveStream()) {
			trackInfoTask = (TrackInfoTask) new HttpTrackInfoLoader(receiver).execute(item.uri);
		} else if (!item.isAsset()) {
			trackInfoTask = (TrackInfoTask) new StreamMetadataTask(receiver).execute(item.uri);
		} else {
			try {
				// The asset path joins folder and URI, e.g. folder music and URI a.mp3 give
				// music/a.mp3; an empty folder leaves the URI as it is.
				AssetFileDescriptor fd = getAssets().openFd(
						playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri);
				trackInfoTask = (TrackInfoTask) new LocalTrackInfoLoader(receiver).execute(fd);
			} catch (IOException e) {
				// No task is set here; the error path removes dialog 3 and shows the toast.
				new Audio592173_TrackInfoError(this).run();
			}
		}
	}

	/**
	 * A live stream's status: the stream title under the track's and the server's figures.
	 */
	void showTrackInfo(AudioItem item, IcecastMetadata md) {
		// The progress dialog goes first, as in every other result path.
		removeDialog(3);
		String newline = System.getProperty("line.separator");
		trackTitle = item.title;
		// The stream title follows a blank line, e.g. the track title, two line separators, then
		// the stream title.
		if (md.getStreamTitle().length() > 0) {
			trackTitle += newline + newline + md.getStreamTitle();
		}
		// A nonzero status reads as online; the listener, peak, maximum and bitrate lines follow,
		// each on its own line.
		trackShoutcast = getString((md.status != 0) ? R.string.metadata_status_online
				: R.string.metadata_status_offline) + newline
				+ getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners) + newline
				+ getString(R.string.metadata_peak_listeners, md.peakListeners) + newline
				+ getString(R.string.metadata_max_listeners, md.maxListeners) + newline
				+ getString(R.string.metadata_bitrate, md.bitrate);
		// Artist, album and year are cleared, so their rows hide for a stream.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
		showingTrackInfo = true;
		showDialog(2);
	}

	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id until removeDialog, which is why every path
		// removes dialog 3 so a fresh one is built next time; dialog 2 keeps its view and is
		// refilled in onPrepareDialog on every showDialog.
		if (id == 2) {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int whichButton) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
		} else if (id == 3) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling the progress dialog stops the lookup and clears the task so
					// onDestroy does not cancel it again.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
					}
					removeDialog(3);
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	@Deprecated
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
					TextUtils.isEmpty(trackTitle) ? getString(R.string.track_has_no_title) : trackTitle);
			showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
			showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
			showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
			showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
			showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text,
					trackDescription);
		}
	}

	/**
	 * An empty value hides its heading, line and text.
	 */
	private void showTrackInfoRow(int headingId, int lineId, int textId, String value) {
		// Null and empty both hide the row, e.g. an empty year hides its heading, line and text
		// together.
		int visibility = TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = trackInfoView.findViewById(textId);
		textView.setText(value);
		textView.setVisibility(visibility);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		// The base class then drops the window title and installs the layout's toolbar.
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// With false, no up arrow shows and the home item is not handled here.
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio592173_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
	}
}
