/*
 * Clears its adapter each time it is detached from the window; the three constructors only forward
 * to RecyclerView's matching constructors.
 */
package com.syvivel.lagujihanaudy;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Passing true to swapAdapter also removes and recycles the child views it currently shows.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // release the adapter once the view is detached
        swapAdapter(null, true);
    }

}
