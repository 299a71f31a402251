package com.lanrenex.deen;

final class Audio319150$16
    implements StreamInfoTask.PlaylistListener
{
    final Audio319150 this$0;
    final AudioItem item;

    Audio319150$16(Audio319150 audio319150, AudioItem audioitem)
    {
        this$0 = audio319150;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastinfo)
    {
        this$0.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String response, int code)
    {
        // Only codes -3 and -1 keep the response in lastBad7Html; any other code is ignored.
        switch(code)
        {
            case -3:
            case -1:
                this$0.lastBad7Html = response;
                break;
        }
    }
}
