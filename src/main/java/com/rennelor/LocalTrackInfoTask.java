/*
 * Reads tags in the background: doInBackground gives readTags a source that points a
 * MediaMetadataRetriever at the first uri, and onPostExecute passes the result to the listener.
 */
package com.rennelor;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a file on the device by its path, or of a remote file by its URL. */
public class LocalTrackInfoTask extends TrackInfoTask<String, TrackInfoData> {
    private final TrackInfoCallbackListener listener;

    public LocalTrackInfoTask(TrackInfoCallbackListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfoData doInBackground(final String... uris) {
        return readTags(new Source() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                    retriever.setDataSource(uris[0], new HashMap<String, String>());
                } else {
                    retriever.setDataSource(uris[0]);
                }
            }
        });
    }

    @Override
    protected void onPostExecute(TrackInfoData data) {
        listener.onTrackInfoCompleted(data);
    }
}
