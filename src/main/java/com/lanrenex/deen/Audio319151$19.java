package com.lanrenex.deen;

import android.widget.Toast;

/**
 * Removes the progress dialog and tells the user that no track info could be
 * retrieved.
 */
final class Audio319151$19 implements Runnable {
    final Audio319151 owner;

    Audio319151$19(Audio319151 paramAudio319151) {
        owner = paramAudio319151;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG, so the message stays up longer.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
