/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.lanrenex.deen;

import android.widget.Toast;

final class Audio319150$19
    implements Runnable
{
    final Audio319150 outer;

    Audio319150$19(Audio319150 audio319150)
    {
        outer = audio319150;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
