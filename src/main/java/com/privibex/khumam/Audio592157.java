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

public class Audio592157 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
  /**
   * Ids for the activity's managed dialogs. onCreateDialog builds each one once, and
   * onPrepareDialog runs before every showDialog. For the info dialog it fills the view from the
   * trackInfo fields; for the progress dialog it starts the fetch for trackInfoItem.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * These values are the context menu group ids, and each menu item's id holds the playlist
   * position, so onContextItemSelected recovers both from one MenuItem. The ringtone, notification
   * and alarm values also serve as permission request codes and as the stored
   * pendingPermissionCode.
   */
  private static final int TRACK_MENU_RINGTONE = 1;
  private static final int TRACK_MENU_NOTIFICATION_SOUND = 2;
  private static final int TRACK_MENU_ALARM_SOUND = 3;
  private static final int TRACK_MENU_SHARE = 4;
  private static final int TRACK_MENU_TRACK_INFO = 6;

  /**
   * Request code for the system write-settings screen opened by requestWriteSettings;
   * onActivityResult matches it to resume the pending sound assignment.
   */
  private static final int REQUEST_CHANGE_WRITE_SETTINGS_PERMISSION = 50;

  private static boolean enabledByDefault = true;

  /**
   * Shared by every instance; isParentReachable asks it whether this activity carries the
   * "material" theme.
   */
  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState reads it from the live
   * view, onCreate restores it, and onPrepareDialog re-applies it; it is reset to 0 whenever a
   * newly fetched track's info is shown.
   */
  int trackInfoScrollY;

  /**
   * The trackInfo strings are what the info dialog shows. onPrepareDialog hides a row whose string
   * is null or empty, and all of them go into the saved state bundle, so a recreated screen can
   * reopen the same dialog.
   */
  String trackInfoTitle;

  String trackInfoAlbum;

  String trackInfoArtist;

  String trackInfoYear;

  String trackInfoShoutcast;

  String trackInfoDescription;

  /**
   * Non-null while a track info fetch is wanted. It is parceled into the saved state, so after
   * recreation onCreate restores it and the progress dialog's prepare step starts the fetch again.
   */
  AudioItem trackInfoItem;
  /**
   * The running loader. The progress dialog's cancel listener and onDestroy cancel it, and it is
   * cleared once a result or an error arrives.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri of a live stream whose status request failed; isNewHtml compares against it so that stream
   * is not asked again. It is saved under the key "LastBad7Html", and volatile makes a write from
   * another thread visible to the main thread.
   */
  volatile String lastBadHtml;
  private LocalBroadcastManager localBroadcastManager;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Set from bindService's return in onStart and again when the connection arrives; onStop unbinds
   * only while it is set.
   */
  private boolean cacheServiceBound;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
   * new one, and onStop cancels it as well.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  private int swatchColor;
  private String statusText;
  /**
   * True when the track arrays need expansion by the playlist manager. In that case the playlist
   * arrives by broadcast, the refresh action is offered, onRestart re-reads the playlist and
   * onStop saves it.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 starts as soon as both the playlist and the service are present. Whichever
   * of onServiceConnected or refreshPlaylistView sees both first does this, and each clears the
   * flag afterwards.
   */
  private boolean startPlaybackPending;
  private boolean retainingInstance;
  /**
   * refreshMenuItem exists only while needRefreshAction holds. refreshSpinning remembers a spinner
   * requested before the menu was built, and onCreateOptionsMenu starts it then; both flags are
   * saved across recreation.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshSpinning;
  private boolean needRefreshAction;
  /**
   * True while the info dialog is open. The dialog's OK and cancel clear it, and onPrepareDialog
   * fills the dialog only while it is set.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheApi cacheListener;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * String resource used for share text when no track is known. -1 means not yet resolved, and
   * onCreate resolves it once.
   */
  int fallbackStringRes = -1;
  /**
   * The sound type (ringtone, notification or alarm group id) and the playlist position that wait
   * on a permission. -1 in both means nothing is pending. They carry the request across the
   * settings screen and the permission prompt.
   */
  private int pendingPermissionCode = -1;
  private int pendingPermissionValue = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused by showToast, so a new message replaces the one on screen instead of
   * queueing behind it.
   */
  private Toast toast = null;
  /**
   * Tints for active and inactive controls. Both are white with alpha 0xDF until applyThemeColors
   * replaces them from the toolbar theme or the swatch text color.
   */
  private int controlColor = 0xDFFFFFFF;
  private int inactiveControlColor = 0xDFFFFFFF;
  /**
   * serviceBinding is set as soon as bindService is called, and serviceBound is set when the
   * connection arrives. onStart binds only when both are false, and onStop unbinds when either is
   * set, so a bind still in flight is released too.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareMenuVisible = true;
  private boolean timeBlinkHidden = false;
  private final Handler handler = new Handler();
  private int initialRotationValue = -1;
  /**
   * Track index from the launch intent's AutoPlayTrack extra, -1 for none. It is played once, by
   * onServiceConnected or refreshPlaylistView, and then reset to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Connection to the playback service. onStart and playTrack bind it, and onStop unbinds it.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    // When the service already holds a non-empty playlist that equalsApartFromCurrentTrackIndex ours, the activity adopts
    // the service's instance, so both share one current index. When the service holds none, it is
    // given ours. A different playlist in the service is left alone. In the first two cases the
    // service's pending track index and skip-to-next flag are cleared.
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The service comes out of the LocalBinder's reference, so audioService may still be null
      // here; each use below checks for that.
      audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      // A service paused on this playlist makes the elapsed time blink, the same as
      // AudioServiceReceiver does on a Paused broadcast.
      if (audioService != null && isCurrentPlaylistPlaying()
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }
      // The playlist sync needs both sides. Without a playlist yet, PlaylistManagerReceiver hands
      // it to the service when it arrives.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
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
        // The launch extra wins over a pending start. For AutoPlayTrack 3 this calls playTrack(3)
        // and resets both, so neither runs again on a later reconnect.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          startPlaybackPending = false;
        } else if (startPlaybackPending) {
          playTrack(0);
          startPlaybackPending = false;
        }
      }
      // The shuffle and repeat buttons are redrawn from the stored modes once the service is
      // known.
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Connection to the cache service, bound in onStart and unbound in onStop.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
      cacheServiceBound = true;
      // The cache service is pointed at the shared "audio_cache.dat" file, and the screen-specific
      // file is passed to mergeAndDelete. A sync then refreshes each row's cache state.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio592157_cache.dat");
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Without the service, no cache call is made until the next bind.
      cacheServiceBound = false;
      cacheListener = null;
    }
  };

  // Toggles the current time between visible and invisible while playback is paused.
  private BlinkScheduler timeBlinker = new BlinkScheduler(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (timeBlinkHidden) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeBlinkHidden = !timeBlinkHidden;
      }
    }
  });

  /**
   * Refreshes the seek bar and the elapsed time once a second. Each run reposts itself on the seek
   * bar only while the service is playing, so the chain ends on pause or stop; a null seekBar,
   * which onStop sets, ends it too.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        // A position of -1 means the service has none, and the label then shows 0:00.
        int position = audioService.getCurrentPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio592157_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Class names of possible parent screens come from the activity_000_classes string array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // The parent screen counts as reachable only under the material theme.
    return parentChecker.hasTheme(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Inflates the controls, restores saved state and chooses where the playlist comes from.
   * Services and receivers are attached later, in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The broadcast manager keeps service and playlist-manager broadcasts inside this app. onStart
    // registers the receivers on it, and onStop unregisters them.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio592157_activity_title);

    ViewStub musicControlsStub = findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id its own layout gives it, instead of an id set by
      // the stub.
      musicControlsStub.setInflatedId(View.NO_ID);
      View musicControlsLayout = musicControlsStub.inflate();
      if (musicControlsLayout == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }
    // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility.
    // Every control here routes its taps to onClick.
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

    ImageButton btnPrev = findViewById(R.id.prev);
    if (btnPrev != null) {
      btnPrev.setOnClickListener(this);
    }
    ImageButton btnNext = findViewById(R.id.next);
    if (btnNext != null) {
      btnNext.setOnClickListener(this);
    }
    ImageButton shuffleIndicator =
        findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator =
        findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    recyclerView = findViewById(R.id.recycler);
    // Declares that adapter changes do not alter the RecyclerView's own size, so it can skip
    // re-measuring itself when rows change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (fallbackStringRes == -1) {
      fallbackStringRes = ColorUtils.getFallbackStringRes(this);
    }

    // True while the track info dialog is showing or its info is still being fetched
    boolean trackInfoPending;
    // On recreation, the saved state decides whether track info is pending: either an open dialog
    // or a restored trackInfoItem counts.
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;

      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        trackInfoPending = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription =
          savedInstanceState.getString("TrackInfoDescription");
      // The scroll offset defaults to 0 when the key is missing, as it is whenever the dialog was
      // closed at save time.
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // A saved status line is shown at once, before the service connects.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // refreshSpinning, needRefreshAction and playlistExpandable are restored so the refresh
      // action and its spinner reappear as they were.
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }

    Intent intent = getIntent();
    // A recreated screen does not play the launch extra again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }
    startPlaybackPending = false;

    // See if the playlist manager is still loading or expanding the playlist
    if (!Audio592157_PlaylistManager.isLoadingOrExpanding(this)) {
      // needsExpansion reads the track types and files arrays, and its answer picks between a
      // manager-provided playlist and one built here.
      playlistExpandable = Playlist.needsExpansion(this, R.array.Audio592157_track_types,
          R.array.Audio592157_track_files);

      if (playlistExpandable) {
        // If playlist expansion is possible, load the playlist from file instead of creating it.
        needRefreshAction = true;

        // Accepts a saved playlist up to 24 hours old. The age limit passed
        // is 0 while track info is showing or being fetched.
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? Audio592157_PlaylistManager.DEFAULT_MAXAGE_MILLISECS : 0L);
      } else {
        // If playlist expansion is not possible, create playlist from track resources.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The builder reads files, titles, descriptions and types from four parallel arrays. The
        // name and owner class identify this screen's playlist, and the modes come from
        // preferences so the new playlist matches the indicators.
        builder.name = "Audio592157/playlist_1031626_591227_592157";
        builder = builder.fromResources(this, R.array.Audio592157_track_files,
            R.array.Audio592157_track_titles, R.array.Audio592157_track_descriptions,
            R.array.Audio592157_track_types);

        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshPlaylistView();
      }
    } else {
      // A fresh start takes the guess from resources; a recreated screen keeps the flags restored
      // above.
      if (savedInstanceState == null) {
        // While the playlist manager is busy, guess expandability from the track resources.
        needRefreshAction = playlistExpandable = Playlist.needsExpansion(this,
            R.array.Audio592157_track_types, R.array.Audio592157_track_files);
      }

      // An expansion already running shows the spinner now. stopRefreshAnimation runs when
      // PLAYLIST_EXPANDED or an expansion error arrives.
      if (Audio592157_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout mainContentLayout =
        findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, mainContentLayout);

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      initialRotationValue = display.getRotation();
    }

    // Apply the toolbar theme's colors to the music controls.
    applyThemeColors(-1);
  }

  /**
   * Builds each managed dialog once per id. removeDialog discards it, so the next showDialog
   * builds it afresh.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog result = null;
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater factory = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll position.
        trackInfoView =
            factory.inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder trackInfoBuilder =
            new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(
                trackInfoView).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo, so neither a later prepare
                        // nor a saved state brings the dialog back.
                        showingTrackInfo = false;
                      }
                    }) .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                          @Override
                          public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                          }
                        });
        result = trackInfoBuilder.create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
        gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
        gettingTrackInfoDialog.setIndeterminate(true);
        gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the wait stops the loader and forgets the track. Removing the dialog
            // makes the next request build a fresh one.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        result = gettingTrackInfoDialog;
        break;
      default:
        result = super.onCreateDialog(id);
        break;
    }
    return result;
  }

  /**
   * Each added item uses the action as its group id and the row position as its item id. For a
   * long press on row 4, "ringtone" becomes group 1, id 4, which onContextItemSelected reads back.
   * Items are added only for a valid index of a loaded playlist.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        // The track's own title heads the menu, and the info action is offered only when the row
        // has an item.
        menu.setHeaderTitle(item.title);
        menu.add(TRACK_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone is offered only on devices with a phone radio; notification, alarm and share
      // depend only on their flags.
      if (ringtoneMenuEnabled && isPhoneCapable()) {
        menu.add(TRACK_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(TRACK_MENU_NOTIFICATION_SOUND, position, Menu.NONE,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(TRACK_MENU_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(TRACK_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
      }

      // Groups 11 to 19 follow the row's cache state; a live stream or a track that cannot be
      // downloaded has none.
      if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
        // Without the cache service bound, an empty CacheItem supplies the entries.
        CacheItem cacheItem = audioCacheService != null
            ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
        cacheItem.addMenuItems(menu, position);
      }
    }
  }

  /**
   * The item id is the playlist position set in onCreateTrackContextMenu, and the group id is the
   * action. The cache groups 11 to 19 act on the same position.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    // -1 marks an item that is not a track row, and the superclass handles it.
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    switch (groupId) {
      // Only the item is recorded here. showDialog then runs onPrepareDialog, which starts the
      // fetch for trackInfoItem.
      case TRACK_MENU_TRACK_INFO:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            trackInfoItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;

      case TRACK_MENU_RINGTONE:
        if (ringtoneMenuEnabled) {
          // Setting a system sound needs write-settings access on Android 6 and later. Without it,
          // requestWriteSettings asks the user, and onActivityResult resumes with the same type
          // and position.
          if (canWriteSettings()) {
            setAsSoundWithPermission(TRACK_MENU_RINGTONE, position);
          } else {
            requestWriteSettings(TRACK_MENU_RINGTONE, position);
          }
        }
        break;

      case TRACK_MENU_NOTIFICATION_SOUND:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(TRACK_MENU_NOTIFICATION_SOUND, position);
          } else {
            requestWriteSettings(TRACK_MENU_NOTIFICATION_SOUND, position);
          }
        }
        break;

      case TRACK_MENU_ALARM_SOUND:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(TRACK_MENU_ALARM_SOUND, position);
          } else {
            requestWriteSettings(TRACK_MENU_ALARM_SOUND, position);
          }
        }
        break;

      case TRACK_MENU_SHARE:
        if (shareMenuEnabled) {
          Intent sharingIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              // Shares the row's text as plain text with an ACTION_SEND intent. The fallback
              // string replaces it only when the built text is empty.
              String text = buildNowPlayingText(audioItem);
              if (text.length() == 0) {
                text = getString(R.string.listening_to,
                    ColorUtils.getFallbackString(this, fallbackStringRes));
              }
              sharingIntent = new Intent(Intent.ACTION_SEND);
              sharingIntent.setType("text/plain");
              sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sharingIntent != null) {
            startActivity(sharingIntent);
          }
        }
        break;

      case 11:
        // Download the track and play it once it is cached
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
            // Two request codes from RequestCodes.next, one for the play intent and one for the
            // load intent, keep the two PendingIntents apart. PendingIntent.getService returns an
            // existing one for an equal intent with the same code.
            int requestCode = RequestCodes.next();
            String title = audioItem.title;
            // The play intent is wrapped and handed to the cache as the action to run once the
            // track is cached. It names the track by position and playlist id and adds a pending
            // load of the saved playlist file.
            Intent playIntent = new Intent("com.privibex.khumam.audio.action.PLAY", null,
                this, AudioService.class);
            playIntent.putExtra("com.privibex.khumam.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.privibex.khumam.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              playIntent.putExtra("com.privibex.khumam.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("com.privibex.khumam.extra.PLAYLIST_MANAGER_PREFIX",
                Audio592157_PlaylistManager.getActionPrefix());
            // A title is attached only when it is non-empty.
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.privibex.khumam.extra.TITLE", title);
            }
            Intent loadIntent = Audio592157_PlaylistManager.createLoadIntent(this,
                "Audio592157_playlist.json");
            playIntent.putExtra("com.privibex.khumam.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent != null) {
              // With the cache service bound, the download is requested directly. Otherwise the
              // same request, with its uri and autoplay extras, goes to startService as a DOWNLOAD
              // intent.
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
              } else {
                Intent downloadIntent = new Intent("com.privibex.khumam.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.privibex.khumam.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.privibex.khumam.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.privibex.khumam.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(downloadIntent);
              }
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case 12:
        // Download the track
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
            // Same split as the case above, without autoplay.
            if (audioCacheService != null) {
              audioCacheService.requestDownload(audioItem.uri);
            } else {
              Intent downloadIntent = new Intent("com.privibex.khumam.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.privibex.khumam.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.privibex.khumam.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;

      case 13:
        // Cancel the download
        if (playlist != null && audioCacheService != null) {
          // Cancelling needs the bound service; when it is unbound, this case does nothing.
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

      // Both groups just play the row through playTrack.
      case 14:
      case 15:
        playTrack(position);
        break;

      case 16:
        // Pause the track
        if (audioService != null && playlist != null
            && playlist.equalsApartFromCurrentTrackIndex(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
          // Acts only when the service holds this playlist and the row is its current track, so a
          // row that is not playing is left alone.
          audioService.currentTrackIndex = 0;
          audioService.setSkipToNextFlag(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;

      case 17:
        // Stop the track
        if (audioService != null && playlist != null
            && playlist.equalsApartFromCurrentTrackIndex(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
          audioService.currentTrackIndex = 0;
          audioService.setSkipToNextFlag(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      case 18:
        // Start the track over from the beginning
        if (audioService != null && playlist != null) {
          boolean changed = false;
          // The current track is sought back to 0 and its stored progress is zeroed. Any other row
          // only has its stored progress zeroed, which needs the cache service. The list is
          // redrawn when either happened.
          if (playlist.equalsApartFromCurrentTrackIndex(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
            audioService.currentTrackIndex = 0;
            audioService.setSkipToNextFlag(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(position), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(position), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case 19:
        // Delete the downloaded file
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteFile(audioItem.uri);
            } else {
              Intent deleteIntent = new Intent("com.privibex.khumam.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.privibex.khumam.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }
    // Returning true marks every handled group as consumed.
    return true;
  }

  /**
   * Inflates the options menu and drops share or refresh when they do not apply. refreshMenuItem
   * is captured again each time, so the spinner targets the current menu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuVisible) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh action exists only for playlists the manager expands.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      // Resume the refresh animation if it was requested before the menu existed.
      if (refreshSpinning) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /** {@inheritDoc} */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout mainContentLayout =
        findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, mainContentLayout);
  }

  /**
   * The fetch is cancelled and its track dropped before super, and the service reference is
   * released.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Items that set handled return true here; the rest go to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int command = item.getItemId();

    switch (command) {
      // Shuffle choices leave handled false, so after the change the superclass also sees the item
      // and the result is its answer.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      // Repeat choices count as handled only with a playlist; without one, the mode is not
      // changed.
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

      // Stop sends the service's stop action whenever a service reference is held.
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;

      // Scrolls the list to the playing row; -1 means the playlist has no current track.
      case R.id.goto_current_track:
        if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
          layoutManager.scrollToPosition(playlist.getCurrentTrackIndex());
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        handled = true;
        break;

      // The list position is saved first. Then the manager rebuilds the playlist from resources
      // and saves it, with the spinner running until PLAYLIST_EXPANDED.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        handled = true;
        break;

      case R.id.share: {
        String nowPlaying = "";

        // Put together the message to send, first from the service's current track
        if (audioService != null && audioService.isPrepared()) {
          // Service text equal to the no_track string is not shared.
          String nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null && nowPlayingText.length() > 0 &&
              !nowPlayingText.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, nowPlayingText);
          }

          // For example, now-playing text "Song" and a shareable item with uri u give the
          // listening_to text for "Song", then a space, then u.
          AudioItem audioItem = audioService.getCurrentItem();

          // If the track is remote, share its url too
          if (audioItem != null && audioItem.isShareable()) {
            if (nowPlaying.length() > 0) nowPlaying += " ";
            nowPlaying += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
          // No service running. Just get the current track of the playlist
          nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }

        // Without a track, fall back to the configured string
        String shareText = nowPlaying.length() == 0
            ? getString(R.string.listening_to,
                ColorUtils.getFallbackString(this, fallbackStringRes))
            : nowPlaying;

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(sharingIntent);
        handled = true;
      }
      break;

      default:
        break;
    }

    // Unhandled items go to the superclass, and false results only when it declines too.
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
    } else {
      return true;
    }

    return false;
  }

  /**
   * Writes the list position, playback state and current track to the activity's preferences each
   * time the screen leaves the front.
   */
  @Override
  protected void onPause() {
    super.onPause();

    savePlaybackState();

    retainingInstance = false;
  }

  /**
   * Fills the info dialog from the trackInfo fields, or, for the progress dialog, starts the right
   * loader. Results come back through handler posts that swap the progress dialog for the info
   * dialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO:
        // Each field controls a heading, a rule line and a text view together, and a null or empty
        // value hides all three. A missing title shows track_has_no_title instead.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleView =
              trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            titleView.setText(trackInfoTitle != null &&
                trackInfoTitle.length() > 0 ? trackInfoTitle :
                getString(R.string.track_has_no_title));
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistView = trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistView != null) {
              artistView.setText(trackInfoArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistView != null) artistView.setVisibility(View.GONE);
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumView = trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
            if (albumView != null) {
              albumView.setText(trackInfoAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumLine != null) albumLine.setVisibility(View.GONE);
            if (albumView != null) albumView.setVisibility(View.GONE);
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearView = trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
            if (yearView != null) {
              yearView.setText(trackInfoYear);
              yearView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearLine != null) yearLine.setVisibility(View.GONE);
            if (yearView != null) yearView.setVisibility(View.GONE);
          }

          View shoutcastHeading =
              trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastView =
              trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastView != null) {
              shoutcastView.setText(trackInfoShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
            if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
          }

          View descriptionHeading =
              trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine =
              trackInfoView.findViewById(R.id.description_line);
          TextView descriptionView =
              trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionView != null) {
              descriptionView.setText(trackInfoDescription);
              descriptionView.setVisibility(View.VISIBLE);

              // Restore the saved scroll position of the dialog.
              final ScrollView scrollView =
                  trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posting defers the scroll until the text is laid out, so the saved offset has
                // content to move.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionView != null) {
              descriptionView.setVisibility(View.GONE);
            }
          }
        }
        break;

      // item is captured as final because trackInfoItem is cleared before the callbacks use it.
      case DIALOG_GETTING_TRACK_INFO:
        final AudioItem item = trackInfoItem;
        // A dialog restored before the playlist has loaded waits for it; the playlist receiver
        // shows it again.
        if (item != null && playlist != null) {
          // A live stream asks its server's status page unless that uri already failed; in that
          // case the dialog opens at once with the stream's basic info only.
          if (item.trackType.isLiveStream()) {
            if (isNewHtml(item.uri)) {
              // The listener shows a status that was read and keeps the url of one that failed.
              final Audio592157_StreamInfoListener listener = new Audio592157_StreamInfoListener(this, item);
              HttpTrackInfoLoader task = new HttpTrackInfoLoader(new TrackInfoTask.TrackInfoReceiver() {
                @Override
                public void onTrackInfoReceived(IcecastMetadata info) {
                  // none() is compared by identity. A none result still opens the dialog through
                  // showTrackInfo, just without status lines.
                  if (info != IcecastMetadata.none()) {
                    listener.onMetadataLoaded(info);
                    return;
                  }
                  listener.onLoadError(item.uri, -1);
                  showTrackInfo(item, info);
                }
              });
              trackInfoTask = task;
              task.execute(new String[] {item.uri});
            } else {
              showTrackInfo(item, IcecastMetadata.none());
            }
          } else {
            // For files and non-live streams, the receiver takes the stream title when one is
            // present, else the item's title, plus artist, album and year from the tags. The
            // description comes from the item, and the stream status row stays empty.
            TrackInfoTask.TrackInfoReceiver infoListener = new TrackInfoTask.TrackInfoReceiver() {
              @Override
              public void onTrackInfoReceived(IcecastMetadata metadata) {
                // Missing tags become an empty TrackInfo, so artist, album and year stay unset and
                // their rows hide.
                TrackInfo tags = (metadata.trackInfo != null) ? metadata.trackInfo : new TrackInfo();
                final String title = metadata.getStreamTitle(), artist = tags.artist, album = tags.album, year = tags.year;
                trackInfoTask = null;
                trackInfoItem = null;
                // The UI work is posted to the main handler, so dialog changes run on the UI
                // thread however the callback is delivered.
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                      trackInfoArtist = artist;
                      trackInfoAlbum = album;
                      trackInfoYear = year;
                      trackInfoShoutcast = "";
                      trackInfoDescription = item.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(DIALOG_TRACK_INFO);
                    }
                  });
                }
              }
            };

            // Bundled assets are opened by file descriptor, under the playlist folder when one is
            // set. Folder "audio" and uri "a.mp3" open "audio/a.mp3"; an empty folder opens
            // "a.mp3".
            if (item.isAsset()) {
              LocalTrackInfoLoader task = new LocalTrackInfoLoader(infoListener);
              trackInfoTask = task;
              try {
                String url = item.uri;
                String folder = playlist.folder;
                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
              } catch (IOException e) {
                // A missing asset clears the fetch. Through the handler, it then closes the
                // progress dialog and shows an unable_to_get_track_info toast naming the track.
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      showToast(getString(R.string.unable_to_get_track_info, item.title));
                    }
                  });
                }
              }
            } else {
              // Remote files have their tags read from the uri by a background task.
              StreamMetadataTask task = new StreamMetadataTask(infoListener);
              trackInfoTask = task;
              task.execute(new String[] {item.uri});
            }
          }
        } else {
          // The removal is posted so it runs after this show completes.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
          }
        }
        break;
    }
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes; repeat falls back
   * to "off" for an unlisted mode.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        MenuItem item;
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          item = shuffleMenu.findItem(R.id.shuffle_mode_off);
        } else {
          item = shuffleMenu.findItem(R.id.shuffle_mode_on);
        }
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu repeatMenu = repeatMenuItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            checkedItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            checkedItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedItemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem item = repeatMenu.findItem(checkedItemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only manager-provided playlists are refreshed on return; a resource playlist stays as built.
    if (playlistExpandable) {
      AdHelper.onActivityRestart();

      // The manager's stored status decides: EXPANDED expands again, SAVED reloads with the
      // default age limit, and any other status leaves the playlist alone.
      PlaylistStatus status = Audio592157_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(Audio592157_PlaylistManager.DEFAULT_MAXAGE_MILLISECS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }


  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The keys here match those read in onCreate. trackInfoItem is stored only while a fetch is
   * pending, so its absence means there is none.
   */
  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);

    if (trackInfoItem != null) {
      state.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    state.putString("LastBad7Html", lastBadHtml);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is read from the live view only while the dialog is open; otherwise no
    // scroll is saved, and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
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

    state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    state.putBoolean("NeedRefreshAction", needRefreshAction);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);

    state.putString("StatusText", statusText);
  }

  /**
   * Binds both services and registers the four receivers. Each is paired with a release in onStop
   * and guarded by its flag or null field, so repeated starts do not double up.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // The player type preference is read again at each start.
    playerType = PodcastPreferences.getPlayerType(this);

    // BIND_AUTO_CREATE creates the service if needed. serviceBinding keeps a second start from
    // binding again before onServiceConnected arrives.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent serviceIntent = new Intent("com.privibex.khumam.audio.action.START", null,
          this, AudioService.class);
      serviceIntent.putExtra("com.privibex.khumam.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter messageFilter = new IntentFilter("com.privibex.khumam.broadcast.STATE_CHANGED");
      messageFilter.addAction("com.privibex.khumam.broadcast.NOW_PLAYING_TEXT_CHANGED");
      messageFilter.addAction("com.privibex.khumam.broadcast.POSITION_CHANGED");
      messageFilter.addAction("com.privibex.khumam.broadcast.TRACK_CHANGED");
      messageFilter.addAction("com.privibex.khumam.broadcast.ERROR");
      messageFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, messageFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter =
          new IntentFilter("com.privibex.khumam.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.privibex.khumam.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter loadFilter = new IntentFilter(
          "com.privibex.khumam.Audio592157.PlaylistManager.broadcast.PLAYLIST_LOADED");
      loadFilter.addAction("com.privibex.khumam.Audio592157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      loadFilter.addAction("com.privibex.khumam.Audio592157.PlaylistManager.broadcast.PLAYLIST_SAVED");
      loadFilter.addAction("com.privibex.khumam.Audio592157.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      loadFilter.addAction("com.privibex.khumam.Audio592157.PlaylistManager.broadcast.ERROR");
      loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, loadFilter);
      }
    }

    // The cache service is bound while the screen is started; a finished download or a deletion
    // runs the cache sync.
    if (cacheReceiver == null) {
      IntentFilter cacheFilter = new IntentFilter("com.privibex.khumam.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.privibex.khumam.AudioCache.broadcast.DELETED");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
    }
    // bindService returns whether the bind was made. Storing that lets onStop unbind even when the
    // connection has not arrived.
    if (!cacheServiceBound) {
      cacheServiceBound = bindService(new Intent("com.privibex.khumam.AudioCache.action.START",
          null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // The controls are refreshed at once, before any connection, so a missing service shows the
    // idle state.
    updatePlaybackUi();
  }

  /**
   * Releases what onStart took, cache side first, then playback. A manager playlist is saved
   * before that so its file holds the current playlist.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Skipped while the manager is already saving or expanding.
    if (playlistExpandable && !Audio592157_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // The sync is cancelled before the cache service it reads is unbound.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }
    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // The cached views are dropped. With seekBar null, a pending progressUpdater run does nothing
    // and stops reposting.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    // -1 means no swatch; the text color is applied either way.
    if (swatchColor != -1) {
      this.swatchColor = swatchColor;

      // Give the music controls the swatch color from the toolbar image.
      LinearLayout musicControls =
          findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.swatchColor);
      }
    }

    applyThemeColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Play, pause and stop go to the service as intents. Previous and next go to the service only
   * when it holds this playlist; otherwise they just move the list's selection.
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }

    switch (v.getId()) {
      // Play hands the service this playlist and starts at its current track, or at 0 without a
      // playlist.
      case R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.currentTrackIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.privibex.khumam.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentTrackIndex() : 0);
          intent.putExtra("com.privibex.khumam.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
        break;

      case R.id.pause:
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      // Without the service on this playlist, the move changes only the highlighted row.
      case R.id.prev:
        if (isCurrentPlaylistPlaying()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
        break;

      case R.id.next:
        if (isCurrentPlaylistPlaying()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
      case R.id.indicator_shuffle:
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;

      // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for the new
      // mode.
      case R.id.indicator_repeat:
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
        break;

      default:
        // Command not recognized
        break;
    }
  }

  @Override
  public void onTrackClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) return;

    playTrack(position);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Tells whether the audio service is playing this activity's playlist.
   */
  private boolean isCurrentPlaylistPlaying() {
    // Equality ignores the current index, so this is true while the service holds these tracks,
    // even when paused or stopped.
    return (audioService != null && playlist != null &&
        playlist.equalsApartFromCurrentTrackIndex(audioService.getPlaylist()));
  }

  /**
   * Before Android 6 there is no per-app grant, so writing counts as allowed there.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
        Settings.System.canWrite(this);
  }

  /**
   * Tells whether the device has a phone radio.
   */
  private boolean isPhoneCapable() {
    // A device counts as capable unless the TelephonyManager reports PHONE_TYPE_NONE; a missing
    // manager also counts as capable.
    boolean phoneCapable = true;

    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      phoneCapable = false;
    }

    return phoneCapable;
  }

  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      // A ProgressBar replaces the refresh icon as the item's action view. stopRefreshAnimation
      // restores the icon by clearing that view.
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
      refreshSpinning = false;
    } else {
      // Start it as soon as the menu item exists
      refreshSpinning = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    refreshSpinning = false;
  }

  /**
   * Rebuilds the controls from the service. When the service holds this playlist, they are enabled
   * with live position and title; otherwise they go idle with 0:00 times and no_track.
   */
  private void updatePlaybackUi() {
    // The seek bar is looked up on every call, since onStop clears the field.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar == null) return;

    if (audioService != null && isCurrentPlaylistPlaying()) {
      seekBar.setEnabled(true);

      if (audioService.isPrepared()) {
        seekBar.setMax(audioService.getDuration());

        // The service's title replaces statusText only when there is no cached view, no status, or
        // the status is the no_track text, so a title set by a broadcast stays.
        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int currentPosition = audioService.getCurrentPosition();
        String currentTime;
        if (currentPosition != -1) {
          seekBar.setProgress(currentPosition);
          currentTime = TimeFormatter.format(currentPosition);
        } else {
          seekBar.setProgress(0);
          currentTime = "0:00";
        }
        setCurrentTimeText(currentTime);

        int duration = audioService.getDuration();
        setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
        // While playing, the once-a-second updates start again.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      } else {
        seekBar.setProgress(0);
      }

      // A new listener is set on each call. Only user drags seek, and only while the service still
      // holds this playlist; the label follows the drag either way.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && audioService != null) {
            if (isCurrentPlaylistPlaying()) {
              audioService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      updatePlayPauseButtons(audioService.isPlaying());
    } else {
      // The idle state also stops the blink and redraws the rows, so no row keeps a playing mark.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));

      stopTimeBlink();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Asks the manager to write the playlist to Audio592157_playlist.json. The playlist itself is
   * passed through the manager's static setCurrentPlaylist, and PLAYLIST_SAVED or ERROR reports
   * back.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.privibex.khumam.Audio592157.PlaylistManager.action.SAVE",
        null, this, Audio592157_PlaylistManager.class);
    intent.putExtra("com.privibex.khumam.PlaylistManager.extra.FILENAME",
        "Audio592157_playlist.json");
    Audio592157_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Asks the manager to read Audio592157_playlist.json no older than maxAgeMillis. PLAYLIST_LOADED
   * or PLAYLIST_NOT_LOADED comes back, and the latter starts an expansion.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.privibex.khumam.Audio592157.PlaylistManager.action.LOAD",
        null, this, Audio592157_PlaylistManager.class);
    intent.putExtra("com.privibex.khumam.PlaylistManager.extra.FILENAME",
        "Audio592157_playlist.json");
    intent.putExtra("com.privibex.khumam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void expandPlaylist() {
    Intent intent = new Intent("com.privibex.khumam.Audio592157.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio592157_PlaylistManager.class);
    // Passes an empty playlist shell with this screen's name, modes and owner. The manager fills
    // it from the resource ids in the extras and, with SAVE_AFTER_EXPANDING, saves it to the same
    // file.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio592157/playlist_1031626_591227_592157";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio592157_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.privibex.khumam.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio592157_track_files);
    intent.putExtra("com.privibex.khumam.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio592157_track_titles);
    intent.putExtra("com.privibex.khumam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio592157_track_descriptions);
    intent.putExtra("com.privibex.khumam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio592157_track_types);
    intent.putExtra("com.privibex.khumam.PlaylistManager.extra.FILENAME",
        "Audio592157_playlist.json");
    intent.putExtra("com.privibex.khumam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Attaches or updates the adapter, scrolls to the saved list position, then starts any pending
   * or launch-requested track.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio592157));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // This is the position written by savePlaybackState, or 0 if none was stored.
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isSame = playlist.equalsApartFromCurrentTrackIndex(audioService.getPlaylist());
        // A launch track plays only when the service is stopped, or paused on a different
        // playlist. If the service is playing, or paused on this one, the request is dropped and
        // current playback continues.
        if (audioService.isStopped() || audioService.isPaused() && !isSame) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!startPlaybackPending) {
          return;
        }
        boolean isSame = playlist.equalsApartFromCurrentTrackIndex(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isSame) {
          playTrack(0);
        }
      }
      startPlaybackPending = false;
    }
  }

  /**
   * Called from onPause and before a refresh.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION means no row is fully visible, e.g. an empty list; the top is stored instead.
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
          }
          // commit writes synchronously, unlike apply.
          editor.commit();
        }
      }
    }
  }

  /**
   * A named preference file, unlike getPreferences, which belongs to this activity class. The
   * shuffle and repeat modes live here.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.privibex.khumam.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Reads the stored repeat mode, OFF when unset. valueOf throws IllegalArgumentException for a
   * stored name that is not a constant.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences preferences = getAudioPreferences();
    Playlist.RepeatMode repeatMode;
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(
          preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      repeatMode = null;
    }
    // This fallback runs only when preferences are null: it tries the playlist's mode, then the
    // service's, then OFF.
    if (repeatMode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode getPlaylistMode() {
    SharedPreferences preferences = getAudioPreferences();
    Playlist.ShuffleMode shuffleMode;
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(
          preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      shuffleMode = null;
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Sets the mode on this playlist and on the service's, reshuffling each when turning shuffle on.
   * It then redraws the button, stores the mode and shows the message, if any.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    // The service's copy is reshuffled only when it does not equal ours, so a shared playlist is
    // not shuffled twice. With no playlist here, it is always reshuffled.
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
          && (playlist != null ? !servicePlaylist.equalsApartFromCurrentTrackIndex(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The mode goes to the service, the playlist and preferences, so all three agree.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * SHUFFLE keeps the current icon and tints it active; SEQUENTIAL resets the icon and tints it
   * inactive.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveControlColor;
          break;
        case SHUFFLE:
          color = controlColor;
          break;
        default:
          shuffleButton.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatView = findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          repeatView.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveControlColor;
          break;
        case ONE_TRACK:
          // ONE_TRACK shows the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon,
          // tinted active only for ALL_TRACKS.
          repeatView.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = controlColor;
          break;
        case ALL_TRACKS:
          repeatView.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = controlColor;
          break;
        default:
          repeatView.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * color -1 means take the toolbar theme's text color; any other value, such as a swatch text
   * color, is used directly.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, toolbarTheme));
        controlColor = color;
      }
    } else {
      controlColor = color;
    }
    // The inactive tint is derived from the active one through the toolbar theme. With -1 and no
    // toolbar theme, controlColor keeps its previous value, initially 0xDFFFFFFF, and the inactive
    // tint equals it.
    inactiveControlColor = controlColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveControlColor = ThemeUtils.getInactiveColor(
          ThemeUtils.getThemeAttributes(this, toolbarTheme), controlColor);
    }
    ImageView playView = findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(controlColor);
    }
    TextView currentTime = findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(controlColor);
    }
    ImageView prevView = findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(controlColor);
    }
  }

  /**
   * When both buttons exist, exactly one of play and pause is shown; pause appears only while the
   * service plays this playlist.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isCurrentPlaylistPlaying();
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  private void startTimeBlink() {
    if (timeBlinker != null) {
      timeBlinker.start();
    }
  }

  private void stopTimeBlink() {
    if (timeBlinker != null && currentTimeView != null) {
      timeBlinker.stop();
      // It may have been left invisible by the blinking.
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Zeroes the seek bar and shows 0:00, looking the seek bar up again if onStop dropped it.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Empty or null messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * One click listener serves both buttons and receives which button was pressed; the cancel
   * listener covers back presses.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Marks the fetch as over, as showTrackInfo does.
   */
  void cleanupTrackInfo() {
    trackInfoTask = null;
    trackInfoItem = null;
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
   * A null uri counts as not new, so no request is made for it.
   */
  private boolean isNewHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * The path is resolved through the cache service, so without it nothing counts as present.
   */
  private boolean cacheFileExists(String path) {
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getCachePath(path)).exists();
  }

  /**
   * Builds "title (details)", where details join artist, album and year with ", " and skip the
   * missing ones. A shareable item gets a space and its uri appended, and a track without a title
   * uses its uri. The result is always wrapped in listening_to.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Examples with title T: artist A, album B and year 1999 give "T (A, B, 1999)"; album B
        // and year 1999 give "T (B, 1999)"; only the year gives "T (1999)"; none of them leaves
        // "T".
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Fills the dialog fields for a live stream. With metadata, this is a status block, one line
   * each for listeners, peak, max and bitrate, and the title with the current stream title after a
   * blank line. Without metadata, only the title and description are set.
   */
  private void setShoutcastTrackInfo(AudioItem item, IcecastMetadata info) {
    String shoutcastText;
    if (info != null && info != IcecastMetadata.none()) {
      String lineSeparator = System.getProperty("line.separator");
      // For example, item "Radio" with stream title "Song" gives "Radio", two line separators,
      // then "Song"; an empty stream title leaves just "Radio".
      trackInfoTitle = info.getStreamTitle().length() > 0
          ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
      // A non-zero status reads as online, zero as offline.
      shoutcastText = new StringBuilder()
          .append(getString(info.status != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(info.peakListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(info.maxListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
          .toString();
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    // Live streams carry no tags, so their rows are hidden.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Ends a fetch. The fetch state is cleared at once, while the dialog changes are posted to the
   * main thread, where the progress dialog is swapped for the info dialog.
   */
  void showTrackInfo(final AudioItem item, final IcecastMetadata info) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setShoutcastTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
        }
      });
    }
  }

  /**
   * Hands the service the given playlist, keeping the service's current track selected in it.
   */
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    // Without a service or a new playlist, nothing happens.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        // When the service's playlist is equivalent to this.playlist, the index search is skipped.
        // Otherwise a service playlist not equal to the new one ends the method without handing
        // anything over.
        if (!servicePlaylist.isEquivalent(playlist)) {
          if (!servicePlaylist.equalsApartFromCurrentTrackIndex(newPlaylist)) {
            return;
          }
          // The service's own index is kept when it still points at the service's current item.
          // Otherwise the item is looked up in the new playlist, first as an item, then by uri.
          // For example, if the current item sits at index 5 in the service's copy but at 2 in the
          // new list, indexOf gives 2.
          int index = servicePlaylist.getCurrentTrackIndex();
          if (index == -1 || !AudioItem.areSameTracks(servicePlaylist.getItem(index),
              audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentTrack(index);
          }
        }
        // The playback state travels with the playlist so the rows can show it.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.currentTrackIndex = 0;
    }
  }

  /**
   * Remembers the type and position, then checks storage write permission. When it is granted, the
   * sound is set now; otherwise the permission result resumes the request in
   * onRequestPermissionsResult.
   */
  private void setAsSoundWithPermission(int type, final int position) {
    this.pendingPermissionCode = type;
    this.pendingPermissionValue = position;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      final String requestedPermissions[] = new String[] {
          Manifest.permission.WRITE_EXTERNAL_STORAGE,
      };
      // After an earlier refusal, the rationale is shown first. OK asks again; cancel or back
      // drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, requestedPermissions[0])) {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case Dialog.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(
                        Audio592157.this, requestedPermissions,
                        pendingPermissionCode);
                    break;
                  case Dialog.BUTTON_NEGATIVE:
                    // fall-through
                  default:
                    pendingPermissionCode = -1;
                    pendingPermissionValue = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionValue = -1;
              }
            });
      } else {
        // The type doubles as the request code, so the result callback knows which sound to set.
        ActivityCompat.requestPermissions(this,
            requestedPermissions, type);
      }
      return;
    }

    // Each menu type maps to its RingtoneManager type, and the pending pair is cleared once the
    // request is handed on.
    switch (type) {
      case TRACK_MENU_RINGTONE:
        setAudioAs(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case TRACK_MENU_NOTIFICATION_SOUND:
        setAudioAs(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case TRACK_MENU_ALARM_SOUND:
        setAudioAs(position, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    // Done, so the pending request is dropped.
    pendingPermissionCode = -1;
    pendingPermissionValue = -1;
  }

  /**
   * Request codes are the three sound types. A grant sets that sound for the stored position, and
   * the pending pair is cleared whatever the result.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    // If request is cancelled, the result arrays are empty.
    switch (requestCode) {
      case TRACK_MENU_RINGTONE:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAudioAs(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case TRACK_MENU_NOTIFICATION_SOUND:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAudioAs(pendingPermissionValue,
              RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case TRACK_MENU_ALARM_SOUND:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAudioAs(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions,
            grantResults);
    }
    pendingPermissionCode = -1;
    pendingPermissionValue = -1;
  }

  /**
   * On return from write settings, a granted permission resumes the stored request, which may
   * still need storage permission; a refusal drops it.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent data) {
    if (requestCode == REQUEST_CHANGE_WRITE_SETTINGS_PERMISSION) {
      if (canWriteSettings()) {
        if (pendingPermissionCode != -1 && pendingPermissionValue != -1) {
          setAsSoundWithPermission(pendingPermissionCode,
              pendingPermissionValue);
        }
      } else {
        pendingPermissionCode = -1;
        pendingPermissionValue = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Stores the request and asks the user to open the system page where this package can be allowed
   * to modify settings. The result comes back to onActivityResult.
   */
  private void requestWriteSettings(int type, final int position) {
    this.pendingPermissionCode = type;
    this.pendingPermissionValue = position;

    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case Dialog.BUTTON_POSITIVE:
                Intent intent = new Intent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.privibex.khumam"));
                startActivityForResult(intent,
                    REQUEST_CHANGE_WRITE_SETTINGS_PERMISSION);
                break;
              case Dialog.BUTTON_NEGATIVE:
                // fall-through
              default:
                pendingPermissionCode = -1;
                pendingPermissionValue = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionCode = -1;
            pendingPermissionValue = -1;
          }
        });
  }

  /**
   * Checks in order for external storage, a playlist, a valid row, a track that is not a live
   * stream, and, for ringtones, a phone radio; each failure gives its own toast.
   * SetRingtoneService then does the work with the item, folder and type.
   */
  private void setAudioAs(int position, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.privibex.khumam.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.privibex.khumam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.privibex.khumam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Only the three RingtoneManager types used here have names; any other type throws.
   */
  private String getSoundTypeName(int ringtoneType) {
    int resId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }

  /**
   * statusText is set even when the view is missing, so it is saved and restored with the instance
   * state.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Selects the row, hands this playlist to the service and sends a play intent for the position.
   * Without an adapter item or a service, only the selection changes.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentTrack(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(position) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.currentTrackIndex = 0;
      audioService.setSkipToNextFlag(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.privibex.khumam.extra.TRACK_INDEX", position);
      startService(intent);

      trackTitleView = null;   // drops the cached view, so updatePlaybackUi takes the service's title
      // If the service is not yet bound, the play intent also binds it, and onServiceConnected
      // refreshes the controls.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Registered in onStart for the ringtone service's result broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.privibex.khumam.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.privibex.khumam.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Takes the playlists the manager publishes. It adopts loaded or expanded ones, starts an
   * expansion when none could be loaded, and stops the spinner on expansion results.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Decided before the field changes: the service gets the new playlist only when it exists
      // and holds no playlist or one equal to the old one. For example, a service playing another
      // screen's list gives false, and that playback is left alone.
      boolean syncService = true;
      if ("com.privibex.khumam.Audio592157.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().equalsApartFromCurrentTrackIndex(playlist)) {
          syncService = false;
        }
        // The stored modes override the modes saved with the playlist.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Audio592157_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);
          refreshPlaylistView();
          // A fetch restored without a running task starts now that the playlist exists. Removing
          // the dialog first lets showDialog build and prepare a fresh one.
          if (trackInfoItem != null && trackInfoTask == null) {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
          updateModeIndicators();
          // The loaded playlist is written back at once through the manager.
          savePlaylist();
          // syncService being true implies audioService is non-null.
          if (syncService) {
            audioService.setPlaylist(playlist);
            audioService.currentTrackIndex = 0;
          }
          updatePlaybackUi();
          if (audioService != null && isCurrentPlaylistPlaying()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
        }
        return;
      }
      if ("com.privibex.khumam.Audio592157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      // Expansion already saved its file, so no save is made here. The spinner stops even when no
      // playlist came back.
      if ("com.privibex.khumam.Audio592157.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().equalsApartFromCurrentTrackIndex(playlist)) {
          syncService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist expandedPlaylist = Audio592157_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);
          refreshPlaylistView();
          if (trackInfoItem != null && trackInfoTask == null) {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
          updateModeIndicators();
          if (syncService) {
            audioService.setPlaylist(playlist);
            audioService.currentTrackIndex = 0;
          }
        }
        stopRefreshAnimation();
        return;
      }
      // Only the ERROR broadcast acts; PLAYLIST_SAVED needs nothing. The status extra names the
      // step that failed, and only an expansion failure has a spinner to stop.
      if (!"com.privibex.khumam.Audio592157.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.privibex.khumam.Audio592157.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.privibex.khumam.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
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

  /**
   * Any DOWNLOADED or DELETED broadcast reruns the cache sync, so the rows show the new state.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      startCacheSync();
    }
  }
  /**
   * Registered in onStart, then unregistered and nulled in onStop.
   */
  private AudioCacheServiceReceiver cacheReceiver;

  /**
   * A sync still running is cancelled and a new one started.
   */
  private void startCacheSync() {
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    // The task reads the activity's fields from its background thread through this reference.
    cacheSyncTask = new CacheSyncTask();
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  /**
   * Mirrors the service's broadcasts into the controls, but only while the service holds this
   * playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isCurrentPlaylistPlaying()) {
        return;
      }
      if ("com.privibex.khumam.broadcast.STATE_CHANGED".equals(action)) {
        String playbackStateString =
            intent.getStringExtra("com.privibex.khumam.extra.STATE");

        // The state arrives as an enum constant name.
        switch (AudioService.PlaybackState.valueOf(playbackStateString)) {
          // Preparing: the new title is shown, pause is offered, and the time resets to 0:00.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          // Stopped: progress resets, and the title is blanked unless it already reads no_track.
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopTimeBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          // Playing: a full refresh also restarts the once-a-second updates.
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;

          case Paused:
            updatePlayPauseButtons(false);
            startTimeBlink();
            break;

          default:
            break;
        }

        // Every state change redraws the rows and reruns the cache sync, which sets the playing,
        // streaming or paused mark.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        startCacheSync();
        return;
      }
      // The seek position defaults to 0 when the extra is missing.
      if ("com.privibex.khumam.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition =
              intent.getIntExtra("com.privibex.khumam.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
        return;
      }
      if ("com.privibex.khumam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.privibex.khumam.extra.NOW_PLAYING_TEXT");
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          // While the service is stopped and a title is showing, new text blanks the title instead
          // of replacing it.
          if (audioService != null
              && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
        return;
      }
      // Only ERROR acts; TRACK_CHANGED needs nothing here. A non-null message replaces the title.
      if (!"com.privibex.khumam.broadcast.TRACK_CHANGED".equals(action)
          && "com.privibex.khumam.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("com.privibex.khumam.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  /**
   * Brings the cache state of the playlist's tracks in line with the cached files
   * and the audio service's playback.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by startCacheSync before execute.
     */
    Audio592157 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      // Nothing runs without a playlist and a bound cache service, and changed then stays false.
      if (currentPlaylist != null && activity.audioCacheService != null) {
        // Both settings are read once per run.
        boolean cacheAvailable = ConnectionSettings.isCachingEnabled();
        boolean downloadAllowed = ConnectionSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isCurrent = activity.playlist.equalsApartFromCurrentTrackIndex(activity.audioService.getPlaylist());
          // When the service plays another playlist, currentItem is empty, so no row counts as
          // current.
          AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // isCancelled is checked on each row, so a replaced or stopped sync ends early.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.uri;
              boolean isCurrentItem = audioItem.isSameTrack(currentItem);
              if (activity.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                // A cached flag is cleared when caching is off or the file is gone. A DOWNLOADED
                // entry without the flag gains it if the file exists, and otherwise falls back to
                // NONE.
                if (cacheItem.cached) {
                  if (!(cacheAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                // A QUEUED row is requested for download when auto-download is on and the track
                // can be downloaded.
                CacheItem.CacheState state = cacheItem.state;
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                    activity.audioCacheService.requestDownload(audioItem.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isCurrent || !isCurrentItem)) {
                  // A PLAYING or STREAMING mark on a row that is not the service's current track
                  // becomes STOPPED.
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current row takes STREAMING or PLAYING from the service, or PAUSED; a stopped
              // service leaves it unchanged.
              if (isCurrent && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without the service, only the cached flag and the DOWNLOADED state are reconciled.
          // Rows that are already consistent are skipped and do not set changed.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.uri;
              if (activity.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                if (cacheItem.cached) {
                  if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      // The Boolean tells onPostExecute whether to redraw.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs on the main thread; a cancelled or unchanged run leaves the list alone.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
