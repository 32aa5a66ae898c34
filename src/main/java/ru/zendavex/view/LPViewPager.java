/*
 * Lets zoomable ImageViewTouch pages pan before the pager turns, by answering ViewPager's
 * canScroll question from the image itself, and absorbs IllegalArgumentException from the pager's
 * touch handling, logging it and reporting the event as not handled.
 */
package ru.zendavex.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * ViewPager of zoomable photos: a zoomed photo is panned first, the pages turn only when the
 * photo can't move further that way.
 */
public class LPViewPager extends ViewPager {
    private static final String TAG = "LPViewPager";

    public LPViewPager(Context context) {
        super(context);
    }

    public LPViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ImageViewTouch) {
            // ViewPager asks whether a child can scroll by dx before it takes a drag; while the
            // zoomed image can still move that way, the pager leaves the drag to it.
            return ((ImageViewTouch) v).canScroll(dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    /**
     * A pinch on a photo can leave ViewPager with a pointer index that no longer exists; such an
     * event is dropped.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "onInterceptTouchEvent", e);
            // Returning false means the pager does not take this event.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "onTouchEvent", e);
            return false;
        }
    }
}
