/*
 * Opens dialog 2 for one AudioItem using only its title and description, after closing dialog 3
 * and clearing artist, album, year and shoutcast.
 */
package com.lanrenex.deen;

final class Audio319154$18 implements Runnable {
    Audio319154$18(Audio319154 param, AudioItem audioitem)
    {
        outer = param;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio319154.access$5100(outer);
        // Here access$5300 runs before the fields are filled and before showingTrackInfo is set.
        Audio319154.access$5300(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio319154.access$4900(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    private final Audio319154 outer;
    private final AudioItem item;
}
