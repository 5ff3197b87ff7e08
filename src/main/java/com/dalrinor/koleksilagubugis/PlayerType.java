/*
 * A single player mode; PodcastPreferences always returns STREAM.
 */
package com.dalrinor.koleksilagubugis;

/** How the audio screens play their tracks; extras carry it as its ordinal. */
public enum PlayerType {
    STREAM
}
