/*
 * Stream info listener bound to one AudioItem of an Audio319146 activity: a loaded track goes to
 * showTrackInfo with that item, and error codes -1 and -3 store the message in streamMessage while
 * any other code is ignored.
 */
package com.lanrenex.deen;

final class Audio319146$16 implements StreamInfoTask.PlaylistListener {

    final Audio319146 this$0;
    final AudioItem val$item;

    Audio319146$16(final Audio319146 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onTrackLoaded(ShoutcastInfo result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String errMsg, int errCode) {
        switch (errCode) {
            case -3:
            case -1: {
                this.this$0.streamMessage = errMsg;
                break;
            }
            default:
                break;
        }
    }
}
