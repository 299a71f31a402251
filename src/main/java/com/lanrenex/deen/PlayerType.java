package com.lanrenex.deen;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
