package com.rennelor;

final class Audio595831$18
    implements Runnable
{

    Audio595831$18(Audio595831 owner, AudioItem audioItem)
    {
        audio = owner;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // This gives the same fields as the listener's null-details path: only the title and
        // description come from the item.
        audio.removeDialog(3);
        Audio595831.access$5300(audio);
        Audio595831.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio595831.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    private final Audio595831 audio;
    private final AudioItem item;
}
