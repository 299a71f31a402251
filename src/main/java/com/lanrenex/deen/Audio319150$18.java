package com.lanrenex.deen;

final class Audio319150$18
    implements Runnable
{
    final Audio319150 this$0;
    final AudioItem item;

    Audio319150$18(Audio319150 audio319150, AudioItem audioitem)
    {
        this$0 = audio319150;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Only title and description come from the item; the rest is empty. refreshTrackInfoDialog
        // runs before the fields are set.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.refreshTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.populateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
