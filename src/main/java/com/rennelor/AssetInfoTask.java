/*
 * Reads the tags of a bundled asset in the background through readTags, closes the asset's
 * descriptor, then gives the result to the listener in onPostExecute.
 */
package com.rennelor;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset, and closes its descriptor. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfoData> {
    private final TrackInfoCallbackListener listener;

    public AssetInfoTask(TrackInfoCallbackListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfoData doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used, so the task must be given at least one.
        final AssetFileDescriptor fd = descriptors[0];
        TrackInfoData data = readTags(new Source() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                // An asset's descriptor can point into a larger packed file, so the start offset
                // and length limit the retriever to the asset's own bytes.
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
        });
        try {
            // The descriptor is closed only after readTags has returned, so the retriever has
            // finished with it.
            fd.close();
        } catch (IOException e) {
            // The tags are read already.
        }
        return data;
    }

    @Override
    protected void onPostExecute(TrackInfoData data) {
        listener.onTrackInfoCompleted(data);
    }
}
