/*
 * Slides a content view sideways with translationX to reveal the widest other child as a button,
 * keeping two public flags that outside code reads. The touch interceptor drives it: dragBy during
 * a swipe, settle at its end, isOnDeleteButton to test a tap, and resetViewState to close it or
 * report a delete. The content must be set through resetViewState before any of these move
 * anything, since each returns early while it is null.
 */
package ru.zendavex.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A list row that is swiped to the left to uncover a delete button.
 * <p>
 * The row's content is the container given to resetViewState; it lies on top and slides. Every
 * other child of this view is the delete button behind it, at the right edge. The swipe itself
 * is followed by FlingTouchInterceptView, which also reports a tap on the uncovered button.
 */
public class FlingListItemView extends RelativeLayout {

    public interface OnDeleteButtonTouch {
        /**
         * @param row the position the listener was added with
         */
        void onDeleteButtonTouch(int row);
    }

    private static final int SETTLE_DURATION = 150;
    private static final int DEFAULT_BUTTON_WIDTH_DP = 80;

    /** the delete button is uncovered and waits for a tap */
    public boolean deleteModeIsActive = false;
    /** the content is slid aside */
    public boolean isFlinged = false;

    private View container;
    /**
     * row stays -1 until a listener is added; it is only handed back to the listener.
     */
    private int row = -1;
    private OnDeleteButtonTouch deleteListener;

    public FlingListItemView(Context context) {
        super(context);
    }

    public FlingListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlingListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addOnDeleteButtonTouchListener(int row, OnDeleteButtonTouch listener) {
        this.row = row;
        this.deleteListener = listener;
    }

    /**
     * Puts the content where the state says: slid aside when isFlinged, else in place.
     *
     * @param container     the row's content, which slides; null keeps the one given before
     * @param animated      move it smoothly rather than at once
     * @param close         first leave delete mode (isFlinged and deleteModeIsActive false)
     * @param deleteTouched then report a touch of the delete button to the listener
     */
    public void resetViewState(View container, boolean animated, boolean close, boolean deleteTouched) {
        if (container != null) {
            this.container = container;
        }
        // Closing clears both flags before placing, so the content goes back to 0 rather than to
        // the open position.
        if (close) {
            isFlinged = false;
            deleteModeIsActive = false;
        }
        placeContainer(animated);
        // The listener is called right after placement starts, and also when close is false.
        if (deleteTouched && deleteListener != null) {
            deleteListener.onDeleteButtonTouch(row);
        }
    }

    /**
     * Follows a swipe: dx is the finger's move since it went down (negative to the left).
     */
    void dragBy(float dx) {
        if (container == null) {
            return;
        }
        // Cancelling stops a settle animation that is still running, so it does not fight the
        // finger.
        container.animate().cancel();
        float start = isFlinged ? -getButtonWidth() : 0;
        // The position is relative to where the gesture began and clamped to [-buttonWidth, 0];
        // with an 80 px button, an open row dragged 30 px right sits at -50.
        container.setTranslationX(Math.max(-getButtonWidth(), Math.min(0, start + dx)));
    }

    /**
     * Ends a swipe: open when the content was slid past half the button, else closed.
     */
    void settle() {
        if (container == null) {
            return;
        }
        // Half the button width is the threshold: with 80 px, -41 opens and -40 closes.
        isFlinged = container.getTranslationX() < -getButtonWidth() / 2f;
        deleteModeIsActive = isFlinged;
        placeContainer(true);
    }

    /**
     * Whether a point on the screen is on the uncovered delete button.
     */
    boolean isOnDeleteButton(float rawX, float rawY) {
        if (!isFlinged) {
            return false;
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        // The button is taken as the rightmost buttonWidth pixels of this view's screen bounds,
        // wherever the child really lies.
        Rect button = new Rect(location[0] + getWidth() - getButtonWidth(), location[1],
                location[0] + getWidth(), location[1] + getHeight());
        return button.contains((int) rawX, (int) rawY);
    }

    boolean hasContainer() {
        return container != null;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // the button's width is known only now
        if (changed && container != null && isFlinged) {
            placeContainer(false);
        }
    }

    private void placeContainer(boolean animated) {
        if (container == null) {
            return;
        }
        float target = isFlinged ? -getButtonWidth() : 0;
        // Cancelling first keeps an earlier animation from finishing at an old target after the
        // new position is set.
        container.animate().cancel();
        if (animated) {
            container.animate().translationX(target).setDuration(SETTLE_DURATION).start();
        } else {
            container.setTranslationX(target);
        }
    }

    /**
     * The widest child other than the content; a default width while nothing is laid out.
     */
    private int getButtonWidth() {
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != container && child.getVisibility() != GONE) {
                width = Math.max(width, child.getWidth());
            }
        }
        // Before layout every width is 0, so 80 dp is used instead, e.g. 240 px at density 3.
        if (width == 0) {
            width = (int) (DEFAULT_BUTTON_WIDTH_DP * getResources().getDisplayMetrics().density);
        }
        return width;
    }
}
