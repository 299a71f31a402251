package com.lanrenex.deen;

final class Audio319150$17
    implements TrackInfoTask.TaskListener
{
    final Audio319150 this$0;
    final AudioItem item;

    Audio319150$17(Audio319150 audio319150, AudioItem audioitem)
    {
        this$0 = audio319150;
        item = audioitem;
    }

    @Override
    public final void onTaskCompleted(TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = item.title;
        // Null metadata gives empty artist, album and year. populateTrackInfoViews runs only after
        // every field is set.
        if(trackmetadata != null) {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.populateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoDialog();
        this$0.showDialog(2);
    }

    @Override
    public final void onFailed()
    {
        onTaskCompleted(null);
    }

    @Override
    public final void onCanceled()
    {
    }

}
