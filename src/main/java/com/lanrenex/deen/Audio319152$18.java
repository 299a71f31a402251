/*
 * Runnable that shows dialog 2 for one item with only its title and description filled. Artist,
 * album, year and shoutcast are set to empty strings.
 */
package com.lanrenex.deen;

/**
 * Shows the track info dialog populated with name and description only.
 */
final class Audio319152$18 implements Runnable {
    final Audio319152 owner;
    final AudioItem item;

    Audio319152$18(Audio319152 paramAudio319152, AudioItem paramAudioItem) {
        owner = paramAudio319152;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Here prepareTrackInfoDialog runs before any field is assigned, unlike the callback
        // variant, which calls it after applyTrackInfo.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
