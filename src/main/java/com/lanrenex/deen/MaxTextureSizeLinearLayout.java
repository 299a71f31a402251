/*
 * LinearLayout that turns drawing on only so it can record the canvas's maximum bitmap width and
 * height in TextureLimits, then turns drawing off again.
 */
package com.lanrenex.deen;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layouts skip onDraw by default; clearing the flag makes the first draw reach onDraw.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    // reads the maximum bitmap size from the first hardware-accelerated draw, then stops drawing
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The maximum-bitmap getters need API 14 or later, and only a hardware-accelerated canvas
        // is read; otherwise TextureLimits keeps its previous values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }
        // This runs even when nothing was read, so a software-rendered layout never tries again.
        setWillNotDraw(true);
    }
}
