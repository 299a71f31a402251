/*
 * Listener for a track-info lookup. On completion it closes dialog 3, fills the outer activity's
 * track-info fields from the item and the returned metadata, and shows dialog 2.
 */
package com.lanrenex.deen;

final class Audio319150$17
    implements TrackInfoTask.TaskListener
{
    final Audio319150 outer;
    final AudioItem item;

    Audio319150$17(Audio319150 audio319150, AudioItem audioItem)
    {
        outer = audio319150;
        item = audioItem;
    }

    @Override
    public final void onTaskCompleted(TrackMetadata trackMetadata)
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // Null metadata, as onFailed passes, leaves artist, album and year empty, while title and
        // description still come from the item.
        if(trackMetadata != null) {
            outer.trackInfoArtist = trackMetadata.artist;
            outer.trackInfoAlbum = trackMetadata.album;
            outer.trackInfoYear = trackMetadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.populateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoDialog();
        outer.showDialog(2);
    }

    @Override
    public final void onFailed()
    {
        onTaskCompleted(null);
    }

    /**
     * A cancelled lookup does nothing, so dialog 3 is not removed here.
     */
    @Override
    public final void onCanceled()
    {
    }

}
