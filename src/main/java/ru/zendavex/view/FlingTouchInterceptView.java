/*
 * Routes touches over registered rows to their FlingListItemView. On ACTION_DOWN it drops marked
 * rows, records the start point, and finds the row under the finger and any open row; if one is
 * open it takes the whole gesture, otherwise it takes it only once a move becomes a sideways
 * swipe. The per-gesture fields live from down to endGesture, which also recomputes the public
 * deleteModeIsActive flag. Row lookup walks the listeners map, so a row must be registered and
 * shown to count.
 */
package ru.zendavex.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Lies over the lists whose rows are FlingListItemViews and follows swipes on them: a sideways
 * swipe on a row slides it open or closed; while a row is open, a tap on its delete button
 * deletes, and any other touch only closes it.
 * <p>
 * Rows are registered with addTouchListener as the adapter makes them. Rows put in markToRemove
 * (under its lock) are dropped when the next touch begins.
 */
public class FlingTouchInterceptView extends FrameLayout {

    /** a row is open */
    public boolean deleteModeIsActive = false;

    /** rows to forget at the next touch; callers lock on it */
    public final Map<ViewGroup, ViewGroup> markToRemove = new HashMap<ViewGroup, ViewGroup>();

    /**
     * Maps each registered row to the FlingListItemView found in it; registering a row again
     * replaces its entry.
     */
    private final Map<ViewGroup, FlingListItemView> listeners = new HashMap<ViewGroup, FlingListItemView>();

    private final int touchSlop;
    private float downX;
    private float downY;
    private FlingListItemView touchedItem;
    private FlingListItemView openItem;
    private boolean dragging;
    private boolean closingGesture;

    public FlingTouchInterceptView(Context context) {
        this(context, null);
    }

    public FlingTouchInterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Registers a row; its FlingListItemView is the row itself or the first one inside it.
     */
    public void addTouchListener(ViewGroup row) {
        FlingListItemView item = findItem(row);
        // Rows with no FlingListItemView inside are not registered.
        if (item != null) {
            listeners.put(row, item);
        }
    }

    public void clearTouchListenerList() {
        listeners.clear();
        deleteModeIsActive = false;
    }

    public Map<ViewGroup, FlingListItemView> getListenersList() {
        return listeners;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Marked rows are dropped at the start of a gesture, before the map is searched
                // for this gesture.
                removeMarked();
                downX = ev.getRawX();
                downY = ev.getRawY();
                dragging = false;
                touchedItem = findItemAt(downX, downY);
                openItem = findOpenItem();
                deleteModeIsActive = openItem != null;
                // with a row open the whole gesture is ours: it deletes or closes
                closingGesture = openItem != null;
                // Returning true takes the gesture from the children, so a tap anywhere while a
                // row is open never reaches the list.
                return closingGesture;

            case MotionEvent.ACTION_MOVE:
                // With no row open the children keep the touch until a move passes the slop mostly
                // sideways; from then on interception takes over and later events come to
                // onTouchEvent.
                if (touchedItem != null && startsSwipe(ev)) {
                    dragging = true;
                    touchedItem.dragBy(ev.getRawX() - downX);
                    return true;
                }
                return false;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // also reached when nothing under the finger takes the touch
                return closingGesture || touchedItem != null;

            case MotionEvent.ACTION_MOVE:
                // with a row open, only that row can be swiped (back)
                if (!dragging && touchedItem != null && (!closingGesture || touchedItem == openItem) && startsSwipe(ev)) {
                    // The swipe can also start here, when no child took the down and the events
                    // came straight to this view.
                    dragging = true;
                }
                if (dragging) {
                    touchedItem.dragBy(ev.getRawX() - downX);
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // A swipe always ends with settle, which decides open or closed from how far
                    // the row moved.
                    touchedItem.settle();
                } else if (closingGesture) {
                    // A delete needs the down on the open row's button and the finger not moved
                    // past the slop; e.g. with slop 16, a 20 px slide only closes.
                    if (touchedItem == openItem && openItem.isOnDeleteButton(downX, downY)
                            && !movedFarFrom(ev)) {
                        // Deleting closes at once, without animation, and then calls the listener.
                        openItem.resetViewState(null, false, true, true);
                    } else {
                        // Any other touch while a row is open closes it with animation.
                        openItem.resetViewState(null, true, true, false);
                    }
                }
                endGesture();
                return true;

            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A cancelled swipe still settles, so the row is not left half open.
                    touchedItem.settle();
                }
                endGesture();
                return true;
        }
        return true;
    }

    private void endGesture() {
        dragging = false;
        closingGesture = false;
        touchedItem = null;
        openItem = null;
        // The flag is recomputed rather than cleared, since a settle may have left a row open.
        deleteModeIsActive = findOpenItem() != null;
    }

    private boolean startsSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getRawX() - downX);
        float dy = Math.abs(ev.getRawY() - downY);
        // The horizontal move must pass the slop and beat the vertical one, so a scroll of the
        // list is not taken for a swipe.
        return dx > touchSlop && dx > dy;
    }

    private boolean movedFarFrom(MotionEvent ev) {
        return Math.abs(ev.getRawX() - downX) > touchSlop || Math.abs(ev.getRawY() - downY) > touchSlop;
    }

    private void removeMarked() {
        // Locked because callers fill markToRemove under the same lock.
        synchronized (markToRemove) {
            for (ViewGroup row : markToRemove.keySet()) {
                listeners.remove(row);
            }
            markToRemove.clear();
        }
    }

    private FlingListItemView findItemAt(float rawX, float rawY) {
        Rect rect = new Rect();
        int[] location = new int[2];
        for (FlingListItemView item : listeners.values()) {
            // Rows not shown or without content can't be swiped, so they are skipped.
            if (!item.isShown() || !item.hasContainer()) {
                continue;
            }
            item.getLocationOnScreen(location);
            rect.set(location[0], location[1], location[0] + item.getWidth(), location[1] + item.getHeight());
            if (rect.contains((int) rawX, (int) rawY)) {
                return item;
            }
        }
        return null;
    }

    private FlingListItemView findOpenItem() {
        for (FlingListItemView item : listeners.values()) {
            // The first open, shown row found is taken; map order decides when several are open.
            if (item.isFlinged && item.isShown()) {
                return item;
            }
        }
        return null;
    }

    private static FlingListItemView findItem(View view) {
        if (view instanceof FlingListItemView) {
            return (FlingListItemView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                FlingListItemView item = findItem(group.getChildAt(i));
                if (item != null) {
                    return item;
                }
            }
        }
        return null;
    }
}
