/*
 * Filled by TrackInfoTask.readTags and read by the track-info listener.
 */
package com.rennelor;

/** The tags read from a track; any of them may be null. */
public class TrackInfoData {
    public String title, artist, album, year;
}
