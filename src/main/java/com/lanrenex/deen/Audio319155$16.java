/*
 * Forwards shoutcast callbacks for one AudioItem to Audio319155. Info results go to access$3100
 * paired with that item.
 */
package com.lanrenex.deen;

final class Audio319155$16 implements ShoutcastInfoFetcher.PlaylistListener {
    Audio319155$16(Audio319155 param, AudioItem audioitem)
    {
        outer = param;
        item = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        Audio319155.access$3100(outer, item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        // Error codes -1 and -3 keep the message in lastBadHtml; any other code changes nothing.
        default:
            return;

        case -1: 
        case -3: 
            outer.lastBadHtml = s;
            return;
        }
    }

    private final Audio319155 outer;
    private final AudioItem item;
}
