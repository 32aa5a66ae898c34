/*
 * Builds an app popup from a layout resource and shows it, either sized to fill the screen or
 * placed at a set offset. Callers set it up with the setters and listener methods, then call show.
 * show runs init, which sizes the window, inflates the layout, attaches the registered view
 * listeners and fires the configuration callback, and then posts the showAtLocation call to a
 * handler. reInit lets the caller save state, dismiss without notifying the dismiss listener, and
 * rebuild through show.
 */
package ru.zendavex.utill;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.UserHomeActivity;

public class LPPopupWindow extends PopupWindow {

	/**
	 * Public bundle that stays with this instance across reInit, since reInit reuses the same
	 * object rather than creating a new popup.
	 */
	public Bundle stateKeeper = new Bundle();

	private onConfigurationChanged onConfigurationChangedListener;
	private onSaveState onSaveStateListener;

	public interface onConfigurationChanged {
		void onConfigurationChanged();
	}

	public interface onSaveState {
		void onSaveState();
	}

	public static final int POPUP_WINDOW_TYPE_FULL_SCREEN = 0;
	public static final int POPUP_WINDOW_TYPE_WINDOW = 1;

	private AppCompatActivity context;
	private int viewGroupId;
	private int layoutId;
	private int windowType;
	private OnDismissListener onDismissListener;

	/**
	 * Maps view id to listener. Registering the same id again replaces the earlier listener.
	 * Entries are applied only when init runs, so listeners added while the popup is open take
	 * effect on the next show or reInit.
	 */
	private HashMap<Integer, Object> listeners = new HashMap<Integer, Object>();

	private int posX;
	private int posY;

	private boolean reduceWindowSizeForTablets = true;

	private int animStyle = R.style.pop_animation;

	public void addOnConfigurationChangedListener(onConfigurationChanged onConfigurationChangedListener) {
		this.onConfigurationChangedListener = onConfigurationChangedListener;
	}

	public void addOnSaveStateListener(onSaveState onSaveStateListener) {
		this.onSaveStateListener = onSaveStateListener;
	}

	public void addViewListener(int id, Object listener) {
		listeners.put(id, listener);
	}

	public LPPopupWindow(AppCompatActivity context) {
		this.context = context;
	}

	public LPPopupWindow(AppCompatActivity context, int viewGroupId, int layoutId, int windowType, OnDismissListener onDismissListener) {
		super(context);
		this.context = context;
		this.viewGroupId = viewGroupId;
		this.layoutId = layoutId;
		this.windowType = windowType;
		this.onDismissListener = onDismissListener;
		setOnDismissListener(onDismissListener);
	}

	/**
	 * Looks the id up in the current content view and silently skips missing views and unsupported
	 * pairs: only click listeners, and text watchers on an EditText, are attached.
	 */
	private void setListener(int id, Object listener) {
		View view = getContentView().findViewById(id);

		if (view != null) {
			if (listener instanceof View.OnClickListener && view instanceof View) {
				view.setOnClickListener((View.OnClickListener) listener);
			} else if (listener instanceof TextWatcher && view instanceof EditText) {
				((EditText) view).addTextChangedListener((TextWatcher) listener);
			}
		}
	}

	private void init() {
		// Only full-screen popups get an explicit size here; window-type popups keep whatever
		// width and height they already have.
		if (windowType == POPUP_WINDOW_TYPE_FULL_SCREEN) {
			int width = LPApplication.displayMetrics.widthPixels;
			// For example, a 1080 by 1920 screen with a 60 pixel status bar gives 1080 by 1860,
			// before the tablet and soft-button reductions.
			int height = LPApplication.displayMetrics.heightPixels - LPApplication.getStatusBarHeight(context);

			// Tablets lose each offset dimension twice, one margin per side.
			if (LPApplication.isTablet && reduceWindowSizeForTablets) {
				width -= LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.popup_window_horizontal_offset) * 2;
				height -= LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.popup_window_vertical_offset) * 2;
			}

			// Applies from API 22 up.
			if (Build.VERSION.SDK_INT > 21) {
				setAttachedInDecor(true);
				height -= LPApplication.getSoftButtonsBarSizePort(context);
			}

			setWidth(width);
			setHeight(height);
		}

		// If viewGroupId is not found, container is null and inflate returns the new layout
		// itself. Otherwise the layout is added to the container, and the container becomes the
		// content view.
		LinearLayout container = (LinearLayout) context.findViewById(viewGroupId);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(layoutId, container);
		setContentView(layout);

		for (int id : listeners.keySet()) {
			setListener(id, listeners.get(id));
		}

		// Runs after the content and its listeners exist, so the callback can adjust the inflated
		// views.
		if (onConfigurationChangedListener != null) {
			onConfigurationChangedListener.onConfigurationChanged();
		}

		setFocusable(true);

		// Phones get a fully transparent background, color value 0; tablets keep the default.
		if (!LPApplication.isTablet) {
			setBackgroundDrawable(new ColorDrawable(0));
		}

		setAnimationStyle(animStyle);
	}

	public void show() {
		// Returning early keeps an open popup from being inflated and sized again.
		if (isShowing()) {
			return;
		}

		init();

		// The handler binds to the calling thread's looper, so show must run on such a thread.
		// Posting defers the actual showing until the current message finishes.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (context != null) {
						// Anchored to the home activity's tablet or drawer layout, otherwise to
						// the activity content. Window mode uses posX and posY, with top gravity
						// on tablets.
						if (windowType != POPUP_WINDOW_TYPE_FULL_SCREEN) {
							showAtLocation((View) ((context instanceof UserHomeActivity) ? context.findViewById(LPApplication.isTablet ? R.id.tablet_layout : R.id.drawer_layout) : context.findViewById(android.R.id.content)), LPApplication.isTablet ? Gravity.TOP : Gravity.NO_GRAVITY, posX, posY);
						} else {
							// Full-screen mode starts below the status bar and is centered on
							// tablets.
							showAtLocation((View) ((context instanceof UserHomeActivity) ? context.findViewById(LPApplication.isTablet ? R.id.tablet_layout : R.id.drawer_layout) : context.findViewById(android.R.id.content)), LPApplication.isTablet ? Gravity.CENTER : Gravity.NO_GRAVITY, 0, LPApplication.getStatusBarHeight(context));
						}
					}
				} catch (Exception e) {
					// Show failures are printed and sent to Flurry as a POPUP SHOW event with the
					// stack trace; a failure while logging is ignored.
					e.printStackTrace();

					try {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("error", String.valueOf(e.toString()));
						params.put("stack trace", LPApplication.getStackTraceAsString(e));

						FlurryAgent.logEvent("POPUP SHOW", params);
					} catch (Exception e2) { }
				}
			}
		});
	}

	public void reInit() {
		if (onSaveStateListener != null) {
			onSaveStateListener.onSaveState();
		}

		// Clearing the listener around dismiss keeps a rebuild from reaching the dismiss callback;
		// the listener is restored before showing again.
		setOnDismissListener(null);
		dismiss();
		setOnDismissListener(onDismissListener);

		// Since the popup is no longer showing, show runs init again and recomputes the size and
		// content.
		show();
	}

	/**
	 * The offsets are read only when a window-type popup is shown, so set them before show.
	 */
	public void setPosY(int posY) {
		this.posY = posY;
	}

	public void setPosX(int posX) {
		this.posX = posX;
	}

	/**
	 * Only affects full-screen popups on tablets.
	 */
	public void setReduceWindowSize(boolean reduceWindowSize) {
		reduceWindowSizeForTablets = reduceWindowSize;
	}

	public void setAnimStyle (int animStyle) {
		this.animStyle = animStyle;
	}
}
