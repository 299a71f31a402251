/*
 * Listener tied to one owner and one audio item; a finished download is passed with that item to
 * the owner's showTrackInfo.
 */
package com.lanrenex.deen;

final class Audio319152$16 implements Downloader.DownloadListener {
    final Audio319152 owner;
    final AudioItem item;

    Audio319152$16(Audio319152 paramAudio319152, AudioItem paramAudioItem) {
        owner = paramAudio319152;
        item = paramAudioItem;
    }

    @Override
    public final void onDownloaded(DownloadResult paramDownloadResult) {
        owner.showTrackInfo(item, paramDownloadResult);
    }

    @Override
    public final void onStatus(String paramString, int paramInt) {
        // Only status codes -3 and -1 store the message string in lastBadHtml; every other code is
        // ignored.
        switch (paramInt) {
            case -3:
            case -1:
                owner.lastBadHtml = paramString;
                break;
        }
    }
}
