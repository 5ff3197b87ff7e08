/*
 * Holds the tracks of one audio screen as AudioItems and remembers which one is current. next()
 * and previous() walk the tracks either in list order or through a shuffled order array, which is
 * redrawn whenever its length no longer matches the items. PlaylistExpander builds a Playlist from
 * parallel resource arrays, fetching M3U entries over HTTP and checking a volatile cancel flag
 * between entries so another thread can stop it. PlaylistLoader writes the tracks and identity
 * fields to a private JSON file with a save time, reads them back, and reports progress through a
 * volatile state. The nested classes fill the private items list directly; outside code only reads
 * it through the methods.
 */
package com.dalrinor.koleksilagubugis;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track, the player state shown in the rows, and the
 * shuffle and repeat modes that next() and previous() follow.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { AUTOMATIC }

    /** MANUAL is a user's next; TRACK_ENDED is the player moving on by itself. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The playlist key, e.g. "Audio364966/playlist_831715_495624_364966". */
    public String id;
    public String name;
    /** The asset folder of the tracks: the key up to its last '/'. */
    public String folder;
    /** The class name of the screen that owns the list. */
    public String ownerName;
    /**
     * These defaults give straight play order with no repeat; build() keeps them when the
     * expander's modes are null.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The adapter reads this to draw the current row's icon; nothing in this class changes it.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    // The arrays the list was built from, and header fields the managers carry over an expansion.
    public String[] files, titles, descriptions, trackTypes;
    /**
     * PlaylistLoader neither saves nor restores these header fields, so on a loaded list they are
     * null or zero.
     */
    public String version, source, description, artwork, category, repeat, baseUrl, fileName, url,
            author, creator, dirPath, filename;
    public long modified, created, lastModified, modTime, loadTime;

    /**
     * Private, yet PlaylistExpander and PlaylistLoader add to it directly; its order is the order
     * of the rows and the index space of currentIndex and order.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex stores any value unchecked, and getCurrentItem
     * then gives null for an index outside the list.
     */
    private int currentIndex = -1;
    /** The play order while shuffling: order[n] is the item index played n-th. */
    private int[] order;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        // A null id gives a null folder. An id with no '/' gives an empty folder, because
        // lastIndexOf returns -1 and Math.max clamps it to 0.
        this.folder = id == null ? null : id.substring(0, Math.max(0, id.lastIndexOf('/')));
    }

    /**
     * True when a track type in the arrays lists further tracks that must be fetched (M3U), so the
     * list has to be expanded by the screen's playlist manager rather than built on the UI thread.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Walks the shorter of the two arrays, so a type with no matching file entry is ignored;
        // files is read only for its length.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // One M3U entry is enough, and the first one found ends the scan.
            if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.M3U)
                return true;
        }
        return false;
    }

    /** Called before matches(); matches() compares identities, so there is nothing to set up. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Null both for an index outside the list and for an item whose uri is null.
     */
    public String uriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // The shuffle order is not redrawn here: playPosition() looks this index up in order, so
        // next() continues from wherever the index stands in the current order.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** True for the current track, the only one that pause, stop and seek act on. */
    public boolean isPlayable(int index) {
        // An index of -1 is never playable, even when currentIndex is -1, because the range check
        // comes first.
        return isValidIndex(index) && index == currentIndex;
    }

    /** The index of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOf(String uri) {
        // A linear scan; TextUtils.equals treats two nulls as equal, so a null uri finds the first
        // item whose uri is null.
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    /** The same list: same key and the same tracks. */
    public boolean isSameAs(Playlist other) {
        // The keys are compared with TextUtils.equals, so two lists with null ids pass this part;
        // then the items are compared in order.
        return other != null && TextUtils.equals(id, other.id) && hasSameItems(other);
    }

    public boolean hasSameItems(Playlist other) {
        // Lists of different sizes fail at once; otherwise items are compared position by
        // position, so the same tracks in another order do not count as the same.
        if (other == null || other.items.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i)))
                return false;
        }
        return true;
    }

    /** The very same playlist object. */
    public boolean matches(Object other) {
        return other == this;
    }

    /** Draws a new play order that begins with the current track. */
    public void shuffle() {
        // Collections.shuffle uses its default random source, so each call draws a fresh order.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            indexes.add(i);
        Collections.shuffle(indexes);
        // With no current track, the order is left fully random.
        if (isValidIndex(currentIndex)) {
            // remove(Integer) removes the value, not the element at that position. With items 0..3
            // and current 2, [3,2,0,1] becomes [3,0,1] and then [2,3,0,1].
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        // The order has the same length as items; isShuffled() compares the two lengths to tell
        // when the order has gone stale.
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = indexes.get(i);
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return false;
        // Besides answering, this redraws the order when it is missing or its length differs from
        // the items, e.g. after a rebuild with more tracks; the redraw puts the current track
        // first.
        if (order == null || order.length != items.size())
            shuffle();
        return true;
    }

    /** Where the current track stands in the play order, -1 when there is none. */
    private int playPosition() {
        // In list order the play position is the index itself, so only a shuffled list needs the
        // search. Because the range check runs first, isShuffled() and its possible redraw run
        // only when there is a current track.
        if (!isValidIndex(currentIndex) || !isShuffled())
            return isValidIndex(currentIndex) ? currentIndex : -1;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex)
                return i;
        }
        // Reached only if order lacks the current index, which shuffle() never produces, since it
        // holds every index exactly once.
        return -1;
    }

    private int atPlayPosition(int position) {
        // Maps a play position back to an item index; the position must lie within 0..size()-1,
        // which next() and previous() ensure.
        return isShuffled() ? order[position] : position;
    }

    /**
     * Moves to the next track in play order. A track that ended is played again in ONE_TRACK
     * mode; past the last track the list starts over unless repeat is OFF, when the current index
     * becomes -1.
     */
    public void next(AdvanceReason reason) {
        // An empty list leaves currentIndex as it is.
        if (items.isEmpty())
            return;
        // Only an automatic advance repeats the track. A user's next in ONE_TRACK moves on and,
        // since the mode is not OFF, wraps past the end.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL
                && isValidIndex(currentIndex))
            return;
        // With no current track, playPosition() is -1, so the first track in play order is chosen.
        // Example with three tracks in list order: current 2 gives position 3, which is past the
        // end; OFF then clears the current index, while ALL_TRACKS, or ONE_TRACK on a manual next,
        // wraps to 0.
        int position = playPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                // -1 marks the end of play; the next call starts again from play position 0.
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = atPlayPosition(position);
    }

    /** Moves to the previous track in play order; before the first it wraps only in ALL_TRACKS. */
    public void previous() {
        if (items.isEmpty())
            return;
        // previous() ignores ONE_TRACK and always moves. From the first track or from none, the
        // position goes negative: ALL_TRACKS picks the last track in play order, and other modes
        // pick the first. With four tracks in ALL_TRACKS, current 0 goes to position 3.
        int position = playPosition() - 1;
        if (position < 0)
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        currentIndex = atPlayPosition(position);
    }

    /**
     * Builds a playlist from the four parallel track arrays. An M3U entry is fetched and replaced
     * by the tracks it lists, so build() may block on the network; it runs on a manager's worker
     * thread for lists that hold one, and cancel() stops it between entries.
     */
    public static class PlaylistExpander {
        /**
         * Used as the playlist id only when the constructor gave none.
         */
        public String key;
        public String ownerName;
        public ExpansionMode expansionMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String[] files, titles, descriptions, trackTypes;
        public String version, source, description, artwork, category, repeat, baseUrl, fileName,
                url, author, creator, dirPath, filename;
        public long modified, created, lastModified, modTime, loadTime;

        private String id;
        private String name;
        /**
         * Volatile so that a cancel() made on another thread is seen by the loop in build(), and
         * so other threads read the state flags without locks.
         */
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;

        /** A screen's expander; the screen sets key and ownerName. */
        public PlaylistExpander(Context context) {
            // The screen's class simple name becomes the playlist name, and id stays null until
            // key is used.
            this.name = context.getClass().getSimpleName();
        }

        /** A manager's expander, rebuilding the list with this id and name. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays are taken whole. build() indexes titles, descriptions and trackTypes by
         * each files index, so they must be at least as long as files.
         */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId),
                    resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId),
                    resources.getStringArray(typesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public boolean isPending() {
            // False once build() has started, even after it returns, and false after cancel().
            return !running && !finished && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            // Only sets the flag: a build in progress stops at the next entry or the next M3U line
            // and returns null, and a build started after the cancel returns null at once.
            cancelled = true;
        }

        /** The playlist, or null when cancelled. */
        public Playlist build() {
            // running is set before the try and cleared in finally, so the flags settle even when
            // build throws or returns early.
            running = true;
            try {
                // A manager's id wins over the screen's key.
                Playlist playlist = new Playlist(id != null ? id : key, name);
                playlist.ownerName = ownerName;
                if (shuffleMode != null)
                    playlist.shuffleMode = shuffleMode;
                if (repeatMode != null)
                    playlist.repeatMode = repeatMode;
                playlist.files = files;
                playlist.titles = titles;
                playlist.descriptions = descriptions;
                playlist.trackTypes = trackTypes;
                playlist.version = version;
                playlist.source = source;
                playlist.description = description;
                playlist.artwork = artwork;
                playlist.category = category;
                playlist.repeat = repeat;
                playlist.baseUrl = baseUrl;
                playlist.fileName = fileName;
                playlist.url = url;
                playlist.author = author;
                playlist.creator = creator;
                playlist.dirPath = dirPath;
                playlist.filename = filename;
                playlist.modified = modified;
                playlist.created = created;
                playlist.lastModified = lastModified;
                playlist.modTime = modTime;
                playlist.loadTime = loadTime;
                // A null files array builds an empty playlist that keeps the header fields. Each
                // entry is either expanded in place or added as one item, so the item order
                // follows the arrays.
                for (int i = 0; files != null && i < files.length; i++) {
                    if (cancelled)
                        return null;
                    AudioItem.TrackType type = AudioItem.TrackType.of(trackTypes[i]);
                    if (type == AudioItem.TrackType.M3U)
                        readM3u(files[i], descriptions[i], playlist.items);
                    else
                        playlist.items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                }
                // A cancel that lands during the last entry's M3U read still yields null rather
                // than a partial list.
                return cancelled ? null : playlist;
            } finally {
                running = false;
                // finished is set on every exit, including a null result or an exception, so
                // isPending() stays false afterwards.
                finished = true;
            }
        }

        /**
         * Adds the tracks of a remote M3U list: each line that is not a comment is a URL, relative
         * to the list's own, titled by the #EXTINF line before it or else by its file name. A list
         * that cannot be fetched adds nothing.
         */
        private void readM3u(String address, String description, List<AudioItem> into) {
            try {
                URL base = new URL(address);
                HttpURLConnection connection = (HttpURLConnection) base.openConnection();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                    String title = null;
                    // The cancel flag is checked on each line, so a cancel stops reading mid-list;
                    // tracks already added stay in the list, but build() then returns null.
                    for (String line; (line = reader.readLine()) != null && !cancelled; ) {
                        line = line.trim();
                        // "#EXTINF:123,Artist - Song" gives the title "Artist - Song". The title
                        // holds only until the next URL line, which clears it, and an #EXTINF line
                        // without a comma falls into the comment case and is ignored.
                        if (line.startsWith("#EXTINF:") && line.contains(",")) {
                            title = line.substring(line.indexOf(',') + 1).trim();
                        } else if (!line.isEmpty() && !line.startsWith("#")) {
                            // A line that is not a valid URL throws MalformedURLException, an
                            // IOException, which ends the reading of this list; tracks added
                            // before it are kept.
                            String uri = new URL(base, line).toString();
                            if (title == null)
                                title = uri.substring(uri.lastIndexOf('/') + 1);
                            // Every track from the list gets the M3U entry's description and the
                            // URL type.
                            into.add(new AudioItem(title, description, uri,
                                    AudioItem.TrackType.URL));
                            title = null;
                        }
                    }
                } finally {
                    // The connection is disconnected even when reading fails.
                    connection.disconnect();
                }
            } catch (IOException e) {
                // The failure is only logged; build() goes on with the next entry.
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files folder, with the time
     * it was saved. Setting state to CANCELLED stops a load, and fails a save that has not written.
     */
    public static class PlaylistLoader {
        /**
         * LOADING and SAVING are the running states, and DONE and FAILED end a call; CANCELLED is
         * set only from outside, through the public field.
         */
        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written on another thread is seen inside the read loop.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;

        /**
         * Set by the constructor for saving, or replaced by a load that reached DONE; a failed
         * load keeps the previous value.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /** The loaded playlist. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Throws FileNotFoundException when there is no such file; a bad file fails the loader. */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before the call does nothing and stays CANCELLED.
            if (isCancelled())
                return;
            state = LoaderState.LOADING;
            StringBuilder text = new StringBuilder();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Reads 8 KB chunks until the end of the stream or a cancel; the whole file is
                // held in memory before parsing.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); )
                    text.append(new String(buffer, 0, n, "UTF-8"));
            }
            // A cancel during reading returns before parsing, leaving the state CANCELLED and the
            // playlist unchanged.
            if (isCancelled())
                return;
            try {
                JSONObject json = new JSONObject(text.toString());
                // id, items, each uri and source, and timestamp are required, and a missing one
                // throws JSONException and fails the loader. name, ownerName, title and
                // description may be absent and read back as null.
                Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null));
                // The loaded list has default shuffle and repeat modes, no current track and no
                // header fields, since save() writes none of them.
                loaded.ownerName = json.optString("ownerName", null);
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // source holds a TrackType name as written by save(); an unknown name makes
                    // valueOf throw IllegalArgumentException, which also fails the loader.
                    loaded.items.add(new AudioItem(track.optString("title", null),
                            track.optString("description", null), track.getString("uri"),
                            AudioItem.TrackType.valueOf(track.getString("source"))));
                }
                timestamp = json.getLong("timestamp");
                // timestamp and playlist change only after every track has parsed, so any failure
                // leaves the previous playlist in place.
                playlist = loaded;
                state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = LoaderState.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // A cancelled loader refuses to save and keeps its CANCELLED state.
            if (isCancelled())
                throw new IOException("Saving " + filename + " was cancelled");
            state = LoaderState.SAVING;
            try {
                // Needs a playlist, from the constructor or from an earlier load that reached
                // DONE.
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json's put drops a key whose value is null, so null titles or
                    // descriptions are left out of the file and load() reads them back as null.
                    tracks.put(new JSONObject().put("title", item.title)
                            .put("description", item.description).put("uri", item.uri)
                            .put("source", item.source.name()));
                }
                // The save time is taken when the JSON is built, and it is what load() puts into
                // timestamp.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("ownerName", playlist.ownerName).put("items", tracks);
                // Without MODE_APPEND, an earlier file of the same name is replaced.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                // A JSON failure becomes FAILED and is rethrown as an IOException; an I/O error
                // while writing propagates unchanged.
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }
    }
}
