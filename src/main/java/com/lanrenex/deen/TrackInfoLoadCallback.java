/*
 * A metadata listener that removes dialog 3 and then fills the owner's track info fields. The
 * title and description come from the item, and the artist, album and year come from the loaded
 * metadata. It then refreshes the views and shows dialog 2.
 */
package com.lanrenex.deen;

final class TrackInfoLoadCallback implements TrackMetadataListener {
	
	final Audio319147 owner;
	final AudioItem item;
	
	TrackInfoLoadCallback(Audio319147 mainActivity, AudioItem track) {
		owner = mainActivity;
		item = track;
	}

	@Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
    	owner.removeDialog(3);
    	owner.resetTrackInfoState();
    	owner.trackInfoTitle = item.title;
    	// A null result still shows the dialog, with artist, album and year set to empty strings
    	// rather than left over from an earlier track.
    	if (metadata != null) {
    		owner.trackInfoArtist = metadata.artist;
    		owner.trackInfoAlbum = metadata.album;
    		owner.trackInfoYear = metadata.year;
   		} else {
   			owner.trackInfoArtist = "";
   			owner.trackInfoAlbum = "";
   			owner.trackInfoYear = "";
   		}
   		owner.trackInfoShoutcast = "";
   		owner.trackInfoDescription = item.description;
   		owner.refreshTrackInfoViews();
   		owner.showingTrackInfo = true;
   		owner.prepareTrackInfoDialog();
   		owner.showDialog(2);
    }

}
