/*
 * One static method registers an anonymous global-layout listener on the decor view; nothing
 * removes it, so it lives as long as that view tree. The listener keeps the last reported state
 * and the smallest hidden strip seen so far, and calls back only when the visibility or the height
 * changes.
 */
package ru.zendavex.utill;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard opens or closes. Android has no such event, so after every layout
 * of the activity's window the visible part of the window is compared with the whole: a hidden
 * strip at the bottom taller than a sixth of the window (beyond what the system bars always
 * hide) is taken for the keyboard.
 */
public class SoftKeyboardUtil {

	public interface OnSoftKeyBoardHideListener {
		/**
		 * @param visible whether the keyboard is shown
		 * @param height  its height in pixels, 0 when hidden
		 */
		void onSoftKeyBoardVisibilityChanged(boolean visible, int height);
	}

	private SoftKeyboardUtil() {
		// static only
	}

	/**
	 * The listener hears of every change of the keyboard's visibility or height while the
	 * activity's window exists.
	 */
	public static void observeSoftKeyBoard(Activity activity, final OnSoftKeyBoardHideListener listener) {
		final View decorView = activity.getWindow().getDecorView();
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			// Starts as hidden, so layouts without a keyboard report nothing at first.
			private boolean lastVisible = false;
			private int lastHeight = 0;
			// what the system bars hide at the bottom without a keyboard
			private int barsHeight = Integer.MAX_VALUE;

			@Override
			public void onGlobalLayout() {
				Rect visibleFrame = new Rect();
				decorView.getWindowVisibleDisplayFrame(visibleFrame);
				int windowHeight = decorView.getRootView().getHeight();
				int hiddenHeight = Math.max(0, windowHeight - visibleFrame.bottom);
				// The smallest strip ever seen counts as the bars, so a window that first lays out
				// with the keyboard open counts it as bars until a smaller strip appears. For
				// example, a 1920 px window with its visible bottom at 1776 gives bars of 144; the
				// bottom moving to 1000 hides 920, a keyboard of 776.
				barsHeight = Math.min(barsHeight, hiddenHeight);

				int keyboardHeight = hiddenHeight - barsHeight;
				// 1920 / 6 = 320, so 776 counts as shown; a smaller strip is reported as hidden
				// with height 0.
				boolean visible = keyboardHeight > windowHeight / 6;
				int height = visible ? keyboardHeight : 0;

				// Layout passes that change nothing are filtered out, so the listener is not
				// called on every layout.
				if (visible != lastVisible || height != lastHeight) {
					lastVisible = visible;
					lastHeight = height;
					listener.onSoftKeyBoardVisibilityChanged(visible, height);
				}
			}
		});
	}
}
