package com.lanrenex.deen;

/**
 * The largest bitmap the display's hardware canvas takes, as MaxTextureSizeLinearLayout reads it;
 * 0 until read.
 */
final class TextureLimits {
    static int maxWidth;
    static int maxHeight;
}
