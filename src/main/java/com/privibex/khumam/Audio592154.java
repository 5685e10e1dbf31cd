/*
 * Shows one fixed audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback by sending intents to a bound AudioService. The playlist is
 * either built straight from resource arrays or loaded and expanded by
 * Audio592154_PlaylistManager, whose results come back as local broadcasts that replace the
 * playlist field and hand it to the service. A bound AudioCacheService supplies per-track download
 * state, which CacheSyncTask reconciles in the background after playback or cache broadcasts.
 * onStart binds both services and registers every receiver, and onStop undoes each of these, so
 * service callbacks and broadcasts only arrive between the two. A per-row context menu adds
 * sharing, a track-info dialog fed by background loaders, cache actions, and setting a track as
 * ringtone, notification or alarm behind a write-settings and storage permission chain.
 */
package com.privibex.khumam;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for the control buttons and the row-click and
 * row-context-menu listener that refreshPlaylistAdapter passes to PlaylistAdapter, so taps on rows
 * reach onTrackClick and long presses reach onCreateTrackContextMenu.
 */
public class Audio592154 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Static and shared by every instance; here it is used only by isParentReachable to test the
	 * active theme.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();

	private LocalBroadcastManager broadcastManager;
	private boolean retainingInstance;
	/**
	 * serviceBinding is set as soon as bindService is called in onStart and stays set after the
	 * connection arrives; onStop unbinds when either flag is set, so a bind still in progress is
	 * also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioService audioService;
	/**
	 * Runs on each connection to AudioService. It first syncs the controls, then reconciles
	 * playlists: if the service already holds a non-empty playlist equal to ours apart from the
	 * current index, the activity adopts the service's instance so the list shows the service's
	 * current track. If the service has no playlist, or an empty one, ours is handed over. A
	 * non-empty service playlist that differs is left alone on both sides. Any pending auto-play
	 * runs last, and the icons are reset from saved preferences.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // A paused track from this playlist is shown by blinking the elapsed-time text.
            if ((audioService != null) && (isPlayingPlaylist())
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.equalsApartFromCurrentTrackIndex(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.currentTrackIndex = 0;
                        audioService.setSkipToNextFlag(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.currentTrackIndex = 0;
                    audioService.setSkipToNextFlag(false);
                }

                // The launch extra takes priority over the play-first flag; both are cleared after
                // use, so a later reconnection does not start the track again. When the playlist
                // is still loading this block is skipped, and refreshPlaylistAdapter performs the
                // auto-play once it arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService field keeps its last value until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

	/**
	 * The list shown on screen. It is null while the manager is still loading, so every use checks
	 * it, and it is replaced whenever a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives.
	 */
	private Playlist playlist;

	/**
	 * True when the resource arrays need expansion through the playlist manager; it decides
	 * whether onStop saves the playlist and whether onRestart reloads or re-expands it, and it is
	 * kept across recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * The track index to auto-play.
	 */
	private int autoPlayTrack = -1;

	/**
	 * This is a flag used to indicate "play the first track".
	 */
	private boolean autoPlayPending;

	int fallbackStringRes = -1;
	/**
	 * Both colours start from the same value and are replaced by applyThemeColors during onCreate
	 * and again when the toolbar swatch is ready.
	 */
	private int selectedColor = 0xDFFFFFFF;
	private int unselectedColor = 0xDFFFFFFF;
	private int toolbarColor;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A URI compared by isDifferentFromLastHtml: a live stream whose URI equals it is shown
	 * without a new HTTP fetch. It is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * The track whose info is being fetched while progress dialog 3 is up. A non-null value after
	 * recreation means the fetch must be redone; showTrackInfo, cleanupTrackInfo, the dialog's
	 * cancel listener and onDestroy clear it.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * These texts feed the info dialog (id 2) in onPrepareDialog and are saved in
	 * onSaveInstanceState, so a rotated screen shows the same details.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running info loader; while it is non-null the playlist receiver does not restart dialog
	 * 3.
	 */
	TrackInfoTask trackInfoTask;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * Inflated each time dialog 2 is created, then filled with the trackInfo fields in
	 * onPrepareDialog.
	 */
	private View trackInfoView;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio592154_activity_title);

		// The controls layout is inflated into the stub; with the inflated id set to NO_ID, the
		// inflated root keeps whatever id its own layout gives it. If nothing is inflated, the
		// stub is hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are cached in fields for updatePlayPauseButtons; every control routes to
		// onClick, which tells them apart by view id.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The recycler view is used without a null check, so the layout must contain
		// R.id.recycler.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the fallback string as not yet resolved.
		if (fallbackStringRes == -1) {
			fallbackStringRes = ColorUtils.getFallbackStringRes(this);
		}

		// Records that a track-info fetch was under way before recreation; together with
		// showingTrackInfo it drops the playlist load's maximum age from one day to 0.
		boolean restoredShowingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				restoredShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The last title is restored before any service callback arrives, so the controls do
			// not flash "no track" after a rotation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// A recreated screen does not play the launch extra again.
		if ((intent != null) && (savedInstanceState == null)) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;

		// When the manager is already loading or expanding (for example after a rotation), no
		// second request is started; its broadcast will deliver the playlist. Otherwise an
		// expandable playlist is requested from the manager, and a plain one is built here from
		// the four resource arrays.
		boolean isExpanding = Audio592154_PlaylistManager.isLoadingOrExpanding(this);

		if (!isExpanding) {
			playlistExpandable = Playlist.needsExpansion(this,
					R.array.Audio592154_track_types, R.array.Audio592154_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// For example, on a normal launch maxAgeMillisec is DateUtils.DAY_IN_MILLIS
				// (86,400,000 ms); if the info dialog was open or its fetch was pending, 0 is
				// passed instead.
				long maxAgeMillisec = ((!showingTrackInfo && !restoredShowingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
				loadPlaylist(maxAgeMillisec);
			} else {
				// The name and modes match those set in expandPlaylist; shuffle and repeat come
				// from the saved preferences rather than from any earlier playlist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio592154/playlist_1031626_591227_592154";
				builder.fromResources(this,
						R.array.Audio592154_track_files,
						R.array.Audio592154_track_titles,
						R.array.Audio592154_track_descriptions,
						R.array.Audio592154_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.ownerClassName = getClass().getName();
				this.playlist = builder.build();

				refreshPlaylistAdapter();
			}
		} else {
			// Only a fresh start re-derives the expansion flags; a recreated screen keeps the
			// values restored from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.needsExpansion(this,
						R.array.Audio592154_track_types, R.array.Audio592154_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio592154_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to resolve the text colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isParentReachable() {
		// The parent is reachable only when ActivityHelper reports the "material" theme.
		return (activityHelper.hasTheme(this, "material"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio592154_activity_title);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the system write-settings screen opened by
		// requestWriteSettingsPermission. If the permission is now granted and a request is
		// pending, the chain continues to the storage step with the saved code and row. For
		// example, "alarm" on row 4 stores 3 and 4, and on return calls
		// requestStoragePermission(3, 4). If the permission is still missing, the pending pair is
		// cleared.
		switch (requestCode) {
			case 50:
			{
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
						requestStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// A bgColor of -1 means no swatch colour, so the control bar keeps its background; the
		// icons are recoloured either way.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is shown as an action when enabled. The refresh item exists only while the
		// playlist needs expansion, and a spinner requested before the menu existed
		// (progressWhenReady) is started now that the item can be found.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshMenuItem != null) {
				if (progressWhenReady) {
					progressWhenReady = false;
					startRefreshAnimation();
				}
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return (super.onCreateOptionsMenu(inflater, menu, false));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Radio items are checked from the saved preferences, not from the playlist, so the menu
		// always matches what setShuffleMode and setRepeatMode persisted. For example, a stored
		// REPEAT_MODE of "ALL_TRACKS" checks repeat_mode_all.
		int checkedId = 0;

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				checkedId = (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(checkedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				checkedId = R.id.repeat_mode_off;
				switch (getSavedRepeatMode()) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = subMenu.findItem(checkedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if ((playlist != null) && (playlist.getCurrentTrackIndex() != -1)) {
					layoutManager.scrollToPosition(playlist.getCurrentTrackIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.share:
				// Share text comes from the service when it has a prepared track: the now-playing
				// text (unless it equals the "no track" string), plus the item URI when shareable.
				// Without a prepared track, the local current item is formatted by
				// buildNowPlayingText.
				String text = "";
				String nowPlayingText = "";
				if ((audioService != null) && (audioService.isPrepared())) {
					nowPlayingText = audioService.getNowPlayingText();
					if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
							(!nowPlayingText.equals(getString(R.string.no_track)))) {
						text = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && (audioItem.isShareable())) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentTrackIndex() != -1)) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				// Last resort: the fallback string, so the shared text is never
				// empty.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ColorUtils.getFallbackString(this, fallbackStringRes));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;
				break;
			// The shuffle cases leave handled false, so these items are also passed on to
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Unlike shuffle, the repeat items need a playlist before anything is changed.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				// The visible list position is stored before expanding, so refreshPlaylistAdapter
				// can scroll back to it when the expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				break;
		}

		return (handled) ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * The step after the write-settings check. The code and row are stored first, because the
	 * rationale dialog, onActivityResult and onRequestPermissionsResult all read them later.
	 * Without storage permission, either a rationale dialog asks first or the system request
	 * starts at once, and its result arrives in onRequestPermissionsResult with the same code.
	 * With permission, codes 1, 2 and 3 map to ringtone, notification and alarm, and the pending
	 * pair is cleared.
	 */
	private void requestStoragePermission(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				DialogInterface.OnClickListener dialogClickListener =
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								// The system request reuses the pending code, so
								// onRequestPermissionsResult can tell which sound type was asked
								// for.
								ActivityCompat.requestPermissions(Audio592154.this,
									new String[] {
										android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				showConfirmDialog(
					getString(R.string.file_save_permission_request), dialogClickListener,
						cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {
								android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (pendingRequestCode) {
				case 1:
					startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the whichButton argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 *
	 * This method in the base class is called when an item in the options
	 * menu or the context menu is selected that hasn't already been handled.
	 *
	 * @param item The menu item that was selected. This value cannot be null.
	 * @return boolean Returns false to allow normal menu processing to
	 *               proceed, true to consume it here.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each context item's id is the row position and its group picks the action; an id of -1
		// goes straight to the base class. Handled groups return true even when a guard skips the
		// action.
		boolean success = true;
		Intent intent;
		PendingIntent serviceIntent;

		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		AudioItem audioItem = null;

		int groupId = item.getGroupId();
		switch (groupId) {
			// Groups 1 to 3 set a sound. Write-settings permission is checked first; without it
			// the user is sent to the system screen, and onActivityResult resumes the chain.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ColorUtils.getFallbackString(this, fallbackStringRes));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Only records the item and shows progress dialog 3; onPrepareDialog starts the actual
			// fetch.
			case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Download, then play. A PLAY intent for AudioService, with the row, playlist id and
			// manager prefix, is wrapped in a PendingIntent that the cache service can fire once
			// the file is ready. A second PendingIntent, which reloads the playlist from its JSON
			// file, rides inside it. Each PendingIntent takes its own RequestCodes.next() value,
			// and the response code is taken first. Distinct request codes keep the system from
			// treating the two, or earlier ones, as the same PendingIntent.
			case 11:
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.trackType.isLiveStream())) {
						int responseCallbackRequestCode = RequestCodes.next();

						String name = audioItem.title;
						intent = new Intent(
								"com.privibex.khumam.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						intent.putExtra("com.privibex.khumam.extra.TRACK_INDEX", itemId);
						intent.putExtra("com.privibex.khumam.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							intent.putExtra("com.privibex.khumam.extra.PLAYLIST_ID",
									playlist.id);
						}
						intent.putExtra("com.privibex.khumam.extra.PLAYLIST_MANAGER_PREFIX",
								Audio592154_PlaylistManager.getActionPrefix());
						if ((name != null) && (!name.isEmpty())) {
							intent.putExtra("com.privibex.khumam.extra.TITLE", name);
						}
						Intent pmIntent = Audio592154_PlaylistManager.createLoadIntent(
								this, "Audio592154_playlist.json");
						serviceIntent = PendingIntent.getService(this, RequestCodes.next(),
								pmIntent, 0);
						intent.putExtra("com.privibex.khumam.extra.PLAYLIST_LOAD_INTENT",
								serviceIntent);
						serviceIntent = PendingIntent.getService(this,
								responseCallbackRequestCode, intent, 0);

						if (serviceIntent != null) {
							// A bound cache service is called directly; otherwise the download is
							// sent as a DOWNLOAD intent, which starts the service.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false,
										true, serviceIntent);
							} else {
								intent = new Intent("com.privibex.khumam.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.privibex.khumam.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.privibex.khumam.extra.AUTOPLAY", true);
								intent.putExtra("com.privibex.khumam.extra.AUTOPLAY_INTENT",
										serviceIntent);
								startService(intent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// A download without playback; only downloadable tracks that are not live streams
			// qualify, as in group 11.
			case 12:
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.trackType.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.requestDownload(audioItem.uri);
						} else {
							intent = new Intent("com.privibex.khumam.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.privibex.khumam.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.privibex.khumam.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null) {
					if (audioCacheService != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				break;
			// Pause and stop act only when the service is playing this playlist and the row is its
			// current track, so a menu opened on another row cannot stop unrelated playback.
			case 16:
				if ((audioService != null) && (playlist != null) &&
						(playlist.equalsApartFromCurrentTrackIndex(audioService.getPlaylist())) && (playlist.isCurrentTrack(itemId))) {
					audioService.currentTrackIndex = 0;
					audioService.setSkipToNextFlag(false);
					intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null) &&
						(playlist.equalsApartFromCurrentTrackIndex(audioService.getPlaylist())) && (playlist.isCurrentTrack(itemId))) {
					audioService.currentTrackIndex = 0;
					audioService.setSkipToNextFlag(false);
					intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;
			// Resets saved progress to 0. For the service's current track it also seeks playback
			// to 0; for any other row only the cache record changes, and only when the cache
			// service is bound.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean updated = false;
					if ((playlist.equalsApartFromCurrentTrackIndex(audioService.getPlaylist())) && (playlist.isCurrentTrack(itemId))) {
						audioService.currentTrackIndex = 0;
						audioService.setSkipToNextFlag(false);
						int position = 0;
						audioService.seekTo(position);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(itemId), position);
						}
						updated = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
							updated = true;
						}
					}

					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.uri);
						} else {
							intent = new Intent("com.privibex.khumam.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.privibex.khumam.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				success = super.onContextItemSelected(item);
				break;
		}

		return success;
	}

	/**
	 * Builds "Title (Artist, Album, Year)", leaving out missing parts, then adds the URI when the
	 * item is shareable; with no title, the URI alone is used. For example, a title "Intro" with
	 * album "Live" and year "1999" but no artist gives "Intro (Live, 1999)". The result is always
	 * wrapped in the listening_to string, so a null item still produces that string with an empty
	 * argument.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text = "";

		if (audioItem != null) {
			if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
				String artistName = audioItem.artist;
				String albumName = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = ((artistName != null) && (artistName.length() > 0));
				boolean hasAlbum = ((albumName != null) && (albumName.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if ((hasArtist) || (hasAlbum) || (hasYear)) {
					text = audioItem.title + " (";
					if (hasArtist) {
						text += artistName;
						if (hasAlbum) {
							text += ", " + albumName;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else {
						if (hasAlbum) {
							text += albumName;
							if (hasYear) {
								text += ", " + year;
							}
						} else if (hasYear) {
							text += year;
						}
					}
					text += ")";
				} else {
					text = audioItem.title;
				}
				if (audioItem.isShareable()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else {
				if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
					text = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progressDialog;

		switch (id) {
			// Dialog 2 shows the fetched details. Both OK and cancel clear showingTrackInfo, so
			// the dialog is not treated as open when state is next saved.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener dialogClickListener =
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int whichButton) {
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener dialogCancelListener =
						new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				};
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).
						setPositiveButton(android.R.string.ok, dialogClickListener).setOnCancelListener(dialogCancelListener).create();
				break;
			// Dialog 3 is an indeterminate wait while info loads. Cancelling aborts the loader and
			// removes the dialog, so the next showDialog(3) creates a fresh one and
			// onPrepareDialog starts a new fetch.
			case 3:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Deprecated
	protected void onPrepareDialog(int id, Dialog dialog) {
		String titleText;
		TextView titleTextView;
		View artistHeadingView;
		View artistLineView;
		TextView artistTextView;
		View albumHeadingView;
		View albumLineView;
		TextView albumTextView;
		View yearHeadingView;
		View yearLineView;
		TextView yearTextView;
		View shoutcastHeadingView;
		View shoutcastLineView;
		TextView shoutcastTextView;
		View descriptionHeadingView;
		View descriptionLineView;
		TextView descriptionTextView;

		super.onPrepareDialog(id, dialog);

		// Each section (artist, album, year, stream status, description) shows its heading,
		// divider and text only when its text is non-empty; otherwise all three are GONE.
		if (id == 2) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				titleTextView = trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText = trackInfoTitle;
					} else {
						titleText = getString(R.string.track_has_no_title);
					}
					titleTextView.setText(titleText);
				}

				artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				artistLineView = trackInfoView.findViewById(R.id.artist_line);
				artistTextView = trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				albumLineView = trackInfoView.findViewById(R.id.album_line);
				albumTextView = trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				yearLineView = trackInfoView.findViewById(R.id.year_line);
				yearTextView = trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				descriptionTextView = trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling earlier would be clamped to the old content height.
							scrollView.post(new Runnable() {
								/**
								 * {@inheritDoc}
								 */
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}

			}
		} else if (id == 3) {
			final AudioItem item = gettingTrackInfoItem;
			// A dialog restored before the playlist has loaded waits for it; the playlist
			// receiver shows it again.
			if ((item != null) && (playlist != null)) {
				// Live streams are fetched over HTTP unless their URI matches lastBadHtml, in
				// which case the dialog is shown with the item's own info only.
				if (item.trackType.isLiveStream()) {
					if (isDifferentFromLastHtml(item.uri)) {
						// The listener shows a status that was read and keeps the URI of one that failed.
						final Audio592154_StreamInfoListener listener = new Audio592154_StreamInfoListener(this, item);
						TrackInfoTask.TrackInfoReceiver receiver =
								new TrackInfoTask.TrackInfoReceiver() {
							@Override
							public void onTrackInfoReceived(final IcecastMetadata metadata) {
								// Real metadata goes to the listener, and this callback returns
								// without calling showTrackInfo. Empty metadata reports an error
								// to the listener with code -1, then still shows the item's basic
								// info.
								if (metadata != IcecastMetadata.none()) {
									listener.onMetadataLoaded(metadata);
									return;
								}
								listener.onLoadError(item.uri, -1);
								showTrackInfo(item, metadata);
							}
						};
						HttpTrackInfoLoader httpLoader = new HttpTrackInfoLoader(receiver);
						trackInfoTask = httpLoader;
						httpLoader.execute(new String[] {item.uri});
					} else {
						showTrackInfo(item, IcecastMetadata.none());
					}
				} else {
					TrackInfoTask.TrackInfoReceiver receiver = null;
					// Bundled assets are read locally. The path is prefixed with the playlist
					// folder when one is set; for example, folder "audio" and uri "a.mp3" open
					// "audio/a.mp3".
					if (item.isAsset()) {
						receiver =
								new TrackInfoTask.TrackInfoReceiver() {
									@Override
									public void onTrackInfoReceived(final IcecastMetadata metadata) {
										showTrackInfo(item, metadata);
									}
								};
						LocalTrackInfoLoader localLoader = new LocalTrackInfoLoader(receiver);
						trackInfoTask = localLoader;
						try {
							String filename = item.uri;
							String pathname = playlist.folder;
							if (pathname != null) {
								if (!"".equals(pathname)) {
									filename = pathname + "/" + filename;
								}
							}
							localLoader.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Audio592154_TrackInfoError(this));
							}
						}
					} else {
						receiver =
								new TrackInfoTask.TrackInfoReceiver() {
									@Override
									public void onTrackInfoReceived(final IcecastMetadata metadata) {
										showTrackInfo(item, metadata);
									}
								};
						// Other tracks are treated as remote files and read by StreamMetadataTask;
						// like the other loaders, it reports through showTrackInfo.
						StreamMetadataTask streamTask = new StreamMetadataTask(receiver);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] {item.uri});
					}
				}
			} else {
				// With no item to fetch, the progress dialog is dismissed on the next main loop
				// pass.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		// The item is saved only while a fetch is pending; onCreate treats its presence as a fetch
		// to redo.
		if (gettingTrackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		// Every key here must match the string read in onCreate, including "LastBad7Html", or the
		// value is lost on recreation.
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is open; otherwise no
		// offset is written and onCreate falls back to 0.
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playback state are written on every pause, so they survive even
		// when the process is killed later.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
		playTrack(position);
    }

    /**
     * Requests a background expansion. A playlist with the same name and saved modes, but no
     * tracks added here, is placed in the manager's static holder before the service starts, so
     * the manager can find it. The intent carries the ids of the four resource arrays and the JSON
     * file name, and asks the manager to save once expansion is done. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
		Intent intent = new Intent("com.privibex.khumam.Audio592154.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio592154_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio592154/playlist_1031626_591227_592154";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist backgroundPlaylist = builder.build();
		Audio592154_PlaylistManager.setLoadedPlaylist(backgroundPlaylist);

		intent.putExtra("com.privibex.khumam.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio592154_track_files);
		intent.putExtra("com.privibex.khumam.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio592154_track_titles);
		intent.putExtra("com.privibex.khumam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio592154_track_descriptions);
		intent.putExtra("com.privibex.khumam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio592154_track_types);
		intent.putExtra("com.privibex.khumam.PlaylistManager.extra.FILENAME", "Audio592154_playlist.json");
		intent.putExtra("com.privibex.khumam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The adapter is created once and later only given the new playlist; the list then scrolls to
	 * the position savePlaybackState stored in this activity's own preferences.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this,
					playlist, R.layout.audio_list_row_audio592154));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			// Auto-play starts only when the service is stopped, or paused on a different
			// playlist, so reopening the screen does not restart a track that is already playing.
			// The request is cleared either way; for example, AutoPlayTrack 2 while the service
			// plays another list does nothing.
			if (autoPlayTrack >= 0) {
				boolean isCurrent = playlist.equalsApartFromCurrentTrackIndex(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrent))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isCurrent = playlist.equalsApartFromCurrentTrackIndex(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrent))) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE from the shared audio preferences, defaulting to OFF. Enum.valueOf throws
	 * IllegalArgumentException for a stored name it does not know. The playlist, service and OFF
	 * fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same scheme as getSavedRepeatMode, for the PLAYLIST_MODE key with a SEQUENTIAL default;
	 * setShuffleMode is the only writer here.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}

		// The first fully visible row is stored as listIndex, with 0 when no row is fully visible.
		// The playlist's playback state and current index are stored with it, and commit writes
		// all three synchronously.
		int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstPosition == RecyclerView.NO_POSITION) {
			firstPosition = 0;
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstPosition);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True when the service holds a playlist equal to ours apart from the current index. The
	 * receivers, the seek bar and the prev/next buttons use it to ignore playback of other
	 * playlists.
	 */
	private boolean isPlayingPlaylist() {
		return ((audioService != null) && (playlist != null) && (playlist.equalsApartFromCurrentTrackIndex(audioService.getPlaylist())));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from a stopped state, an expandable playlist is refreshed: an EXPANDED status
		// triggers a new expansion, SAVED a load with a one-day maximum age, and any other status
		// does nothing.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();

			PlaylistStatus status = Audio592154_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private SharedPreferences getAudioPrefs() {
		// Shuffle and repeat modes live in this named preference file, apart from the
		// activity-private file used for the list position.
		return getSharedPreferences("com.privibex.khumam.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Each start re-reads the player type, so a change made on another screen takes effect.
		playerType = PodcastPreferences.getPlayerType(this);

		// The service is bound only once per start. The flags stop a second bind while a
		// connection is still pending; audioServiceConnection does the rest when it connects.
		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;
			Intent intent = new Intent(
					"com.privibex.khumam.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.privibex.khumam.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		IntentFilter filter = null;

		// Each receiver field is null only when unregistered, so these checks prevent a second
		// registration; onStop unregisters each one and sets its field back to null.
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.privibex.khumam.broadcast.STATE_CHANGED");
			filter.addAction("com.privibex.khumam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.privibex.khumam.broadcast.POSITION_CHANGED");
			filter.addAction("com.privibex.khumam.broadcast.TRACK_CHANGED");
			filter.addAction("com.privibex.khumam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.privibex.khumam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.privibex.khumam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			filter = new IntentFilter("com.privibex.khumam.Audio592154.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.privibex.khumam.Audio592154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.privibex.khumam.Audio592154.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.privibex.khumam.Audio592154.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.privibex.khumam.Audio592154.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// The cache service is bound while the screen is started; a finished download or a
		// deletion runs the cache sync.
		if (cacheReceiver == null) {
			filter = new IntentFilter("com.privibex.khumam.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.privibex.khumam.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		// bindService returns whether the bind was started, and that result becomes
		// cacheServiceBound; cacheServiceConnection then sets up the cache files and starts a
		// sync.
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent("com.privibex.khumam.AudioCache.action.START",
					null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Brings the controls up to date at once. audioService may still hold the reference from
		// an earlier start, because only onDestroy clears it.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on every stop unless the manager is already saving or expanding,
		// so a second request does not compete with one in progress.
		if (playlistExpandable) {
			if (!Audio592154_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// The sync task is cancelled before the cache service is unbound, so it does not keep
		// working on a service this screen has let go.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached title and seek bar are dropped, so POSITION_CHANGED handling and
		// progressUpdater stop touching them, and the next updatePlaybackUi looks them up again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * The current playlist is placed in the manager's static holder before the SAVE intent is
	 * sent; the manager writes it to the named JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.privibex.khumam.Audio592154.PlaylistManager.action.SAVE",
				null, this, Audio592154_PlaylistManager.class);
		intent.putExtra("com.privibex.khumam.PlaylistManager.extra.FILENAME",
				"Audio592154_playlist.json");
		Audio592154_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.privibex.khumam.Audio592154.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isCurrent compares the service playlist with the old local playlist, before it
				// is replaced, so the service follows the new list only if it was playing ours or
				// nothing at all.
				boolean isCurrent = (audioService != null) && ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().equalsApartFromCurrentTrackIndex(playlist));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				final Playlist loadedPlaylist = Audio592154_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeWithServicePlaylist(playlist);

					refreshPlaylistAdapter();
					// A pending info fetch with no running loader belongs to a dialog restored
					// before the playlist existed; the dialog is removed and shown again so
					// onPrepareDialog can start the fetch now.
					if ((gettingTrackInfoItem != null) && (trackInfoTask == null)) {
						removeDialog(3);
						showDialog(3);
					}

					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					// The freshly loaded list is saved back through the manager straight away.
					savePlaylist();

					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.currentTrackIndex = 0;
					}

					updatePlaybackUi();
					if ((audioService != null) && (isPlayingPlaylist()) &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.privibex.khumam.Audio592154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing could be loaded, the playlist is built again from the resource
				// arrays through expansion.
				expandPlaylist();
			} else if ("com.privibex.khumam.Audio592154.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, but no save is sent, since the manager was
				// asked to save after expanding, and the spinner stops whether or not a playlist
				// came back.
				boolean isCurrent = (audioService != null) && ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().equalsApartFromCurrentTrackIndex(playlist));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				final Playlist loadedPlaylist = Audio592154_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeWithServicePlaylist(playlist);

					refreshPlaylistAdapter();
					if ((gettingTrackInfoItem != null) && (trackInfoTask == null)) {
						removeDialog(3);
						showDialog(3);
					}

					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.currentTrackIndex = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.privibex.khumam.Audio592154.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.privibex.khumam.Audio592154.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra(
						"com.privibex.khumam.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// The STATUS extra is turned back into an enum by name; only an expansion
					// error needs handling here, which stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	private PlaylistManagerReceiver playlistReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// SetRingtoneService reports here; neither outcome triggers any action on this screen.
			final String action = intent.getAction();
			if ("com.privibex.khumam.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.privibex.khumam.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * This class receives broadcast messages from the {@link AudioService} and
	 * performs various updates when the receiver's {@code #onReceive(Context, Intent)}
	 * method is called.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about any playlist other than this one are ignored, so another audio
			// screen's playback does not change these controls.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.privibex.khumam.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateStr = intent.getStringExtra(
					"com.privibex.khumam.extra.STATE");
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(playbackStateStr);
				// Preparing shows the new title and resets the progress. Stopped resets the
				// progress and clears the title unless it is "no track". Playing runs a full
				// refresh, and Paused starts the blinking time. Every state change then refreshes
				// the rows and restarts the cache sync, so the rows' playback marks follow the
				// service.
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				startCacheSync();
			} else if ("com.privibex.khumam.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only while the seek bar is known; onStop sets it to
				// null.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.privibex.khumam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.privibex.khumam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.privibex.khumam.extra.NOW_PLAYING_TEXT");
			    // An empty text becomes "no track". When the service is stopped and the title
			    // shows something other than "no track", the title is blanked instead.
			    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									nowPlayingText = "";
								}
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.privibex.khumam.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.privibex.khumam.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(
						"com.privibex.khumam.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	private AudioServiceReceiver audioServiceReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every DOWNLOADED or DELETED broadcast starts a fresh sync, which replaces any sync
			// still running.
			startCacheSync();
		}
	}
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * The seek bar is looked up again on each call. For our playlist with a prepared track, its
	 * maximum becomes the duration, progress and time texts follow the service (-1 shows "0:00"),
	 * and progressUpdater ticks every 1000 ms while playing. Without our playlist, everything
	 * resets to zero and "no track".
	 */
	private void updatePlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if ((titleView == null) || (statusText == null) ||
							(statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();
					String positionText;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						positionText = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);

					int totalTime = audioService.getDuration();
					String totalTimeText;
					if (totalTime != -1) {
						totalTimeText = TimeFormatter.format(totalTime);
					} else {
						totalTimeText = "0:00";
					}
					setTotalTimeText(totalTimeText);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser)
					{
						// Only user drags seek, and only while the service plays this playlist, so
						// progress set by code never loops back into a seek.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private AudioCacheApi pendingCacheConnection;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// On connection the service is switched to the shared cache file and given this
			// screen's own file name through mergeAndDelete before the first sync runs.
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio592154_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingCacheConnection = null;
		}
	};

	/**
	 * Runs on a background thread and reads the activity's fields directly, so the activity field
	 * must be set before execute. It returns whether any cache record changed; only then, and only
	 * when not cancelled, onPostExecute refreshes the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio592154 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean cachingEnabled = ConnectionSettings.isCachingEnabled();
				boolean autoDownload = ConnectionSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.equalsApartFromCurrentTrackIndex(
							activity.audioService.getPlaylist());
					// Outside our playlist an empty item is used, so no row counts as the current
					// track.
					AudioItem currentTrackItem =
							(isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;

						boolean isCurrentTrack = item.isSameTrack(currentTrackItem);

						boolean hasItem = activity.audioCacheService.hasItem(uri);
						if (hasItem) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// A cached flag with no file on disk is cleared. An unflagged
							// DOWNLOADED entry gets its flag back if the file exists, or is reset
							// to NONE if not. With caching disabled, hasFile stays false, so every
							// cached entry loses its flag and every DOWNLOADED one becomes NONE.
							if (cacheItem.cached) {
								boolean hasFile = false;
								if (cachingEnabled) {
									if ((activity.audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0)) {
										String fullPath =
												activity.audioCacheService.
														getCachePath(cacheItem.fileName);
										hasFile = (new File(fullPath)).exists();
									}
								}

								if (!hasFile) {
									activity.audioCacheService.setItemFlag(uri, false);
									updated = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasFile = false;
									if (cachingEnabled) {
										if ((activity.audioCacheService != null) &&
												(cacheItem.fileName != null) &&
												(cacheItem.fileName.length() > 0)) {
											String fullPath =
													activity.audioCacheService.
															getCachePath(cacheItem.fileName);
											hasFile = (new File(fullPath)).exists();
										}
									}
									if (hasFile) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}

							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, a QUEUED downloadable track that is not a
							// live stream is requested. A PLAYING or STREAMING mark left on any
							// track other than the service's current one becomes STOPPED.
							if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
								if (item.isDownloadable()) {
									if (!item.trackType.isLiveStream()) {
										activity.audioCacheService.requestDownload(item.uri);
									}
								}
							} else if ((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) {
								if (!isCurrentPlaylist || !isCurrentTrack) {
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
						}
						// The current track's state is set even when it isn't cached
						if ((isCurrentPlaylist) && (isCurrentTrack)) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.PLAYING);
								}
								updated = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				} else {
					// Without a service there is no current track, so only the file checks are
					// made.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;

						boolean hasItem = activity.audioCacheService.hasItem(uri);
						if (hasItem) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								boolean hasFile = false;
								if (cachingEnabled) {
									if ((activity.audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0)) {
										String fullPath =
												activity.audioCacheService.
														getCachePath(cacheItem.fileName);
										hasFile = (new File(fullPath)).exists();
									}
								}

								if (!hasFile) {
									activity.audioCacheService.setItemFlag(uri, false);
									updated = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasFile = false;
									if (cachingEnabled) {
										if ((activity.audioCacheService != null) &&
												(cacheItem.fileName != null) &&
												(cacheItem.fileName.length() > 0)) {
											String fullPath =
													activity.audioCacheService.
															getCachePath(cacheItem.fileName);
											hasFile = (new File(fullPath)).exists();
										}
									}
									if (hasFile) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return (new Boolean(updated));
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			if ((!isCancelled()) && (updated)) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
	private CacheSyncTask cacheSyncTask;

	/**
	 * A sync still running is cancelled and a new one started.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		// The activity reference is set before execute because doInBackground reads it at once.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	private void setTrackTitle(String title) {
		// statusText is kept even when no view exists, because onSaveInstanceState and the
		// receivers' "no track" comparisons read it.
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the row position, matched by the group cases in
		// onContextItemSelected. An invalid row gets an empty menu, and the info entry appears
		// only when the row has an item. The ringtone entry also requires telephony support.
		if (playlist != null) {
			if (!playlist.isValidIndex(position)) {
				return;
			}

			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if ((ringtoneMenuEnabled) && (hasPhoneService())) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}

			// Groups 11 to 19 follow the row's cache state; a live stream or a track that cannot
			// be downloaded has none.
			if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.trackType.isLiveStream())) {
				// Without a bound cache service, an empty CacheItem supplies the menu entries.
				CacheItem cacheItem = (audioCacheService != null) ?
						audioCacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
				cacheItem.addMenuItems(menu, position);
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView icon = findViewById(R.id.indicator_repeat);
		if (icon != null) {
			// ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF use the plain
			// repeat drawable, and only the colour distinguishes them.
			switch (mode) {
				case ONE_TRACK:
					icon.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					icon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					icon.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(
							ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					icon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					icon.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					icon.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton icon = findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			switch (shuffleMode) {
				// SHUFFLE only changes the colour and keeps the current drawable.
				case SHUFFLE:
					icon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					icon.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					icon.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	private void updatePlayPauseButtons(boolean servicePlaying) {
		// Exactly one of play and pause is visible. Pause shows only when the service is playing
		// and the playlist is ours; for example, playing another screen's list shows play here.
		boolean playing = servicePlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reschedules itself every 1000 ms only while the service is playing and the seek bar is set,
	 * so it stops after a pause or after onStop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            // Play hands our playlist to the service and starts the playlist's current index, or 0
            // when there is no playlist.
            if (audioService != null) {
				audioService.setPlaylist(playlist);
                audioService.currentTrackIndex = 0;
				Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				int trackIndex = (playlist != null) ? playlist.getCurrentTrackIndex() : 0;
				intent.putExtra("com.privibex.khumam.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.privibex.khumam.extra.PLAYER_TYPE", 0);
				startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
						null,
						this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
        } else if (id == R.id.prev) {
			// Previous and next go to the service when it plays this playlist; otherwise only the
			// local selection moves and the rows are redrawn, and nothing starts playing.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
        } else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
        } else if (id == R.id.indicator_shuffle) {
			if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
    }

    /**
     * Asks the manager to read the JSON file, passing the maximum age; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisec) {
		Intent intent = new Intent("com.privibex.khumam.Audio592154.PlaylistManager.action.LOAD", null,
				this, Audio592154_PlaylistManager.class);
		intent.putExtra("com.privibex.khumam.PlaylistManager.extra.FILENAME", "Audio592154_playlist.json");
		intent.putExtra("com.privibex.khumam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);
		startService(intent);
	}

	/**
	 * The local playlist is reshuffled each time shuffle is turned on. The service copy is
	 * reshuffled when there is no local playlist or its order differs from the local one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = ((audioService != null) ?
				audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
					((playlist != null) ? !servicePlaylist.hasSameShuffleOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		// The mode is persisted under PLAYLIST_MODE for getSavedShuffleMode. Menu selections pass
		// a null message, so only the toolbar button shows a toast.
		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The service, the local playlist, the icon and the REPEAT_MODE preference are all updated, so
	 * the menu check marks and later screens agree.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private Toast toast = null;
	/**
	 * One Toast is reused, so repeated toggles replace its text instead of queueing a new toast
	 * each time.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    private void setCurrentTimeText(String text) {
		// The view is looked up once and kept, so the blinker and stopBlinking can find it.
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
    }

    private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
    }

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private String statusText;
	private MenuItem refreshMenuItem;

    /**
     * Read from the default display during onCreate.
     */
    private int displayRotation = -1;
	/**
	 * progressWhenReady records a spinner requested before the refresh menu item existed, for
	 * onCreateOptionsMenu to start later. needRefreshAction decides whether that menu item is kept
	 * at all. Both are saved across recreation.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;

	/**
	 * -1 means no permission chain is pending. They are set by the two permission request methods
	 * and cleared on refusal, on cancel, or when a result has been handled.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * A textColor of -1 resolves the colour from the toolbar theme; if no theme resolves,
	 * selectedColor keeps its previous value. The inactive colour is derived from the theme when
	 * one exists, and otherwise equals the selected colour. Shuffle and repeat start in the
	 * inactive colour until their update methods recolour them.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, theme));
				selectedColor = textColor;
			}
		} else {
			selectedColor = textColor;
		}
		unselectedColor = selectedColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			unselectedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeAttributes(this, theme),
					selectedColor);
		}

		ImageView icon = findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(selectedColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(selectedColor);
		}

		icon = findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(selectedColor);
		}
	}

	/**
	 * Can be reached from loader callbacks, so the dialog work is posted to the main handler. The
	 * task and item are cleared at once so a playlist broadcast cannot restart the fetch. Without
	 * metadata the title is the item title and the status text is empty. Otherwise the stream
	 * title follows two line breaks, and status lines list online/offline (online when status is
	 * non-zero), listeners, peak, maximum and bitrate. Artist, album and year are blanked, and the
	 * scroll resets before dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem item, final IcecastMetadata md) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				/**
				 * {@inheritDoc}
				 */
				@Override
				public void run() {
					removeDialog(3);

					if ((md == null) || (md == IcecastMetadata.none())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						if (md.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline +
									md.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String stateText =
								getString(((md.status != 0) ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline)) +
											newline;
						String listenersText =
								getString(R.string.metadata_current_listeners,
										md.currentListeners, md.uniqueListeners) + newline;
						String peakText =
								getString(R.string.metadata_peak_listeners,
										md.peakListeners) + newline;
						String maxText =
								getString(R.string.metadata_max_listeners,
										md.maxListeners) + newline;
						String bitRateText =
								getString(R.string.metadata_bitrate, md.bitrate);
						trackInfoShoutcast = stateText +
								listenersText + peakText + maxText +
								bitRateText;
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Marks the fetch as over, as showTrackInfo does.
	 */
	void cleanupTrackInfo() {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	/**
	 * This screen has no volume buttons.
	 */
	void hideVolumeButtons() {
	}

	/**
	 * This screen has no animated views.
	 */
	void maybeAnimateViews() {
	}

	/**
	 * A null URI counts as the same, so no fetch starts; when lastBadHtml is null, any non-null
	 * URI counts as different.
	 */
	private boolean isDifferentFromLastHtml(String uri) {
		if (uri != null) {
			if (!uri.equals(lastBadHtml)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * All five menu features are switched on for this screen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * Always asks first; callers check canWriteSettings beforehand. The positive button opens the
	 * system write-settings screen for this package with request code 50, which onActivityResult
	 * handles.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
		DialogInterface.OnClickListener dialogClickListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.privibex.khumam"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
		showConfirmDialog(
			getString(R.string.write_settings_permission_request), dialogClickListener,
				cancelListener);
	}

	/**
	 * Checks run in order: external storage must be mounted, the row must be valid, the track must
	 * not be a live stream, and a ringtone needs telephony support. Only then is
	 * SetRingtoneService started with the item, the playlist folder and the sound type. Each
	 * failure shows a toast and stops.
	 */
	private void startSetRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();
		boolean hasMounted = Environment.MEDIA_MOUNTED.equals(state);

		if (hasMounted) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null) {
					if (!audioItem.trackType.isLiveStream()) {
						if ((!hasPhoneService()) && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
							return;
						}
					} else {
						int resId = R.string.unable_to_set_live_stream;
						String typeText = getRingtoneTypeLabel(type);
						Toast.makeText(this, getString(resId, typeText),
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.privibex.khumam.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.privibex.khumam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.privibex.khumam.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			int resId = R.string.unable_to_set_no_external_storage;
			String typeText = getRingtoneTypeLabel(type);
			Toast.makeText(this, getString(resId, typeText), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the result is
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Codes 1 to 3 match the codes passed to requestPermissions; a grant sets the sound for
		// the stored row. The pending pair is cleared after any result, even when the permission
		// was denied.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Created during construction on the main thread, so posted runnables run there.
	 */
	private final Handler mainHandler = new Handler();

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// The blinker stops only once the time view has been found, and the view is then made
		// visible so it is not left hidden mid-blink.
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private String getRingtoneTypeLabel(int type) {
		String resultStr = null;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resultStr = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resultStr = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				resultStr = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types used here are accepted; any other value
				// throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return resultStr;
	}

	/**
	 * Each run flips the time view between visible and invisible; BlinkScheduler decides when it
	 * runs.
	 */
	private BlinkScheduler blinker = new BlinkScheduler(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only a device that reports
		// PHONE_TYPE_NONE is refused the ringtone option.
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Hands the playlist to the service, keeping the service's current track when the
	 * service is playing an equal playlist.
	 */
	private void mergeWithServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service playlist is equivalent to the current local one, only the
				// playback state is copied. Otherwise it must equal the new list apart from the
				// index, or nothing is handed over. The new list's current track is then taken
				// from the service's own index when that index matches the service's current item,
				// or else found by item and then by URI. For example, a service index of -1 with
				// its item at position 3 of the new list makes 3 current.
				if (!servicePlaylist.isEquivalent(playlist)) {
					if (!servicePlaylist.equalsApartFromCurrentTrackIndex(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentTrackIndex();
					if ((trackIndex == -1) || !AudioItem.areSameTracks(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentTrack(trackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.currentTrackIndex = 0;
		}
	}

	private void startRefreshAnimation() {
		// Before the menu exists the request is only remembered in progressWhenReady; afterwards a
		// ProgressBar replaces the refresh item's icon.
		progressWhenReady = (refreshMenuItem == null);
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * The local current track is set first, but nothing plays unless the adapter returns an item
	 * for the row and a service is connected. The play intent carries the row index. titleView is
	 * cleared so the next title update looks the view up again. If the service is not bound, the
	 * same intent is used to bind it; otherwise the controls refresh at once.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentTrack(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;

		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.currentTrackIndex = 0;
			audioService.setSkipToNextFlag(false);

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.privibex.khumam.extra.TRACK_INDEX", position);
			startService(intent);

			titleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}
}
