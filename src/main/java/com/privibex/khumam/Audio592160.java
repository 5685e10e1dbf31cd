/*
 * Shows one playlist of audio tracks, drives a bound playback service and a bound cache service
 * from it, and keeps the transport bar, list rows and menus in step with their local broadcasts.
 * onCreate either builds the playlist straight from resource arrays or asks the playlist manager
 * service to load or expand it. onStart binds both services and registers receivers, and onStop
 * undoes all of that. Playlists arriving by broadcast pass through syncServicePlaylist and
 * refreshPlaylistView, so the service and the list share the current track. Shuffle and repeat
 * modes live in a named preferences file and are mirrored into the local playlist, the service
 * playlist and the indicator icons. Row context menus carry the row position as the item id and
 * the action as the group id; track info flows through progress dialog 3 into info dialog 2.
 */
package com.privibex.khumam;

import android.Manifest;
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

import com.privibex.khumam.AudioService.PlaybackState;
import com.privibex.khumam.CacheItem.CacheState;
import com.privibex.khumam.Playlist.RepeatMode;
import com.privibex.khumam.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click target for the transport buttons and as the row click and row context menu
 * listener that PlaylistAdapter calls back.
 */
public class Audio592160 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackContextMenuListener  {
	private static boolean loggingEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the activity runs under a theme
	 * matching "material".
	 */
	private static AndromoActivity.ActivityHelper sParentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Set only by onToolbarSwatchReady when a real colour (not -1) arrives, and then painted
	 * behind the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
	 * it and sets it back to null, so a second onStart does not register it twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background reconciliation of the cache index with files on disk; startCacheSync cancels a
	 * running one before replacing it, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the instance state and compared with the no_track string to decide whether a new service
	 * title may overwrite it.
	 */
	private String statusText;

    /**
     * Root of the track info dialog layout, inflated in onCreateDialog(2); onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View infoView;
    int infoScrollY;
    /**
     * Contents of the track info dialog, kept in fields so onPrepareDialog can apply them and so
     * they survive recreation through the saved state bundle.
     */
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
    /**
     * Item whose info is being fetched; non-null means progress dialog 3 should be up, and a
     * playlist broadcast re-shows that dialog when no fetch task is running.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cleared when it reports back, when the progress dialog is cancelled, or
     * in onDestroy, where it is also cancelled.
     */
    TrackInfoTask infoTask;
    /**
     * A live stream whose uri equals this value skips the network fetch and shows title-only info.
     * It is volatile, so a write from another thread is seen by the UI thread without locking.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track list needs expansion by the playlist manager; it gates loading,
     * saving, the refresh action and the restart checks.
     */
    private boolean playlistExpandable;
	/**
	 * When true, the next refreshPlaylistView or service connection plays track 0, unless a launch
	 * track index is waiting, which wins.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action in the options menu; null before the menu exists or when the refresh action
	 * was removed, in which case spinner requests are parked in showProgress.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * start it later; it is saved across recreation.
	 */
	private boolean showProgress;
	/**
	 * Whether the options menu keeps the refresh action; it is set for expandable playlists and
	 * restored from saved state.
	 */
	private boolean needRefreshAction;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; most playback paths
	 * check it for null first, because the connection arrives asynchronously after onStart.
	 */
	private AudioService audioService;
	/**
	 * Null until the cache connection arrives; row actions fall back to sending intents to the
	 * cache service while it is null.
	 */
	private AudioCacheService cacheService;

	/**
	 * True while the info dialog should be visible; it is saved so the dialog comes back after
	 * recreation, and OK or cancel clears it.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

	private AudioCacheApi pendingCacheTask;
	private boolean cacheBound;
	/**
	 * The seek bar and the views below are looked up lazily on first use; onStop nulls titleView
	 * and seekBar so they are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved; onCreate fills it once from ColorUtils, and the share text uses
	 * it when nothing better is available.
	 */
	int fallbackStringRes = -1;

	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) of a permission flow in progress; -1
	 * means none. It outlives the permission prompt and the system settings round trip.
	 */
	private int pendingPermissionCode = -1;
	/**
	 * Playlist row the pending sound request applies to; it is reset to -1 together with
	 * pendingPermissionCode.
	 */
	private int pendingPermissionIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast reused by showToast, so a quick series of messages replaces the visible text
	 * rather than queuing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Colours for the controls: active for buttons and times, inactive for shuffle and repeat when
	 * off. applyThemeColors overwrites both from the toolbar theme.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBinding is raised before bindService and serviceBound on connection; onStop unbinds
	 * when either is set, so a bind still in flight is undone as well.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Switches for the row context menu entries; onContextItemSelected checks them again before
	 * acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Visibility phase of the current time label while paused; the blinker flips it on each run.
	 */
	private boolean blinkState = false;

	/**
	 * Created with the activity on the main thread, so posted runnables touch views and dialogs on
	 * that thread even when posted from task callbacks.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * Row index from the launch intent's "AutoPlayTrack" extra; -1 means none. It is played once
	 * and reset, either in refreshPlaylistView or on service connection.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Named preferences file holding the shuffle and repeat modes; it is distinct from
	 * getPreferences(MODE_PRIVATE), which holds the list scroll position and playback snapshot.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.privibex.khumam.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Converts a RingtoneManager type to the label used in error toasts; any other value throws
	 * IllegalArgumentException rather than producing an empty label.
	 */
	private String getSoundTypeName(int soundType) {
		int res = 0;
		switch (soundType) {
		case RingtoneManager.TYPE_ALARM:
			res = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			res = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			res = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(res);
	}

	/**
	 * getString with a default never yields null and valueOf never returns null, so the playlist,
	 * service and OFF fallbacks only apply when getPrefs returns null. A stored name unknown to
	 * RepeatMode throws.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// throws IllegalArgumentException if invalid name
			repeatMode = RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Mirrors getRepeatMode under the "PLAYLIST_MODE" key with SEQUENTIAL as the default;
	 * setShuffleMode writes that key.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// throws IllegalArgumentException if invalid name
			shuffleMode = ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Asks the playlist manager service to read the JSON playlist file, accepting it only if it is
	 * no older than maxAge milliseconds. The outcome comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent mgrIntent = new Intent("com.privibex.khumam.Audio592160.PlaylistManager.action.LOAD",
				null, this, Audio592160_PlaylistManager.class);
		mgrIntent.putExtra("com.privibex.khumam.PlaylistManager.extra.FILENAME",
				"Audio592160_playlist.json");
		mgrIntent.putExtra("com.privibex.khumam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(mgrIntent);
	}

	/**
	 * Remembers the first fully visible row so refreshPlaylistView can scroll back to it.
	 * NO_POSITION, as with an empty or not yet laid out list, is stored as row 0.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);

					// Playback state and current track are stored only when a playlist exists;
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Lists are compared ignoring the current track index, so a different selection in the same
	 * list still counts as this playlist; a missing service or playlist gives false.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.equalsApartFromCurrentTrackIndex(audioService.getPlaylist());
	}

	/**
	 * From API 23 changing system sounds needs the separate write settings grant; earlier versions
	 * are treated as always allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Defaults to true when no TelephonyManager is available; only a reported phone type of NONE
	 * turns it false, which hides and blocks the ringtone action.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise it checks
	 * the file at the cache service's path for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	// ---------------------------
	// SHARE MENU

	private String buildNowPlayingText(AudioItem audioItem) {
		// Builds a message like "Title (Album, Artist, Year)"
		String msg = "";
		// Worked example: title "Song", no album, artist "Ann", year "1999" gives "Song (Ann,
		// 1999)"; with all three empty it is just "Song".
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					msg += audioItem.title;
					msg += " (";
					if (hasAlbum) {
						msg += album;
						if (hasArtist) {
							msg += ", " + artist;
						}
						if (hasYear) {
							msg += ", " + year;
						}
					} else if (hasArtist) {
						msg += artist;
						if (hasYear) {
							msg += ", " + year;
						}
					} else if (hasYear) {
						msg += year;
					}
					msg += ")";
				} else {
					msg += audioItem.title;
				}
				// Only a titled, shareable item gets its uri appended, after one space, such as
				// "Song (Ann, 1999) " followed by the uri.
				if (audioItem.isShareable()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += audioItem.uri;
				}
			} else {
				// An untitled item is described by its uri alone, whether or not it is shareable.
				String name = audioItem.uri;
				if (name != null && name.length() > 0) {
					msg += audioItem.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to format, even when msg is still empty.
		return getString(R.string.listening_to, msg);
	}

	/**
	 * statusText is updated before the view lookup, so the text is remembered and saved even when
	 * the title view is not present.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

    /**
     * Fetch callbacks call this from task completion, so the work is posted to the main handler.
     * The fetch markers are cleared first, so a playlist broadcast arriving meanwhile does not
     * re-open the progress dialog.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final IcecastMetadata metaData) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops the progress dialog for good, so its next showDialog(3) recreates it
                    // and runs onPrepareDialog, which starts a new fetch.
                    removeDialog(3);

                    String streamStatus;
                    // IcecastMetadata.none() is compared by identity. With no metadata only the item
                    // title is shown, and the stream section stays empty.
                    if (metaData == null || metaData == IcecastMetadata.none()) {
                        infoTitle = audioItem.title;
                        streamStatus = "";
                    } else {
                        // Example: item title "Radio" with stream title "Song A" becomes "Radio",
                        // a blank line, then "Song A"; an empty stream title leaves just "Radio".
                        String lineSeparator = System.getProperty("line.separator");
                        infoTitle = metaData.getStreamTitle().length() > 0 ?
                                audioItem.title + lineSeparator + lineSeparator +
                                        metaData.getStreamTitle() : audioItem.title;
                        // A nonzero status counts as online; everything else shows the offline
                        // string.
                        String status =
                                getString(metaData.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                        String listeners = getString(
                                R.string.metadata_current_listeners,
                                metaData.currentListeners,
                                metaData.uniqueListeners);
                        String peak = getString(
                                R.string.metadata_peak_listeners,
                                metaData.peakListeners);
                        String max = getString(
                                R.string.metadata_max_listeners,
                                metaData.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate,
                                metaData.bitrate);
                        // Status, current and unique listeners, peak, maximum and bitrate, one per
                        // line, form the stream section.
                        streamStatus = status + lineSeparator + listeners + lineSeparator + peak + lineSeparator + max + lineSeparator + bitrate;
                    }
                    infoShoutcast = streamStatus;
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections for every item shown through this path.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = audioItem.description;
                    // A new info dialog starts at the top; only a recreated dialog restores a
                    // saved scroll offset.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is filled from the fields just set when onPrepareDialog runs.
                    showDialog(2);
                }
            });
        }
    }

	private String getCurrentTitleForSharing() {
		String title = "";

		// The service title is used only once a track is prepared, and only when it is not the
		// no_track placeholder; a URL item's uri is appended. Without a prepared service the
		// selected playlist item is described instead. As a last resort the fallback string
		// fills the message.
		if (audioService != null && audioService.isPrepared()) {
			// Try title from service
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0
					&& !nowPlaying.equals(getString(R.string.no_track))) {
				title = getString(R.string.listening_to, nowPlaying);
			}
			// Append URL if available
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.isShareable()) {
				if (title.length() > 0) {
					title += " ";
				}
				title += audioItem.uri;
			}
		} else if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
			// Use AudioItem if track not playing
			title = buildNowPlayingText(playlist.getCurrentItem());
		}
		if (title.length() == 0) {
			title = getString(R.string.listening_to,
					ColorUtils.getFallbackString(this, fallbackStringRes));
		}
		return title;
	}

	// ---------------------------
	// APP_DEPENDENT

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Upward navigation to the parent is offered only when the helper finds a "material" theme
		// on this activity.
		return sParentChecker.hasTheme(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio592160_activity_title);
	}
	
	// ---------------------------
	// Permission Handling

	private void requestStorageAndSet(int requestCode, int position) {
		// The pending pair is stored before any prompt, because the dialog callbacks and
		// onRequestPermissionsResult read it rather than the parameters.
		pendingPermissionCode = requestCode;
		pendingPermissionIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						// Only the positive button requests the permission; the negative button
						// and any other value abandon the request and clear the pending pair.
						switch (which) {
						case Dialog.BUTTON_POSITIVE: {
							ActivityCompat
									.requestPermissions(Audio592160.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionCode);
						}
							break;
						case Dialog.BUTTON_NEGATIVE:
							// fall through
						default:
							// The qualified names reach the outer instance from inside the
							// anonymous listener; the plain names in onCancel below refer to the
							// same fields.
							Audio592160.this.pendingPermissionCode = -1;
							Audio592160.this.pendingPermissionIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						pendingPermissionCode = -1;
						pendingPermissionIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
			// Codes 1, 2 and 3 map to ringtone, notification and alarm, matching the context menu
			// group ids and the cases in onRequestPermissionsResult.
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Cleared after the action runs directly, since no permission callback will arrive to
			// do it.
			pendingPermissionCode = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Explains the need, then opens the system page where the user can grant write settings to
	 * this package. Its return arrives in onActivityResult with request code 50, which continues
	 * into requestStorageAndSet using the pending pair.
	 */
	private void requestWriteSettingsAndSet(int requestCode, int position) {
		pendingPermissionCode = requestCode;
		pendingPermissionIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE: {
						// Launch the settings activity so the user can
						// manually allow android.permission.WRITE_SETTINGS
						// permission for this app.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.privibex.khumam"));
						startActivityForResult(intent, 50);
					}
						break;
					case Dialog.BUTTON_NEGATIVE:
						// fall through
					default:
						Audio592160.this.pendingPermissionCode = -1;
						Audio592160.this.pendingPermissionIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg) {
				pendingPermissionCode = -1;
				pendingPermissionIndex = -1;
			}
		});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener and are told apart by the which argument; back or
		// outside touch goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Checks in order: external storage mounted, playlist loaded, valid row, not a live stream,
	 * and telephony present for ringtones. Only then does it hand the item, the playlist folder
	 * and the sound type to SetRingtoneService. Each failed check shows its own toast.
	 */
	private void setAsSound(int position, int soundType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem = null;
			if (playlist != null) {
				// An out of range position leaves audioItem null and ends in the
				// could_not_get_selected_item toast below.
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}
			if (audioItem != null) {
				if (audioItem.trackType.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				// The folder travels alongside the item, which suggests the service resolves the
				// item's file under that folder, as the asset lookup in onPrepareDialog does.
				Intent setRingtoneIntent = new Intent(this,
						SetRingtoneService.class);
				setRingtoneIntent.putExtra(
						"com.privibex.khumam.SetRingtoneService.AUDIO_ITEM", audioItem);
				setRingtoneIntent.putExtra("com.privibex.khumam.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				setRingtoneIntent.putExtra(
						"com.privibex.khumam.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(setRingtoneIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			// Unable to write ringtone, no external storage
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Null or empty messages are ignored; otherwise the shared toast's text is replaced and shown
	 * again.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * When the menu item does not exist yet the request is recorded in showProgress, and
	 * onCreateOptionsMenu replays it once the refresh item is found.
	 */
	private void startRefreshAnimation() {
		if (refreshItem !=  null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
			showProgress = false;
		} else {
			showProgress = true;
		}
	}

	/**
	 * Removes the spinner action view and drops any deferred request, so a later menu rebuild does
	 * not restart it.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		showProgress = false;
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved by saveListPosition.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio592160));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// scroll
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// autoPlayIndex from the launch intent wins over pendingAutoPlay and is consumed once
			// by resetting it to -1. Playback starts only when the service is stopped, or is
			// paused on another playlist, so returning to a list that is already playing does not
			// restart it.
			if (autoPlayIndex >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSame = playlist.equalsApartFromCurrentTrackIndex(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrackAt(autoPlayIndex);
				}
				// The launch index is consumed even when playback was not started, so it never
				// triggers a second time.
				autoPlayIndex = -1;
			} else if (pendingAutoPlay) {
				// auto-play
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSame = playlist.equalsApartFromCurrentTrackIndex(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrackAt(0);
				}
			} else {
				// Nothing is pending, so pendingAutoPlay needs no reset.
				return;
			}
			pendingAutoPlay = false;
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

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	// ---------------------------
	// SERVICE HANDLING

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service instance; the cast holds because this
			// connection is only used with AudioService.
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			serviceBound = true;

			// Refreshes the controls first; that call stops the blinker, which is why a paused
			// service restarts it just below.
			updatePlayerUi();

			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == PlaybackState.Paused) {
					// the blinker was stopped when updatePlayerUi was called
					if (blinkScheduler != null) {
						blinkScheduler.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist equal to this one, apart from the index, is adopted
				// as the activity's own object, so both sides share one current track. An empty or
				// missing service list receives this one instead, and a different non-empty list
				// is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.equalsApartFromCurrentTrackIndex(servicePlaylist)) {
						// If it's the same playlist re-use it
						playlist = servicePlaylist;
						// Avoid restarting the same track
						audioService.currentTrackIndex = 0;
						audioService.setSkipToNextFlag(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					// Avoid restarting the same track
					audioService.currentTrackIndex = 0;
					audioService.setSkipToNextFlag(false);
				}
				// Unlike refreshPlaylistView, this path plays the launch index without checking
				// whether the service is already playing.
				if (autoPlayIndex >= 0) {
					playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			// Indicators follow the stored preferences rather than the service's own modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Points the cache service at the shared "audio_cache.dat" index, passes this screen's
			// own cache file to mergeAndDelete, then runs a sync so the row cache flags reflect
			// what is on disk.
			cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio592160_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Only the flag and the pending task are cleared; the cacheService reference is kept.
			pendingCacheTask = null;
		}
	};

	// ---------------------------
	// ACTIVITY LIFECYCLE

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: controls and list are set up before saved state is applied, because
		// setTrackTitle and refreshPlaylistView need those views.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio592160_activity_title);

		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout, and
			// onToolbarSwatchReady then finds it by R.id.music_controls as a LinearLayout.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Play and pause get the activity as listener; prev, next, shuffle and repeat below are
		// wired only when present in the inflated layout.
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
		ImageButton button;
		button = findViewById(R.id.prev);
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
		// The recycler is required: it is used without a null check below and in many handlers.
		recyclerView = findViewById(R.id.recycler);
		// Set the fixed size of the RecyclerView to be true
		// can provide performance improvements for the list.
		// It enables layout optimizations.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (fallbackStringRes == -1) { // not yet set
			fallbackStringRes = ColorUtils.getFallbackStringRes(this);
		}

		boolean trackInfoPending = false;

        // Restores the info dialog state under the same keys onSaveInstanceState writes, including
        // "LastBad7Html" for lastBadHtml.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A saved pendingItem means a fetch was interrupted by recreation, so it counts as
                // pending track info even when the dialog flag was false.
                trackInfoPending = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A non-null saved title is pushed to the view at once, before any service connection.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// These three flags restore the menu and spinner state; for a loading playlist they
			// are not recomputed below, so the restored values are the ones used.
			showProgress = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// A recreated screen does not play the launch extra again.
		if (intent != null && savedInstanceState == null) {
			// If activity started from song notification or widget,
			// open Audio592160 playlist immediately
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
		}
		// Defer call until refreshPlaylistView
		pendingAutoPlay = false;

		// First check if a playlist is loaded or loading
		if (!Audio592160_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable list goes through the manager's JSON file; otherwise the playlist is
			// built at once from the four parallel resource arrays.
			playlistExpandable = Playlist
					.needsExpansion(this,
							R.array.Audio592160_track_types,
							R.array.Audio592160_track_files);

			if (playlistExpandable) {
				// Expandable lists always get the refresh menu action.
				needRefreshAction = true;
				// accept a playlist up to a day old unless track info is
				// showing or being fetched
				long maxage = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS
						: 0;
				// The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
				// handled by PlaylistManagerReceiver once onStart has registered it.
				loadPlaylist(maxage);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				// The same playlist name is given in expandPlaylist, so lists built either way
				// carry the same name.
				builder.name = "Audio592160/playlist_1031626_591227_592160";
				builder
								.fromResources(
										this,
											R.array.Audio592160_track_files,
											R.array.Audio592160_track_titles,
											R.array.Audio592160_track_descriptions,
											R.array.Audio592160_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// Modes come from the stored preferences, so a rebuilt list keeps the user's last
				// shuffle and repeat choice.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				// At this point the service is usually not connected yet, so a launch index is
				// normally played later, from onServiceConnected.
				refreshPlaylistView();
			}
		} else {
			// playlist is loading or refreshing
			if (savedInstanceState == null) {
				// A fresh start derives the flags itself; a recreated activity keeps the values
				// restored from the bundle above.
				needRefreshAction = playlistExpandable = Playlist.needsExpansion(
						this,
							R.array.Audio592160_track_types,
							R.array.Audio592160_track_files);

			}
			// The spinner shows only for an expansion; a plain load in progress does not start it.
			if (Audio592160_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}

		}
		// Volume buttons should adjust playback volume, not ring volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Start the ad load
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
		// Get display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take the text colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Every key written here is read back in onCreate, not in onRestoreInstanceState.
		super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the info dialog is showing and its view exists;
        // otherwise infoScrollY keeps its old value in memory.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

		outState.putBoolean("StartProgressWhenActionReady", showProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read on every start, so changes made elsewhere are picked up when the
		// screen returns.
		playerType = PodcastPreferences.getPlayerType(this);

			// Guarded by both flags so overlapping starts or a bind still in flight do not bind
			// twice; the PLAYER_TYPE extra is fixed at 0.
			if (!serviceBound && !serviceBinding) {
				serviceBinding = true;
				Intent startIntent = new Intent("com.privibex.khumam.audio.action.START",
						null, this, AudioService.class);
				startIntent.putExtra("com.privibex.khumam.extra.PLAYER_TYPE",
						0);
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		// Each receiver is registered once per start cycle with the app-local broadcast manager,
		// so it only sees broadcasts sent inside this process.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.privibex.khumam.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter(
					"com.privibex.khumam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.privibex.khumam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter plistFilter = new IntentFilter(
					"com.privibex.khumam.Audio592160.PlaylistManager.broadcast.PLAYLIST_LOADED");
			plistFilter.addAction("com.privibex.khumam.Audio592160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			plistFilter.addAction("com.privibex.khumam.Audio592160.PlaylistManager.broadcast.PLAYLIST_SAVED");
			plistFilter.addAction("com.privibex.khumam.Audio592160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			plistFilter.addAction("com.privibex.khumam.Audio592160.PlaylistManager.broadcast.ERROR");
			plistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, plistFilter);
			}
		}
		// The cache service is bound while the screen is started; a finished download or a
		// deletion runs the cache sync.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.privibex.khumam.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.privibex.khumam.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		// cacheBound takes bindService's return value, so a failed bind leaves it false and is
		// tried again on the next onStart.
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.privibex.khumam.AudioCache.action.START",
					null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Brings the controls up to date now; the audio connection refreshes them again when it
		// arrives.
		updatePlayerUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position on every pause, so a return to the screen opens at the same
		// rows.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable list is refreshed: EXPANDED status triggers a new expansion and SAVED
		// a reload if the file is older than a day. Any other status leaves the list alone.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus state = Audio592160_PlaylistManager
					.readStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (state == PlaylistStatus.SAVED) {
				// reload playlist if older than 24 hours
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Gives the manager a freshly built playlist with no tracks yet, only name, expand mode,
	 * current modes and owner, plus the resource array ids to build from. The manager saves to the
	 * JSON file after expanding and answers with PLAYLIST_EXPANDED; the spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent mgrIntent = new Intent("com.privibex.khumam.Audio592160.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio592160_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio592160/playlist_1031626_591227_592160";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio592160_PlaylistManager.setCurrentPlaylist(builder.build());
		mgrIntent.putExtra("com.privibex.khumam.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio592160_track_files);
		mgrIntent.putExtra("com.privibex.khumam.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio592160_track_titles);
		mgrIntent.putExtra("com.privibex.khumam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio592160_track_descriptions);
		mgrIntent.putExtra("com.privibex.khumam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio592160_track_types);
		mgrIntent.putExtra("com.privibex.khumam.PlaylistManager.extra.FILENAME",
				"Audio592160_playlist.json");
		mgrIntent.putExtra("com.privibex.khumam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(mgrIntent);
		startRefreshAnimation();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// -1 means no swatch colour, so the bar background stays as it was and only the theme
		// colours are reapplied.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * With -1 the active colour is taken from the toolbar theme's text colour; if no toolbar theme
	 * resolves, activeColor keeps its previous value. The inactive colour is then derived from the
	 * active one through the same theme.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, toolbarTheme));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeAttributes(this, toolbarTheme), activeColor);
		}

		ImageView image;

		image = findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		text = findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeColor);
		}

		image = findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start in the inactive colour; updateShuffleIcon and updateRepeatIcon
		// later raise them to the active colour when a mode is on.
		image = findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		text = findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeColor);
		}
	}

	/**
	 * The manager takes the list from its shared current playlist slot rather than from the
	 * intent, so that slot is set before the service is started.
	 */
	private void savePlaylist() {
		Intent mgrIntent = new Intent("com.privibex.khumam.Audio592160.PlaylistManager.action.SAVE", null,
				this, Audio592160_PlaylistManager.class);
		mgrIntent.putExtra("com.privibex.khumam.PlaylistManager.extra.FILENAME",
				"Audio592160_playlist.json");
		Audio592160_PlaylistManager.setCurrentPlaylist(playlist);
		startService(mgrIntent);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Audio592160_PlaylistManager
					.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The sync is cancelled before the cache service is unbound; the task checks isCancelled
		// between rows and its result is dropped once cancelled.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Unbinding also covers a bind still in flight, since bindService was already issued and
		// the connection is registered.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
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
		// Cleared so these views are looked up again after a restart rather than reused.
		titleView = null;
		seekBar = null;

		// Stops the spinner and drops any deferred request.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
        // Cancels an info fetch still running, so its callback does not post dialog work after the
        // activity is gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// ---------------------------
	// ANDROID EVENT HANDLERS

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play hands the current playlist to the service and starts it at the list's current
		// index, or at 0 without a list; resetting currentTrackIndex matches the other play paths.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.currentTrackIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				playIntent.putExtra("com.privibex.khumam.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentTrackIndex() : 0);
				playIntent.putExtra("com.privibex.khumam.extra.PLAYER_TYPE", 0);
				startService(playIntent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service plays this list, prev and next go to the service; otherwise only
			// the local selection moves and the rows are redrawn, without playing anything.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF, each with a toast naming the new mode.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = false;
		switch (requestCode) {
		// Return from the write settings page: if the grant was given and a request is pending, it
		// continues with the storage permission step; otherwise the pending pair is dropped.
		case 50: {
			// Return from WRITE_SETTINGS permission intent
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1
						&& pendingPermissionIndex != -1) {
					requestStorageAndSet(pendingPermissionCode,
							pendingPermissionIndex);
				}
			} else {
				pendingPermissionCode = -1;
				pendingPermissionIndex = -1;
			}
			break;
		}
		default:
			break;
		}
		if (!handled) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Codes 1 to 3 were issued by requestStorageAndSet; a granted first result applies the
		// matching sound type to the pending row.
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
		}
			break;
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
		}
			break;
		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionIndex,
						RingtoneManager.TYPE_ALARM);
			}
		}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		// The pending pair is cleared after every result, denied or granted, including codes
		// passed to super.
		pendingPermissionCode = -1;
		pendingPermissionIndex = -1;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream status, description) shows its heading,
        // divider and text when the value is non-empty, and hides all three otherwise.
        if (id == 2) {
            if (!showingTrackInfo || infoView == null) {
                return;
            }
            TextView text = infoView
                    .findViewById(R.id.title_text);
            if (text != null) {
                // An empty or missing title shows the track_has_no_title string.
                text.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
                        : getString(R.string.track_has_no_title));
            }

            View heading = infoView
                    .findViewById(R.id.artist_heading);
            View line = infoView
                    .findViewById(R.id.artist_line);
            TextView msg = infoView.findViewById(R.id.artist_text);
            if (infoArtist != null && infoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (msg != null) {
                    msg.setText(infoArtist);
                    msg.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (msg != null) {
                    msg.setVisibility(View.GONE);
                }
            }

            heading = infoView
                    .findViewById(R.id.album_heading);
            line = infoView
                    .findViewById(R.id.album_line);
            msg = infoView.findViewById(R.id.album_text);
            if (infoAlbum != null && infoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (msg != null) {
                    msg.setText(infoAlbum);
                    msg.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (msg != null) {
                    msg.setVisibility(View.GONE);
                }
            }

            heading = infoView
                    .findViewById(R.id.year_heading);
            line = infoView
                    .findViewById(R.id.year_line);
            msg = infoView.findViewById(R.id.year_text);
            if (infoYear != null && infoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (msg != null) {
                    msg.setText(infoYear);
                    msg.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (msg != null) {
                    msg.setVisibility(View.GONE);
                }
            }

            heading = infoView
                    .findViewById(R.id.shoutcast_heading);
            line = infoView
                    .findViewById(R.id.shoutcast_line);
            msg = infoView.findViewById(R.id.shoutcast_text);
            if (infoShoutcast != null && infoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (msg != null) {
                    msg.setText(infoShoutcast);
                    msg.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (msg != null) {
                    msg.setVisibility(View.GONE);
                }
            }

            heading = infoView
                    .findViewById(R.id.description_heading);
            line = infoView.findViewById(R.id.description_line);
            msg = infoView.findViewById(R.id.description_text);
            if (infoDescription != null && infoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (msg != null) {
                    msg.setText(infoDescription);
                    msg.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted, so it runs after the newly filled text has been
                        // laid out; scrolling before layout could not reach the saved offset. It
                        // is only restored when a description is shown.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, infoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (msg != null) {
                    msg.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 is what starts the fetch for pendingItem. Without an item the
            // dialog removes itself in a posted runnable, since it is still being prepared at this
            // point.
            final AudioItem audioItem = pendingItem;
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
            // A dialog restored before the playlist has loaded waits for it; the playlist receiver
            // shows it again.
            if (playlist == null) {
                return;
            }
            // Live streams fetch their status over HTTP unless their uri equals lastBadHtml, in
            // which case only the title-only info is shown.
            if (audioItem.trackType.isLiveStream()) {
                String url = audioItem.uri;
                if (differsFromLastHtml(url)) {
                    pendingItem = audioItem;
                    // The listener shows a status that was read and keeps the url of one that failed.
                    final Audio592160_StreamInfoListener streamListener = new Audio592160_StreamInfoListener(this, audioItem);

                    TrackInfoTask.TrackInfoReceiver listener = new TrackInfoTask.TrackInfoReceiver() {
                        @Override
                        public void onTrackInfoReceived(final IcecastMetadata metaData) {
                            removeDialog(3);
                            infoTask = null;
                            pendingItem = null;
                            // Real metadata goes to the stream listener and the dialog is not
                            // shown here; the none() result reports a load error with code -1 and
                            // then shows title-only info.
                            if (metaData != IcecastMetadata.none()) {
                                streamListener.onMetadataLoaded(metaData);
                                return;
                            }
                            streamListener.onLoadError(url, -1);
                            showTrackInfo(audioItem, metaData);
                        }
                    };
                    HttpTrackInfoLoader loader = new HttpTrackInfoLoader(listener);
                    infoTask = loader;
                    loader.execute(new String[] { url });
                } else {
                    showTrackInfo(audioItem, IcecastMetadata.none());
                }
                return;
            }
            // For other tracks, assets are read locally through a file descriptor and any other
            // uri through StreamMetadataTask; both report back through the same listener into
            // showTrackInfo.
            pendingItem = audioItem;

            TrackInfoTask.TrackInfoReceiver listener = new TrackInfoTask.TrackInfoReceiver() {
                @Override
                public void onTrackInfoReceived(final IcecastMetadata metaData) {
                    removeDialog(3);
                    infoTask = null;
                    pendingItem = null;
                    showTrackInfo(audioItem, metaData);
                }
            };
            if (audioItem.isAsset()) {
                LocalTrackInfoLoader loader = new LocalTrackInfoLoader(listener);
                infoTask = loader;
                try {
                    String name = audioItem.uri;
                    String folder = playlist.folder;
                    // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; a null
                    // or empty folder uses the uri as given.
                    if (folder != null && !"".equals(folder)) {
                        name = folder + "/" + name;
                    }
                    loader.execute(new AssetFileDescriptor[] { getAssets().openFd(name) });
                } catch (IOException e) {
                    e.printStackTrace();

                    infoTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                showToast(audioItem.uri); // uri is filename
                            }
                        });
                    }
                }
                return;
            }
            StreamMetadataTask task = new StreamMetadataTask(listener);
            infoTask = task;
            task.execute(new String[] { audioItem.uri });
        }
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
            // The info view is inflated once per dialog instance; OK and cancel both clear
            // showingTrackInfo, so a dismissed dialog is not restored after recreation.
            case 2:	{ // track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, and removeDialog discards the
                // instance so the next showDialog(3) builds and prepares a new one.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pdialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
		}
		return dialog;
	}

	/**
	 * Marks the fetch as over, as showTrackInfo does.
	 */
	void cleanupTrackInfo() {
		infoTask = null;
		pendingItem = null;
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

	private boolean differsFromLastHtml(String uri) {
		// A null uri counts as not differing, which sends it down the title-only path.
		return uri != null && !(uri.equals(lastBadHtml));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the action bar; the inner repeat of the null check also sets the
		// share icon.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set, and a spinner deferred by
		// startRefreshAnimation is started here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (showProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int id = item.getItemId();
		switch (id) {
		case R.id.goto_current_track:
			// Scrolls to the current track, or tells the user there is none when the list is
			// missing or has no current track.
			if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
				layoutManager.scrollToPosition(playlist.getCurrentTrackIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		case R.id.refresh: {
			// The position is saved first, so the refreshed list can scroll back to it when the
			// expansion lands.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		}
		case R.id.share: {
			String msg = getCurrentTitleForSharing();
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		}
		// The repeat items act only when a playlist exists; without one they fall through to
		// super.
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shuffle mode submenu
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			SubMenu shuffleMenu = subMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				ShuffleMode mode = getShuffleMode();
				subMenuItem = shuffleMenu
						.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		// Repeat mode submenu
		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu repeatMenu = subMenuItem.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode mode = getRepeatMode();
				int id = 0;
				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				subMenuItem = repeatMenu.findItem(id);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}

			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids carry the playlist position (see onCreateTrackContextMenu) and group ids select the
		// action; -1 is not a position.
		int index = item.getItemId();
		if (index == -1) {
			// invalid index
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		// Without the write settings grant, the settings page is visited first and the storage
		// step follows from onActivityResult.
		case 1: // ringtone
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStorageAndSet(1, index);
				} else {
					requestWriteSettingsAndSet(1, index);
				}
			}
			break;
		case 2: // notification sound
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStorageAndSet(2, index);
				} else {
					requestWriteSettingsAndSet(2, index);
				}
			}
			break;
		case 3: // alarm sound
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStorageAndSet(3, index);
				} else {
					requestWriteSettingsAndSet(3, index);
				}
			}
			break;
		case 4: // share
			// Shares the row's own description rather than the service's now playing text; the
			// fallback string replaces an empty message.
			if (shareEnabled) {
				String msg = null;
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						msg = buildNowPlayingText(audioItem);
						if (msg.length() == 0) {
							msg = getString(R.string.listening_to, ColorUtils.getFallbackString(this, fallbackStringRes));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, msg);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

            case 6: { // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Setting pendingItem before showDialog(3) is required: preparing the
                        // progress dialog reads it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
            }
                break;

		// Builds a PLAY intent for this row with the playlist id, the manager's action prefix, the
		// title and a nested pending load intent, wraps it in a PendingIntent, and gives it to the
		// cache service to fire after the download.
		case 11: // download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
					// Each PendingIntent gets its own request code from RequestCodes, so two
					// downloads with otherwise equal intents do not end up sharing one
					// PendingIntent.
					int requestCode = RequestCodes.next();
					String title = audioItem.title;
					Intent playIntent = new Intent(
							"com.privibex.khumam.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra(
							"com.privibex.khumam.extra.TRACK_INDEX", index);
					playIntent
							.putExtra(
									"com.privibex.khumam.extra.PLAYER_TYPE",
									0);
					if (playlist != null) {
						playIntent.putExtra(
								"com.privibex.khumam.extra.PLAYLIST_ID",
								playlist.id);
					}
					// Lets AudioService call into this PlaylistManager to reload the playlist if necessary
					playIntent.putExtra("com.privibex.khumam.extra.PLAYLIST_MANAGER_PREFIX", Audio592160_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.privibex.khumam.extra.TITLE", title);
					}
					Intent loadIntent = Audio592160_PlaylistManager
							.createLoadIntent(this, "Audio592160_playlist.json");
					playIntent.putExtra("com.privibex.khumam.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
					// A bound cache service is called directly; otherwise the same request is sent
					// as a DOWNLOAD intent that carries the autoplay PendingIntent.
					if (cacheService != null) {
						// download with auto-play pending intent
						cacheService.download(audioItem.uri, false,
								true, pendingIntent);
					} else {
						Intent intent = new Intent(
								"com.privibex.khumam.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.privibex.khumam.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra("com.privibex.khumam.extra.AUTOPLAY",
								true);
						intent.putExtra("com.privibex.khumam.extra.AUTOPLAY_INTENT",
								pendingIntent);
						startService(intent);
					}
				}
			}
			break;
		case 12: // queue download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
					if (cacheService != null) {
						// Queueing uses requestDownload on a bound service, or a DOWNLOAD intent
						// with AUTOPLAY false when unbound.
						cacheService.requestDownload(audioItem.uri);
					} else {
						Intent intent = new Intent(
								"com.privibex.khumam.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.privibex.khumam.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra("com.privibex.khumam.extra.AUTOPLAY",
								false);
						startService(intent);
					}
				}
			}
			break;
		case 13: // cancel download
			// Cancelling needs the bound cache service; while it is unbound the action does
			// nothing.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14: // play
		// Groups 14 and 15 both play the row.
		case 15:
			playTrackAt(index);
			break;
		case 16: { // pause
			boolean ok = false;
			// Pause acts only when the service plays this list and the row index is valid; the row
			// itself is not sent, the service pauses whatever it plays.
			if (audioService != null && playlist != null ) {
				ok = playlist.equalsApartFromCurrentTrackIndex(audioService.getPlaylist());
				// if ok, check to see if index is valid
				if (ok) {
					ok = playlist.isValidIndex(index);
				}
			}
			if (ok) {
				audioService.currentTrackIndex = 0;
				audioService.setSkipToNextFlag(false);
				startService(new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
		}
		break;
		case 17: { // stop
			boolean ok = false;
			if (audioService != null && playlist != null ) {
				ok = playlist.equalsApartFromCurrentTrackIndex(audioService.getPlaylist());
				// if ok, check to see if index is valid
				if (ok) {
					ok = playlist.isValidIndex(index);
				}
			}
			if (ok) {
				audioService.currentTrackIndex = 0;
				audioService.setSkipToNextFlag(false);
				startService(new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
		}
		break;
		case 18: { // rewind | reset
			boolean update = false;
			// On this list with a valid row, playback seeks to 0 and the row's saved progress is
			// reset; on another list only the saved progress is reset, if the cache service is
			// bound.
			if (audioService != null && playlist != null ) {
				boolean ok = playlist.equalsApartFromCurrentTrackIndex(audioService.getPlaylist());
				// if ok, check to see if index is valid
				if (ok) {
					ok = playlist.isValidIndex(index);
				}
				if (ok) {
					audioService.currentTrackIndex = 0;
					audioService.setSkipToNextFlag(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(index), 0);
					}
					update = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(index), 0);
					update = true;
				}
				if (update) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		break;
		case 19: // delete
			// Deletes the row's cached file through the bound service or a DELETE intent; the
			// resulting DELETED broadcast triggers a cache sync.
			if (playlist != null  ) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteFile(audioItem.uri);
					} else {
						Intent intent = new Intent("com.privibex.khumam.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.privibex.khumam.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			// Unknown groups go to the superclass and are not reported as handled.
			return super.onContextItemSelected(item);
		}
		return true;
	}

	// ---------------------------
	// HELPER CLASSES

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!"com.privibex.khumam.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.privibex.khumam.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Moves the service onto the newly loaded playlist, carrying over the
	 * service's current track and playback state where the lists match.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service list is not equivalent to the old local list but matches the
				// new one apart from the index, the service's current item is looked up in the new
				// list, first by item and then by uri. Example: the service plays a track whose
				// uri sits at row 6 of the new list, so row 6 becomes current.
				if (!servicePlaylist.isEquivalent(playlist)) {
					if (!servicePlaylist.equalsApartFromCurrentTrackIndex(newPlaylist)) {
						// leave the current playlist in the service
						return;
					}
					// Sync the service current track into the
					// new playlist if possible.
					int currIndex = servicePlaylist.getCurrentTrackIndex();
					if (currIndex == -1 || !AudioItem.areSameTracks(servicePlaylist.getItem(currIndex), audioService.getCurrentItem())) {
						AudioItem currServiceItem = audioService.getCurrentItem();
						if (currServiceItem != null) {
							if ((currIndex = newPlaylist.indexOf(currServiceItem)) == -1) {
								// search by URL
								currIndex = newPlaylist.indexOfUri(currServiceItem.uri);
							}
						} else {
							currIndex = -1;
						}
					}
					// An index not found (-1) is rejected by isValidIndex, leaving the new list's
					// own current track.
					if (newPlaylist.isValidIndex(currIndex)) {
						newPlaylist.setCurrentTrack(currIndex);
					}
				}
				// Playback state is copied, so rows and buttons built from the new list show
				// whether the service is playing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			// Resetting currentTrackIndex keeps the service from restarting the track that is
			// already playing.
			audioService.currentTrackIndex = 0; // do not start current track
		}
	}

	/**
	 * Loaded and expanded lists are handled alike: the manager's shared playlist replaces the
	 * local one, the stored modes are applied, the service is synced, rows are redrawn and an
	 * interrupted info dialog is reopened.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.privibex.khumam.Audio592160.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced, so it compares the service list
				// with the old local list; true means the service had no list or was on this one.
				boolean startNewServicePlaylist =
						(audioService != null
								&& (audioService.getPlaylist() == null || audioService.getPlaylist().equalsApartFromCurrentTrackIndex(playlist)));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio592160_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// An info request restored before the playlist arrived is shown now, since
					// onPrepareDialog waits for a loaded playlist.
					if ((pendingItem != null) && (infoTask == null)) {
						removeDialog(3);
						showDialog(3);
					}
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A freshly loaded list is saved back, which updates the stored JSON file.
					savePlaylist();
					if (startNewServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.currentTrackIndex = 0; // do not start current track
					}
					updatePlayerUi();
					// updatePlayerUi stops the blinker, so a paused service on this list gets it
					// restarted.
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == PlaybackState.Paused) {
						// the updatePlayerUi() call stopped the blinker
						if (blinkScheduler != null) {
							blinkScheduler.start();
						}
					}

				}
			} else if ("com.privibex.khumam.Audio592160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If there isn't a playlist file just expand the playlist
				expandPlaylist();
			} else if ("com.privibex.khumam.Audio592160.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean startNewServicePlaylist =
					(audioService != null
							&& (audioService.getPlaylist() == null || audioService.getPlaylist().equalsApartFromCurrentTrackIndex(playlist)));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio592160_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					if ((pendingItem != null) && (infoTask == null)) {
						removeDialog(3);
						showDialog(3);
					}
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (startNewServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.currentTrackIndex = 0; // do not start current track
					}
				}
				// The spinner stops even when the manager had no playlist to hand over.
				stopRefreshAnimation();
			} else if ("com.privibex.khumam.Audio592160.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do at this time
			} else if ("com.privibex.khumam.Audio592160.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.privibex.khumam.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws for a status name unknown to PlaylistStatus; only
					// ERROR_EXPANDING changes the UI, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusStr);
					switch (status) {
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:
						break;
					default:
						break;
					}
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any download or deletion broadcast starts a new cache sync, which replaces one still
			// running.
			startCacheSync();
		}
	}
	/**
	 * Registered in onStart and cleared in onStop like the other receivers.
	 */
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * A sync still running is cancelled and a new one started.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The task reads the activity's playlist and services through this reference, not through
		// copies.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so this screen's controls only follow
			// its own list.
			if (!isPlayingThisPlaylist()) {
				// No further tracking necessary 
				return;
			}
			if ("com.privibex.khumam.broadcast.STATE_CHANGED".equals(action)) {
				// The state arrives as the PlaybackState name; valueOf throws if the extra is
				// missing or unknown.
				PlaybackState state = PlaybackState.valueOf(intent
						.getStringExtra("com.privibex.khumam.extra.STATE"));
				switch (state) {
				// Preparing shows the pause button, stops any blink and resets the position to
				// 0:00 before the track starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true /* show pause */);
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
					updatePlayPauseButtons(false /* show play */);
					stopBlinking();
					// Stopped clears the title unless it already shows the no_track string.
					if (statusText != null
							&& !statusText.equals(
									getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true /* show pause */);
					stopBlinking();
					break;
				// Paused shows play and blinks the current time until another state stops it.
				case Paused:
					updatePlayPauseButtons(false /* show play */);
					if (blinkScheduler != null) {
						blinkScheduler.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws the rows and resyncs the cache, so per-row playing,
				// paused or stopped marks follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				startCacheSync();
			} else if ("com.privibex.khumam.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only once the seek bar has been found, by
				// updatePlayerUi or the Stopped case.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.privibex.khumam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.privibex.khumam.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent.getStringExtra("com.privibex.khumam.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while the service is stopped and a real title is
				// showing, incoming text is blanked instead.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
					&& audioService.getPlaybackState() == PlaybackState.Stopped
					&& statusText != null
					&& !statusText.equals(getString(R.string.no_track))) {
						text = ""; // stopped
				}
				setTrackTitle(text);
			} else if ("com.privibex.khumam.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing for Audio592160 to do at this time
			} else if ("com.privibex.khumam.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.privibex.khumam.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	// ---------------------------
	// Cache Handling

	/**
	 * This task synchronizes the Cache (URL/filename) index with the
	 * filesystem, clearing the cached flag if the file has been removed
	 * and setting it if a previously downloaded file is present.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio592160 activity;

		@Override
		protected void onCancelled() {
			// Called in UI thread; no further action
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Runs off the UI thread and reads the activity's fields directly. With the service
			// available, it also sets the current row's live state; without it, only file flags
			// are reconciled.
			Playlist tmpPlaylist = activity.playlist;
			boolean changed = false;
			if (tmpPlaylist != null && activity.cacheService != null) {
				boolean cachingEnabled = ConnectionSettings.isCachingEnabled();
				boolean autoDownload = ConnectionSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playlistMatches = activity.playlist.equalsApartFromCurrentTrackIndex(activity.audioService.getPlaylist());
					// When the lists differ the empty item is used, so no row counts as current.
					AudioItem currentItem = (playlistMatches ? activity.audioService.getCurrentItem()
						: AudioItem.empty());
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;
						boolean isCurrent = audioItem.isSameTrack(currentItem);
						if (activity.cacheService.hasItem(uri)) {
							CacheItem item = activity.cacheService.getCacheItem(uri);
							// A pinned entry whose file is gone, or with caching disabled, is
							// unpinned. A DOWNLOADED entry that is not pinned is pinned if its
							// file exists, otherwise reset to NONE.
							if (item.cached) {
								boolean exists = cachingEnabled && activity.cachedFileExists(item.fileName);
								if (!exists) {
									// unpin
									activity.cacheService.setItemFlag(uri,
											false /* do not pin the new item */);
									changed = true;
								}
							} else if (item.state == CacheState.DOWNLOADED) {
								boolean exists = cachingEnabled && activity.cachedFileExists(item.fileName);
								if (exists) {
									activity.cacheService.setItemFlag(uri,
											true /* pin this item */);
								} else {
									activity.cacheService.setItemStatus(uri,
											CacheState.NONE);
								}
								changed = true;
							}
							// The status comes from the entry fetched at the top of this row.
							CacheState status = item.state;
							// With auto download on, queued downloadable non-live items are
							// requested.
							if (autoDownload && status == CacheState.QUEUED) {
								// download if not a live stream
								if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
									activity.cacheService.requestDownload(audioItem.uri);
								}
							} else if ((status == CacheState.PLAYING || status == CacheState.STREAMING)
									&& (!playlistMatches || !isCurrent)) {
								activity.cacheService.setItemStatus(uri, CacheState.STOPPED);
								changed = true;
							}
						}

						// The current row gets STREAMING, PLAYING or PAUSED from the service; a
						// service neither playing nor paused leaves it unchanged.
						if (playlistMatches && isCurrent) {
							CacheState state;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									state = CacheState.STREAMING;
								} else {
									state = CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								state = CacheState.PAUSED;
							}
							activity.cacheService.setItemStatus(uri, state);
							changed = true;
						}
					}
				} else {
					// Without the playback service only the cached flag and the DOWNLOADED state
					// are reconciled; entries already correct are skipped so they do not count as
					// changes.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;
						if (activity.cacheService.hasItem(uri)) {
							CacheItem item = activity.cacheService
									.getCacheItem(uri);
							if (item.cached) {
								boolean exists = cachingEnabled && activity.cachedFileExists(item.fileName);
								if (!exists) {
									// unpin
									activity.cacheService.setItemFlag(uri,
											false /* do not pin the new item */);
								} else {
									// nothing to change in the item
									continue;
								}
							} else {
								if (item.state != CacheState.DOWNLOADED) {
									continue;
								}
								boolean exists = cachingEnabled && activity.cachedFileExists(item.fileName);
								if (exists) {
									activity.cacheService.setItemFlag(uri,
											true /* pin this item */);
								} else {
									activity.cacheService.setItemStatus(uri,
											CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// True when any row changed, which makes onPostExecute redraw the list.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled run's result is dropped, because a newer sync has replaced it or the
			// screen has stopped.
			if (isCancelled()) {
				return;
			}
			if (changed.booleanValue() && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	// ---------------------------
	// Playback UI
	private void updatePlayerUi() {
		// The seek bar is looked up anew each time; with this list playing it is enabled and set
		// from the service, otherwise the bar, times and title are reset.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the current one only when no title is set or it
					// shows no_track, so an error message set by the ERROR broadcast is not
					// overwritten.
					if (titleView == null || statusText == null  ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration(); // -1 for a stream
					setTotalTimeText(duration != -1 ? TimeFormatter
							.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						// Starts the once a second progress chain, which reposts itself while the
						// service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only drags by the user seek, and only while this list is playing; the
						// time label follows the thumb either way.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter
										.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Nothing at this time
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Nothing at this time
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false /* show play */);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// Rows are redrawn, so they drop any playing marks of another list.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while this list is actually playing; exactly one of play and
		// pause is visible.
		isPlaying = (isPlaying && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateRepeatIcon(RepeatMode mode) {
		ImageView image = findViewById(R.id.indicator_repeat);
		if (image != null) {
			int color;
			// OFF uses the plain icon in the inactive colour, ONE_TRACK the repeat-one icon in the
			// active colour, and ALL_TRACKS the plain icon in the active colour.
			switch (mode) {
			case OFF:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and the local list, updates the icon, stores the name under
	 * "REPEAT_MODE" for getRepeatMode, and shows the message only when one is given (menu items
	 * pass null).
	 */
	private void setRepeatMode(final RepeatMode mode, final String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton image = findViewById(R.id.indicator_shuffle);
		if (image != null) {
			int color;
			// SEQUENTIAL uses the inactive colour and SHUFFLE the active one.
			switch (mode) {
			case SEQUENTIAL:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The local list is shuffled first and the service list keeps that order when it already has
	 * it, so both play in the same order. The service list shuffles on its own only when there is
	 * no local list or the orders differ.
	 */
	private void setShuffleMode(ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.hasSameShuffleOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under "PLAYLIST_MODE", the key getShuffleMode reads.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void stopBlinking() {
		// The current time label is made visible again, since the blinker may have left it
		// invisible.
		if (blinkScheduler != null && currentTimeView != null) {
			blinkScheduler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Marks the row current in the local list, then needs both the adapter's item and the service
	 * before handing over the playlist and sending a PLAY intent with the row index.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentTrack(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? adapter
				.getItem(position) : null);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			// listening to same playlist shouldn't restart
			audioService.currentTrackIndex = 0;
			audioService.setSkipToNextFlag(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.privibex.khumam.extra.TRACK_INDEX",
					position);
			startService(intent);
			// Nulled so the next title update looks the view up again.
			titleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				// Binds with the same play intent when not yet bound; the connection callback then
				// refreshes the controls instead of this method.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions from the adapter are ignored.
		if (position < 0) {
			return;
		}

	    playTrackAt(position);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			// Groups 11 to 19 follow the row's cache state; a live stream or a track that cannot
			// be downloaded has none.
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
				// An unbound cache service yields an empty CacheItem, which decides the download
				// entries for the row.
				CacheItem cacheItem = (cacheService != null ? cacheService.getCacheItem(audioItem.uri) : CacheItem.empty());
				cacheItem.addMenuItems(menu, position);
			}
		}
	}

	private Runnable blinker = new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	};

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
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
	};

	/**
	 * Declared after blinker, because field initializers run in source order and blinker must
	 * already be set when passed here.
	 */
	private BlinkScheduler blinkScheduler = new BlinkScheduler(blinker);

}
