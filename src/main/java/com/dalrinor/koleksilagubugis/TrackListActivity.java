/*
 * A base activity for playlist screens that show track info but do not play. On create it
 * registers for its manager's list broadcasts and, unless the manager is busy, starts the manager
 * service to load the screen's saved list. A NOT_LOADED broadcast makes it expand the list from
 * four string-array resources, and LOADED or EXPANDED puts the manager's playlist into a fresh
 * adapter. Choosing a row's track-info item stores that row's item and shows the progress dialog,
 * and preparing that dialog starts the matching lookup. presentStreamInfo or the subclass's
 * helpers then fill the info fields and show the info dialog. Those fields, the showing flag and
 * the scroll offset go into the saved state, so a recreated info dialog can be filled again.
 */
package com.dalrinor.koleksilagubugis;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * A playlist screen without playback (Audio364969, Audio364978, Audio364983): its list comes from
 * its own playlist manager, and a row's context menu shows the track's info through the screen's
 * helper classes, which the subclass creates.
 */
abstract class TrackListActivity extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for showDialog and onCreateDialog. The info dialog is refilled in onPrepareDialog every
     * time it is shown, not only when it is created.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    /**
     * Prefix of the extra names the manager service reads, e.g. EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.dalrinor.koleksilagubugis.PlaylistManager.extra.";

    /**
     * The info dialog's contents, written by presentStreamInfo or the subclass's helpers and kept
     * in the saved state. A null or empty value hides its section in showSection.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from when the info dialog is shown until OK or cancel clears it. It is saved, so the
     * restored state knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Read in onPrepareDialog: a live item whose uri equals this value gets only its title and
     * description, and its stream server is not asked. Being volatile, a write from another thread
     * is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Offset the info dialog's ScrollView is moved to in fillTrackInfoView. It is restored from
     * the saved state and set to 0 for each new stream result.
     */
    private int trackInfoScrollY;
    /**
     * The row chosen for track info, read when the progress dialog is prepared. It is null when no
     * lookup waits, and it is not saved, so after a restart no lookup starts from it.
     */
    private AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so that cancelling the progress dialog or onDestroy can cancel it.
     * endLookup clears it.
     */
    private TrackInfoLoader trackInfoTask;
    /**
     * Root of the info dialog's layout, set when that dialog is created. It is null before then,
     * which fillTrackInfoView checks.
     */
    private View trackInfoView;
    /**
     * Created with the activity, so it posts to the main thread's looper. Results are posted
     * through it so the dialogs change on that thread.
     */
    final Handler handler = new Handler();

    /** The screen's class name, e.g. "Audio364969", that names its list's key and file. */
    private final String screen;
    /**
     * Service class that the LOAD and EXPAND intents are addressed to.
     */
    private final Class<?> manager;
    private final int titleId;
    /**
     * Row layout handed to every new PlaylistAdapter.
     */
    private final int rowLayoutId;
    /** The string arrays of the tracks' files, titles, descriptions and types. */
    private final int[] trackArrays;
    /**
     * The list on show. It stays null until the first LOADED or EXPANDED broadcast sets it.
     */
    private Playlist playlist;
    private RecyclerView playlistView;
    /**
     * The filter registered in onCreate lets only this screen's three manager actions through, so
     * telling them apart by suffix is enough.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED starts the expand, and the manager's later broadcast comes back to this
            // receiver.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else if (getManagerPlaylist() != null) {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED
                playlist = getManagerPlaylist();
                // Each broadcast builds a new adapter over the manager's current playlist. The
                // activity serves as its context, its click listener and its menu listener.
                TrackListActivity screen = TrackListActivity.this;
                playlistView.setAdapter(
                        new PlaylistAdapter(screen, screen, screen, playlist, rowLayoutId));
            }
        }
    };

    /**
     * Subclasses pass exactly four array ids, in the order files, titles, descriptions and types.
     * expandPlaylist reads trackArrays[0] to [3], so fewer ids throw
     * ArrayIndexOutOfBoundsException there.
     */
    TrackListActivity(Class<?> manager, int titleId, int rowLayoutId, int... trackArrays) {
        // getClass() is the subclass, so for Audio364969 the value of screen is "Audio364969".
        this.screen = getClass().getSimpleName();
        this.manager = manager;
        this.titleId = titleId;
        this.rowLayoutId = rowLayoutId;
        this.trackArrays = trackArrays;
    }

    /** True while the manager loads or expands the list, which it then broadcasts. */
    abstract boolean isManagerBusy();

    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    /** The screen's helper classes: a stream lookup's listener, a file's tags listener, ... */
    abstract ItemLoader.ItemListener streamListener(AudioItem item);

    abstract TrackInfoCallback tagsListener(AudioItem item);

    /** ... the title and description alone, for a stream whose status page was found bad ... */
    abstract Runnable titleAndDescription(AudioItem item);

    /** ... and the error, for a bundled file that cannot be opened. */
    abstract Runnable failure();

    /**
     * For screen "Audio364969" and "action.LOAD" this gives
     * "com.dalrinor.koleksilagubugis.Audio364969.PlaylistManager.action.LOAD". The broadcast
     * actions in onCreate are built the same way.
     */
    private String managerAction(String action) {
        return "com.dalrinor.koleksilagubugis." + screen + ".PlaylistManager." + action;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleId);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setLayoutManager(new LinearLayoutManager(this));

        // the info dialog's fields, for the dialog that comes back after a restart
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the key is absent, because the offset is saved only while the
            // info dialog shows.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }

        // The receiver stays registered until onDestroy unregisters it.
        IntentFilter filter = new IntentFilter(managerAction("broadcast.PLAYLIST_LOADED"));
        filter.addAction(managerAction("broadcast.PLAYLIST_NOT_LOADED"));
        filter.addAction(managerAction("broadcast.PLAYLIST_EXPANDED"));
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // While the manager is loading or expanding, no second LOAD is sent. Its broadcast still
        // reaches this newly registered receiver.
        if (!isManagerBusy()) {
            Intent loadIntent = new Intent(managerAction("action.LOAD"), null, this, manager);
            // The list file is "<screen>_playlist.json", e.g. "Audio364969_playlist.json", the
            // same name expandPlaylist saves to. The max age 86400000 ms is 24 hours.
            loadIntent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
            loadIntent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
            startService(loadIntent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is showing.
        if (showingTrackInfo && trackInfoView != null)
            state.putInt("TrackInfoScrollY", trackInfoView.findViewById(R.id.scrollview).getScrollY());
        // A null field is stored as null and comes back from getString as null in onCreate.
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
    }

    /**
     * First gives the manager an empty expander-built playlist. Then it asks the manager service
     * to fill that playlist from the four array resources and save it to the screen's list file.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // For screen "Audio364969" the key is "Audio364969/playlist_831715_495624_364969", ending
        // with the name minus its first five characters.
        expander.key = screen + "/playlist_831715_495624_" + screen.substring("Audio".length());
        // The owner is the full class name, not the simple name used in the key.
        expander.ownerName = getClass().getName();
        setManagerPlaylist(expander.build());

        Intent expandIntent = new Intent(managerAction("action.EXPAND"), null, this, manager);
        expandIntent.putExtra(EXTRA + "FILES_RES_ID", trackArrays[0]);
        expandIntent.putExtra(EXTRA + "TITLES_RES_ID", trackArrays[1]);
        expandIntent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", trackArrays[2]);
        expandIntent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackArrays[3]);
        expandIntent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        expandIntent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops manager broadcasts from reaching a destroyed screen. cancel(true) on
        // the running lookup means AsyncTask calls onCancelled instead of onPostExecute, so no
        // listener hears from it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (trackInfoTask != null)
            trackInfoTask.cancel(true);
        super.onDestroy();
    }

    /** This screen does not play: a row opens its menu with a long press. */
    @Override
    public void onItemClick(int position) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist.getItem(position);
        // A position with no item gets no menu at all.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The item id carries the row position, and group 6 marks the track-info entry for
            // onContextItemSelected.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Items outside group 6 go to the superclass's menu handling.
        if (menuItem.getGroupId() != 6)
            return super.onContextItemSelected(menuItem);
        // Only stores the item. The lookup itself starts in onPrepareDialog, which runs on every
        // showDialog.
        pendingTrackInfoItem = playlist.getItem(menuItem.getItemId());
        showDialog(DIALOG_PROGRESS);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // Inflated each time the dialog is created, replacing the view that fillTrackInfoView
            // writes into.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so the saved state stops marking
                            // the info dialog as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        if (id == DIALOG_PROGRESS) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog cancels the lookup and forgets the item.
                    // removeDialog drops the dialog, so the next showDialog creates it afresh.
                    if (trackInfoTask != null)
                        trackInfoTask.cancel(true);
                    endLookup();
                    removeDialog(DIALOG_PROGRESS);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Preparing the progress dialog starts the lookup: a live stream's statistics, unless its
     * status page was found bad before, or a file's tags.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled again from the fields on every show, including a show after a
        // restart.
        if (id == DIALOG_TRACK_INFO) {
            fillTrackInfoView();
            return;
        }
        // The item is read before the id check so that both progress-dialog cases use the same
        // value.
        AudioItem item = pendingTrackInfoItem;
        if (id != DIALOG_PROGRESS || item == null)
            return;
        // Live streams ask their server for statistics. The one uri held in lastBadHtml instead
        // gets its title and description, posted so they run after this preparation returns.
        if (item.source.isLive()) {
            if (!item.uri.equals(lastBadHtml)) {
                StreamMetadataTask task = new StreamMetadataTask(streamListener(item));
                trackInfoTask = task;
                task.execute(item.uri);
            } else {
                handler.post(titleAndDescription(item));
            }
        } else if (item.isAsset()) {
            // Bundled files are opened from the assets as "<playlist.folder>/<uri>", e.g. folder
            // "x" and uri "a.ogg" give "x/a.ogg".
            try {
                AssetInfoLoader task = new AssetInfoLoader(tagsListener(item));
                trackInfoTask = task;
                task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
            } catch (IOException e) {
                // openFd throws before any task exists, e.g. for a missing asset. The failure
                // runnable is posted so it runs after the progress dialog is up.
                trackInfoTask = null;
                handler.post(failure());
            }
        } else {
            // Any other item goes to LocalInfoLoader with its uri string.
            LocalInfoLoader task = new LocalInfoLoader(tagsListener(item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    /** The lookup is over. */
    void endLookup() {
        // Runs when the progress dialog is cancelled and when a stream result is shown. Clearing
        // the item keeps a later preparation of the progress dialog from repeating the lookup.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** The info dialog opens at its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Shows the info fields in the dialog's views; a section without a value is hidden. */
    void fillTrackInfoView() {
        // Returns early until the info dialog has been created once. The fields are kept and shown
        // when onPrepareDialog refills the view.
        if (trackInfoView == null)
            return;
        // A null or empty title shows the track_has_no_title string instead.
        boolean hasTitle = trackInfoTitle != null && trackInfoTitle.length() > 0;
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                hasTitle ? trackInfoTitle : getString(R.string.track_has_no_title));
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                trackInfoDescription);
        ((ScrollView) trackInfoView.findViewById(R.id.scrollview)).scrollTo(0, trackInfoScrollY);
    }

    private void showSection(int headingId, int lineId, int textId, String value) {
        // Null and "" both hide the heading, line and text views together. The text is set either
        // way.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /** Shows a live stream's statistics, or only its title and description without them. */
    void presentStreamInfo(final AudioItem item, final LoadResult result) {
        // Posted to the main-thread handler, so the steps run there in this order: progress dialog
        // removed, lookup cleared, fields set, info dialog shown.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_PROGRESS);
                endLookup();
                trackInfoTitle = item.title;
                // Empty rather than null, so the section stays hidden when no statistics came
                // back.
                trackInfoShoutcast = "";
                // Compared by reference with LoadResult.none(), the result the file loaders give.
                // Any other result adds the now-playing text and the statistics.
                if (result != LoadResult.none()) {
                    String separator = System.getProperty("line.separator");
                    // With title "Live radio", now-playing "Tone, live" and separator "\n", the
                    // title becomes "Live radio\n\nTone, live". An empty now-playing leaves the
                    // title alone.
                    if (result.getNowPlaying().length() > 0)
                        trackInfoTitle += separator + separator + result.getNowPlaying();
                    // An online value of 0 picks the offline string and any other value the online
                    // one. Each following line is one formatted statistic.
                    trackInfoShoutcast = getString(result.online != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + separator + getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)
                            + separator + getString(R.string.metadata_peak_listeners,
                            result.peakListeners)
                            + separator + getString(R.string.metadata_max_listeners,
                            result.maxListeners)
                            + separator + getString(R.string.metadata_bitrate, result.bitrate);
                }
                // Stream rows carry no tags, so artist, album and year are emptied, which hides
                // their sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // This first fill still uses the old scroll offset. showDialog then runs
                // onPrepareDialog, which fills the view again with the offset reset to 0.
                fillTrackInfoView();
                showingTrackInfo = true;
                resetTrackInfoScroll();
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * Toolbar swatch colours are not used by this screen.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedPrimaryColor, int primaryColor) {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics get the screen's title text, not its class name.
        return getString(titleId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
