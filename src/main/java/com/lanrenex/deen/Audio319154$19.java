/*
 * Closes dialog 3 and shows R.string.unable_to_get_track_info as a toast; the duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.lanrenex.deen;

import android.widget.Toast;

final class Audio319154$19 implements Runnable {
    Audio319154$19(Audio319154 param)
    {
        outer = param;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio319154 outer;
}
