package com.rennelor;

final class Audio596299$18
    implements Runnable
{

    /**
     * Matches the null-details path of Audio596299$17 with every track field cleared. The
     * difference is that access$5500 runs before the fields are filled.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio596299.access$5300(activity);
        Audio596299.access$5500(activity);
        activity.itemTitle = item.title;
        activity.trackArtist = "";
        activity.trackTitle = "";
        activity.trackAlbum = "";
        activity.trackComment = "";
        activity.itemDescription = item.description;
        Audio596299.access$5100(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }

    final AudioItem item;
    final Audio596299 activity;

    Audio596299$18(Audio596299 audio596299, AudioItem audioitem)
    {
        activity = audio596299;
        item = audioitem;
    }
}
