/*
 * Binds TrackListActivity to one playlist through Audio364978_PlaylistManager's static methods for
 * its busy check and loaded playlist. The constructor names the manager class and the resource
 * ids. The four factories create, for each track info lookup, objects that hold this screen and
 * the item.
 */
package com.dalrinor.koleksilagubugis;

/**
 * A playlist screen without playback: its list comes from Audio364978_PlaylistManager, and a
 * row's context menu shows the track's info through TrackInfoLoadListener,
 * TrackInfoCallbackListener, ShowTrackInfoTask and TrackInfoErrorTask.
 */
public class Audio364978 extends TrackListActivity {

    public Audio364978() {
        super(Audio364978_PlaylistManager.class, R.string.Audio364978_activity_title,
                R.layout.audio_list_row_audio364978, R.array.Audio364978_track_files,
                R.array.Audio364978_track_titles, R.array.Audio364978_track_descriptions,
                R.array.Audio364978_track_types);
    }

    @Override
    boolean isManagerBusy() {
        // The screen counts as busy while the manager is loading or expanding, not only while
        // loading.
        return Audio364978_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio364978_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio364978_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    ItemLoader.ItemListener streamListener(AudioItem item) {
        return new TrackInfoLoadListener(this, item);
    }

    @Override
    TrackInfoCallback tagsListener(AudioItem item) {
        return new TrackInfoCallbackListener(this, item);
    }

    @Override
    Runnable titleAndDescription(AudioItem item) {
        return new ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable failure() {
        return new TrackInfoErrorTask(this);
    }

    /**
     * These four instance methods each forward to one TrackListActivity step with no added logic;
     * the objects the factories build call them on this screen.
     */
    void hideTrackInfoProgress() {
        endLookup();
    }

    void prepareTrackInfoDialog() {
        resetTrackInfoScroll();
    }

    void refreshTrackInfoViews() {
        fillTrackInfoView();
    }

    void showTrackInfo(AudioItem item, LoadResult result) {
        presentStreamInfo(item, result);
    }
}
