/*
 * A scanner listener that passes the Shoutcast info loaded for its item to the owner's
 * showTrackInfo.
 */
package com.lanrenex.deen;

final class TrackInfoLoadListener implements ShoutcastScanner.PlaylistListener {
	
	final Audio319147 owner;
	final AudioItem item;

	TrackInfoLoadListener(Audio319147 mainActivity, AudioItem track) {
		owner = mainActivity;
		item = track;
	}
	
	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
    public final void onScanStatus(String html, int status) {
    	// Only statuses -3 and -1 store the scanned HTML in the owner's lastBadHtml. Any other
    	// status leaves the last stored HTML in place.
    	switch (status) {
    	case -3:
    	case -1:
    		owner.lastBadHtml = html;
    		break;
    	default:
    		break;
    	}
    }
	
}
