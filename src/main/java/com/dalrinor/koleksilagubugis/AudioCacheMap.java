/*
 * Keeps cache records for tracks in a concurrent map that the setters fill lazily. It reports
 * status changes to an optional listener, and turns an item's stored file name into a full path
 * under a fixed external storage folder. load and save share one binary layout: an int count, then
 * for each item its key, file name, downloaded flag, state name and progress. merge adds records
 * from another map to this one.
 */
package com.dalrinor.koleksilagubugis;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's record of tracks, keyed by track URL: each one's file name in the cache folder,
 * downloaded flag, state and playback position. A map is kept in a file of the app's private
 * files folder; the tracks' files are in the app's external cache folder.
 */
public class AudioCacheMap {

    /**
     * Reports the outcome of deleting a track's file, giving its key, its path and whether it
     * succeeded.
     */
    public interface DeleteListener {
        void onDeleteDone(String key, String path, boolean success);
    }

    /**
     * One instance shared by the whole process; it starts with no items and no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The folder Context.getExternalCacheDir() names, built without a Context because the maps are
     * made without one.
     */
    private static final String FOLDER = "Android/data/"
            + AudioCacheMap.class.getPackage().getName() + "/cache/audio";

    public DeleteListener deleteListener;
    /** Told of every setStatus. */
    public CacheSession.StatusListener statusListener;

    /**
     * A ConcurrentHashMap takes no null key, so hasItem, getItem and the setters throw
     * NullPointerException for a null key.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** Returns an empty item for a key that is not in the map. */
    public CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        // The empty item is not put into the map, so changing it stores nothing; writes must go
        // through the setters.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /** True when the track's file has been downloaded and has a name. */
    public boolean isCached(String key) {
        final CacheItem item = items.get(key);
        // Both conditions must hold: an item marked downloaded whose path is still empty counts as
        // not cached.
        return item != null && item.fileBacked && item.path.length() > 0;
    }

    public String getFolder() {
        // Gives the package's cache/audio folder under the Android/data tree of the external
        // storage root, e.g. Android/data/com.dalrinor.koleksilagubugis/cache/audio below it.
        return new File(Environment.getExternalStorageDirectory(), FOLDER).getPath();
    }

    /**
     * The file of the item keyed keyOrName; a name that is no key is taken as a file name in the
     * folder, as the screens pass an item's path.
     */
    public String getPath(String keyOrName) {
        final CacheItem item = items.get(keyOrName);
        // A key whose item has path ab12_song.mp3 gives the folder plus ab12_song.mp3; an unknown
        // name such as song.mp3 gives the folder plus song.mp3.
        return new File(getFolder(), item != null ? item.path : keyOrName).getPath();
    }

    /** A file name for the track, told apart from other URLs ending in the same name. */
    public String makeFileName(String uri) {
        // toHexString prints a negative hash without a sign, as 8 digits: a hash of -1 gives
        // ffffffff, and 255 gives ff. The hex prefix is followed by an underscore and the name
        // URLUtil guesses from the URL.
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    /** The items of other replace those of this map under the same key. */
    public void merge(AudioCacheMap other) {
        // Only references are copied, so both maps then hold the same CacheItem objects, and a
        // setter called on either changes both.
        items.putAll(other.items);
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        // The state is stored first, so a listener that reads it back sees the new value; the
        // listener runs on the caller's thread.
        item(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        item(key).fileBacked = downloaded;
    }

    public void setFileName(String key, String name) {
        item(key).path = name;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Every setter goes through here, so setting any field of an unknown key creates a default
     * item for it.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Adds the items saved in the named file of the app's files folder, stopping early when
     * cancelled. Throws FileNotFoundException when there is no such file.
     */
    public void load(Context context, String name, Cancellable cancellable) throws IOException {
        // openFileInput throws FileNotFoundException when the file is missing, before anything is
        // read.
        final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)));
        try {
            final int count = in.readInt();
            // A count of 0 reads nothing. When cancelled, the items read so far stay in the map.
            for (int i = 0; i < count && !cancellable.isCancelled(); ++i) {
                final String key = in.readUTF();
                final CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.fileBacked = in.readBoolean();
                // A state name that is not a CacheState makes valueOf throw
                // IllegalArgumentException, and a truncated file makes the read throw
                // EOFException; items read before that stay.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                // A saved item replaces one already in the map under the same key.
                items.put(key, item);
            }
        } finally {
            in.close();
        }
    }

    /** Writes the items to the named file of the app's files folder, as load reads them. */
    public void save(Context context, String name) throws IOException {
        // The copy keeps the count written first equal to the entries written after it, even if
        // other threads change the map meanwhile.
        final Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(name, Context.MODE_PRIVATE)));
        try {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.fileBacked);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        } finally {
            // Closing flushes the buffer, so the file is complete only after this close.
            out.close();
        }
    }
}
