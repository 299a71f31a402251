/*
 * A Runnable for the owning activity that removes dialog 3 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.lanrenex.deen;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	
	final Audio319147 owner;

	TrackInfoErrorToast(Audio319147 mainActivity) {
		owner = mainActivity;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(
			owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
