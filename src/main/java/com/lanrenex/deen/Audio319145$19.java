/*
 * Removes dialog 3 from the Audio319145 activity and shows a toast saying track info could not be
 * fetched.
 */
package com.lanrenex.deen;

import android.widget.Toast;

final class Audio319145$19 implements Runnable {

    Audio319145$19(final Audio319145 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio319145 this$0;
}
