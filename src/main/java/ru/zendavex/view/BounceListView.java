/*
 * Extends ExpandableListView in two ways: it forces overscroll on and replaces the framework's
 * maximum vertical overscroll with a fixed distance converted from dp, so a pull past either end
 * moves the list by up to that distance before it springs back; and it offers a helper that
 * collapses every group but one.
 */
package ru.zendavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * Expandable list that can be pulled a little past its ends and springs back, and that keeps
 * only one group open at a time when asked.
 */
public class BounceListView extends ExpandableListView {
    private static final int MAX_OVERSCROLL_DP = 60;

    private int maxOverScrollY;

    public BounceListView(Context context) {
        super(context);
        init();
    }

    public BounceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BounceListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // 60 dp becomes pixels once, here: on a density-2 screen the list may go 120 px past its
        // ends.
        maxOverScrollY = (int) (MAX_OVERSCROLL_DP * getResources().getDisplayMetrics().density);
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollYIgnored, boolean isTouchEvent) {
        // The maximum passed in by the framework is ignored and maxOverScrollY used instead; the
        // horizontal limit is passed through unchanged.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    /**
     * Collapses every group except the given one.
     */
    public void collapseGroups(int exceptGroup) {
        if (getExpandableListAdapter() == null) {
            return;
        }
        int count = getExpandableListAdapter().getGroupCount();
        // An exceptGroup outside the range, such as -1, simply collapses every expanded group.
        for (int i = 0; i < count; i++) {
            if (i != exceptGroup && isGroupExpanded(i)) {
                collapseGroup(i);
            }
        }
    }
}
