package com.rennelor;

final class Audio595831$17
    implements TrackDetailsListener
{

    Audio595831$17(Audio595831 owner, AudioItem audioItem)
    {
        audio = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        // Dialog 3 is removed first, whether or not details arrived.
        audio.removeDialog(3);
        Audio595831.access$5300(audio);
        audio.trackInfoTitle = item.title;
        if (details != null)
        {
            audio.trackInfoArtist = details.artist;
            audio.trackInfoAlbum = details.album;
            audio.trackInfoYear = details.year;
        } else
        {
            // Without details, these fields are reset to empty strings so no value from a previous
            // lookup remains.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, even when details are present.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio595831.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio595831.access$5500(audio);
        audio.showDialog(2);
    }

    private final Audio595831 audio;
    private final AudioItem item;
}
