/*
 * Listener tied to one owner and one audio item; a finished download is passed with that item to
 * the owner's showTrackInfo.
 */
package com.lanrenex.deen;

final class Audio319151$16 implements Downloader.DownloadListener {
    final Audio319151 owner;
    final AudioItem item;

    Audio319151$16(Audio319151 paramAudio319151, AudioItem paramAudioItem) {
        owner = paramAudio319151;
        item = paramAudioItem;
    }

    @Override
    public final void onDownloaded(DownloadResult paramDownloadResult) {
        owner.showTrackInfo(item, paramDownloadResult);
    }

    @Override
    public final void onStatus(String paramString, int paramInt) {
        // Only status codes -3 and -1 store the message string on the owner; every other code is
        // ignored.
        switch (paramInt) {
            case -3:
            case -1:
                owner.lastErrorHtml = paramString;
                break;
        }
    }
}
