/*
 * Subclasses choose the parameter and result types and carry out the lookup. readTags is the
 * shared step: a Source gives a MediaMetadataRetriever its data, and readTags reads the tags and
 * always releases the retriever.
 */
package com.rennelor;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A lookup of a track's information off the main thread. The result reaches the listener on the
 * main thread; a cancelled task calls no listener.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    public interface TrackInfoCallbackListener {
        /** data is null when the track's tags could not be read. */
        boolean onTrackInfoCompleted(TrackInfoData data);
    }

    /**
     * Sets the retriever's data source, so each caller supplies its own kind of input while
     * readTags keeps the extraction and the release.
     */
    interface Source {
        void setOn(MediaMetadataRetriever retriever) throws IOException;
    }

    /** The tags of a source, or null when it cannot be read. */
    static TrackInfoData readTags(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            TrackInfoData data = new TrackInfoData();
            data.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            data.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            // The album artist is used when the track has no artist tag.
            if (data.artist == null) {
                data.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            }
            data.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            data.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // A date tag fills a missing year with its first four characters; a date shorter than
            // four characters is ignored.
            if (data.year == null && date != null && date.length() >= 4) {
                data.year = date.substring(0, 4);
            }
            return data;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // release runs on success and on failure alike. It is wrapped because release can
            // itself throw, and that must not replace the result.
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing is held any more.
            }
        }
    }
}
