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
 * Listens for the control bar buttons through onClick, and for row taps and row context menus
 * through the two PlaylistAdapter callbacks. These end in playTrackAt, in service intents, or in
 * the context-menu groups read back by onContextItemSelected.
 */
public class Audio364974 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {
    /**
     * Passed to AppInfo.getOrganizationName when the share text falls back to the organization
     * line; onCreate fills it once from AppInfo.getAccentColor.
     */
    int accentColor = -1;
    private static boolean ready = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * whether the parent can be reached under the name "material".
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    /**
     * True while the track info dialog (id 2) is meant to be visible. Its OK and cancel listeners
     * clear it and onSaveInstanceState stores it. When it or a pending info load is restored,
     * onCreate passes a max age of 0 instead of 86400000 to the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Remembers a refresh-progress request made before the options menu exists;
     * onCreateOptionsMenu starts the progress when it finds the refresh item, and
     * stopRefreshProgress clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from the
     * expandable check or restores it from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track types and files arrays. When true the
     * playlist comes from the manager service and onStop and onRestart save or reload it; when
     * false onCreate builds it directly from resources.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the next refreshPlaylistView or AudioService connection plays track 0 and then
     * clears it; onCreate starts it at false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is saved only while the dialog shows
     * and restored in onCreate with a default of 0. onPrepareDialog reapplies it after layout, and
     * it is reset to 0 for each new info result.
     */
    int trackInfoScrollY;
    /**
     * These six texts feed the info dialog. setTrackInfo writes them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides any section whose text is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of the last live stream whose metadata fetch gave LoadResult.none(). It is stored in the
     * bundle under the key "LastBad7Html" so the skip in isDifferentFromLastHtml survives
     * recreation.
     */
    volatile String lastBadHtml;
    /**
     * The three receivers are created and registered in onStart, then unregistered and set to null
     * in onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; every receiver here is registered through it, so they only get
     * broadcasts sent through LocalBroadcastManager inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * savePlaybackState stores its first fully visible row, and refreshPlaylistView and the
     * goto_current_track menu item scroll it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item while the options menu keeps it. It is null before the menu is created
     * or when refresh was removed, which makes startRefreshProgress defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * The list shown by the adapter. It is null until onCreate builds it or a manager broadcast
     * delivers it. onServiceConnected may swap in the service's own object when the two are the
     * same list.
     */
    private Playlist playlist;
    /**
     * Views of the control bar, looked up lazily by the setters below; onStop clears
     * trackTitleView and seekBar so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so a new mode message replaces the text of the one on screen.
     */
    private Toast toast = null;
    /**
     * Tints for the control bar. applyThemeColors replaces both from the theme or the toolbar
     * swatch, and the shuffle and repeat icons switch between them by mode.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * True from a bindService call until onStop. Together with serviceBound it keeps onStart from
     * binding again, and it lets onStop unbind even when the connection has not been reported yet.
     */
    private boolean serviceBinding = false;
    /**
     * Item whose track info is being loaded. The context menu sets it before showDialog(3), and
     * onPrepareDialog starts the load for it. showTrackInfoDialog, a load failure or cancelling
     * the progress dialog clears it, and it is also saved in the bundle.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info loader, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoLoader trackInfoTask;
    protected RecyclerView recyclerView;
    /**
     * Last text given to setTrackTitle. Several places compare it with the no_track string to tell
     * a real title from the placeholder. It is saved and restored so the title survives
     * recreation.
     */
    private String statusText;
    /**
     * Background color for the control bar, taken from the toolbar swatch.
     */
    private int toolbarColor;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Every use checks it for null, because
     * commands can arrive before the binding reports back.
     */
    private AudioService audioService;
    /**
     * State of the AudioCacheService binding; its disconnect callback clears the flag and
     * pendingRequest.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSession pendingRequest;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when there is none. It is
     * consumed once, by refreshPlaylistView or onServiceConnected, which set it back to -1.
     */
    private int autoPlayTrack = -1;
    private boolean showShareMenu = true;

    /**
     * Builds "audio_event": "Audio".toLowerCase() gives "audio" and "_event" is appended.
     */
    private static String getBroadcastAction() { return "Audio".toLowerCase() + "_event"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio364974_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Delegates to the shared static helper, passing this screen and the name "material".
     */
    @Override
    protected boolean isParentReachable() { return navigationHelper.isReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * -1 means there is no swatch color. The control bar then keeps its background, but
     * applyThemeColors still runs with windowColor, which may itself be -1.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int windowColor) {
        if(toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null) { musicControls.setBackgroundColor(toolbarColor); }
        }
        applyThemeColors(windowColor);
    }

    /**
     * Resolves activeColor and inactiveColor and tints the control bar. With windowColor -1 the
     * primary color of the toolbar_theme style is used; if that attribute resolves to 0,
     * activeColor keeps its previous value. Buttons, title and time labels take activeColor, while
     * the shuffle and repeat indicators take inactiveColor until updateModeIcons tints them by
     * mode.
     */
    private void applyThemeColors(int windowColor) {
        if(windowColor == -1) {
            int windowThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(windowThemeId != 0) {
                windowColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyle(this, windowThemeId));
                activeColor = windowColor;
            }
        } else { activeColor = windowColor; }
        // Without a toolbar_theme attribute the inactive tint equals the active one; otherwise
        // ThemeUtils derives it from the style and activeColor.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyle(this, themeId),
                                                             this.activeColor);
        }
        // Each view is null-checked because the control bar comes from a ViewStub that may not
        // have inflated.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) { imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) { imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) { textView.setTextColor(activeColor); }
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) { textView.setTextColor(activeColor); }
        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null) { imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null) { imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null) { imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) { imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }
        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) { textView.setTextColor(activeColor); }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. Null always gives false.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer bound,
     * are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) { return; }
        playTrackAt(position);
        getBroadcastAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id carries the track index and its group id the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected reads back. An
     * invalid index or a missing playlist adds nothing. A null item at a valid index gets the
     * generic header and no info entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if(playlist == null || !playlist.isValidIndex(itemIndex)) { return; }
        AudioItem item = playlist.getItem(itemIndex);
        if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else { menu.setHeaderTitle(R.string.audio_context_menu_title); }
        // The ringtone entry also needs hasTelephony, since setRingtoneFromItem refuses ringtones
        // on devices without a phone.
        if(allowRingtoneMenu && hasTelephony()) { menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone); }
        if(allowNotificationMenu) { menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound); }
        if(allowAlarmMenu) { menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound); }
        if(allowShareMenu) { menu.add(4, itemIndex, 0, R.string.audio_context_menu_share); }
    }

    /**
     * Switches for the four context actions; both onCreateContextMenu and onContextItemSelected
     * check them.
     */
    private boolean allowRingtoneMenu = true;
    private boolean allowNotificationMenu = true;
    private boolean allowAlarmMenu = true;
    private boolean allowShareMenu = true;

    /**
     * Treats a missing TelephonyManager as having telephony; only a phone type of PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Inflates the control bar, wires its buttons, restores saved dialog and title state and reads
     * the autoplay extra. It then obtains the playlist: built at once from resources when it is
     * not expandable, or requested from the manager service when it is. Theme colors are applied
     * last with -1, so they come from the theme until a toolbar swatch arrives.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio364974_activity_title);
        // The stub with id music_controls is replaced by the music_controls layout. With
        // View.NO_ID the inflated root keeps the id from its own layout instead of being given one
        // by the stub. A null result hides the stub.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View musicControlsView = viewStub.inflate();
            if(musicControlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The button fields are looked up only when still null; updatePlayPauseButtons repeats the
        // same lazy lookup.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) { playButton.setOnClickListener(this); }
        if(pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if(pauseButton != null) { pauseButton.setOnClickListener(this); }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if(imageButton != null) { imageButton.setOnClickListener(this); }
        imageButton = (ImageButton)findViewById(R.id.next);
        if(imageButton != null) { imageButton.setOnClickListener(this); }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageButton != null) { imageButton.setOnClickListener(this); }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(imageButton != null) { imageButton.setOnClickListener(this); }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means the accent color has not been resolved yet.
        if(accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        // True when the bundle says the info dialog was showing, or when an info load was still
        // pending, since a pending item is saved only while loading.
        boolean savedShowingTrackInfo;
        if(bundle != null) {
            savedShowingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(gettingTrackInfoItem != null) { savedShowingTrackInfo = true; }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Restores the title text shown before recreation; setTrackTitle also puts it back
            // into statusText.
            if(statusText != null) { setTrackTitle(statusText); }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else { savedShowingTrackInfo = false; }
        Intent intent = getIntent();
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is already loading or expanding, no new request is sent. Only the
        // expandable flags are set on a fresh start, and the refresh progress resumes if an
        // expansion is running; the result arrives later through PlaylistManagerReceiver.
        if(!Audio364974_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio364974_track_types, R.array.Audio364974_track_files);
            if(playlistIsExpandable) {
                needRefreshAction = true;
                // Worked case: a fresh start with no info dialog gives forceUpdate true and a max
                // age of 86400000 ms (24 hours); a restore with the dialog showing or loading
                // passes 0.
                boolean forceUpdate = !showingTrackInfo && !savedShowingTrackInfo;
                loadPlaylistFromFile(forceUpdate ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built synchronously from the files, titles,
                // descriptions and types arrays with the saved shuffle and repeat modes, then
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                String playlistId = "Audio364974/playlist_831715_495624_364974";
                expander.key = playlistId;
                expander = expander.withResources(this, R.array.Audio364974_track_files,
                                               R.array.Audio364974_track_titles,
                                               R.array.Audio364974_track_descriptions,
                                               R.array.Audio364974_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                // ownerName is the class name of this screen.
                expander.ownerName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if(bundle == null) {
                // Chained assignment: both fields get the same result.
                boolean expandable = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio364974_track_types,
                                                                                  R.array.Audio364974_track_files);
                needRefreshAction = expandable;
            }
            if(Audio364974_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, contentAdLayout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // rotation stays -1 when no display is returned.
        if(display != null) { rotation = display.getRotation(); }
        applyThemeColors(-1);
    }

    /**
     * Share is forced into the action bar with its icon, or removed when showShareMenu is false.
     * The refresh item stays only when needRefreshAction is set, and a progress request that
     * arrived before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(showShareMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else { menu.removeItem(R.id.share); }
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) { startRefreshProgress(); }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's three-argument onCreateOptionsMenu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu opens, so changes
     * made with the indicator buttons show up there. Any repeat mode other than ONE_TRACK and
     * ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if(subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null) { checkedItem.setChecked(true); }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch(repeatMode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default: break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null) { checkedItem.setChecked(true); }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Asks the manager service to load the playlist file, accepting a copy no older than
     * maxAgeMilliSecs. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the second makes PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylistFromFile(final long maxAgeMilliSecs) {
        Intent serviceIntent = new Intent("com.dalrinor.koleksilagubugis.Audio364974.PlaylistManager.action.LOAD", null, this, Audio364974_PlaylistManager.class);
        String playlistFilename = "Audio364974_playlist.json";
        serviceIntent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.FILENAME", playlistFilename);
        serviceIntent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(serviceIntent);
    }

    /**
     * Rebuilds the playlist from resources in the manager service. A template playlist holding
     * only the key, modes and owner name goes through the static setCurrentPlaylist before the
     * service starts. The intent carries the four resource array ids and asks for a save
     * afterwards, and the progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * stops it.
     */
    private void expandPlaylist() {
        // Uses the application context for the intent's component.
        Intent serviceIntent = new Intent("com.dalrinor.koleksilagubugis.Audio364974.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio364974_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        String playlistId = "Audio364974/playlist_831715_495624_364974";
        expander.key = playlistId;
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerName = getClass().getName();
        Audio364974_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364974_track_files);
        serviceIntent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364974_track_titles);
        serviceIntent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364974_track_descriptions);
        serviceIntent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364974_track_types);
        String playlistFilename = "Audio364974_playlist.json";
        serviceIntent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.FILENAME", playlistFilename);
        serviceIntent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshProgress();
    }

    /**
     * Hands the current list to the manager through the static setter, then sends SAVE with the
     * same file name that load and expand use.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.dalrinor.koleksilagubugis.Audio364974.PlaylistManager.action.SAVE", null, this, Audio364974_PlaylistManager.class);
        String playlistFilename = "Audio364974_playlist.json";
        serviceIntent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.FILENAME", playlistFilename);
        Audio364974_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Cancels a running info loader and drops the item and service references before the activity
     * goes away.
     */
    @Override
    protected void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        boolean startLater;
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else { startLater = true; }
        startProgressWhenReady = startLater;
    }

    /**
     * Collapses the action view if there is one and clears any deferred start.
     */
    private void stopRefreshProgress() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Writes the first fully visible row, or 0 when none is fully visible, into this activity's
     * private preferences, together with the playlist's player state name and current index.
     * commit writes synchronously, so the values are stored before onPause returns.
     * refreshPlaylistView reads listIndex back.
     */
    private void savePlaybackState() {
        if(layoutManager == null) { return; }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(index == RecyclerView.NO_POSITION) { index = 0; }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putInt("listIndex", index);
                if(playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Brings the control bar in line with the service. Seek bar, times and play/pause state come
     * from the service only when it plays this screen's playlist. Otherwise everything is reset to
     * 0:00 and no_track, and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        // Looked up fresh on each call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingPlaylistTrack()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when no title view has been
                    // cached yet, no title was ever set, or the no_track placeholder is showing. A
                    // status or error line is therefore not overwritten.
                    if(trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    String currTimeStr;
                    int pos = audioService.getPosition();
                    // -1 from the service means no position; the bar then shows 0 and the label
                    // 0:00.
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        currTimeStr = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        currTimeStr = "0:00";
                    }
                    setCurrentTime(currTimeStr);
                    String totalTimeStr;
                    pos = audioService.getDuration();
                    if(pos != -1) { totalTimeStr = TimeFormatter.format(pos); } else { totalTimeStr = "0:00"; }
                    setTotalTime(totalTimeStr);
                    // Starts the one-second updater while playing; progressUpdater keeps
                    // re-posting itself from there.
                    if(audioService.isPlaying()) { seekBar.postDelayed(progressUpdater, 1000L); }
                } else { seekBar.setProgress(0); }
                // A new listener is installed on every refresh, and the seek bar keeps only the
                // last one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // fromUser is false for the programmatic setProgress calls of the
                            // updater and the broadcasts, so only drags reach seekTo. Without the
                            // check, each timer tick would seek the player.
                            if(!fromUser || audioService == null) { return; }
                            // Seeks only when this playlist is the service's; the time label
                            // follows the drag either way.
                            if(isPlayingPlaylistTrack()) { audioService.seekTo(progress); }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {}
                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {}
                    });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    }

    /**
     * Compares the screen's playlist with the service's through Playlist.isSameAs; false when the
     * service is unbound or either list is missing.
     */
    private boolean isPlayingPlaylistTrack() {
        return audioService != null && playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shows exactly one of the two buttons: pause only when playing is true and the service plays
     * this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean enable = playing && isPlayingPlaylistTrack();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(enable) { playButton.setVisibility(View.GONE); } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(enable) { pauseButton.setVisibility(View.VISIBLE); } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(String str) {
        if(currentTimeView == null) { currentTimeView = (TextView)findViewById(R.id.time_current); }
        if(currentTimeView != null) { currentTimeView.setText(str); }
    }

    private void setTotalTime(String str) {
        if(totalTimeView == null) { totalTimeView = (TextView)findViewById(R.id.time_total); }
        if(totalTimeView != null) { totalTimeView.setText(str); }
    }

    /**
     * statusText is updated even when the title view is missing, so the text can still be saved
     * and restored.
     */
    private void setTrackTitle(String str) {
        statusText = str;
        if(trackTitleView == null) { trackTitleView = (TextView)findViewById(R.id.track_title); }
        if(trackTitleView != null) { trackTitleView.setText(str); }
    }

    /**
     * Moves the bar to 0 and the current-time label to 0:00; used when the service stops.
     */
    private void resetSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null) { seekBar.setProgress(0); }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if(titleBlinker != null) { titleBlinker.start(); }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * False without a bound cache service, or for a null or empty key. Otherwise it asks the cache
     * service for the file path of the key and checks that the file exists.
     */
    private boolean cachedFileExists(String key) {
        return audioCacheService != null && key != null && key.length() > 0 &&
               new File(audioCacheService.getPath(key)).exists();
    }

    /**
     * Mode preferences live in a named file, unlike the list position, which getPreferences keeps
     * in a file named after this activity class.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.dalrinor.koleksilagubugis.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL when nothing is stored; Enum.valueOf
     * throws IllegalArgumentException for a stored string that is not a ShuffleMode name. The
     * fallbacks to the playlist, the service and SEQUENTIAL are reached only when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getAppPrefs();
        if(prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(playlistMode == null) {
            if(playlist != null) { playlistMode = playlist.shuffleMode; } else if(audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else { playlistMode = Playlist.ShuffleMode.SEQUENTIAL; }
        }
        return playlistMode;
    }

    /**
     * Same scheme as getSavedShuffleMode, under the key REPEAT_MODE and defaulting to OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPrefs();
        if(prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(repeatMode == null) {
            if(playlist != null) { repeatMode = playlist.repeatMode; } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else { repeatMode = Playlist.RepeatMode.OFF; }
        }
        return repeatMode;
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop go to the service as start-service
     * intents and need it bound. Previous and next go to the service only when it plays this
     * playlist; otherwise they just move this list's cursor and redraw the rows without starting
     * playback.
     */
    @Override
    public void onClick(View view) {
        if(view == null) { return; }
        int id = view.getId();
        if(id == R.id.play) {
            // Hands the service this playlist and asks it to play from the playlist's current
            // index, or from 0 without a playlist, with player type 0. Nothing happens before the
            // service is bound.
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio364974.this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.dalrinor.koleksilagubugis.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.dalrinor.koleksilagubugis.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getBroadcastAction();
                getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if(audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio364974.this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio364974.this, audioService.getClass());
                startService(stopIntent);
            }
        } else if(id == R.id.prev) {
            if(isPlayingPlaylistTrack()) {
                Intent service = new Intent(audioService.getPreviousAction(), null, Audio364974.this, audioService.getClass());
                startService(service);
            } else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) { adapter.notifyDataSetChanged(); }
            } else {
                Toast.makeText(Audio364974.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.next) {
            if(isPlayingPlaylistTrack()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio364974.this, audioService.getClass());
                startService(nextIntent);
            } else if(playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) { adapter.notifyDataSetChanged(); }
            } else {
                Toast.makeText(Audio364974.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String msg = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
            } else {
                String msg = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
            }
        } else if(id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step showing a
            // toast for the new mode.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch(repeatMode) {
            case OFF: {
                    String msg = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                    break;
            }
            case ONE_TRACK: {
                String msg = getString(R.string.repeating_all_songs);
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                break;
            }
            case ALL_TRACKS: {
                String msg = getString(R.string.repeat_is_off);
                setRepeatMode(Playlist.RepeatMode.OFF, msg);
                break;
            }
            default: break;
            }
        }
    }

    // Fills the track info fields from the item and, for streams, from the server metadata.
    private void setTrackInfo(AudioItem item, LoadResult result) {
        // LoadResult.none() is compared by identity, so only the shared none object counts as no
        // metadata. Example with metadata: title T and now-playing N give T, two line separators,
        // then N. The status block lists online state, current and unique listeners, peak, maximum
        // and bitrate, one per line. Artist, album and year are cleared in both branches, so the
        // dialog hides those sections.
        String statusStr;
        if(result != null && result != LoadResult.none()) {
            String newLine = System.getProperty("line.separator");
            if(result.getNowPlaying().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + result.getNowPlaying();
            } else { trackInfoTitle = item.title; }
            int statusResId = result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            statusStr = getString(statusResId) + newLine;
            statusStr = statusStr + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + newLine;
            statusStr = statusStr + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + newLine;
            statusStr = statusStr + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + newLine;
            statusStr = statusStr + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            statusStr = "";
        }
        trackInfoShoutcast = statusStr;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a load. The task and item are cleared at once, so a later onSaveInstanceState no
     * longer saves a pending load. The rest is posted to handler, which was created with the
     * activity and so runs on its thread; there the progress dialog is removed, the fields are
     * filled, the scroll is reset and the info dialog is shown.
     */
    void showTrackInfoDialog(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Runs each time a dialog is shown. For the info dialog (2) it copies the stored texts into
     * the view. For the progress dialog (3) it starts the background load for
     * gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Nothing is filled when the dialog is not meant to show or its view was never
            // inflated.
            if(!showingTrackInfo || trackInfoView == null) { return; }
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(titleView != null) {
                String titleStr;
                if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleStr = trackInfoTitle;
                } else { titleStr = getString(R.string.track_has_no_title); }
                titleView.setText(titleStr);
            }
            TextView textView = null;
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section below shows its heading, divider and text together when its text is
            // non-empty, and hides all three otherwise.
            if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if(artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if(artistLineView != null) { artistLineView.setVisibility(View.VISIBLE); }
                if(artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if(artistLineView != null) { artistLineView.setVisibility(View.GONE); }
                if(artistTextView != null) { artistTextView.setVisibility(View.GONE); }
            }
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if(albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if(albumLineView != null) { albumLineView.setVisibility(View.VISIBLE); }
                if(albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if(albumLineView != null) { albumLineView.setVisibility(View.GONE); }
                if(albumTextView != null) { albumTextView.setVisibility(View.GONE); }
            }
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0) {
                if(yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if(yearLineView != null) { yearLineView.setVisibility(View.VISIBLE); }
                if(yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if(yearLineView != null) { yearLineView.setVisibility(View.GONE); }
                if(yearTextView != null) { yearTextView.setVisibility(View.GONE); }
            }
            View scHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View scLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView scTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if(scHeadingView != null) {
                    scHeadingView.setVisibility(View.VISIBLE);
                }
                if(scLineView != null) { scLineView.setVisibility(View.VISIBLE); }
                if(scTextView != null) {
                    scTextView.setText(trackInfoShoutcast);
                    scTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(scHeadingView != null) { scHeadingView.setVisibility(View.GONE); }
                if(scLineView != null) { scLineView.setVisibility(View.GONE); }
                if(scTextView != null) { scTextView.setVisibility(View.GONE); }
            }
            View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descLineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if(descHeadingView != null) {
                    descHeadingView.setVisibility(View.VISIBLE);
                }
                if(descLineView != null) { descLineView.setVisibility(View.VISIBLE); }
                if(textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                } else { return; }
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                    // scrollTo is posted so it runs after the dialog's layout pass, when the
                    // content height is known.
                    scrollView.post(new Runnable() {
                            @Override
                            public final void run() { scrollView.scrollTo(0, trackInfoScrollY); }
                        });
                }
            } else {
                if(descHeadingView != null) {
                    descHeadingView.setVisibility(View.GONE);
                }
                if(descLineView != null) { descLineView.setVisibility(View.GONE); }
                if(textView != null) { textView.setVisibility(View.GONE); }
            }
        } else if(id == 3) {
            // Three loaders: live streams fetch server metadata with StreamMetadataTask, packaged
            // assets read tags with AssetInfoLoader from a file descriptor, and other items use
            // LocalInfoLoader on their uri. The last two report through
            // Audio364974_TrackInfoReadyCallback.
            final AudioItem item = gettingTrackInfoItem;
            if(item != null) {
                if(item.source.isLive()) {
                    // A live stream's metadata is fetched only when its uri differs from
                    // lastBadHtml, and a fetch that finds no status stores that uri there. Asking
                    // again for that stream therefore skips the network. The dialog then shows only
                    // the item's title and description, with the server block empty
                    // (LoadResult.none()). A null uri never fetches.
                    if(isDifferentFromLastHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        StreamMetadataTask task = new StreamMetadataTask(new TrackInfoLoader.Listener() {
                                @Override
                                public void onTrackInfoLoaded(LoadResult result) {
                                    // Recording a failed uri here makes the next request for
                                    // this stream skip the network (see isDifferentFromLastHtml).
                                    if(result == LoadResult.none()) { lastBadHtml = item.uri; }
                                    showTrackInfoDialog(item, result);
                                }
                            });
                        trackInfoTask = task;
                        // The task gets the stream uri as its only argument.
                        task.execute(new String[]{ item.uri });
                    } else {
                        showTrackInfoDialog(item, LoadResult.none());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    String uri;
                    // Asset path example: folder "songs" and uri "a.mp3" give "songs/a.mp3"; a
                    // null or empty folder leaves "a.mp3".
                    if(item.isAsset()) {
                        AssetInfoLoader loader = new AssetInfoLoader(new Audio364974_TrackInfoReadyCallback(this, item));
                        trackInfoTask = loader;
                        try {
                            uri = item.uri;
                            String folderName = playlist.folder;
                            String path;
                            if(folderName != null && !("".equals(folderName))) {
                                path = folderName + "/" + uri;
                            } else { path = uri; }
                            // openFd throws when the asset is missing or is stored compressed in
                            // the package, which lands in the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            loader.execute(new AssetFileDescriptor[]{ afd });
                        }
                        catch(IOException ioex) {
                            ioex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio364974.this, R.string.error_getting_track_info,
                                                           Toast.LENGTH_LONG).show();
                                        }
                                    });
                            }
                        }
                    } else {
                        LocalInfoLoader loader = new LocalInfoLoader(new Audio364974_TrackInfoReadyCallback(this, item));
                        trackInfoTask = loader;
                        uri = item.uri;
                        loader.execute(new String[]{ uri });
                    }
                }
            } else {
                // With no item to load, the progress dialog is removed and an error toast is
                // shown.
                Handler handler = this.handler;
                if(handler != null) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio364974.this.removeDialog(3);
                                Toast.makeText(Audio364974.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                }
            }
        }
    }

    /**
     * Builds the two dialogs; showDialog keeps each one until removeDialog. The info dialog keeps
     * its inflated view in trackInfoView, and both its OK button and cancel clear
     * showingTrackInfo. The progress dialog is indeterminate, and other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case 2: {
            View view = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            trackInfoView = view;
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; }
                };
            DialogInterface.OnCancelListener canceler = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
                };
            dialog = new AlertDialog.Builder(this)
                     .setCancelable(true)
                     .setView(view)
                     .setPositiveButton(android.R.string.ok, listener)
                     .setOnCancelListener(canceler)
                     .create();
            break;
        }
        case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the loader and removes the dialog, so the
            // next showDialog(3) builds a fresh one. With no loader running, the listener does
            // nothing more.
            DialogInterface.OnCancelListener canceler = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                };
            progressDialog.setOnCancelListener(canceler);
            dialog = progressDialog;
            break;
        }
        default: dialog = super.onCreateDialog(id); break;
        }
        return dialog;
    }

    /**
     * Applies the mode to this playlist, shuffling it when SHUFFLE is chosen. The service's
     * playlist gets the mode too, but is shuffled only when it does not hold the same items as
     * this one or this one is missing. Then the icon is updated, the mode name is saved under
     * PLAYLIST_MODE and the message is toasted; menu callers pass null, so they get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) { playlist.shuffle(); }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean different;
                if(playlist != null) { different = !servicePlaylist.hasSameItems(playlist); } else { different = true; }
                if(different) { servicePlaylist.shuffle(); }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) { showToast(message); }
    }

    /**
     * Sets the mode on the service and on this playlist, updates the icon, saves the name under
     * REPEAT_MODE and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) { audioService.setRepeatMode(repeatMode); }
        if(playlist != null) { playlist.repeatMode = repeatMode; }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) { showToast(message); }
    }

    /**
     * Creates the adapter the first time, with this screen as click and context-menu listener, and
     * afterwards only swaps the playlist in. The list scrolls to the stored listIndex, 0 when none
     * is stored. A pending autoplay request is handled only when both the playlist and the service
     * exist.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null) { return; }
        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                this, playlist, R.layout.audio_list_row_audio364974);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) { adapter.setPlaylist(playlist); }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int lastFromList = prefs.getInt("listIndex", 0);
            if(layoutManager != null) { layoutManager.scrollToPosition(lastFromList); }
        }
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean same = playlist.isSameAs(servicePlaylist);
                // Precedence makes this a || (b && !c). Autoplay runs when the service is stopped,
                // or when it is paused on a different playlist. A service paused on this same
                // playlist is left alone. autoPlayTrack is reset to -1 either way, so a request is
                // tried at most once here.
                if(audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if(pendingAutoPlay) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean same = playlist.isSameAs(servicePlaylist);
                if(audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle drawable with the inactive tint. SHUFFLE keeps the current
     * drawable and takes the active tint. Any other value gets the shuffle drawable with the
     * inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            int color;
            switch(shuffleMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat drawable with the inactive tint, and ONE_TRACK shows the repeat-one
     * drawable with the active tint. ALL_TRACKS shows the plain repeat drawable, and the final
     * setColorFilter call leaves it tinted activeColor as well, so the two active modes differ by
     * drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            int color;
            switch(repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                imageView.setColorFilter(colorPrimary);
                color = activeColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stops the blinker and forces the time label visible, so a blink phase cannot leave it
     * hidden. Does nothing until the label has been looked up.
     */
    private void showCurrentTime() {
        if(titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the listening_to sentence for an item. Worked example: title T with artist A and
     * album B gives "T (A, B)"; with only a year Y it gives "T (Y)"; with none of the three, just
     * "T". A shareable item appends a space and its uri. An item without a title falls back to its
     * uri, and a null item gives an empty name inside the sentence.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText;
        String trackName = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    trackName = title + " (";
                    if(hasArtist) {
                        trackName = trackName + artist;
                        if(hasAlbum) { trackName = trackName + ", " + album; }
                        if(hasYear) { trackName = trackName + ", " + year; }
                    } else if(hasAlbum) {
                        trackName = trackName + album;
                        if(hasYear) { trackName = trackName + ", " + year; }
                    } else if(hasYear) {
                        trackName = trackName + year;
                    }
                    trackName = trackName + ")";
                } else { trackName = title; }
                if(item.isShareable()) {
                    if(trackName.length() > 0) { trackName = trackName + " "; }
                    trackName = trackName + item.uri;
                }
            } else {
                String itemUri = item.uri;
                if(itemUri != null && itemUri.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, trackName);
        return nowPlayingText;
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;
    /**
     * Visibility phase of the blinking time label.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created the activity;
     * showTrackInfoDialog and the load failure paths post through it.
     */
    private final Handler handler = new Handler();

    /**
     * Set when the AudioService connection reports in, and cleared on disconnect or in onStop;
     * playTrackAt binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Connection to AudioService, bound in onStart and by playTrackAt.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder, and the service is read from its serviceRef
            // reference.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // The UI refresh and the blink check come first, using the service's state as it is; a
            // service paused on this playlist starts the time label blinking.
            refreshPlaybackUi();
            if(audioService != null && isPlayingPlaylistTrack() &&
                audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // A non-empty service playlist that is the same list replaces this screen's object, so
            // both share one current index and mode set. An empty or missing one is replaced by
            // this playlist, and a different non-empty list is left alone. Autoplay then runs here
            // without the stopped-or-paused check that refreshPlaylistView applies.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) { adapter.setPlaylist(servicePlaylist); }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if(autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if(pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            updateModeIcons();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the shared cache file, loads this
     * screen's cache file and starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Audio364974_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The activity is set before execute because doInBackground reads every field through
            // it.
            cacheSyncTask.activity = Audio364974.this;
            cacheSyncTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Drops the bound flag and any pending cache request.
            cacheServiceBound = false;
            pendingRequest = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the label. Starting from titleVisible false, the first tick hides
            // it, the second shows it, and so on. The ticks come from BlinkTimer, which
            // startBlinking starts and showCurrentTime stops.
            if(currentTimeView != null) {
                if(titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Timer body posted on the seek bar. It copies the service position into the bar and label,
     * and re-posts itself after 1000 ms only while the service reports playing. The loop therefore
     * ends on pause or stop until refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 puts the label at 0:00.
                if(position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(Audio364974.this.progressUpdater, 1000L);
                }
            }
        }
    };

    // Hands the loaded playlist to the service, keeping the service's current track if it plays from the same list.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // At both call sites playlist was already set to the loaded list, so the matches check
        // compares the service's list with the loaded one.
        if(audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                // Called before any matches comparison below.
                Playlist.prepare();
                // When they do not match, the service must be playing the same list by isSameAs,
                // or it is left untouched. The current index is then recovered: the service's own
                // index when it points at the service's current item, else the loaded list's
                // position of that item, else the position of its uri. An index of -1 or out of
                // range leaves the loaded list's index as it was.
                if(!servicePlaylist.matches(playlist)) {
                    if(!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                                                             audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else { index = -1; }
                    }
                    if(loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's player state before the service
                // receives it.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives AudioService broadcasts and ignores them all unless the service plays this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingPlaylistTrack()) { return; }
            if("com.dalrinor.koleksilagubugis.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.dalrinor.koleksilagubugis.extra.STATE");
                intent.getIntExtra("com.dalrinor.koleksilagubugis.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with PlayerState.valueOf. Preparing shows the new
                // title and resets the time; Stopped resets the bar and clears a real title;
                // Playing refreshes the whole bar; Paused starts blinking. The rows are redrawn
                // after each.
                switch(AudioService.PlayerState.valueOf(stateStr)) {
                case Preparing:
                    if(audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    updatePlayPauseButtons(true);
                    showCurrentTime();
                    if(seekBar != null) { seekBar.setProgress(0); }
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    showCurrentTime();
                    // A stopped service clears a real title but leaves the no_track placeholder in
                    // place.
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    showCurrentTime();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default: break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) { adapter.notifyDataSetChanged(); }
                return;
            }
            // Keeps the bar and the label on the seek position the service reports.
            if("com.dalrinor.koleksilagubugis.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    final int seekPos = intent.getIntExtra("com.dalrinor.koleksilagubugis.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
                return;
            }
            if("com.dalrinor.koleksilagubugis.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingStr = intent.getStringExtra("com.dalrinor.koleksilagubugis.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a real title already
                // shown is blanked instead of being replaced.
                if(nowPlayingStr == null || nowPlayingStr.length() == 0) {
                    nowPlayingStr = getString(R.string.no_track);
                } else if(audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                          && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingStr = "";
                }
                setTrackTitle(nowPlayingStr);
                return;
            }
            // An ERROR broadcast that carries a message shows it in the title line.
            if(!"com.dalrinor.koleksilagubugis.broadcast.TRACK_CHANGED".equals(action)
                && "com.dalrinor.koleksilagubugis.broadcast.ERROR".equals(action)) {
                String errorStr = intent.getStringExtra("com.dalrinor.koleksilagubugis.extra.ERROR_MESSAGE");
                if(errorStr != null) { setTrackTitle(errorStr); }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.dalrinor.koleksilagubugis.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalrinor.koleksilagubugis.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager service's replies. LOADED and EXPANDED take the manager's current
     * playlist, apply the saved modes, sync it into the service and redraw; LOADED also saves it
     * back and refreshes the control bar. NOT_LOADED starts an expansion, and an ERROR with status
     * ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if("com.dalrinor.koleksilagubugis.Audio364974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field changes. The service gets the new list
                // afterwards only when it is bound and holds either no playlist or the same one as
                // before.
                if(audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio364974_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded list, with modes applied, is written back through the manager's
                    // SAVE action.
                    savePlaylist();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if(audioService != null && isPlayingPlaylistTrack() &&
                        audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if("com.dalrinor.koleksilagubugis.Audio364974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if("com.dalrinor.koleksilagubugis.Audio364974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio364974_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress stops even when the manager returned no playlist.
                stopRefreshProgress();
                return;
            }
            if(!"com.dalrinor.koleksilagubugis.Audio364974.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.dalrinor.koleksilagubugis.Audio364974.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.STATUS");
                if(statusStr != null) {
                    // PlaylistStatus.valueOf parses the status extra; ERROR_SAVING and
                    // ERROR_LOADING end here without further action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        return;
                    default: return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Both buttons go to yesListener, which tells them apart by its which argument; dismissing the
     * dialog goes to cancelListener.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener yesListener,
        DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.yes, yesListener)
            .setNegativeButton(android.R.string.no, yesListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String str) {
        if(str != null && str.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    @Override
    protected void onPause() {
        // Saves the scroll position and playback state on every pause, so refreshPlaylistView can
        // scroll back later.
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match the ones onCreate reads back. The item of a pending info load is saved only while
     * one is running, and the dialog's scroll position is read from the live view only while the
     * dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if(gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) { super.onRestoreInstanceState(bundle); }
    @Override
    protected void onResume() { super.onResume(); }
    @Override
    protected void onUserLeaveHint() {}
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, adLayout);
    }
    /**
     * Only expandable playlists are refreshed. A stored EXPANDED status starts a new expansion,
     * SAVED reloads the file with a 24-hour maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio364974_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }
    /**
     * Binds AudioService with the START action and player type 0, creating it if needed, then
     * binds the cache service, registers the three local receivers and refreshes the control bar.
     * The refresh uses whatever audioService reference is already held, since the new binding
     * reports later in onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.dalrinor.koleksilagubugis.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dalrinor.koleksilagubugis.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.koleksilagubugis.broadcast.STATE_CHANGED");
            filter.addAction("com.dalrinor.koleksilagubugis.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalrinor.koleksilagubugis.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalrinor.koleksilagubugis.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalrinor.koleksilagubugis.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.koleksilagubugis.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalrinor.koleksilagubugis.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.koleksilagubugis.Audio364974.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalrinor.koleksilagubugis.Audio364974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalrinor.koleksilagubugis.Audio364974.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalrinor.koleksilagubugis.Audio364974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalrinor.koleksilagubugis.Audio364974.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers and drops the
     * cached views. Unbinding also covers a bind that has not reported back, because
     * serviceBinding is checked too.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(playlistIsExpandable &&
            !Audio364974_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound || serviceBinding) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Request code 50 returns from the system write-settings screen. If writing is now allowed,
     * the pending ringtone request continues through the storage permission step; otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSystemSettings()) {
                int requestCodeProperty = pendingRequestCode;
                int requestArgProperty = pendingRequestArg;
                if(requestCodeProperty != -1 && requestArgProperty != -1) {
                    requestSavePermissionThenSet(requestCodeProperty, requestArgProperty);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm, and pendingRequestArg
     * holds the track index. An empty grantResults array, as when the request is interrupted, sets
     * nothing. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Below API 23 this returns true without calling Settings.System.canWrite, which exists only
     * from API 23.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records the pending request, then checks for WRITE_EXTERNAL_STORAGE. A missing permission
     * leads to the rationale dialog or to a direct request, and the answer continues in
     * onRequestPermissionsResult with the same request code. With the permission held, the sound
     * is set at once and the pending fields are cleared.
     */
    private void requestSavePermissionThenSet(final int requestCode, final int menu_itemId) {
        pendingRequestCode = requestCode;
        pendingRequestArg = menu_itemId;
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(shouldShowRationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio364974.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    };
                showPermissionDialog(message, yesListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        } else {
            switch(requestCode) {
            case 1:
                setRingtoneFromItem(menu_itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 3:
                setRingtoneFromItem(menu_itemId, RingtoneManager.TYPE_ALARM);
                break;
            case 2:
                setRingtoneFromItem(menu_itemId, RingtoneManager.TYPE_NOTIFICATION);
            default: break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Records the pending request and asks the user for settings access. Yes opens the system
     * screen for this package with request code 50, which onActivityResult picks up; no or cancel
     * clears the pending request.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int menu_itemId) {
        pendingRequestCode = requestCode;
        pendingRequestArg = menu_itemId;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        Uri data = Uri.parse("package:com.dalrinor.koleksilagubugis");
                        intent.setData(data);
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            };
        showPermissionDialog(message, yesListener, cancelListener);
    }

    /**
     * Pending sound request: the context-menu group (1 to 3) and the track index, both -1 when
     * nothing is pending. They carry the request across permission dialogs and the settings
     * screen.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for a ringtone, that the device has telephony. Each failure
     * gives its own toast. Then SetRingtoneService receives the item, the playlist folder and the
     * ringtone type.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(storageState)) {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                                   getSoundTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        } else if(playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = playlist.isValidIndex(itemIndex) ?
                playlist.getItem(itemIndex) : null;
        if(selectedItem != null) {
            if(selectedItem.source.isLive()) {
                String msg = getString(R.string.unable_to_set_live_stream,
                                       getSoundTypeName(ringtoneType));
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return;
            } else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            } else {
                Intent msgIntent = new Intent(this, SetRingtoneService.class);
                msgIntent.putExtra("com.dalrinor.koleksilagubugis.SetRingtoneService.AUDIO_ITEM",
                                   selectedItem);
                msgIntent.putExtra("com.dalrinor.koleksilagubugis.SetRingtoneService.AUDIO_FOLDER",
                                   playlist.folder);
                msgIntent.putExtra("com.dalrinor.koleksilagubugis.SetRingtoneService.RINGTONE_TYPE",
                                   ringtoneType);
                startService(msgIntent);
                return;
            }
        }
        // Reached for an invalid index or a null item.
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String soundTypeName;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: soundTypeName = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: soundTypeName = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: soundTypeName = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundTypeName;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;
        switch(item.getItemId()) {
        // The share text comes from the service's current track first, then the list's current
        // item, then a generic line built from the organization name.
        case R.id.share: {
            // A service with a track wins even when it plays another playlist, and the no_track
            // placeholder is not shared as a title.
            String nowPlaying = "";
            if(audioService != null && audioService.hasTrack()) {
                String str = audioService.getTrackTitle();
                if(str != null && str.length() > 0 && !str.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, str);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null && currentItem.isShareable()) {
                    if(nowPlaying.length() > 0) { nowPlaying = nowPlaying + " "; }
                    nowPlaying = nowPlaying + currentItem.uri;
                }
            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                nowPlaying = buildNowPlayingText(currentItem);
            }
            if(nowPlaying.length() == 0) {
                String orgName = AppInfo.getOrganizationName(this, accentColor);
                nowPlaying = getString(R.string.listening_to, orgName);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
            retval = true;
            break;
        }
        case R.id.refresh:
            // Saves the scroll position before asking for a fresh expansion.
            savePlaybackState();
            expandPlaylist();
            getBroadcastAction();
            getActivityTitleForAnalytics();
            retval = true;
            break;
        case R.id.goto_current_track:
            if(playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                // Places the current track at the top of the list.
                layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
            } else { Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show(); }
            retval = true;
            break;
        case R.id.stop:
            if(audioService != null) {
                Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(service);
            }
            retval = true;
            break;
        // Shuffle items return false, so the base class also sees the selection after the mode
        // changes.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            retval = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            retval = false;
            break;
        case R.id.repeat_mode_off:
            // Repeat items change the mode only when a playlist is present; without one, the base
            // class handles the item.
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                retval = true;
            } else { retval = false; }
            break;
        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                retval = true;
            } else { retval = false; }
            break;
        case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                retval = true;
            } else { retval = false; }
            break;
        default: retval = false; break;
        }
        // Anything not marked handled goes to the base class.
        if(!retval) {
            retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    /**
     * The item id is the track index, and the group id picks the action: 6 info, 1 to 3 sounds, 4
     * share, 11 download and play, 12 download, 14 and 15 play, 16 pause, 17 stop, 13 cancel
     * download, 18 reset progress, 19 delete cached file. An id of -1 and unknown groups go to the
     * base class, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if(itemIndex == -1) { return super.onContextItemSelected(item); }
        switch(item.getGroupId()) {
        case 6: {
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(itemIndex);
                if(audioItem != null) {
                    audioItem.source.isLive();
                    // onPrepareDialog starts the info load for this item when dialog 3 is shown.
                    gettingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        }
        case 1:
            if(allowRingtoneMenu) {
                // System settings access is asked for first when missing; after that the storage
                // permission step runs.
                if(canWriteSystemSettings()) {
                    requestSavePermissionThenSet(1, itemIndex);
                } else {
                    requestWriteSettingsThenSet(1, itemIndex);
                }
            }
            break;
        case 2:
            if(allowNotificationMenu) {
                if(canWriteSystemSettings()) {
                    requestSavePermissionThenSet(2, itemIndex);
                } else {
                    requestWriteSettingsThenSet(2, itemIndex);
                }
            }
            break;
        case 3:
            if(allowAlarmMenu) {
                if(canWriteSystemSettings()) {
                    requestSavePermissionThenSet(3, itemIndex);
                } else {
                    requestWriteSettingsThenSet(3, itemIndex);
                }
            }
            break;
        case 4:
            if(allowShareMenu) {
                Intent shareIntent = null;
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if(audioItem != null) {
                        String msg = buildNowPlayingText(audioItem);
                        if(msg.length() == 0) {
                            String orgName = AppInfo.getOrganizationName(this, accentColor);
                            msg = getString(R.string.listening_to, orgName);
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        // Downloads the item and plays it when done. A play intent for AudioService carries the
        // index, player type 0, playlist id, manager prefix, title, and a PendingIntent that
        // reloads the playlist file. It is wrapped in a PendingIntent and handed to the cache
        // service, directly when bound or through a DOWNLOAD intent otherwise.
        case 11:
            if(playlist != null) {
                AudioItem itemToPlay = playlist.getItem(itemIndex);
                if(itemToPlay != null && itemToPlay.isDownloadable() && !itemToPlay.source.isLive()) {
                    // Each PendingIntent gets its own request code from IdGenerator.next(). Two
                    // PendingIntents with the same code and equal intents (extras are not
                    // compared) would resolve to one, so the load intent would replace the play
                    // intent.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = itemToPlay.title;
                    Intent playIntent = new Intent("com.dalrinor.koleksilagubugis.audio.action.PLAY",
                                                   null, this, AudioService.class);
                    playIntent.putExtra("com.dalrinor.koleksilagubugis.extra.TRACK_INDEX", itemIndex);
                    playIntent.putExtra("com.dalrinor.koleksilagubugis.extra.PLAYER_TYPE", 0);
                    if(currentPlaylist != null) {
                        playIntent.putExtra("com.dalrinor.koleksilagubugis.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.dalrinor.koleksilagubugis.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio364974_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.dalrinor.koleksilagubugis.extra.TITLE", title);
                    }
                    // The reload intent uses the same playlist file name as the load, expand and
                    // save actions.
                    Intent loadIntent = Audio364974_PlaylistManager.createLoadIntent(this, "Audio364974_playlist.json");
                    playIntent.putExtra("com.dalrinor.koleksilagubugis.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if(autoplayIntent != null) {
                        if(audioCacheService != null) {
                            audioCacheService.downloadFile(itemToPlay.uri, false, true, autoplayIntent);
                        } else {
                            Intent cacheIntent = new Intent(
                                "com.dalrinor.koleksilagubugis.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalrinor.koleksilagubugis.extra.FROM_URI", itemToPlay.uri);
                            cacheIntent.putExtra("com.dalrinor.koleksilagubugis.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.dalrinor.koleksilagubugis.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(cacheIntent);
                        }
                        getBroadcastAction();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Queues a download without playback, and only for downloadable items that are not live
        // streams.
        case 12:
            if(playlist != null) {
                AudioItem audioItemToCache = playlist.getItem(itemIndex);
                if(audioItemToCache != null && audioItemToCache.isDownloadable()
                    && !audioItemToCache.source.isLive()) {
                    if(audioCacheService != null) {
                        audioCacheService.download(audioItemToCache.uri);
                    } else {
                        Intent cacheIntent = new Intent(
                            "com.dalrinor.koleksilagubugis.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.dalrinor.koleksilagubugis.extra.FROM_URI", audioItemToCache.uri);
                        cacheIntent.putExtra("com.dalrinor.koleksilagubugis.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        case 15:
        // Both groups play the selected track through playTrackAt.
        case 14:
            playTrackAt(itemIndex);
            getBroadcastAction();
            getActivityTitleForAnalytics();
            break;
        // Pauses the service's current track, but only when the service plays this playlist and
        // the selected index is playable; the index does not choose what is paused.
        case 16: {
            AudioService localAudioService = audioService;
            if(localAudioService != null && playlist != null) {
                Playlist servicePlaylist = localAudioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                if(isSamePlaylist && playlist.isPlayable(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                     null, Audio364974.this,
                                                     audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;
        }
        case 17: {
            AudioService localAudioService = audioService;
            if(localAudioService != null && playlist != null) {
                Playlist servicePlaylist = localAudioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                if(isSamePlaylist && playlist.isPlayable(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                    null, Audio364974.this,
                                                    audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
        }
        // Cancels the download for the item's uri; needs a bound cache service.
        case 13:
            if(playlist != null && audioCacheService != null) {
                AudioItem cancelItem = playlist.getItem(itemIndex);
                if(cancelItem != null) {
                    audioCacheService.cancelDownload(cancelItem.uri);
                }
            }
            break;
        // Resets the listening position. When the service plays this list and the index is
        // playable, it seeks to 0, and the cached progress for the item's uri is set to 0 when the
        // cache service is bound. The rows are redrawn only if something was reset.
        case 18: {
            AudioService localAudioService = audioService;
            if(localAudioService != null && playlist != null) {
                Playlist servicePlaylist = localAudioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                boolean resetProgress = false;
                if(isSamePlaylist && playlist.isPlayable(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if(audioCacheService != null) {
                        audioCacheService.setProgress(playlist.uriAt(itemIndex), 0);
                    }
                    resetProgress = true;
                } else if(audioCacheService != null) {
                    audioCacheService.setProgress(playlist.uriAt(itemIndex), 0);
                    resetProgress = true;
                }
                if(resetProgress) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) { adapter.notifyDataSetChanged(); }
                }
            }
            break;
        }
        // Deletes the cached file for the item's uri, directly when the cache service is bound or
        // through a DELETE intent otherwise.
        case 19:
            if(playlist != null) {
                AudioItem deleteItem = playlist.getItem(itemIndex);
                if(deleteItem != null) {
                    AudioCacheService localAudioCacheService = audioCacheService;
                    if(localAudioCacheService != null) {
                        localAudioCacheService.deleteCachedFile(deleteItem.uri);
                    } else {
                        Intent deleteFileIntent = new Intent(
                            "com.dalrinor.koleksilagubugis.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteFileIntent.putExtra("com.dalrinor.koleksilagubugis.extra.FROM_URI", deleteItem.uri);
                        startService(deleteFileIntent);
                    }
                }
            }
            break;
        default: return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The playlist's current index is set first, so the service receives a list that already
     * points at the track. The item comes from the adapter, and without an item or a service
     * nothing is sent. After the play intent, the title view is looked up again and the bar
     * refreshed; when serviceBound is false, the service is bound with the same intent instead.
     */
    private void playTrackAt(int trackIndex) {
        if(playlist != null) { playlist.setCurrentIndex(trackIndex); }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) { item = (AudioItem)adapter.getItem(trackIndex); }
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio364974.this, audioService.getClass());
            playIntent.putExtra("com.dalrinor.koleksilagubugis.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            trackTitleView = null;
            if(serviceBound) {
                refreshPlaybackUi();
            } else {
                serviceBinding = true;
                bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute.
         */
        Audio364974 activity;

        /**
         * Runs off the main thread and reads the activity's playlist and services directly. With
         * the service bound, it reconciles file state, queued downloads and playing states for
         * each item; without it, only the file state. The loops stop early once the task is
         * cancelled, and the result tells onPostExecute whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] parms) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isQueueEnabled();
                if(activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list the placeholder item stands in, but
                    // isPlayingItem only counts together with samePlaylist.
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String itemUri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if(activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem ci = activity.audioCacheService.getItem(itemUri);
                                // File-backed entries whose file is gone, or whose cache is
                                // disabled, lose their downloaded flag. Entries marked DOWNLOADED
                                // get the flag when the file exists and fall back to NONE
                                // otherwise.
                                if(ci.fileBacked) {
                                    if(!(storageAvailable && activity.cachedFileExists(ci.path))) {
                                        activity.audioCacheService.setDownloadedFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if(ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(storageAvailable && activity.cachedFileExists(ci.path)) {
                                        activity.audioCacheService.setDownloadedFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from ci, fetched at the top of this iteration.
                                // QUEUED items start downloading when the queue is enabled, and
                                // PLAYING or STREAMING entries that are not the service's current
                                // item become STOPPED.
                                CacheItem.CacheState state = ci.state;
                                if(downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                          && (!samePlaylist || !isPlayingItem)) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service writes nothing for it.
                            if(samePlaylist && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(itemUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; entries that are already
                    // consistent are skipped by continue and do not count as changes.
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String itemUri = item.uri;
                            if(activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem ci = activity.audioCacheService.getItem(itemUri);
                                if(ci.fileBacked) {
                                    if(storageAvailable && activity.cachedFileExists(ci.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloadedFlag(itemUri, false);
                                } else {
                                    if(ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(storageAvailable && activity.cachedFileExists(ci.path)) {
                                        activity.audioCacheService.setDownloadedFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the rows on the main thread, and only when the task ran to the end and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object resultObj) {
            Boolean changed = (Boolean)resultObj;
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    }
}
