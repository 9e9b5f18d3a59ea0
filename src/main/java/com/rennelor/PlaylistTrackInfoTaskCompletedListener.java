/*
 * Receives a finished tag lookup for one AudioItem on whatever thread calls it. It first clears
 * the activity's record of the running lookup, then on the main looper fills the activity's
 * track-info fields and swaps the dialogs.
 */
package com.rennelor;

import android.os.Handler;
import android.os.Looper;

/**
 * Audio595600's listener for the tags of a track: it fills the screen's track-info fields, from
 * the tags or else from the item, and swaps the progress dialog (3) for the info dialog (2).
 */
public class PlaylistTrackInfoTaskCompletedListener implements TrackInfoTask.TrackInfoCallbackListener {
    private final Audio595600 activity;
    private final AudioItem item;

    public PlaylistTrackInfoTaskCompletedListener(Audio595600 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public boolean onTrackInfoCompleted(final TrackInfoData data) {
        // Cleared before the post, so a state save in between does not record a fetch in progress.
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        // The dialog calls and the field writes the UI reads all run on the main thread, whichever
        // thread the callback arrives on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                activity.removeDialog(3);
                // An empty or missing tag title falls back to the item's title. The other fields
                // become empty only when data itself is null, so a missing artist tag stays null.
                activity.trackInfoTitle = data != null && data.title != null && data.title.length() > 0
                        ? data.title : item.title;
                activity.trackInfoArtist = data != null ? data.artist : "";
                activity.trackInfoAlbum = data != null ? data.album : "";
                activity.trackInfoYear = data != null ? data.year : "";
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;
                activity.showDialog(2);
            }
        });
        return true;
    }
}
