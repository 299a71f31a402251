/*
 * A Runnable that shows dialog 2 using only the item's title and description, with artist, album,
 * year and Shoutcast fields set to empty strings. It removes dialog 3, then resets the state and
 * prepares the dialog before filling the fields.
 */
package com.lanrenex.deen;

final class TrackInfoFallback implements Runnable {
	
	final Audio319147 owner;
	final AudioItem item;

	TrackInfoFallback(Audio319147 mainActivity, AudioItem track) {
		owner  = mainActivity;
		item = track;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
    	owner.resetTrackInfoState();
    	owner.prepareTrackInfoDialog();
	   	owner.trackInfoTitle = item.title;
	   	owner.trackInfoArtist = "";
	   	owner.trackInfoAlbum = "";
	   	owner.trackInfoYear = "";
	   	owner.trackInfoShoutcast = "";
	   	owner.trackInfoDescription = item.description;
	   	// The views are refreshed after every field is set, so none shows a value from an earlier
	   	// track.
	   	owner.refreshTrackInfoViews();
	   	owner.showingTrackInfo = true;
	   	owner.showDialog(2);
	}
	
}
