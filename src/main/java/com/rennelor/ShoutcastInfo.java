/*
 * parse turns one status line into an instance, and empty() gives a shared blank one for callers
 * that have no status.
 */
package com.rennelor;

/**
 * A live stream's status from its Shoutcast server's /7.html page, whose body is one line:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * the song title.
 */
public class ShoutcastInfo {
    /**
     * The blank status has all counts at 0 and an empty title. Its fields are public and mutable,
     * so nothing may write to this shared instance.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** Non-zero while the stream is up. */
    public int online;
    public int currentListeners, peakListeners, maxListeners, uniqueListeners, bitrate;
    private String songTitle = "";

    /** One shared instance that stands for "no status". */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** Never null. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The status in a 7.html body, or null when the body holds none. */
    static ShoutcastInfo parse(String body) {
        // Tags are stripped first, then the line is split into at most seven fields, so commas in
        // the song title stay in the last field: 3,1,10,50,2,128,Artist, Song gives the title
        // "Artist, Song".
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // An empty body splits into a single field, so it gives null like any line with fewer than
        // seven fields.
        if (fields.length < 7) {
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
