/*
 * Zoomable image view that toggles a group of overlay views on single tap: one tap fades the
 * visible overlays out and hides them, the next restores them all. setViews must run first, since
 * it stores the overlays and builds the shared fade animation; until then hide and restore return
 * early. After each toggle the app is asked to switch status bar visibility to match the
 * full-screen flag.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.Arrays;

import ru.zendavex.app.LPApplication;

public class LPImageViewTouch extends ImageViewTouch {
	public static final String TAG = "LPImageViewTouch";
	
	private static final int FADE_ANIMATION_DURATION = 250;
	private ArrayList<View> views;
    private AlphaAnimation fadeOutAnimation;
    
	public LPImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LPImageViewTouch(Context context) {
		super(context);
	}
	
	public LPImageViewTouch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private boolean isFullScreenMode = false;

	@Override
	public void setMinScale(float value) {
		super.setMinScale(value);
	}

	@Override
	public void setMaxScale(float value) {
		super.setMaxScale(value);
	}

	public void setViews(View... overlays)
	{
		views = new ArrayList<>(Arrays.asList(overlays));
		isFullScreenMode = false;
		
	    fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
	    fadeOutAnimation.setDuration(FADE_ANIMATION_DURATION);
	    // When the shared animation ends, every overlay in the list is made transparent and GONE,
	    // including ones that were not animating.
	    fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
                try {
                    if (views == null) return;
                    for (View view:views) {
                        if (view != null) {
                            view.setAlpha(0);
                            view.setVisibility(GONE);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }

			}
		});
	}
	
	public ArrayList<View> getViews()
	{
		return views;
	}
	
	private void hide()
	{
        if (views == null) return;
		isFullScreenMode = true;

		for (View view:views)
		{
			if (view!=null && view.getVisibility()==VISIBLE)
			{
				// Disabled at once so an overlay cannot take clicks while it fades.
				view.setEnabled(false);
			    view.startAnimation(fadeOutAnimation);
			}
		}
	}
	
	private void restore()
	{
        if (views == null) return;
        isFullScreenMode = false;

		for (View view:views)
		{
			if (view!=null)
			{
				view.setEnabled(true);
				view.clearAnimation();
				// Alpha and visibility are reset explicitly because the fade's end callback left
				// them at 0 and GONE.
				view.setAlpha(1);
			    view.setVisibility(VISIBLE);	
			}
		}
	}
	
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        try {
            if (isFullScreenMode)
                restore();
            else
                hide();

            LPApplication.getInstance().switchStatusBarVisibility(UserHomeActivity.getInstance(), isFullScreenMode);
        } catch (Exception e2) {
            Log.e(TAG, "", e2);
        }
        // The tap is always reported as handled, even when the toggle throws.
        return true;
    }
}
