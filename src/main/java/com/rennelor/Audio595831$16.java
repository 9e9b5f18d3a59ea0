package com.rennelor;

final class Audio595831$16
    implements HtmlFetchTask.FetchListener
{

    Audio595831$16(Audio595831 owner, AudioItem audioItem)
    {
        audio = owner;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        Audio595831.access$3300(audio, item, shoutcastinfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // The page text is kept only for codes -3 and -1. Any other code leaves lastBadHtml
        // unchanged.
        if (code == -3 || code == -1)
        {
            audio.lastBadHtml = html;
        }
    }

    private final Audio595831 audio;
    private final AudioItem item;
}
