package com.dalrinor.koleksilagubugis;

/**
 * A playlist screen without playback: its list comes from Audio364983_PlaylistManager, and a
 * row's context menu shows the track's info through Audio364983$16 to Audio364983$19.
 */
public class Audio364983 extends TrackListActivity {

    public Audio364983() {
        super(Audio364983_PlaylistManager.class, R.string.Audio364983_activity_title,
                R.layout.audio_list_row_audio364983, R.array.Audio364983_track_files,
                R.array.Audio364983_track_titles, R.array.Audio364983_track_descriptions,
                R.array.Audio364983_track_types);
    }

    @Override
    boolean isManagerBusy() {
        return Audio364983_PlaylistManager.isLoading(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio364983_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio364983_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemLoader.ItemListener streamListener(AudioItem item) {
        return new Audio364983$16(this, item);
    }

    @Override
    TrackInfoCallback tagsListener(AudioItem item) {
        return new Audio364983$17(this, item);
    }

    @Override
    Runnable titleAndDescription(AudioItem item) {
        return new Audio364983$18(this, item);
    }

    @Override
    Runnable failure() {
        return new Audio364983$19(this);
    }

    static void dismissTrackInfoLoading(Audio364983 audio) {
        audio.endLookup();
    }

    static void resetTrackInfoState(Audio364983 audio) {
        audio.resetTrackInfoScroll();
    }

    static void refreshTrackInfoView(Audio364983 audio) {
        audio.fillTrackInfoView();
    }

    static void presentTrackInfo(Audio364983 audio, AudioItem item, LoadResult result) {
        audio.presentStreamInfo(item, result);
    }
}
