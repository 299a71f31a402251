/*
 * Forwards shoutcast callbacks for one AudioItem to Audio319154. Info results go to access$3100
 * together with that item.
 */
package com.lanrenex.deen;

final class Audio319154$16 implements ShoutcastInfoFetcher.PlaylistListener {
    Audio319154$16(Audio319154 param, AudioItem audioitem)
    {
        outer = param;
        item = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        Audio319154.access$3100(outer, item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        // Only codes -1 and -3 store the message in lastErrorHtml. Any other code leaves the outer
        // object unchanged.
        default:
            return;

        case -1: 
        case -3: 
            outer.lastErrorHtml = s;
            return;
        }
    }

    private final Audio319154 outer;
    private final AudioItem item;
}
