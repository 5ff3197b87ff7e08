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
 * A playlist screen without playback: its list comes from Audio364983_PlaylistManager, and a
 * row's context menu shows the track's info through Audio364983$16 to Audio364983$19.
 */
public class Audio364983 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static final String PLAYLIST_KEY = "Audio364983/playlist_831715_495624_364983";
    private static final String PLAYLIST_FILE = "Audio364983_playlist.json";
    private static final String MANAGER = "com.dalrinor.koleksilagubugis.Audio364983.PlaylistManager.";
    private static final String EXTRA = "com.dalrinor.koleksilagubugis.PlaylistManager.extra.";

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    volatile String lastBadHtml;

    private int trackInfoScrollY;
    private AudioItem pendingTrackInfoItem;
    private TrackInfoLoader trackInfoTask;
    private View trackInfoView;
    private final Handler handler = new Handler();

    private Playlist playlist;
    private RecyclerView playlistView;
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else if (Audio364983_PlaylistManager.getCurrentPlaylist() != null) {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED
                playlist = Audio364983_PlaylistManager.getCurrentPlaylist();
                playlistView.setAdapter(new PlaylistAdapter(Audio364983.this, Audio364983.this,
                        Audio364983.this, playlist, R.layout.audio_list_row_audio364983));
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio364983_activity_title);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setLayoutManager(new LinearLayoutManager(this));

        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // A manager already at work will broadcast its playlist.
        if (!Audio364983_PlaylistManager.isLoading(this)) {
            Intent loadIntent = new Intent(MANAGER + "action.LOAD", null, this, Audio364983_PlaylistManager.class);
            loadIntent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
            loadIntent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
            startService(loadIntent);
        }
    }

    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander.ownerName = getClass().getName();
        Audio364983_PlaylistManager.setCurrentPlaylist(expander.build());

        Intent expandIntent = new Intent(MANAGER + "action.EXPAND", null, this, Audio364983_PlaylistManager.class);
        expandIntent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio364983_track_files);
        expandIntent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio364983_track_titles);
        expandIntent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio364983_track_descriptions);
        expandIntent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio364983_track_types);
        expandIntent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        expandIntent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
    }

    @Override
    protected void onDestroy() {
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
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getGroupId() != 6)
            return super.onContextItemSelected(menuItem);
        pendingTrackInfoItem = playlist.getItem(menuItem.getItemId());
        showDialog(DIALOG_PROGRESS);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
                    if (trackInfoTask != null)
                        trackInfoTask.cancel(true);
                    dismissTrackInfoLoading(Audio364983.this);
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
        if (id == DIALOG_TRACK_INFO) {
            refreshTrackInfoView(this);
            return;
        }
        final AudioItem item = pendingTrackInfoItem;
        if (id != DIALOG_PROGRESS || item == null)
            return;
        if (item.source.isLive()) {
            if (!item.uri.equals(lastBadHtml)) {
                StreamMetadataTask task = new StreamMetadataTask(new Audio364983$16(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
            } else {
                handler.post(new Audio364983$18(this, item));
            }
        } else if (item.isAsset()) {
            try {
                AssetInfoLoader task = new AssetInfoLoader(new Audio364983$17(this, item));
                trackInfoTask = task;
                task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
            } catch (IOException e) {
                trackInfoTask = null;
                handler.post(new Audio364983$19(this));
            }
        } else {
            LocalInfoLoader task = new LocalInfoLoader(new Audio364983$17(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    /** The lookup is over. */
    static void dismissTrackInfoLoading(Audio364983 audio) {
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
    }

    /** The info dialog opens at its top. */
    static void resetTrackInfoState(Audio364983 audio) {
        audio.trackInfoScrollY = 0;
    }

    /** Shows the info fields in the dialog's views; a section without a value is hidden. */
    static void refreshTrackInfoView(Audio364983 audio) {
        View view = audio.trackInfoView;
        if (view == null)
            return;
        String title = audio.trackInfoTitle;
        ((TextView) view.findViewById(R.id.title_text)).setText(title != null && title.length() > 0
                ? title : audio.getString(R.string.track_has_no_title));
        showSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, audio.trackInfoArtist);
        showSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, audio.trackInfoAlbum);
        showSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, audio.trackInfoYear);
        showSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, audio.trackInfoShoutcast);
        showSection(view, R.id.description_heading, R.id.description_line, R.id.description_text,
                audio.trackInfoDescription);
        ((ScrollView) view.findViewById(R.id.scrollview)).scrollTo(0, audio.trackInfoScrollY);
    }

    private static void showSection(View view, int headingId, int lineId, int textId, String value) {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) view.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /** Shows a live stream's statistics, or only its title and description without them. */
    static void presentTrackInfo(final Audio364983 audio, final AudioItem item, final LoadResult result) {
        audio.handler.post(new Runnable() {
            @Override
            public void run() {
                audio.removeDialog(DIALOG_PROGRESS);
                dismissTrackInfoLoading(audio);
                audio.trackInfoTitle = item.title;
                audio.trackInfoShoutcast = "";
                if (result != LoadResult.none()) {
                    String separator = System.getProperty("line.separator");
                    if (result.getNowPlaying().length() > 0)
                        audio.trackInfoTitle += separator + separator + result.getNowPlaying();
                    audio.trackInfoShoutcast = audio.getString(result.online != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + separator + audio.getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)
                            + separator + audio.getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + separator + audio.getString(R.string.metadata_max_listeners, result.maxListeners)
                            + separator + audio.getString(R.string.metadata_bitrate, result.bitrate);
                }
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
                audio.trackInfoDescription = item.description;
                refreshTrackInfoView(audio);
                audio.showingTrackInfo = true;
                resetTrackInfoState(audio);
                audio.showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    @Override
    protected void onToolbarSwatchReady(int mutedPrimaryColor, int primaryColor) {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio364983_activity_title);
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
