/*
 * Supplies shared lifecycle behaviour for fragments hosted in UserHomeActivity. On every resume it
 * clears the activity's loading flag (unless hideLoadingOnResume is false), asks the activity to
 * rebuild its options menu and reopens item clicks. Item clicks are throttled through
 * allowItemClick: setAllowItemClick(false) closes it and a delayed handler post reopens it. A
 * one-shot customFragmentAnimationId lets a caller choose the next transition, and the status bar
 * state is captured on pause. Subclasses must implement cleanUp and may override the empty hooks
 * for back presses, post-resume, UI refresh and the action bar title.
 */
package ru.zendavex.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import ru.zendavex.app.LPApplication;

public abstract class BaseFragment extends Fragment {
    public static final String TAG = "BaseFragment";

    protected View root;
    protected ViewTreeObserver.OnPreDrawListener preDrawListener;
    private boolean allowItemClick = true;
    /**
     * -1 means the default transition, a positive value is an animation resource id, and 0 means
     * no visible animation. onCreateAnimation resets it to -1 after use, so each setting applies
     * to one transition only.
     */
    public int customFragmentAnimationId = -1;
    public BaseFragment parentFragment;
    public String previousFragmentTAG;
    public boolean isRootFragment = false;
    // flag to check if status bar was hidden or not in activity
    private boolean hiddenStatusBar;
    // flag to check if layout uses full screen mode
    private boolean fullScreenMode;

    protected boolean hideLoadingOnResume = true;
    /**
     * Set it in child classes, if update is needed on next fragment resume
     */
    protected boolean needUpdateAfterResume = false;
    /**
     * Number of upcoming frames the pre-draw listener cancels; each skipped frame decrements it
     * until it reaches zero.
     */
    protected int onDrawSkipFrameCountdown = 0;

    protected View actionBarView;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        // Resets the throttle so that a freshly created view never starts with clicks blocked by
        // an earlier view of this fragment.
        setAllowItemClick(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
       adjustForStatusBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With hideLoadingOnResume left true, every resume turns off the activity's loading
        // indicator.
        if (hideLoadingOnResume) {
            UserHomeActivity.getInstance().setFragmentIsLoading(false);
        }
        UserHomeActivity.getInstance().supportInvalidateOptionsMenu();
        setAllowItemClick(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records whether the status bar was hidden when the fragment was left; hideStatusBar
        // reads this together with fullScreenMode.
        hiddenStatusBar = LPApplication.getInstance().isStatusBarHidden();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter,
                                       int nextAnim) {
        if (customFragmentAnimationId > 0) {
            Animation animation;
            animation = AnimationUtils.loadAnimation(getActivity(), customFragmentAnimationId);
            customFragmentAnimationId = -1;
            return animation;
        } else if (customFragmentAnimationId == 0) {
            // special exception: this is to avoid the animation
            Animation animation = new AlphaAnimation(0.0f, 0.0f);
            animation.setDuration(0);
            customFragmentAnimationId = -1;
            return animation;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onDestroyView() {
        restoreStatusBar();
        super.onDestroyView();
    }

    private void hideStatusBar() {
        try {
            if (fullScreenMode && hiddenStatusBar) {
                LPApplication.getInstance().switchStatusBarVisibility(getActivity(), true);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    public boolean isAllowItemClick() {
        // A detached fragment reports clicks as blocked, so handlers that check this do nothing
        // without an activity.
        if (getActivity() == null) {
            return false;
        }
        return this.allowItemClick;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public void onPostResume() {

    }

    public void onBackEvent() {

    }

    /**
     * Override in child class to clean up
     */
    public abstract void cleanUp();

    /**
     * Hides the soft keyboard
     */
    public void onInitEvent() {
        UserHomeActivity userHomeActivity = UserHomeActivity.getInstance();
        if (userHomeActivity != null) {
            LPApplication.hideSoftKeyboard(userHomeActivity, 0);
        }
    }

    public void updateUI() {

    }

    public String getActionBarTitle() {
        // override in fragment, if you need change title
        return null;
    }

    protected void addPreDrawListener() {
        if (preDrawListener == null) {
            // This method only builds the listener; it does not register it with any view's
            // ViewTreeObserver.
            preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Returning false cancels the current frame. For example, setting the
                    // countdown to 2 skips two frames and lets the third one draw.
                    if (onDrawSkipFrameCountdown > 0) {
                        onDrawSkipFrameCountdown--;
                        return false;
                    }

                    return true;
                }
            };
        }
    }

    // when item clicks are blocked, they are allowed again after a delay
    public void setAllowItemClick(boolean allowItemClick) {
        this.allowItemClick = allowItemClick;
        if (!allowItemClick) {
            // A no-argument Handler binds to the calling thread's looper, so this must run on a
            // thread that has one. After 1500 ms the no-argument overload reopens clicks. Calling
            // with false again before then posts a second timer.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    setAllowItemClick();
                }
            }, 1500);
        }
    }

    public View getRootView() {
        return root;
    }

    /**
     * The delayed runnable uses this overload, which sets the flag without posting another timer.
     */
    public void setAllowItemClick() {

        this.allowItemClick = true;
    }

    public void setFullScreenMode(boolean fullScreenMode) {
        this.fullScreenMode = fullScreenMode;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }


    private void adjustForStatusBar() {
    }

    private void restoreStatusBar() {
    }

}
