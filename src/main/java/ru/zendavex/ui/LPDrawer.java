/*
 * Navigation drawer layout that lets the Back key close an open start-side drawer, but leaves Back
 * unhandled when the hosting activity's fragment back stack is empty. The setters store the
 * activity, frame, list and navigation view handed in by the owner; setDrawer also records the
 * list's top padding at that moment.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ListView;

public class LPDrawer extends DrawerLayout {
	
	private static final String TAG = "LPDrawer";
	private FrameLayout frame;
	private ListView drawer;
	public NavigationView drawerNav;
	private FragmentActivity activity;
	private int top;

	public LPDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LPDrawer(Context context) {
		super(context);
	}
	
	public LPDrawer(Context context,AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode ==KeyEvent.KEYCODE_BACK)
		{
			// With an activity set and an empty back stack, Back is not consumed and the drawer
			// stays open; otherwise the drawer closes and the key is consumed.
			if (this.isDrawerOpen(Gravity.START|Gravity.LEFT)){
				if (activity!=null){
					if (activity.getSupportFragmentManager().getBackStackEntryCount()==0)
						return false;
				}
				this.closeDrawer(Gravity.START|Gravity.LEFT);
				return true;
			}
			else return false;
		} else {
			return super.onKeyUp(keyCode,event);
		}
	}

	public void setActivity(FragmentActivity act)
	{
		activity = act;
	}
	
	public void setFrame (FrameLayout frame)
	{
		this.frame = frame;
	}
		
	public void setDrawer (ListView drawer)
	{
		this.drawer = drawer;
		this.top = drawer.getPaddingTop();
	}
	
	public void setNavView(NavigationView nav) {
		this.drawerNav = nav;
	}
}
