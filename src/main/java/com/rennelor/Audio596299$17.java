package com.rennelor;

final class Audio596299$17
    implements TrackDetailsListener
{

    @Override
    public final void onTrackDetails(TrackDetails trackdetails)
    {
        activity.removeDialog(3);
        Audio596299.access$5300(activity);
        activity.itemTitle = item.title;
        // A null result clears artist, title and album, so values from an earlier track never
        // remain.
        if (trackdetails != null)
        {
            activity.trackArtist = trackdetails.artist;
            activity.trackTitle = trackdetails.title;
            activity.trackAlbum = trackdetails.album;
        } else
        {
            activity.trackArtist = "";
            activity.trackTitle = "";
            activity.trackAlbum = "";
        }
        activity.trackComment = "";
        activity.itemDescription = item.description;
        Audio596299.access$5100(activity);
        // Set only after every field is filled and just before dialog 2 is shown.
        activity.trackInfoReady = true;
        Audio596299.access$5500(activity);
        activity.showDialog(2);
    }

    final AudioItem item;
    final Audio596299 activity;

    Audio596299$17(Audio596299 audio596299, AudioItem audioitem)
    {
        activity = audio596299;
        item = audioitem;
    }
}
