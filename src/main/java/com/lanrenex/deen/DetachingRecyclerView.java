/*
 * A RecyclerView that drops its adapter when it leaves the window, so a detached list no longer
 * holds on to it.
 */
package com.lanrenex.deen;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // release the adapter once the view leaves the window
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This runs after the base detach logic; passing true also removes and recycles the
        // current item views, so the view needs a new adapter if it is shown again.
        swapAdapter(null, true);
    }

}
