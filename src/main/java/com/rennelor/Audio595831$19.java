package com.rennelor;

import android.widget.Toast;

final class Audio595831$19
    implements Runnable
{

    Audio595831$19(Audio595831 owner)
    {
        audio = owner;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // A duration of 1 is the value of Toast.LENGTH_LONG. Dialog 3 is removed before the
        // message appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio595831 audio;
}
