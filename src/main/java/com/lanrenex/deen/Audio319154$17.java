/*
 * Handles a metadata result for one AudioItem. It closes dialog 3, fills the outer Audio319154's
 * trackInfo fields from the item and the metadata, then opens dialog 2.
 */
package com.lanrenex.deen;

final class Audio319154$17 implements TrackMetadataListener {
    Audio319154$17(Audio319154 param, AudioItem audioitem)
    {
        outer = param;
        item = audioitem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackmetadata)
    {
        outer.removeDialog(3);
        Audio319154.access$5100(outer);
        // Title and description always come from the item, never from the metadata.
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked so that values
        // from an earlier track are not shown.
        if (trackmetadata != null)
        {
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoYear = trackmetadata.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio319154.access$4900(outer);
        outer.showingTrackInfo = true;
        Audio319154.access$5300(outer);
        outer.showDialog(2);
    }

    private final Audio319154 outer;
    private final AudioItem item;
}
