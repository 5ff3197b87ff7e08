/*
 * Shows one playlist of audio tracks with a playback panel, and lets the user play, pause, seek,
 * shuffle, repeat, share, download, look up track info or set a track as a ringtone, notification
 * or alarm sound. The list is either built directly from resource arrays or loaded and expanded by
 * Audio364971_PlaylistManager, which reports back by local broadcast while the list itself passes
 * through its static current-playlist slot. Playback runs in a bound AudioService and downloads in
 * a bound AudioCacheService; their state reaches the screen through broadcasts, a seek-bar updater
 * and a background cache sync task. onStart binds both services and registers the receivers, and
 * onStop unbinds and unregisters them, so every service call here must tolerate a missing service.
 * Shuffle and repeat modes are kept in app preferences and pushed into both the activity's
 * playlist and the player's playlist whenever they change.
 */
package com.dalrinor.koleksilagubugis;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Serves as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, which is why refreshPlaylistView passes this three times when it builds
 * the PlaylistAdapter.
 */
public class Audio364971 extends AndromoActivity
                         implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Track whose info is being fetched while progress dialog 3 is up; onPrepareDialog reads it to
     * choose a loader, it is saved under "GettingTrackInfo" across recreation, and it is cleared
     * when the lookup ends, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info loader, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Uri of the last stream whose info lookup came back empty or was shown; isNewHtml compares
     * against it, and volatile makes a write from the loader callback visible to the main thread.
     */
    volatile String lastTrackInfoHtml;
    /**
     * True when the resource arrays need the playlist manager to expand them; it decides between
     * loading and building in onCreate, and gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is started once both the playlist and the service are present;
     * onServiceConnected and refreshPlaylistView reset it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set while the framework retains a non-configuration instance and reset on every pause.
     */
    private boolean retainingInstance;

    /** Track index to auto-play from the launch intent. -1 = none. */
    private int autoPlayTrack = -1;

    /**
     * Null means not registered; onStart registers only when null and onStop nulls it after
     * unregistering, so the receiver is never registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Last toolbar color reported by the base class, also used as the control panel's background.
     */
    private int toolbarColor;

    // Communication with AudioService
    private AudioService audioService;
    /**
     * playerBound turns true only when the connection arrives, while bindRequested turns true as
     * soon as bindService is called; onStop unbinds when either is set, so a bind still in flight
     * is also released.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;
    /**
     * Receives player broadcasts; registered in onStart, unregistered and nulled in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Communication with playlist manager
    private PlaylistManagerReceiver playlistReceiver;

    // Communication with cache service
    private AudioCacheService cacheService;
    /**
     * Set on cache connection and cleared on disconnection; onStart binds again only while it is
     * false.
     */
    private boolean cacheBound;
    private CacheSession cacheSession;
    /**
     * Current cache reconciliation task, started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // local broadcast manager for app-wide messaging
    private LocalBroadcastManager broadcastManager;

    /**
     * Content of track-info dialog 2, inflated once in onCreateDialog and refilled by
     * onPrepareDialog each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description inside the info dialog; saved from the live view in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The six track-info strings are filled by fillStreamTrackInfo or by the local and asset info
     * callbacks; a null or empty value makes onPrepareDialog hide that row's heading, divider and
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // source used for the share text
    int appAccentColor = -1;

    // for permission requests
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode this holds the pending sound request (1 ringtone, 2
     * notification, 3 alarm) and its track index across the permission dialogs and the system
     * settings screen; -1 means nothing pending, and each exit path resets both.
     */
    private int permissionItemIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Row list of the playlist; its adapter is created once by refreshPlaylistView and afterwards
     * only handed new playlists.
     */
    protected RecyclerView playlistView;
    /**
     * Used both to restore and to record the scroll position, stored as listIndex in the
     * activity's own preferences.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * seekBar and titleView are dropped in onStop and found again lazily, so the views are never
     * held across a stop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Text last put in the title line, whether a track title, the no_track placeholder or an error
     * message; it survives recreation through the StatusText key.
     */
    private String statusText;

    private static boolean enabled = true;
    /**
     * One helper shared by all instances, used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Refresh action from the options menu, null until the menu is created or when the menu has no
     * refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested while the menu item did not exist yet;
     * onCreateOptionsMenu starts the spinner when it sees this flag.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh entry; it is true only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * One toast reused by showToast, so a new message replaces the text on screen instead of
     * queueing behind the old one.
     */
    private Toast toast = null;

    /**
     * Color of active controls and texts, recomputed by applyColors.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Color of the shuffle and repeat icons while their mode is off; applyColors derives it from
     * the accent color and the toolbar theme.
     */
    private int dimColor = 0xDFFFFFFF;
    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel reset it, and it is
     * saved so the dialog can come back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * These flags gate both which context menu entries are added and whether a chosen entry acts.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Flipped on each blinker tick to alternate the current-time text's visibility.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * loader callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Screen rotation captured at creation time.
     */
    private int displayRotation = -1;

    /**
     * The activity's own playlist; it is replaced on load and expand broadcasts, and replaced by
     * the service's object when onServiceConnected finds that both describe the same list.
     */
    private Playlist playlist;

    /**
     * Both callbacks run on the main thread; connecting immediately refreshes the panel and may
     * start the auto-play requested by the launch intent.
     */
    private ServiceConnection playerConnection= new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName svcClsName, IBinder svcBinder)
        {
            // The service instance comes through the binder's serviceRef, so it can be null, which
            // the later checks allow for.
            audioService= (AudioService) ((ServiceBinder) svcBinder).serviceRef.get();
            playerBound = true;
            updatePlayerUi();
            // A paused player on this list makes the current time blink just as a Paused broadcast
            // would.
            if(audioService != null && isPlayingThisPlaylist())
                if(audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    startBlink();

            // If a brand new playlist arrived, use it. Otherwise use what's already in the player.
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // A player holding no tracks simply receives the activity's list, with the start
                // index reset and auto-play switched off.
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When the lists differ the player keeps its own list and the activity keeps
                    // its own, so the panel then shows the disabled state.
                    if (playlist.isSameAs(serviceList))
                    {
                        // preserve shuffled order and repeat settings
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Pointing the adapter at the service's object keeps the rows in the same
                        // order as the player.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }
                // A track index from the launch intent takes priority over the generic auto-play
                // flag; both are cleared so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed last, after the playlist reference may have changed.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            playerBound = false;
        }
    };

    /**
     * On connection the cache file is selected and loaded, and only after both calls a new sync
     * task is started to reconcile cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService= (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Load cache items
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadCache("Audio364971_cache.dat");

            // A fresh task is needed per connection because an AsyncTask runs once; its activity
            // field must be set before execute since doInBackground reads it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio364971.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Clearing the flag lets the next onStart bind the cache service again.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each time the timer runs this, the current-time text flips between visible and invisible,
     * giving the paused-state blink; stopBlink makes it visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible =! blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time once per second; it posts itself again only while the player
     * is playing, so it stops on its own after a pause or stop, and updatePlayerUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int pos = audioService.getPosition();
                // -1 is the service's value for no position, shown as 0:00.
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                // 1000 ms between updates gives one refresh per second; a null seekBar after
                // onStop also ends the chain at the next run.
                if(audioService.isPlaying())
                    seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Supplies the layout for the base activity; the views used below come from audio_main and the
     * inflated control panel.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class must run first, because it calls setContentView before any findViewById
        // below.
        super.onCreate(savedInstanceState);

        // All service, cache, ringtone and playlist-manager messages arrive through this local
        // broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio364971_activity_title);

        // The control panel is inflated into the stub before the buttons are looked up, so
        // controls inside it can be found; NO_ID keeps the ids from the music_controls layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null)
                viewStub.setVisibility(View.GONE);
        }

        // Buttons may already be cached, so each is looked up only when still null.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Rows have fixed-size layout, so the recycler does not remeasure itself when the adapter
        // changes.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // -1 marks the accent color as not yet fetched; it is later passed to AppInfo for the
        // fallback share text.
        if (appAccentColor == -1)
            appAccentColor = AppInfo.getAccentColor(this);

        // Becomes true when a track-info dialog was open or a lookup was running before
        // recreation; it forces the next load to skip any saved copy.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // Restores the stream uri that isNewHtml compares against, so a stream whose lookup
            // came back empty is not fetched again after rotation.
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The saved title text is put back into the title line right away.
            if (statusText != null)
                setTrackTitle(statusText);

            // These three flags describe the refresh spinner, the refresh menu entry and
            // expandability, as they stood before recreation.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means the intent asked for no track; otherwise the index is played once the
            // service and playlist are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, for example one started before a
        // rotation, no second load is started. Only the flags and the refresh spinner are restored.
        if (!Audio364971_PlaylistManager.isLoadingOrExpanding(this))
        {
            // If expandable, start loading process. If not expandable, the resources are used directly.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio364971_track_types, R.array.Audio364971_track_files);
            if (playlistExpandable)
            {
                // Example: with no info dialog open or pending, the call below passes 86400000 ms
                // (24 × 60 × 60 × 1000, one day) as MAX_AGE_MILLISECS; with a dialog involved it
                // passes 0.
                refreshNeeded = true;
                // force refresh if displaying track info dialog (which can persist over long time)
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A list that needs no expansion is built here from the four resource arrays, with
                // the stored shuffle and repeat modes, and shown at once without the playlist
                // manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same key is used by expandPlaylist, so both paths produce a playlist under
                // one identity.
                builder.key = "Audio364971/playlist_831715_495624_364971";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio364971_track_files, R.array.Audio364971_track_titles,
                                                                         R.array.Audio364971_track_descriptions, R.array.Audio364971_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Without saved state the flags are recomputed from the resources; with saved state
            // the values restored above are kept.
            if (savedInstanceState == null)     // (if not restoring from saved state, since that may restore to later lifecycle stage)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio364971_track_types, R.array.Audio364971_track_files);
            // Only an expansion starts the refresh spinner; a plain load runs without it.
            if (Audio364971_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys then adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));    // add ad at bottom

        // The display can be null, in which case the rotation stays -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        applyColors(-1);    // -1 = use toolbar theme color
    }

    /**
     * Managed dialogs: dialog 2 shows track info and is built once, then refilled by
     * onPrepareDialog; dialog 3 is an indeterminate progress dialog that is removed after each
     * lookup, so each showDialog(3) builds a fresh one and starts a new lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:     // track info
            {
                // Inflated without a parent because the AlertDialog becomes its container.
                trackInfoView = LayoutInflater.from(Audio364971.this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(Audio364971.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public final void onClick(DialogInterface dialog, int whichButton)
                                {
                                    // Both OK and cancel clear the flag, so the next saved state
                                    // will not reopen the dialog.
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public final void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
            }

            case 3:     // progress
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running loader and drops the pending item; the
                        // dialog is removed so the next request creates a new one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * For dialog 2 it copies the stored info strings into the view; for dialog 3 it starts the
     * lookup matching the pending item's kind: stream metadata, asset file or local file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d)
    {
        super.onPrepareDialog(id, d);

        if (id == 2)
        {
            // Filling happens only when the dialog is meant to show and its view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each info row, here artist and below album, year, stream status and description,
                // is shown only when its text is non-empty; otherwise its heading, divider and
                // text are all hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // restore scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout; before layout the content
                        // has no height and the offset would clamp to zero.
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // A final copy lets the callbacks below refer to the item after the field has been
            // cleared.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                // Live streams get metadata from the network, but only for a uri that differs from
                // the last one recorded.
                if (item.source.isLive())
                {
                    // Example: the first request for stream uri A finds lastTrackInfoHtml null and
                    // fetches; if that result is LoadResult.none(), A is recorded, so the next
                    // request for A goes straight to showTrackInfo with an empty result.
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener()
                        {
                            @Override
                            public void onTrackInfoLoaded(LoadResult loadResult)
                            {
                                // A failed lookup is recorded, so the next request for this
                                // stream skips the network (see isNewHtml).
                                if (loadResult == LoadResult.none())
                                    lastTrackInfoHtml = item.uri;
                                showTrackInfo(item, loadResult);
                            }
                        };

                        // The task is stored before it runs so that cancelling the progress dialog
                        // can stop it; the dialog stays up until showTrackInfo removes it.
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    // A repeated or null uri skips the network and shows title and description
                    // only.
                    showTrackInfo(item, LoadResult.none());
                    return;
                }

                // Local and asset tracks share this callback: a null TrackInfo leaves artist,
                // album and year empty, and the stream-status row is always empty for them.
                pendingTrackItem = item;
                TrackInfoCallback callback = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        trackInfoTitle = item.title;
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        trackInfoTask = null;
                        // The dialog swap is posted to the main-thread handler because the
                        // callback's thread is not known here.
                        if (mainHandler != null)
                            mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        pendingTrackItem = null;
                                        showDialog(2);
                                        isNewHtml(item.uri);
                                    }
                                });
                    }
                };

                // Assets are opened from the playlist folder: with folder "audio" and uri "a.mp3"
                // the path is "audio/a.mp3"; a null or empty folder uses the uri alone.
                if (item.isAsset())
                {
                    AssetInfoLoader assetTask = new AssetInfoLoader(callback);
                    trackInfoTask = assetTask;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch(IOException e)
                    {
                        // When the asset cannot be opened, the loader and pending item are
                        // dropped, and on the main thread the progress dialog is removed and a
                        // message naming the uri is shown.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (mainHandler != null)
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    showToast(String.format(getString(R.string.error_loading_asset_info), item.uri));
                                }
                            });
                        return;
                    }
                }

                // Any other track is read as a local file path.
                LocalInfoLoader localTask = new LocalInfoLoader(callback);
                trackInfoTask = localTask;
                localTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item there is nothing to fetch, so the progress dialog is simply
            // removed.
            if (mainHandler != null)
                mainHandler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
        }
    }

    /**
     * Returns true only for a non-null uri that differs from lastTrackInfoHtml; a null uri
     * therefore never triggers a network lookup.
     */
    private boolean isNewHtml(String uri)
    {
        if (uri != null && !uri.equals(lastTrackInfoHtml))
            return true;
        return false;
    }

    /**
     * With a real result, the title becomes the track title plus two line breaks and the
     * now-playing text (when there is any), and the status row lists online state, current and
     * unique listeners, peak, maximum and bitrate on five lines; with none, only the title is set.
     */
    private void fillStreamTrackInfo(AudioItem item, LoadResult result)
    {
        String shoutcastText;
        // The empty marker is recognized by reference comparison with LoadResult.none().
        if (result != null && result != LoadResult.none())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getNowPlaying().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getNowPlaying() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Streams have no artist, album or year, so those rows are emptied and hidden in the
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the loader and pending item right away, then on the main thread swaps the progress
     * dialog for dialog 2 filled from the stream result with the scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null)
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillStreamTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * Inflates the audio menu, pins share to the action bar or removes it, and keeps the refresh
     * entry only for expandable playlists; a spinner requested before the menu existed is started
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // show share button
        if (shareMenuVisible)
        {
            MenuItem shareItem= menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if(refreshNeeded)
        {
            // The item is remembered so startRefreshAnimation and stopRefreshAnimation can expand
            // or collapse its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes the menu setup and decides the return
        // value.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Marks the stored shuffle and repeat choices in their submenus each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shuffle modes
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null)
            {
                // SEQUENTIAL checks the off entry; any other shuffle mode checks the on entry.
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // Repeat modes
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null)
            {
                // OFF, and any mode not listed below, checks the off entry.
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = repeatSubMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cases that leave handled false, including both shuffle choices, are also passed on to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Scroll position and player state are saved before the expansion replaces the list.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Stopping goes through an intent to the service with its stop action rather than a
            // direct call.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            // Scrolls so the current track is the first visible row, or tells the user there is no
            // current track.
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat choices act only once a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Share text prefers the player: its title (unless it is the no_track placeholder)
            // wrapped in listening_to, plus a space and the uri when the item is shareable;
            // otherwise the playlist's current item; otherwise the organization name.
            case R.id.share:
                Intent intent = null;
                String info = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String text = audioService.getTrackTitle();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                        info = getString(R.string.listening_to, text);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable())
                    {
                        if (info.length() > 0)
                            info += " ";
                        info += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    info = buildListeningText(currentItem);
                }

                if (info.length() == 0)
                    info = getString(R.string.listening_to, AppInfo.getOrganizationName(this, appAccentColor));

                // A plain-text ACTION_SEND intent lets any app that accepts text receive it.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, info);

                startActivity(intent);
                handled = true;
                break;

            default:
                break;
        }

        if (!handled)
        {
            if(super.onOptionsItemSelected(item))
                handled = true;
        }

        return handled;
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The menu item id carries the track index and the group id carries the action. See
        // onCreateContextMenu.
        int trackIndex = item.getItemId();
        // -1 as item id is not a track index, so the base class handles it.
        if(trackIndex != -1)
        {
            switch (item.getGroupId())
            {
                // Sound entries first need permission to write system settings; without it the
                // user is sent to the settings screen and the request resumes in onActivityResult.
                case 1:     // ringtone
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestSetSound(1, trackIndex);
                        else
                            requestWriteSettings(1, trackIndex);
                    }
                    break;

                case 2:     // notification sound
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestSetSound(2, trackIndex);
                        else
                            requestWriteSettings(2, trackIndex);
                    }
                    break;

                case 3:     // alarm sound
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestSetSound(3, trackIndex);
                        else
                            requestWriteSettings(3, trackIndex);
                    }
                    break;

                // Shares one track's description, falling back to the organization name when the
                // text is empty.
                case 4:     // share
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null)
                            {
                                String info = buildListeningText(trackItem);
                                if (info.length() == 0)
                                    info = getString(R.string.listening_to, AppInfo.getOrganizationName(this, appAccentColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, info);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // The pending item must be set before showDialog(3), because onPrepareDialog reads
                // it to start the lookup.
                case 6:     // show track information
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null)
                        {
                            track.source.isLive();
                            pendingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    break;

                // Both play-now groups start the chosen track.
                case 14:
                case 15:    // play now
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:    // pause
                    // Pause and stop act only when the player is on this same list and the chosen
                    // track is playable.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17:    // stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // Rewinding the track the player holds seeks to 0 and resets its stored progress;
                // for a list the player does not hold, only the cache's stored progress is reset,
                // and only when the cache is bound.
                case 18:    // rewind to start
                    boolean change = false;
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.uriAt(trackIndex), 0);
                            change = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.uriAt(trackIndex), 0);
                                change = true;
                            }
                        }

                        // Rows are redrawn so the progress they display matches the reset.
                        if (change)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Live streams are never downloaded; the bound cache service is called directly,
                // otherwise a download intent starts the service.
                case 12:    // download
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(trackItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dalrinor.koleksilagubugis.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalrinor.koleksilagubugis.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.dalrinor.koleksilagubugis.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 13:    // cancel download
                {
                    // Cancelling needs a bound cache service; otherwise the entry does nothing.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null)
                        {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                }

                // Deleting works with or without a bound cache, through a direct call or a DELETE
                // intent.
                case 19:    // delete downloaded file
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(trackItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dalrinor.koleksilagubugis.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalrinor.koleksilagubugis.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Builds a play intent for this track and list and wraps it in a PendingIntent
                // handed to the cache with the download, so playback can start after the file
                // arrives; a nested pending load intent for the playlist file travels with it.
                case 11:    // download, then play
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive())
                        {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // the play and load intents do not collapse into one shared pending
                            // intent.
                            int requestCode = IdGenerator.next();
                            Playlist list = playlist;
                            String title = trackItem.title;

                            Intent intent = new Intent("com.dalrinor.koleksilagubugis.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.dalrinor.koleksilagubugis.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.dalrinor.koleksilagubugis.extra.PLAYER_TYPE", 0);

                            if (list != null)
                            {
                                intent.putExtra("com.dalrinor.koleksilagubugis.extra.PLAYLIST_ID", list.id);
                            }

                            intent.putExtra("com.dalrinor.koleksilagubugis.extra.PLAYLIST_MANAGER_PREFIX", Audio364971_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.dalrinor.koleksilagubugis.extra.TITLE", title);

                            Intent loadIntent = Audio364971_PlaylistManager.createLoadIntent(this, "Audio364971_playlist.json");
                            intent.putExtra("com.dalrinor.koleksilagubugis.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingResult = PendingIntent.getService(this, requestCode, intent, 0);

                            if (pendingResult != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.downloadFile(trackItem.uri, false, true, pendingResult);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.dalrinor.koleksilagubugis.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalrinor.koleksilagubugis.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.dalrinor.koleksilagubugis.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalrinor.koleksilagubugis.extra.AUTOPLAY_INTENT", pendingResult);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // These groups are consumed without action.
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Every listed group counts as handled, even when its checks prevented any action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Returns "audio_event": "Audio" lower-cased gives "audio" and the suffix is appended.
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Stores the pending request and asks the user; yes opens the system screen for writing
     * settings for this package with request code 50, and no or cancel clears the pending request.
     */
    private void requestWriteSettings(final int requestCode_, final int trackIndex_)
    {
        permissionRequestCode = requestCode_;
        permissionItemIndex = trackIndex_;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener()
                             {
                                 @Override
                                 public final void onClick(DialogInterface dialog, int whichButton)
                                 {
                                     switch (whichButton)
                                     {
                                         case DialogInterface.BUTTON_POSITIVE:
                                         {
                                             Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                             intent.setData(Uri.parse("package:com.dalrinor.koleksilagubugis"));
                                             startActivityForResult(intent, 50);
                                             break;
                                         }

                                         case DialogInterface.BUTTON_NEGATIVE:
                                         default:
                                             permissionRequestCode = -1;
                                             permissionItemIndex = -1;
                                             break;
                                     }
                                 }
                             },
                             new DialogInterface.OnCancelListener()
                             {
                                 @Override
                                 public final void onCancel(DialogInterface dialog)
                                 {
                                     permissionRequestCode = -1;
                                     permissionItemIndex = -1;
                                 }
                             });
    }

    /**
     * Needs storage write permission; when missing it asks, directly or after a rationale dialog,
     * using the sound code 1–3 as the permission request code so onRequestPermissionsResult can
     * map the answer back; when granted it starts the setter at once and clears the pending
     * request.
     */
    private void requestSetSound(final int requestCode_, final int trackIndex_)
    {
        permissionRequestCode = requestCode_;
        permissionItemIndex = trackIndex_;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                switch (whichButton)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code is reused so the result arrives
                                        // under the same code 1–3.
                                        ActivityCompat.requestPermissions(Audio364971.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode_);
            }
        }
        else
        {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types of
            // RingtoneManager.
            switch (requestCode_)
            {
                case 1:
                    startSetRingtoneService(trackIndex_, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(trackIndex_, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(trackIndex_, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Grants for codes 1–3 start the setter with the stored track index; any result, granted or
     * not, clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones only, that the device has phone service; then
     * it sends the item, folder and type to SetRingtoneService.
     */
    private void startSetRingtoneService(int trackIndex, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalrinor.koleksilagubugis.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalrinor.koleksilagubugis.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalrinor.koleksilagubugis.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request 50 returns from the write-settings screen; if the permission is now granted and a
     * request is pending, the flow continues with the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionItemIndex != -1)
                    requestSetSound(permissionRequestCode, permissionItemIndex);
            }
            else
            {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One listener handles both yes and no and tells them apart by the button argument.
     */
    private void showPermissionDialog(String message_, DialogInterface.OnClickListener listener_, DialogInterface.OnCancelListener cancelListener_)
    {
        new AlertDialog.Builder(this)
            .setMessage(message_)
            .setPositiveButton(android.R.string.yes, listener_)
            .setNegativeButton(android.R.string.no, listener_)
            .setOnCancelListener(cancelListener_)
            .create()
            .show();
    }

    /**
     * Every caller in this class passes one of the three RingtoneManager types; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            default:
                break;
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Control panel clicks; prev and next move the player when it holds this list, otherwise they
     * move only the activity list's current index and redraw the rows.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();

        // Play hands the activity's list to the player and asks for its current index, or 0 when
        // there is no list.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalrinor.koleksilagubugis.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalrinor.koleksilagubugis.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }

        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
        if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            return;
        }

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
        if (id == R.id.indicator_repeat)
        {
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Before API 23 (M) writing settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * A toolbar color of -1 leaves the panel background unchanged; the name color is passed on,
     * where -1 again means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor_, int nameColor_)
    {
        if (toolbarColor_ != -1)
        {
            toolbarColor = toolbarColor_;
            LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
            if (panel != null)
                panel.setBackgroundColor(toolbarColor);
        }

        applyColors(nameColor_);
    }

    /**
     * Sets the accent from the given color or the toolbar theme's primary color, derives the dim
     * color from the theme (or uses the accent when the theme attribute is missing), then tints
     * buttons and texts; shuffle and repeat start dim.
     */
    private void applyColors(int nameColor)
    {
        // -1 means: take the color from the toolbar theme
        if (nameColor == -1)
        {
            int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0)
            {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyle(this, attr));
            }
        }
        else
        {
            accentColor = nameColor;
        }

        dimColor = accentColor;

        int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0)
        {
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyle(this, attr), accentColor);
        }

        // set colors for controls
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView) findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        img = (ImageView) findViewById(R.id.prev);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView) findViewById(R.id.next);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null)
            img.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null)
            img.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as having no phone; a missing
     * manager counts as having service.
     */
    private boolean hasCellularService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * When the menu item does not exist yet the flag stays true, and onCreateOptionsMenu starts
     * the spinner later; once started, the flag is cleared.
     */
    private void startRefreshAnimation()
    {
        refreshAnimating = true;

        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshAnimating = false;
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when the argument is true and the
     * player holds this list.
     */
    private void updatePlayPauseButtons(boolean preparing)
    {
        boolean playing = preparing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable tinted with the accent; other modes show the plain
     * shuffle icon dimmed.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIconView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIconView != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIconView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIconView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the accent
     * color; OFF is dimmed.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIconView != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Applies the mode to the activity's list, reshuffling it for SHUFFLE, then to the player's
     * list, which is reshuffled only when there is no activity list or hasSameItems reports a
     * difference; the choice is committed synchronously under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // audioService can be null
        Playlist playerList = audioService != null ? audioService.getPlaylist() : null;
        if (playerList != null)
        {
            playerList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist == null || !playerList.hasSameItems(playlist))
                    playerList.shuffle();
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Applies the mode to the player and the activity's list, updates the icon and commits it
     * under REPEAT_MODE, where getRepeatMode reads it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // audioService can be null
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * When the player holds this list, the seek bar is enabled with duration as maximum, position
     * and times are shown and the per-second updater is started while playing; otherwise
     * everything resets to 0:00 and the no_track title.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached yet, no text is set,
                    // or the placeholder is showing.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTrackTitle());

                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int dur = audioService.getDuration();
                    setTotalTimeText(dur != -1 ? TimeFormatter.format(dur) : "0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only when the player holds this list; other drags just
                // update the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBarControl)
                    {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBarControl)
                    {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBarControl, int position, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Both time views are found lazily and cached after the first lookup.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Also finds the seek bar again when onStop has dropped it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startBlink()
    {
        if (blinker != null)
            blinker.start();
    }

    private void stopBlink()
    {
        // Stopping needs the cached time view, which is made visible again so it is not left
        // hidden mid-blink.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is stored even when the view is missing, so saved state still carries the title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * False whenever the player or the list is missing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Resolves the cache path through the bound service; an empty path or a missing service counts
     * as no file.
     */
    private boolean hasCachedFile(String path)
    {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
    }

    /**
     * The list travels to the manager through its static setter, and the intent carries only the
     * file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalrinor.koleksilagubugis.Audio364971.PlaylistManager.action.SAVE", null, this, Audio364971_PlaylistManager.class);
        intent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.FILENAME", "Audio364971_playlist.json");
        Audio364971_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets an empty builder as the manager's current list and sends the four resource array ids,
     * asking it to expand and then save; the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dalrinor.koleksilagubugis.Audio364971.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio364971_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio364971/playlist_831715_495624_364971";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio364971_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364971_track_files);
        intent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364971_track_titles);
        intent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364971_track_descriptions);
        intent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364971_track_types);
        intent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.FILENAME", "Audio364971_playlist.json");
        intent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and swaps lists afterwards, restores the saved scroll row, then
     * applies any requested auto-play.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio364971));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // To restore scroll position when returning to this activity.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            // An auto-play request starts playback only when the player is stopped, or paused on
            // another list; a player busy with this list is left alone, and the request is dropped
            // either way.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending request nothing plays and the flags stay untouched.
                if (!autoPlayPending)
                    return;

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * The manager decides whether a saved copy younger than maxAge is used; it replies with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.dalrinor.koleksilagubugis.Audio364971.PlaylistManager.action.LOAD", null, this, Audio364971_PlaylistManager.class);
        intent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.FILENAME", "Audio364971_playlist.json");
        intent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 when none is), and for an existing list also its
     * player state name and current index.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPos == RecyclerView.NO_POSITION)
                listPos = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listPos);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hands the new playlist to the player, keeping the current track position if it is still present
    private void syncServicePlaylist(Playlist newList)
    {
        // When the service plays the same list, the current index is carried over: taken from the
        // service list if it still points at the playing item, otherwise found in the new list by
        // item and then by uri. Example: service index 3 but playing item at 5 in newList gives
        // newList index 5.
        if (audioService != null && newList != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                // prepare must come right before the matches comparison. When the service
                // already holds the activity's own list object, no index is carried over.
                if (!serviceList.matches(playlist))
                {
                    // A player busy with a different list keeps it and is not handed the new one.
                    if (!serviceList.isSameAs(newList))
                        return;

                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newList.indexOf(current);
                            if (index == -1)
                                index = newList.indexOf(current.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }
                // Player state is copied whenever the service holds any list.
                newList.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * On returning, an expandable list is expanded again when the manager reports EXPANDED, or
     * reloaded with a one-day maximum age when it reports SAVED.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio364971_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Binds the player once per start cycle and the cache while unbound, registers the three
     * receivers (each only when null), then refreshes the panel.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!playerBound && !bindRequested)
        {
            bindRequested = true;
            // Binding uses the START action with player type 0.
            Intent bindIntent = new Intent("com.dalrinor.koleksilagubugis.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.dalrinor.koleksilagubugis.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalrinor.koleksilagubugis.broadcast.STATE_CHANGED");
            filter.addAction("com.dalrinor.koleksilagubugis.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalrinor.koleksilagubugis.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalrinor.koleksilagubugis.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalrinor.koleksilagubugis.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalrinor.koleksilagubugis.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalrinor.koleksilagubugis.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalrinor.koleksilagubugis.Audio364971.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalrinor.koleksilagubugis.Audio364971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalrinor.koleksilagubugis.Audio364971.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalrinor.koleksilagubugis.Audio364971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalrinor.koleksilagubugis.Audio364971.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlayerUi();
    }

    /**
     * Broadcasts are ignored unless the player holds this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.dalrinor.koleksilagubugis.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.dalrinor.koleksilagubugis.extra.STATE");
                intent.getIntExtra("com.dalrinor.koleksilagubugis.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes Enum.valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // On stop, a real title is blanked, while the no_track placeholder stays.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn so each shows the new player state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dalrinor.koleksilagubugis.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.dalrinor.koleksilagubugis.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dalrinor.koleksilagubugis.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows the placeholder; a stopped player blanks a real title.
                String trackTitle = intent.getStringExtra("com.dalrinor.koleksilagubugis.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0)
                    trackTitle = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        trackTitle = "";
                setTrackTitle(trackTitle);
            }
            else if ("com.dalrinor.koleksilagubugis.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dalrinor.koleksilagubugis.broadcast.ERROR".equals(action))
            {
                // Error text replaces the track title.
                String errorMessage = intent.getStringExtra("com.dalrinor.koleksilagubugis.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Applies results from the playlist manager: loaded or expanded lists replace the activity's
     * list, keep the stored modes and are synced with the player; a failed load starts an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalrinor.koleksilagubugis.Audio364971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the player held this list, or none, is recorded before the list is
                // replaced, because the comparison afterwards would use the new list.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

                Playlist tempPlaylist = Audio364971_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    // After a load the list is written back to the playlist file.
                    savePlaylist();
                    if(samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingThisPlaylist())
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                            startBlink();
                }
            }
            else if ("com.dalrinor.koleksilagubugis.Audio364971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.dalrinor.koleksilagubugis.Audio364971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Expansion follows the load path but does not save, since the expand request
                // already asked the manager to save; the spinner stops whether or not a list
                // arrived.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

                Playlist tempPlaylist = Audio364971_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if(samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.dalrinor.koleksilagubugis.Audio364971.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalrinor.koleksilagubugis.Audio364971.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // An unknown status name makes valueOf throw; only ERROR_EXPANDING has an
                    // effect, stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalrinor.koleksilagubugis.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dalrinor.koleksilagubugis.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the sync
     * task, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio364971_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but not yet connected.
        if (playerBound || bindRequested)
        {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping seekBar also ends the progress updater at its next run.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on each pause gives refreshPlaylistView a current scroll row to restore.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Keys mirror those read in onCreate; the scroll offset is taken from the live view only while
     * the info dialog is showing, otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

        savedInstanceState.putString("LastBad7Html", lastTrackInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the lookup keeps its callback from showing a dialog on a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)"; a shareable item adds a
     * space and its uri; with no title the uri alone is used. The text is always wrapped in
     * listening_to.
     */
    private String buildListeningText(AudioItem item)
    {
        String trackText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String albumText = item.album;
                String artistText = item.artist;
                String yearText = item.year;
                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += albumText;
                        if (hasArtist)
                            title += ", " + artistText;
                        if (hasYear)
                            title += ", " + yearText;
                    }
                    else if (hasArtist)
                    {
                        title += artistText;
                        if (hasYear)
                            title += ", " + yearText;
                    }
                    else if (hasYear)
                    {
                        title += yearText;
                    }
                    title += ")";
                }

                if (item.isShareable())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                trackText = title;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                trackText = item.uri;
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    @Override
    public final void onItemClick(final int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The stored preference wins, with OFF as the default name; valueOf throws on an unknown name,
     * so the fallback chain applies only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * A named file shared by the whole app, separate from getPreferences, which holds only this
     * activity's scroll and player state.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.dalrinor.koleksilagubugis.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the index on the activity's list, then hands the list to the player and starts the
     * track; playerBound can be false while audioService is still set, since disconnection clears
     * only the flag, and the bind is then requested again with the play intent.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalrinor.koleksilagubugis.extra.TRACK_INDEX", position);
            startService(intent);

            // the title view is looked up again once the player has updated
            titleView = null;
            if (!playerBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerUi();
        }
    }

    /**
     * Reconciles cache entries with files and with the player: entries are marked downloaded or
     * not depending on whether the file exists, queued items are fetched when prefetch is on,
     * stale playing entries are stopped, and the current track gets its live state; the adapter
     * redraws when anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio364971 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean updateRequired = false;
            // Without a bound cache service nothing is checked and false is returned.
            if (currentPlaylist != null && activity.cacheService != null)
            {
                boolean offlineEnabled = CacheSettings.isCacheEnabled();
                boolean prefetchEnabled = CacheSettings.isQueueEnabled();

                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() ensures no track
                    // here counts as current.
                    AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int total = activity.playlist.size();
                    for(int i = 0; i < total && !isCancelled(); ++i)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                            continue;

                        String uri = track.uri;
                        boolean sameTrack = track.isSameAs(currentTrack);

                        if (activity.cacheService.hasItem(uri))
                        {
                            CacheItem info = activity.cacheService.getItem(uri);

                            // is it in the save list?
                            if(info.fileBacked)
                            {
                                // does it exist on the filesystem now?
                                if (!(offlineEnabled && activity.hasCachedFile(info.path)))
                                {
                                    activity.cacheService.setDownloadedFlag(uri, false);
                                    updateRequired = true;
                                }
                            }
                            else if (info.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // does it exist on the filesystem now?
                                if (offlineEnabled && activity.hasCachedFile(info.path))
                                    activity.cacheService.setDownloadedFlag(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                updateRequired = true;
                            }

                            CacheItem.CacheState state = info.state;
                            if (prefetchEnabled && state == CacheItem.CacheState.QUEUED)
                            {
                                // don't download live streams
                                if (track.isDownloadable() && !track.source.isLive())
                                    activity.cacheService.download(track.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameTrack))
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                updateRequired = true;
                            }
                        }

                        // The player's track gets STREAMING, PLAYING or PAUSED; any other player
                        // state leaves its entry as it is.
                        if (samePlaylist && sameTrack)
                        {
                            CacheItem.CacheState state;
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                    state = CacheItem.CacheState.STREAMING;
                                else
                                    state = CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;
                                state = CacheItem.CacheState.PAUSED;
                            }

                            activity.cacheService.setStatus(uri, state);
                            updateRequired = true;
                        }
                    }
                }
                else
                {
                    // Without a player, only file presence is reconciled.
                    int total = activity.playlist.size();
                    for(int i = 0; i < total && !isCancelled(); ++i)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                            continue;

                        String uri = track.uri;
                        if (activity.cacheService.hasItem(uri))
                        {
                            CacheItem info = activity.cacheService.getItem(uri);

                            // is it in the save list?
                            if(info.fileBacked)
                            {
                                if (offlineEnabled && activity.hasCachedFile(info.path))
                                    continue;
                                activity.cacheService.setDownloadedFlag(uri, false);
                            }
                            else
                            {
                                if (info.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (offlineEnabled && activity.hasCachedFile(info.path))
                                    activity.cacheService.setDownloadedFlag(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            updateRequired = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            return new Boolean(updateRequired);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * A cancelled task or a missing list view skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object object)
        {
            Boolean updated = (Boolean) object;
            if (!isCancelled() && updated && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The track index goes into each entry's item id and the action into its group id, which
     * onContextItemSelected decodes; the ringtone entry appears only on devices with phone
     * service.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasCellularService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the framework is retaining an instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The ad is attached again once the delayed ad load finishes.
        super.onDelayedAdLoad();
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));    // add ad at bottom
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio364971_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Names of activities that may serve as this screen's parent, read from resources.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
