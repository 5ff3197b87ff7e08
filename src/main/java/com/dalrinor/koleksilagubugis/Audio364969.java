/*
 * Binds TrackListActivity to one playlist. The constructor names the manager class and the
 * resource ids, and the three manager hooks route the busy check and the current playlist through
 * Audio364969_PlaylistManager's static methods. The four factories create, for each track info
 * lookup, objects built around this screen and the item. The static helpers let those objects run
 * the base class's lookup steps.
 */
package com.dalrinor.koleksilagubugis;

/**
 * A playlist screen without playback: its list comes from Audio364969_PlaylistManager, and a
 * row's context menu shows the track's info through ResultCallback, TrackInfoLoadedListener,
 * ShowTrackInfoTask and TrackInfoFailureTask.
 */
public class Audio364969 extends TrackListActivity {

    public Audio364969() {
        super(Audio364969_PlaylistManager.class, R.string.Audio364969_activity_title,
                R.layout.audio_list_row_audio364969, R.array.Audio364969_track_files,
                R.array.Audio364969_track_titles, R.array.Audio364969_track_descriptions,
                R.array.Audio364969_track_types);
    }

    @Override
    boolean isManagerBusy() {
        // The screen itself is passed as the manager's argument.
        return Audio364969_PlaylistManager.isLoading(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio364969_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio364969_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemLoader.ItemListener streamListener(AudioItem item) {
        return new ResultCallback(this, item);
    }

    @Override
    TrackInfoCallback tagsListener(AudioItem item) {
        return new TrackInfoLoadedListener(this, item);
    }

    @Override
    Runnable titleAndDescription(AudioItem item) {
        return new ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable failure() {
        return new TrackInfoFailureTask(this);
    }

    /**
     * Each of these four static helpers forwards the given screen to one TrackListActivity method
     * and adds no logic of its own.
     */
    static void dismissTrackInfoLoading(Audio364969 audio) {
        audio.endLookup();
    }

    static void resetTrackInfoState(Audio364969 audio) {
        audio.resetTrackInfoScroll();
    }

    static void refreshTrackInfoView(Audio364969 audio) {
        audio.fillTrackInfoView();
    }

    static void presentTrackInfo(Audio364969 audio, AudioItem item, LoadResult result) {
        audio.presentStreamInfo(item, result);
    }
}
