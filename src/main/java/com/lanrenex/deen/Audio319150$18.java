/*
 * Shows track info for an item with no metadata. It closes dialog 3, fills title and description
 * from the item, empties the other fields and shows dialog 2.
 */
package com.lanrenex.deen;

final class Audio319150$18
    implements Runnable
{
    final Audio319150 outer;
    final AudioItem item;

    Audio319150$18(Audio319150 audio319150, AudioItem audioItem)
    {
        outer = audio319150;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // The dialog is refreshed before the fields below are set.
        outer.refreshTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.populateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
