package com.rennelor;

/**
 * Holds one activity and item; fetch results for that item are passed to the activity.
 */
final class Audio596299$16
    implements HtmlFetchTask.FetchListener
{

    @Override
    public final void onFetched(ShoutcastInfo shoutcastinfo)
    {
        Audio596299.access$3300(activity, item, shoutcastinfo);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Keep the message only for codes -3 and -1
        if (i == -3 || i == -1)
        {
            activity.fetchErrorMessage = s;
        }
    }

    final AudioItem item;
    final Audio596299 activity;

    Audio596299$16(Audio596299 audio596299, AudioItem audioitem)
    {
        activity = audio596299;
        item = audioitem;
    }
}
