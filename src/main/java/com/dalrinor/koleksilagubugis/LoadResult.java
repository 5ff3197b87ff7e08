/*
 * Parses one SHOUTcast status line into six counters and a song title, and supplies a shared
 * instance for the case with no statistics. Listeners tell that case apart by identity with
 * none(), since a real stream may also report zeros.
 */
package com.dalrinor.koleksilagubugis;

/**
 * A SHOUTcast v1 stream's statistics: the fields of its /7.html status line
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
final class LoadResult {
    /**
     * Six zeros and an empty title: the split below yields "" as the seventh field.
     */
    private static final LoadResult NONE = new LoadResult("0,0,0,0,0,0,");

    final int currentListeners;
    /** The stream status: 0 while the stream has no source. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String nowPlaying;

    /** Reads a status line, whose song title may hold commas; throws when it is no status line. */
    LoadResult(String statusLine) {
        // The limit of 7 keeps commas inside the title: "5,1,9,100,7,128,A, B" gives the title "A,
        // B". A non-numeric counter throws NumberFormatException, which is also an
        // IllegalArgumentException.
        String[] fields = statusLine.split(",", 7);
        if (fields.length < 7)
            throw new IllegalArgumentException("No status line: " + statusLine);
        currentListeners = Integer.parseInt(fields[0]);
        online = Integer.parseInt(fields[1]);
        peakListeners = Integer.parseInt(fields[2]);
        maxListeners = Integer.parseInt(fields[3]);
        uniqueListeners = Integer.parseInt(fields[4]);
        bitrate = Integer.parseInt(fields[5]);
        nowPlaying = fields[6];
    }

    /** The one result without statistics, compared by identity. */
    static LoadResult none() {
        return NONE;
    }

    /** The song title, "" when there is none. */
    String getNowPlaying() {
        return nowPlaying;
    }
}
