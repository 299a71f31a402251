/*
 * Glide module that asks for ARGB_8888 decoding on every load and adds no components of its own.
 */
package com.lanrenex.deen;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // decode bitmaps as ARGB_8888
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps only the components it already has.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
