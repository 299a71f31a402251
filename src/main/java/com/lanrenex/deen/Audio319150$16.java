package com.lanrenex.deen;

final class Audio319150$16
    implements StreamInfoTask.Listener
{
    final Audio319150 this$0;
    final AudioItem item;

    Audio319150$16(Audio319150 audio319150, AudioItem audioitem)
    {
        this$0 = audio319150;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(ShoutcastInfo shoutcastinfo)
    {
        this$0.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void setBad7Html(String response)
    {
        // The stream's unreadable status page is kept in lastBad7Html, so it is not asked again.
        this$0.lastBad7Html = response;
        onStreamInfo(ShoutcastInfo.empty());
    }
}
