package com.lanrenex.deen;

import android.media.MediaPlayer;

/**
 * The commands the player takes for the track it has prepared.
 */
public class PlaybackController {

    public enum PlayerCommand { SEEK_TO }

    private final MediaPlayer player;
    private final boolean seekable;

    /**
     * @param seekable false for a live stream, which has no position to move to
     */
    PlaybackController(MediaPlayer player, boolean seekable) {
        this.player = player;
        this.seekable = seekable;
    }

    public boolean supports(PlayerCommand command) {
        return command == PlayerCommand.SEEK_TO && seekable;
    }

    public void seekTo(int position) {
        if (supports(PlayerCommand.SEEK_TO)) {
            player.seekTo(position);
        }
    }
}
