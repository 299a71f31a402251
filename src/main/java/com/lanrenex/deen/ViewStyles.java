package com.lanrenex.deen;

/**
 * The attributes the custom views read, in the order of the indices they read them at.
 */
final class ViewStyles {
    static final class StyleableAttrs {
        static final int[] SlidingPanel = { R.attr.duration };
        static final int[] TintableImageView = { R.attr.tint };
    }
}
