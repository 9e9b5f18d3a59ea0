package com.rennelor;

import android.widget.Toast;

final class Audio596299$19
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio596299 activity;

    Audio596299$19(Audio596299 audio596299)
    {
        activity = audio596299;
    }
}
