/*
 * Runs one audio playlist screen: it shows the track list, drives playback through a bound audio
 * service and keeps the on-screen controls in step with that service's broadcasts. The playlist is
 * either built straight from resource arrays or loaded, expanded and saved by a separate playlist
 * manager service, which hands the result back through a static slot and a local broadcast. A
 * second bound cache service tracks downloads, and a background task reconciles its entries with
 * the playlist once it connects. Context-menu actions cover track info, sharing, download and
 * cache work, and setting a track as a ringtone, notification or alarm sound. That last action
 * runs a chain of permission steps whose pending request is held in two fields until a callback
 * resumes it.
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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the playlist adapter. Most methods null-check audioService,
 * cacheService and playlist, because any of them can still be missing when a callback fires.
 * Bindings and receivers are made in onStart and released in onStop. The playlist and the dialog
 * flags are set up in onCreate.
 */
public class Audio364966 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Key given to every playlist expander this screen builds, both the direct resource build in
     * onCreate and the manager expansion in expandPlaylist.
     */
    private static final String PLAYLIST_KEY = "Audio364966/playlist_831715_495624_364966";
    /**
     * File name passed to the playlist manager service for every load, save and expand request,
     * and to the pending load intent built for download-and-play.
     */
    private static final String PLAYLIST_FILE = "Audio364966_playlist.json";
    /**
     * Cache data file loaded into the cache service as soon as it connects, before the sync task
     * reads any entries.
     */
    private static final String CACHE_FILE    = "Audio364966_cache.dat";

    private static final String ANALYTICS_TYPE = "Audio";

    /**
     * Ids for the two managed dialogs: 2 is the finished track-info view and 3 the progress dialog
     * shown while metadata loads. onCreateDialog builds them and onPrepareDialog fills or starts
     * them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    // Keys used in the activity preferences
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";

    // Keys used in onSaveInstanceState()
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXPANDABLE = "PlaylistIsExpandable";
    private static final String TITLE = "StatusText";

    private static boolean EnableOpenSlide = true;

    /**
     * Shared by every instance of this screen and used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper sParentHelper = new AndromoActivity.ActivityHelper();

    private int toolbarColor;
    private String statusText;
    /**
     * Set when the player service connects and cleared only in onDestroy, so it can outlive the
     * binding; callers still null-check it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Reference to the bound cache service. When it is null, cache actions fall back to starting
     * the service with an intent instead.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Sync task started on cache connection. It is kept so onStop can cancel it.
     */
    private CacheSyncTask cacheLoadTask;

    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position from it.
     */
    private View trackInfoView;

    /**
     * These fields hold what the track-info dialog shows. presentTrackInfo writes them,
     * onSaveInstanceState stores them and onCreate reads them back, so an open dialog survives
     * recreation.
     */
    int  trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata was requested. When it is non-null, a lookup is running or is about to
     * start in onPrepareDialog; it is also saved so a restart knows a lookup was pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata loader, kept so cancelling the progress dialog or destroying the
     * activity can stop it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * URI of the last live stream whose lookup came back empty. isNewBadHtml compares against it
     * so the same stream is not queried again; it is saved in the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the track list needs the playlist manager service (load from file or expansion).
     * False when the playlist is built directly from the resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts once both the playlist and the service are available; both autoplay
     * paths clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration-change instance is being retained and cleared again in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was asked for before the options menu existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh menu item is kept. Only expandable playlists set it.
     */
    private boolean refreshPending;
    /**
     * True while the track-info dialog is open. Its OK and cancel handlers clear it, and it is
     * saved across recreation.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheSession cacheSession;

    private SeekBar seekBar;

    // For updating UI
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not fetched yet. onCreate loads the accent once, and it is later passed when
     * building the organisation name for share text.
     */
    int accentColor = -1;

    /**
     * A ringtone request parked while permissions are obtained. The code (1 ringtone, 2
     * notification, 3 alarm) and the playlist position use -1 to mean none pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Refreshed from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast object reused by showToast, so a new message replaces the text of the one on
     * screen instead of queueing another.
     */
    private Toast toast = null;

    /**
     * primaryColor tints the main controls and active mode icons. secondaryColor tints the shuffle
     * and repeat icons when off; applyToolbarColors recomputes both.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * serviceBound is true between connect and disconnect. bindPending marks a bindService call
     * not yet answered, so onStart does not bind twice and onStop still unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Switches for the context-menu and share entries. All start enabled and are checked before
     * each matching entry is added or acted on.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Phase of the blinking time label; statusBlinker flips it on every tick.
     */
    private boolean statusTextVisible = false;

    /**
     * Created together with the activity on the main thread. Work posted here runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index requested by the launching intent, -1 for none. It is consumed by whichever
     * autoplay path runs first once the playlist and the service are ready.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingTrackInfoItem != null)
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no TrackInfoScrollY key is written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // The spinner, refresh and expandable flags are carried over so onCreateOptionsMenu
        // rebuilds the same refresh item and spinner after recreation.
        state.putBoolean(START_PROGRESS, progressPending);
        state.putBoolean(REFRESH_ACTION, refreshPending);
        state.putBoolean(EXPANDABLE, playlistExpandable);
        state.putString(TITLE, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * On connect it refreshes the controls, reconciles the activity and service playlists, and
     * then runs any autoplay request that was waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef. The result is still null-checked
            // below, because get() may return null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlayerControls();

            // If the service is paused on this screen's list, the time label starts blinking again
            // to show the paused state.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (statusBlinker != null)
                    statusBlinker.start();
            }

            // Set playlist in audio service if it differs from activity playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // So far no sign of a playlist in the audio service
                    audioService.setPlaylist(playlist);
                    // startIndex 0 and autoplay off mean that handing over the list does not start
                    // playback by itself.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // The audio service has its own playlist. Sync our playlist to match,
                    // but only if the track list is the same.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // After adoption the activity and the service share one Playlist object,
                        // so current-index and state changes made by either side are seen by both.
                        // The adapter is pointed at the same object.
                        playlist = servicePlaylist; // Replace with the service playlist
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the intent wins over the generic pending flag. Both are
                // cleared so a reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons reflect the stored modes from getPrefs, not the service, so they match
            // what the user last chose.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared. bindPending keeps its value so onStop still unbinds
            // the connection.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The order matters: the cache file is loaded before the sync task starts, because the
            // task reads cache entries for every playlist item.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadCache(CACHE_FILE);

            cacheLoadTask = new CacheSyncTask();
            cacheLoadTask.activity = Audio364966.this;
            cacheLoadTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache session is dropped because it can no longer reach the service.
            cacheSession = null;
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible. It runs while
     * playback is paused, and stopStatusBlink stops it and leaves the label visible.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(statusTextVisible ? View.VISIBLE : View.INVISIBLE);
                statusTextVisible = !statusTextVisible;
            }
        }
    });

    // Updates the seek bar and current time every second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position. The bar is given that
                    // value as-is and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The updater re-posts itself every second only while the service reports
                    // playing, so the chain ends by itself on pause or stop. refreshPlayerControls
                    // starts a new chain.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the text for sharing a track. It takes the title with the non-empty artist, album and
     * genre in brackets, then the URI when the item is shareable. With no title it uses only the
     * URI. The result is always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem track) {
        String result = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String genre = track.genre;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;

                // Example: title "Song", artist "A", no album, genre "G" gives "Song (A, G)". With
                // only an album it gives "Song (Album)". With none of the three the title stays
                // bare.
                if (hasArtist || hasAlbum || hasGenre) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasGenre)
                            title += ", " + genre;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasGenre)
                            title += ", " + genre;
                    } else if (hasGenre)
                        title += genre;

                    title += ")";
                }

                result = title; // Return the title, maybe adorned with details.

                // The URI goes after a space, so a shareable "Song (A)" with URI u becomes "Song
                // (A) u".
                if (track.isShareable()) {
                    if (result.length() > 0)
                        result += " ";
                    result += track.uri;
                }
            }
            else {
                // Untitled tracks fall back to the bare URI. If that is empty too, result stays ""
                // and only the format string's own text remains.
                String location = track.uri;
                if (location != null && location.length() > 0)
                    result = track.uri;
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Second step of the ringtone flow, reached once write-settings is available. It needs the
     * storage permission: if granted it saves at once, otherwise it asks, and
     * onRequestPermissionsResult picks up the parked request.
     */
    private void saveWithStoragePermission(
                final int requestCode,
                final int position) {

        // The request is parked before asking, because the permission callback gets only the code
        // and must read the position from pendingRequestArg.
        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        // Already granted means the else branch saves immediately and clears the parked request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system says an explanation is due, the app's own dialog comes first.
                // Yes asks the system with the parked code, and No or cancel drops the request.
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: // Yes
                                    ActivityCompat.requestPermissions(Audio364966.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE: // No
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Have external storage permission
            switch (requestCode) {
                // Request codes 1, 2 and 3 match the context-menu group ids and pick the ringtone,
                // notification or alarm type.
                case 1:
                    saveAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    saveAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    saveAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after a direct save so a later permission callback cannot repeat it.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Finishes a parked ringtone request. The save runs only when the first result is granted; an
     * empty result array (a cancelled request) counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(
                int requestCode,
                String permissions[], int[] grantResults) {

        // The switch uses the same codes 1 to 3 as saveWithStoragePermission. The position comes
        // from pendingRequestArg because the callback does not carry it.
        switch (requestCode) {
            case (1) : {  // Set ringtone
                // If request is cancelled the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case (2) : {  // Set notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case (3) : {  // Set alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode,
                    permissions, grantResults);
        }

        // The parked request is cleared on every path, including denial and codes handled by the
        // superclass, so a stale position cannot be reused.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Before Android M there is no runtime write-settings grant, so the method returns true there;
     * from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * First step of the ringtone flow when write-settings is missing. It parks the request,
     * explains, and on Yes opens the system screen for this package. onActivityResult with code 50
     * resumes the flow.
     */
    private void requestWriteSettingsPermission(
            final int requestCode,
            final int position
    ) {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: // Yes
                            // Request code 50 is the value onActivityResult checks when the user
                            // returns from the settings screen.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dalrinor.koleksilagubugis"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE: // No
                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            }
        );
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILE, passing the caller's max age as an
     * extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * playlistReceiver.
     */
    private void loadPlaylistFile(long maxAgeInMillisecs) {
        Intent loadIntent = new Intent("com.dalrinor.koleksilagubugis.Audio364966.PlaylistManager.action.LOAD", null, this,
                Audio364966_PlaylistManager.class);

        loadIntent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        loadIntent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(loadIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. If the grant now holds, the parked request moves on
        // to the storage-permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be parked. A cancel in between resets them to -1 and
                // stops the resume.
                if (pendingRequestCode != -1 && pendingRequestArg != -1)
                    saveWithStoragePermission(pendingRequestCode, pendingRequestArg);
            }
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only for a non-null URI that differs from the last failed stream. A null URI gives
     * false, so no network lookup starts for it.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Shows loader results in the track-info dialog. It builds the title and stream-status text
     * from the result, stores them in the trackInfo fields, closes the progress dialog and opens
     * the info dialog.
     */
    private void presentTrackInfo(
            final AudioItem item,
            final LoadResult result) {

        // Cleared first so the progress-dialog cancel handler and onSaveInstanceState no longer
        // treat a lookup as running.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // The dialog calls are posted to the main-thread handler, because the loader callback
            // that calls this method may run elsewhere.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    String title, info;
                    // A null or none result shows only the item title with empty stream text, so
                    // onPrepareDialog hides that section.
                    if (result != null && result != LoadResult.none()) {
                        String separator = System.getProperty("line.separator");

                        // Example: title "Radio" with now-playing "Tune" becomes "Radio", a blank
                        // line, then "Tune". An empty now-playing text leaves just "Radio".
                        title = result.getNowPlaying().length() > 0 ?
                                item.title + separator + separator + result.getNowPlaying() :
                                item.title;

                        // The stream text is built line by line: online or offline, current and
                        // unique listeners, peak, maximum and bitrate, each from a formatted
                        // string resource.
                        info = getString(result.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                separator + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) +
                                separator + getString(R.string.metadata_peak_listeners,
                                result.peakListeners) +
                                separator + getString(R.string.metadata_max_listeners,
                                result.maxListeners) +
                                separator + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    }
                    else {
                        title = item.title;
                        info = "";
                    }

                    // Artist, album and year are blanked, so sections left over from an earlier
                    // dialog are hidden. The description comes from the playlist item itself.
                    trackInfoTitle = title;
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh dialog starts scrolled to the top; only a restored dialog reuses a
                    // saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only re-tints the current drawable with the active color. SEQUENTIAL and any other
     * mode also reset the shuffle drawable and use the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS and the off modes use the plain
     * repeat drawable, and the color tells active (primary) from off (secondary).
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes a repeat mode to the service and the activity playlist, redraws the icon, stores the
     * mode, then toasts when a message is given. The options menu passes null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Persist the repeat mode change
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored and getRepeatMode reads it back with valueOf, so
                // renaming a constant would make existing stored values throw on read. commit
                // writes synchronously before the toast.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Like setRepeatMode, but switching to SHUFFLE also reorders the lists. It stores the mode
     * under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Update the current playlist
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // If there's an active audio service we can set the shuffle mode on it.
        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() :
                null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's list is reshuffled on its own only when no activity playlist exists or
            // the two are not found to hold the same items. Otherwise the shuffle above already
            // covers it.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (this.playlist == null || !servicePlaylist.hasSameItems(this.playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        // Persist the shuffle mode change
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    // Hands a newly loaded playlist to the audio service, keeping the playing track current.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service is already on the activity's current list, no index lookup is
                // needed. Otherwise the new list is handed over only when it has the same tracks
                // as the service's list; a different list returns early and the service keeps its
                // own.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item is the one the service
                    // reports as current. Otherwise the current item is looked up in the new list,
                    // first as an item and then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOf(current.uri);
                        }
                        else
                            index = -1;
                    }

                    // Example: the service plays an item at index 3 that sits at index 5 in the
                    // reloaded list, so the new list's current index becomes 5. If the lookup
                    // gives -1 the index is left unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's player state so the row indicators show the
                // true playing or paused status.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The scroll and track position are saved on every pause, so refreshPlaylistView can scroll
     * back after a return or reload.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Fills the track-info view from the trackInfo fields, or for the progress dialog starts the
     * metadata loader that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section below follows the same rule: its heading, divider and text are
                // shown only when the value is non-empty, and otherwise all three are removed from
                // layout.
                if (showingTrackInfo && trackInfoView != null) {
                    // Title
                    TextView info = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (info != null) {
                        // An empty or null title falls back to the no-title string, so the title
                        // line is never blank.
                        info.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    // ShoutCast data
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved offset is applied after layout by posting to the scroll
                            // view, and only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            // Opening the progress dialog starts the lookup. Each path ends in presentTrackInfo,
            // either through a loader listener or directly.
            case DIALOG_PROGRESS:
                final AudioItem item = this.pendingTrackInfoItem;
                if (item != null) {
                    // Live streams are read from the stream itself. Other items are read from the
                    // bundled asset or from the local URI.
                    if (item.source.isLive()) {
                        // A stream that failed last time skips the network and goes straight to
                        // the empty result in the else branch below.
                        if (isNewBadHtml(item.uri)) {
                            // Load the metadata from the stream itself
                            this.pendingTrackInfoItem = item;
                            TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                                @Override
                                public void onTrackInfoLoaded(LoadResult result) {
                                    // A failed lookup is recorded, so the next request for this
                                    // stream skips the network (see isNewBadHtml).
                                    if (result == LoadResult.none())
                                        lastBadHtml = item.uri;
                                    presentTrackInfo(item, result);
                                }
                            };
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            this.trackInfoTask = streamTask;
                            // The task is stored in trackInfoTask before it runs, so a cancel of
                            // the progress dialog can stop it.
                            streamTask.execute(new String[]{item.uri});
                        }
                        else
                            this.presentTrackInfo(item, LoadResult.none());
                    }
                    else {
                        this.pendingTrackInfoItem = item;
                        TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                            @Override
                            public void onTrackInfoLoaded(LoadResult result) {
                                presentTrackInfo(item, result);
                            }
                        };

                        // Assets are opened through the AssetManager as a file descriptor, so the
                        // loader can read them in place.
                        if (item.isAsset()) {
                            AssetInfoLoader assetTask = new AssetInfoLoader(listener);
                            this.trackInfoTask = assetTask;
                            try {
                                String assetName = item.uri;
                                String folderName = this.playlist.folder;
                                // Example: folder "songs" and URI "a.mp3" open "songs/a.mp3". A
                                // null or empty folder leaves the bare URI.
                                if (folderName != null && !"".equals(folderName))
                                    assetName = folderName + "/" + assetName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            presentTrackInfo(item, LoadResult.none());
                                        }
                                    });
                                }
                            }
                        } else {
                            LocalInfoLoader localTask = new LocalInfoLoader(listener);
                            this.trackInfoTask = localTask;
                            localTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * Stores the first fully visible row plus the playlist's player state and current index in the
     * activity's private preferences. refreshPlaylistView reads the row back.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // NO_POSITION (no row fully visible) is stored as 0, so the restore scrolls to the
            // top.
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;

            // getPreferences is scoped to this activity. The shuffle and repeat modes live in the
            // separate file from getPrefs.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, pos);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Yes and No share one click listener that branches on the button. A separate cancel listener
     * covers back or outside taps, so every way out resets the parked request.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, clickListener)
            .setNegativeButton(android.R.string.no, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Empty or null messages are ignored. The single toast is created lazily with empty text, then
     * its text is replaced and it is shown again.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True only when both sides exist and the service's playlist holds the same tracks as this
     * screen's. Receivers and controls use it to ignore playback of other lists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Works out the active and inactive control colors and applies them. An argument of -1 means
     * no swatch color, so the toolbar theme's primary is used when a theme is set; otherwise
     * primaryColor keeps its current value.
     */
    private void applyToolbarColors(int primary) {
        if (primary == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) { // That is, the user has not selected the default toolbar.
                primary = ThemeUtils.getPrimaryColor(ThemeUtils.getStyle(this, toolbarTheme));
                primaryColor = primary;
            }
        }
        else
            primaryColor = primary;

        // The inactive color starts equal to the active one, and a themed toolbar replaces it with
        // the theme's inactive variant of primaryColor.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyle(this, toolbarTheme), primaryColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the track is not live, and for ringtones that the device has telephony. Each failure shows
     * its own toast. Otherwise SetRingtoneService gets the item, the folder and the type.
     */
    private void saveAsRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLive())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        // We don't allow ringtone for no phone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        // The item and the playlist folder are both sent, since the service needs
                        // the folder to find bundled files. The result comes back to
                        // ringtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalrinor.koleksilagubugis.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dalrinor.koleksilagubugis.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalrinor.koleksilagubugis.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other type throws
     * IllegalArgumentException, so callers must pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports none and
     * hides or blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Expands the refresh item's action view as the spinner. Without a menu item yet it sets
     * progressPending, so onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner() {
        progressPending = refreshItem == null;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Also clears progressPending, so a spinner that was only parked never appears.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    /**
     * For expandable lists it acts on the manager's last status: an expanded result is expanded
     * again, and a saved one is reloaded from file.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus mgrStatus = Audio364966_PlaylistManager.readStatus(this);
            if (mgrStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (mgrStatus == PlaylistStatus.SAVED) {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, the same one-day value onCreate uses for a
                // normal start.
                loadPlaylistFile(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Rebuilds the player bar from the service. It is active only when the service is on this
     * screen's list; otherwise everything resets to the no-track state. The seek bar is looked up
     * again each time because onStop nulls it.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's max is the track duration, so the progress values below and the
                    // user's seeks are in the same units as getPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // Set UI according to Service's current state.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTrackTitle());

                    // -1 means no position, so the bar and label fall back to the start.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // An unknown duration of -1 shows as 0:00 instead of being formatted.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the once-a-second updater only while playing; paused playback keeps a
                    // fixed bar.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each refresh. Only user drags act, and
                // they seek the service only while it is on this list, though the label always
                // follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBarControl, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBarControl) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBarControl) {
                    }
                });


                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else {
                // This path also redraws the list, so row play indicators for this playlist are
                // cleared.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText mirrors the label and is what onSaveInstanceState stores. The label view is
     * looked up lazily because playTrack and onStop reset it to null.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Expands the playlist from resources through the manager service. A blank expander carrying
     * the key, the stored modes and the owner is registered as the manager's loaded playlist
     * first, then the EXPAND intent names the four resource arrays. The result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dalrinor.koleksilagubugis.Audio364966.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio364966_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        // The playlist goes to the manager through a static slot instead of the intent, so it must
        // be set before startService.
        Audio364966_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364966_track_files);
        expandIntent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364966_track_titles);
        expandIntent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364966_track_descriptions);
        expandIntent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364966_track_types);
        expandIntent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylistFile itself.
        expandIntent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner runs until the expanded or error broadcast stops it.
        startRefreshSpinner();
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist, scrolls
     * back to the saved row, and then runs any autoplay request.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null)
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio364966));
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            // Pick up playing the requested track when the playlist is ready.
            if (playlist != null && audioService != null) {
                // The requested track plays only if the service is stopped, or paused on a
                // different list. A paused or playing copy of this list is left alone.
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    // Example: the service is paused on this same list, so sameList is true and
                    // nothing plays. Paused on another list, the request plays.
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }
                else if (autoPlayPending) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                        playTrack(0);
                }

                // Both autoplay requests are consumed here whenever the service is present,
                // whether or not a track started. Without the service they wait for
                // onServiceConnected.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Starts a track by setting the list's current index and sending the service's play action
     * with that index. The adapter supplies the item, so the list view must already have an
     * adapter.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The service gets this playlist before the play intent, so the index refers to the
            // right list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.dalrinor.koleksilagubugis.extra.TRACK_INDEX", position);
            startService(intent);
            // The label view is dropped so the next refresh looks it up again.
            titleView = null;

            // If not yet bound, the same play intent is used to bind. onServiceConnected then
            // refreshes the controls.
            if (serviceBound)
                refreshPlayerControls();
            else {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Hands the current playlist through the manager's static slot, then asks it to write
     * PLAYLIST_FILE. PLAYLIST_SAVED is the reply.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.dalrinor.koleksilagubugis.Audio364966.PlaylistManager.action.SAVE", null,
            this, Audio364966_PlaylistManager.class);
        intent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio364966_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shared preferences file that holds the shuffle and repeat modes under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalrinor.koleksilagubugis.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode, defaulting to SEQUENTIAL when nothing is stored. The playlist, then
     * the service, then SEQUENTIAL are only fallbacks for a null preferences object. An unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }

        if (mode == null) {
            if (this.playlist != null)
                mode = this.playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same lookup as getShuffleMode for REPEAT_MODE, with OFF as the default and the final
     * fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }

        if (mode == null) {
            if (this.playlist != null)
                mode = this.playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * The pause button shows only when the caller says playing and the service is on this list.
     * Otherwise play shows, so playback of another list never looks like this one.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean isPlayingUI = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(isPlayingUI ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlayingUI ? View.VISIBLE : View.GONE);
        }
    }

    // Stops the blinking of the current time and leaves it visible
    private void stopStatusBlink() {
        // Needs the time label already looked up. Before that the blink is left as it is.
        if (statusBlinker != null && currentTimeView != null)  {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onToolbarSwatchReady(int mutedPrimaryColor, int primaryColor) {
        if (mutedPrimaryColor != -1) {
            toolbarColor = mutedPrimaryColor;
            LinearLayout llms = (LinearLayout) findViewById(R.id.music_controls);
            if (llms != null) {
                llms.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(primaryColor);
    }

    /**
     * Binds both services, registers the three local receivers and redraws the controls.
     * broadcastManager must already be set by onCreate.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending guards against a second bind while one is outstanding. onStop unbinds and
        // resets it, whether or not the connection was made.
        if (!serviceBound && !bindPending) {
            // The START intent binds with player type 0. The connection callback finishes setup.
            bindPending = true;
            Intent intent = new Intent("com.dalrinor.koleksilagubugis.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.dalrinor.koleksilagubugis.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound without the pending guard; cacheBound becomes true only on
        // connect.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created only when its field is null, and onStop nulls it after
        // unregistering, so a start after a stop registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dalrinor.koleksilagubugis.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalrinor.koleksilagubugis.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalrinor.koleksilagubugis.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalrinor.koleksilagubugis.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalrinor.koleksilagubugis.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.dalrinor.koleksilagubugis.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalrinor.koleksilagubugis.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.dalrinor.koleksilagubugis.Audio364966.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalrinor.koleksilagubugis.Audio364966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalrinor.koleksilagubugis.Audio364966.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalrinor.koleksilagubugis.Audio364966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalrinor.koleksilagubugis.Audio364966.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Show controls in sync with audio service
        refreshPlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio364966_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();

        if (cacheLoadTask != null) {
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }

        // bindPending is included so a bind that never connected is still released.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are looked up again after restart. The spinner is stopped and its parked request
        // cleared.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Initially set toolbar title to the activity (screen) name.
        setToolbarTitle(R.string.Audio364966_activity_title);

        // The control bar is inflated from a stub. Its inflated id is NO_ID, so the bar's own root
        // id in music_controls is kept.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton ibtn = (ImageButton) findViewById(R.id.prev);
        if (ibtn != null) ibtn.setOnClickListener(this);
        ibtn = (ImageButton) findViewById(R.id.next);
        if (ibtn != null) ibtn.setOnClickListener(this);

        ibtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibtn != null) ibtn.setOnClickListener(this);
        ibtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ibtn != null) ibtn.setOnClickListener(this);

        // The layout must contain the recycler; later code uses playlistView without a null check.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // A pending lookup counts as restoring track info even if the dialog was not yet showing,
        // so the file load below uses a zero max age.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(TITLE);
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean(START_PROGRESS);
            refreshPending = savedInstanceState.getBoolean(REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE);
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay index is read on every create. It is used once the playlist and the
            // service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not already loading or expanding for this screen, this activity starts
        // the work. Otherwise it waits for the manager's broadcasts.
        if (!Audio364966_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio364966_track_types, R.array.Audio364966_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // A normal start allows a one-day-old file (86,400,000 ms); while track info is
                // being shown or restored, 0 is passed.
                loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // Non-expandable lists are built here from the four resource arrays with the
                // stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio364966_track_files,
                        R.array.Audio364966_track_titles,
                        R.array.Audio364966_track_descriptions,
                        R.array.Audio364966_track_types);
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerName = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }
        else {
            // After recreation the saved flags are kept. Only a fresh start recomputes them while
            // the manager is busy.
            if (savedInstanceState == null)
                refreshPending = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio364966_track_types, R.array.Audio364966_track_files);

            if (Audio364966_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for the theme's colors until a toolbar swatch arrives in onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio364966_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_TYPE;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The parent check goes through the shared static helper with the "material" tag.
     */
    @Override
    protected boolean isParentReachable()
    {
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info, offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Groups 1 to 3 are ringtone, notification and alarm, and 4 is share. The ringtone
            // entry also needs telephony, matching the check in saveAsRingtone.
            if (showRingtoneOption && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        // The service always gets this screen's playlist before play, with the current index or 0
        // when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalrinor.koleksilagubugis.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalrinor.koleksilagubugis.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev) {
            // When the service is on another list or unbound, prev only moves this list's cursor
            // and redraws the rows. With no playlist it shows an error toast.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap moves the repeat mode one step: OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
            switch (getRepeatMode()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();

        if (position == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();
        // Track info sets the pending item and opens the progress dialog. onPrepareDialog then
        // starts the right loader.
        if (groupId == 6) {
            // Track info
            AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
            if (audioItem != null) {
                audioItem.source.isLive();
                pendingTrackInfoItem = audioItem;
                showDialog(DIALOG_PROGRESS);
            }
            return true;
        }

        switch (groupId) {
            // Ringtone entries first need write-settings, then storage. A missing write-settings
            // grant starts at the settings screen, and the parked request resumes later.
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings())
                        saveWithStoragePermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                return true;

            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings())
                        saveWithStoragePermission(2, position); // Notification sound
                    else
                        requestWriteSettingsPermission(2, position);
                }
                return true;

            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings())
                        saveWithStoragePermission(3, position); // Alarm sound
                    else
                        requestWriteSettingsPermission(3, position);
                }
                return true;

            // Shares buildListeningText for the row through a plain-text send intent, falling back
            // to the organisation name. It toasts when there is no playlist or no item.
            case 4:    // Share activity
                if (showShareOption) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String message = buildListeningText(item);

                            if (message.length() == 0) {
                                String orgName = AppInfo.getOrganizationName(this, accentColor);
                                message = getString(R.string.listening_to, orgName);
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                return true;

            // Download-and-play is offered only for downloadable, non-live items. The play intent
            // for the service is wrapped in a PendingIntent the cache service fires when the
            // download ends.
            case 11: { // Download and play
                AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                    // A fresh request code from IdGenerator keeps this PendingIntent from matching
                    // an earlier one that differs only in extras.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;

                    Intent intent = new Intent("com.dalrinor.koleksilagubugis.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.dalrinor.koleksilagubugis.extra.TRACK_INDEX", position);
                    intent.putExtra("com.dalrinor.koleksilagubugis.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                        intent.putExtra("com.dalrinor.koleksilagubugis.extra.PLAYLIST_ID", currentPlaylist.id);
                    intent.putExtra("com.dalrinor.koleksilagubugis.extra.PLAYLIST_MANAGER_PREFIX", Audio364966_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.dalrinor.koleksilagubugis.extra.TITLE", title);
                    }
                    // A pending load intent for PLAYLIST_FILE goes with the play intent, so the
                    // playlist can be loaded when the screen is not running.
                    Intent loadIntent = Audio364966_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                    intent.putExtra("com.dalrinor.koleksilagubugis.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                    if (autoPlayIntent != null) {
                        // A bound cache service takes the download directly. Otherwise the cache
                        // service is started with a DOWNLOAD intent carrying the same autoplay
                        // PendingIntent.
                        if (cacheService != null)
                            cacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
                        else {
                            Intent createIntent = new Intent("com.dalrinor.koleksilagubugis.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            createIntent.putExtra("com.dalrinor.koleksilagubugis.extra.FROM_URI", audioItem.uri);
                            createIntent.putExtra("com.dalrinor.koleksilagubugis.extra.AUTOPLAY", true);
                            createIntent.putExtra("com.dalrinor.koleksilagubugis.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(createIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            // Plain download uses the same eligibility rules, without autoplay.
            case 12: { // Download
                AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                    if (cacheService != null)
                        cacheService.download(audioItem.uri);
                    else {
                        Intent createIntent = new Intent("com.dalrinor.koleksilagubugis.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        createIntent.putExtra("com.dalrinor.koleksilagubugis.extra.FROM_URI", audioItem.uri);
                        createIntent.putExtra("com.dalrinor.koleksilagubugis.extra.AUTOPLAY", false);
                        startService(createIntent);
                    }
                }
                return true;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: { // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                return true;
            }

            // Groups 14 and 15 both start the row's track.
            case 14:
            case 15: // Play
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service is on this list and the row is playable;
            // otherwise the tap is consumed with no effect.
            case 16: // Pause
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isPlayable(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17: // Stop
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isPlayable(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // Reset rewinds the track when the service is on this list and the row is playable. In
            // every case the cache progress for the row's URI goes back to 0 when the cache
            // service is bound, and the rows are redrawn only if something changed.
            case 18: { // Reset
                if (audioService != null && playlist != null) {
                    // If the track is currently playing, seek to 0.
                    // Otherwise, update the cache progress to 0.
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isPlayable(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.uriAt(position), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.uriAt(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Delete removes the cached copy directly or through a DELETE intent to the cache
            // service.
            case 19: { // Delete
                AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(audioItem.uri);
                    }
                    else {
                        Intent deleteIntent = new Intent("com.dalrinor.koleksilagubugis.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dalrinor.koleksilagubugis.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dlgB = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo, so the next save does
                                // not restore a closed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                result = dlgB.create();
                break;

            case DIALOG_PROGRESS:
                // The progress dialog is indeterminate because the loaders report no progress.
                ProgressDialog alert = new ProgressDialog(this);
                alert.setMessage(getString(R.string.getting_track_info));
                alert.setIndeterminate(true);
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the loader and clears the pending item, so
                        // presentTrackInfo is not expected for it. With no task running, the
                        // cancel does nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                result = alert;
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    // Remove references made when activity was running
    @Override
    protected void onDestroy()
    {
        // A running loader is cancelled, so its result does not come back to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // refreshItem is kept so startRefreshSpinner and stopRefreshSpinner can reach it. Without
        // it those methods only track progressPending.
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshSpinner();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position before the expansion replaces the list, so the view
                // can return to the same row.
                savePlaybackState(); // Before mutating the list
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String message = "";

                // The share text prefers the service's current track title and shareable URI, then
                // the playlist's current item, then the organisation name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no track, and only if the list has a current
                    // index.
                    message = buildListeningText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    String orgName = AppInfo.getOrganizationName(this, accentColor);
                    message = getString(R.string.listening_to, orgName);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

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

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // Returns true when handled here, otherwise whatever the superclass decides.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Applies service broadcasts to the controls, but only while the service is on this screen's
     * list; any other list's events are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only respond to audio state changed when we're playing this activity's playlist
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.dalrinor.koleksilagubugis.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalrinor.koleksilagubugis.extra.STATE");
                intent.getIntExtra("com.dalrinor.koleksilagubugis.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlayerState constant name, because valueOf throws for
                // anything else, including null.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseVisibility(true);
                        stopStatusBlink();
                        break;

                    // Preparing shows the new title and the pause button with the bar reset,
                    // before the service reports Playing.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseVisibility(true);
                        stopStatusBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (statusBlinker != null)
                            statusBlinker.start();
                        break;

                    // Stopped looks the bar up again if onStop dropped it, resets the time, and
                    // blanks the title unless it already reads no-track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopStatusBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Refresh the playlist view to show the state change.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dalrinor.koleksilagubugis.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and label only when the bar has been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalrinor.koleksilagubugis.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dalrinor.koleksilagubugis.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalrinor.koleksilagubugis.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no-track string. Text arriving while stopped, with a real
                // title shown, blanks the label to match the Stopped handling.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track))))
                    text = "";

                setTrackTitle(text);
            }
            else if ("com.dalrinor.koleksilagubugis.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalrinor.koleksilagubugis.broadcast.ERROR".equals(action)) {
                // Errors replace the title label with the service's message.
                String message = intent.getStringExtra("com.dalrinor.koleksilagubugis.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies: loaded or expanded lists replace this screen's
     * playlist, a failed load starts an expansion, and errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalrinor.koleksilagubugis.Audio364966.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service was on the old list is checked before the playlist field is
                // replaced below.
                boolean isPlayingCtxPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // The stored modes override whatever the loaded list carries, so the user's last
                // choice survives a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio364966_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    // The new list becomes the activity's playlist, then it is reconciled with the
                    // service and shown.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The list is synced before the view refreshes, so the current index is
                    // already set when rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save
                    savePlaylistFile();

                    // A service with no list or the old list gets the new list even if the sync
                    // above returned early.
                    if (isPlayingCtxPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerControls();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (statusBlinker != null)
                            statusBlinker.start();
                    }
                }
            }
            else if ("com.dalrinor.koleksilagubugis.Audio364966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // File could not be loaded, re-load from resources.
                expandPlaylist();
            }
            else if ("com.dalrinor.koleksilagubugis.Audio364966.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except nothing is saved here, because the expand request
                // already asked the manager to save afterward.
                boolean isPlayingCtxPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio364966_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingCtxPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not a list arrived.
                stopRefreshSpinner();
            }
            else if ("com.dalrinor.koleksilagubugis.Audio364966.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            }
            else if ("com.dalrinor.koleksilagubugis.Audio364966.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus, and valueOf throws on any other name.
                // Only an expansion error changes the UI, by stopping the spinner.
                String value = intent.getStringExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.STATUS");

                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dalrinor.koleksilagubugis.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalrinor.koleksilagubugis.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist on a background thread after the cache service
     * connects. It fixes stale downloaded flags, starts queued downloads and resets playing
     * indicators, then returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
    /**
     * Set before execute. The task reads the activity's playlist and services directly from the
     * background thread.
     */
    Audio364966 activity;

    @Override
    protected Object doInBackground(Object... args) {
        // Set whenever an entry is changed, so onPostExecute redraws the rows only when needed.
        boolean cacheDirty = false;

        // With no playlist or cache service there is nothing to reconcile, and the task returns
        // false.
        if (activity.playlist != null && activity.cacheService != null) {
            // With cache checking disabled, every file-existence test below is false. File-backed
            // entries then lose their downloaded flag and DOWNLOADED entries fall back to NONE.
            boolean checkCache = CacheSettings.isCacheEnabled();
            boolean checkQueue = CacheSettings.isQueueEnabled();

            if (activity.audioService != null) {
                boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // For another list an empty item stands in as current, so no row of this list
                // counts as the playing track.
                AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        // Marks the row that is the service's current item, used for the
                        // playing-indicator fixes below.
                        boolean isCurrent = item.isSameAs(current);

                        if (activity.cacheService.hasItem(uri)) {
                            boolean exists;
                            CacheItem c = activity.cacheService.getItem(uri);
                            if (c.fileBacked) {

                                // Fix broken file-backed Downloaded indicator
                                exists = checkCache && activity.cacheService != null && c.path != null && c.path.length() > 0 ?
                                        new File(activity.cacheService.getPath(c.path)).exists() :
                                        false;

                                // A file-backed entry whose file is gone, or has no path, loses
                                // its downloaded flag.
                                if (exists == false) {
                                    activity.cacheService.setDownloadedFlag(uri, false);
                                    cacheDirty = true;
                                }
                            } else if (c.state == CacheItem.CacheState.DOWNLOADED) {

                                // Fix broken Downloaded indicator
                                exists = checkCache && activity.cacheService != null && c.path != null && c.path.length() > 0 ?
                                        new File(activity.cacheService.getPath(c.path)).exists() :
                                        false;

                                // A DOWNLOADED entry is confirmed when its file exists and reset
                                // to NONE otherwise. Either way it counts as a change.
                                if (exists) {
                                    activity.cacheService.setDownloadedFlag(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                cacheDirty = true;
                            }

                            CacheItem.CacheState state = c.state;

                            // Start queued downloads
                            if (checkQueue && state == CacheItem.CacheState.QUEUED) {
                                // Queued entries start downloading only when queueing is enabled
                                // and the item is downloadable and not live.
                                if (item.isDownloadable() && !item.source.isLive())
                                    activity.cacheService.download(item.uri);
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // Playing or streaming marks on any row other than the service's
                                // current track of this list are changed to STOPPED.
                                if (!isCurrentPlaylist || !isCurrent) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheDirty = true;
                                }
                            }
                        }

                        // Fix any missing or outdated Playing/Paused indicator of the current track
                        if (isCurrentPlaylist && isCurrent) {
                            // The current track's entry is set to STREAMING or PLAYING while
                            // playing, and to PAUSED when paused, so the row matches the service.
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setStatus(uri,
                                        activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                cacheDirty = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                cacheDirty = true;
                            }
                        }
                    }
                }
            } else {
                // Without the player service only the downloaded-flag checks run; playing
                // indicators and queued downloads are left alone.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;

                        if (activity.cacheService.hasItem(uri)) {
                            boolean exists;
                            CacheItem c = activity.cacheService.getItem(uri);
                            if (c.fileBacked) {

                                // Fix broken file-backed Downloaded indicator
                                exists = checkCache && activity.cacheService != null && c.path != null && c.path.length() > 0 ?
                                        new File(activity.cacheService.getPath(c.path)).exists() :
                                        false;

                                if (exists == false) {
                                    activity.cacheService.setDownloadedFlag(uri, false);
                                    cacheDirty = true;
                                }
                            } else if (c.state == CacheItem.CacheState.DOWNLOADED) {

                                // Fix broken Downloaded indicator
                                exists = checkCache && activity.cacheService != null && c.path != null && c.path.length() > 0 ?
                                        new File(activity.cacheService.getPath(c.path)).exists() :
                                        false;

                                if (exists) {
                                    activity.cacheService.setDownloadedFlag(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                cacheDirty = true;
                            }
                        }
                    }
                }
            }
        }
        else if (activity.playlist != null) {
            AudioCacheService service = activity.cacheService;
        }

        // The flag is boxed because the task's result type is Object.
        return new Boolean(cacheDirty);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
        // The result is always the Boolean made in doInBackground.
        Boolean cacheDirty = (Boolean) result;
        // A cancelled task never redraws, so a stopped screen's adapter is not touched.
        if (!isCancelled() && cacheDirty) {
            if (activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
}
