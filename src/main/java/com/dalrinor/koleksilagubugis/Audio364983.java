/*
 * Binds TrackListActivity to one playlist through Audio364983_PlaylistManager, and keeps its track
 * info handlers as nested classes. StreamStatsListener forwards a stream lookup's result and keeps
 * certain status text. TagsCallback and TitleAndDescriptionRunnable both close DIALOG_PROGRESS,
 * end the lookup, write the six fields, refresh the view and open DIALOG_TRACK_INFO.
 * FailureRunnable only closes the progress dialog and shows a toast. The nested classes reach
 * TrackListActivity's lookup steps through four static helpers that add no logic.
 */
package com.dalrinor.koleksilagubugis;

import android.widget.Toast;

/**
 * A playlist screen without playback: its list comes from Audio364983_PlaylistManager, and a
 * row's context menu shows the track's info through its nested StreamStatsListener, TagsCallback,
 * TitleAndDescriptionRunnable and FailureRunnable.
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
        // The screen itself is passed as the manager's argument.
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
        // Each factory call makes a new object holding this screen and the item, so an object
        // never serves two lookups.
        return new StreamStatsListener(this, item);
    }

    @Override
    TrackInfoCallback tagsListener(AudioItem item) {
        return new TagsCallback(this, item);
    }

    @Override
    Runnable titleAndDescription(AudioItem item) {
        return new TitleAndDescriptionRunnable(this, item);
    }

    @Override
    Runnable failure() {
        return new FailureRunnable(this);
    }

    /**
     * These static helpers each forward to one TrackListActivity method for the nested classes and
     * add no logic of their own.
     */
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

    /**
     * Passes load results for one item back to Audio364983.
     */
    static final class StreamStatsListener implements ItemLoader.ItemListener {

        /**
         * The item is fixed at construction, so a result is always shown for the row that was
         * asked about.
         */
        private final AudioItem itemRef;
        private final Audio364983 owner;

        StreamStatsListener(Audio364983 owner, AudioItem item) {

            this.owner = owner;
            itemRef = item;
        }

        @Override
        public final void onResult(LoadResult result) {

            // The result is passed on unchanged; this listener does no check of its own.
            Audio364983.presentTrackInfo(owner, itemRef, result);
        }

        @Override
        public final void onStatus(String url, int status) {

            // Only codes -3 and -1 keep the text; all other codes are ignored.
            switch (status) {
                case -3:
                case -1:
                    // The value given as url is stored as lastBadHtml; a later -3 or -1 overwrites
                    // it.
                    owner.lastBadHtml = url;
                    break;
            }
        }

    }

    /**
     * Fills the track info fields for one item, then shows dialog 2 in place of dialog 3.
     */
    static final class TagsCallback implements TrackInfoCallback {

        private final AudioItem itemRef;
        private final Audio364983 owner;

        TagsCallback(Audio364983 owner, final AudioItem itemRef) {

            this.owner = owner;
            this.itemRef = itemRef;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {

            // The progress dialog is removed before endLookup, then all six fields are written
            // before the view is refreshed.
            owner.removeDialog(DIALOG_PROGRESS);
            Audio364983.dismissTrackInfoLoading(owner);
            owner.trackInfoTitle = itemRef.title;
            // With no track info, artist, album and year become empty strings. Title and description
            // always come from the item.
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = itemRef.description;
            // Runs after every field holds this item's values, so the view never mixes two tracks.
            Audio364983.refreshTrackInfoView(owner);
            // The fields are set before showDialog(DIALOG_TRACK_INFO) so the dialog is built from
            // current values.
            owner.showingTrackInfo = true;
            // The scroll is reset after showingTrackInfo here, and before the fields in
            // TitleAndDescriptionRunnable; both reach the same state before showDialog.
            Audio364983.resetTrackInfoState(owner);
            owner.showDialog(DIALOG_TRACK_INFO);
        }

    }

    /**
     * Same result as a null TrackInfo: only title and description are filled. Here
     * resetTrackInfoState runs before the fields are set.
     */
    static final class TitleAndDescriptionRunnable implements Runnable {

        private final AudioItem itemRef;
        private final Audio364983 owner;

        TitleAndDescriptionRunnable(Audio364983 owner, final AudioItem itemRef) {

            this.owner = owner;
            this.itemRef = itemRef;
        }

        @Override
        public final void run() {

            owner.removeDialog(DIALOG_PROGRESS);
            Audio364983.dismissTrackInfoLoading(owner);
            Audio364983.resetTrackInfoState(owner);
            owner.trackInfoTitle = itemRef.title;
            // Artist, album, year and shoutcast are blanked, so no values from an earlier track
            // remain.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = itemRef.description;
            // The view is refreshed only after the last field is written.
            Audio364983.refreshTrackInfoView(owner);
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFO);
        }

    }

    /**
     * Closes dialog 3 and shows a long toast saying track info could not be fetched.
     */
    static final class FailureRunnable implements Runnable {

        private final Audio364983 owner;

        FailureRunnable(Audio364983 owner) {

            this.owner = owner;
        }

        @Override
        public final void run() {
            // No track info field or showingTrackInfo is changed, and dismissTrackInfoLoading is
            // not called.
            owner.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
