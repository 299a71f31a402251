/*
 * Callback that resets the owner's track info fields for one item and then shows dialog 2. When no
 * track info arrives, artist, album and year fall back to empty strings.
 */
package com.lanrenex.deen;

/**
 * Fills the track info fields from the retrieved track information, if any,
 * and shows the track info dialog.
 */
final class Audio319151$17 implements InfoCallback {
    final Audio319151 owner;
    final AudioItem item;

    Audio319151$17(Audio319151 paramAudio319151, AudioItem paramAudioItem) {
        owner = paramAudio319151;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with only the item's title and description filled.
        if (paramTrackInfo != null) {
            owner.trackInfoArtist = paramTrackInfo.artist;
            owner.trackInfoAlbum = paramTrackInfo.album;
            owner.trackInfoYear = paramTrackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is blank on both branches, whatever the track info holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        // prepareTrackInfoDialog runs only after the fields are set and applied, unlike the
        // Runnable variant, which calls it before assigning them.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
