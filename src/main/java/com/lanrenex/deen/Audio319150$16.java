package com.lanrenex.deen;

final class Audio319150$16
    implements StreamInfoTask.Listener
{
    final Audio319150 outer;
    final AudioItem item;

    Audio319150$16(Audio319150 audio319150, AudioItem audioItem)
    {
        outer = audio319150;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(ShoutcastInfo shoutcastInfo)
    {
        outer.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void setBad7Html(String response)
    {
        // The stream's unreadable status page is kept in lastBad7Html, so it is not asked again.
        outer.lastBad7Html = response;
        onStreamInfo(ShoutcastInfo.empty());
    }
}
