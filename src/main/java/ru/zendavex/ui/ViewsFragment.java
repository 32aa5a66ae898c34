/*
 * Shows who viewed the user as three tabs (today, week, month), each a ListView inside its own
 * SwipeRefreshLayout and backed by a ViewsAdapter. Each ViewsAdapter wraps a ViewsNewAdapter and a
 * SeeManager of view type 1, 2 or 3. Each type's user list and current page are kept in
 * LPApplication.chatViewsMap and chatViewsPageMap, keyed by view type, so a recreated fragment
 * picks them up again. Switching tabs, pulling to refresh and restoring a non-empty list all call
 * resetData. resetData starts at most one background reload per adapter; when it finishes, the
 * fetched users are moved into the wrapped adapter and the refresh spinner is stopped.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.commonsware.cwac.endless.LPEndlessAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.dom2.app.R;
import ru.zendavex.adapter.ViewsNewAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.see.SeeManager;
import ru.zendavex.utill.LPAsyncTask;

public class ViewsFragment extends BaseFragment {
	private static final String TAG = "ViewsFragment";
	private TabHost tabs;
	
	public ViewsAdapter todayListAdapterEndless;
	public ViewsAdapter weekListAdapterEndless;
	public ViewsAdapter monthListAdapterEndless;
	
	/**
	 * Slots for tab indexes 0 to 2, filled by addTabSpec; setSwipeViewVisibility reads all three,
	 * so it may only run once every tab has been added.
	 */
	SwipeRefreshLayout[] swipeViewsArray = new SwipeRefreshLayout[3];
	
	/**
	 * Holds the last reload task for each adapter, so a new reload starts only after the previous
	 * one for that adapter has finished; finished tasks stay here until they are replaced.
	 */
	HashMap<ViewsAdapter, LPAsyncTask> reloadDataTaskList = new HashMap<ViewsAdapter, LPAsyncTask>();
	
	public ViewsFragment() {
		super.isRootFragment = true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		LPApplication.sendGoogleAnalyticsScreenView("Looks");

		root = inflater.inflate(R.layout.fragment_views, null);
		
		// Clears the new-views counter before recreateMenuIndicator, so the indicator is redrawn
		// with the count at zero.
		UserHomeActivity.newviews = 0;
		UserHomeActivity.currentInflatedRoot = root;
		UserHomeActivity.getInstance().recreateMenuIndicator();
				
		tabs = (TabHost) root.findViewById(android.R.id.tabhost);
		tabs.setup();
		
		// view types: 1 = today, 2 = week, 3 = month
		todayListAdapterEndless = addTabSpec(0, "views_today", R.id.views_today, R.id.views_today_container, R.string.str_views_today, 1);
		weekListAdapterEndless = addTabSpec(1, "views_week", R.id.views_week, R.id.views_week_container, R.string.str_views_week, 2);
		// Week and month start with appending turned off; resetData later sets it from
		// manager.isNext() for each tab.
		weekListAdapterEndless.setKeepOnAppending(false);
		monthListAdapterEndless = addTabSpec(2, "views_month", R.id.views_month, R.id.views_month_container, R.string.str_views_month, 3);
		monthListAdapterEndless.setKeepOnAppending(false);

		// Restores the tab index written by onSaveInstanceState, and falls back to the first tab.
		if (savedInstanceState != null && savedInstanceState.containsKey("selected_tab_index")) {
			tabs.setCurrentTab(savedInstanceState.getInt("selected_tab_index", 0));
		} else {
			tabs.setCurrentTab(0);
		}
		
		LPApplication.getInstance().setUpTabsStyle(tabs);

		int padding = getResources().getDimensionPixelSize(R.dimen.tiny_margin);
		
		// Gives every tab indicator a small side padding and 10-unit text; the title view may be
		// missing, hence the null check.
		for (int i = 0; i < tabs.getTabWidget().getChildCount(); ++i) {
			tabs.getTabWidget().getChildAt(i).setPadding(padding, 0, padding, 0);
			TextView tabText = (TextView) tabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			if (tabText != null) {
				tabText.setTextSize(10);
			}
		}
		
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// Every tab change reapplies the style, shows only that tab's swipe layout and
				// reloads the tab from page 0.
				LPApplication.getInstance().setUpTabsStyle(tabs);
				setSwipeViewVisibility();
				if ("views_today".equals(tabId)) {
					resetData(todayListAdapterEndless);
				} else if ("views_week".equals(tabId)) {
					resetData(weekListAdapterEndless);
				} else if ("views_month".equals(tabId)) {
					resetData(monthListAdapterEndless);
				}
			}
		});
		setSwipeViewVisibility();
		
		return root;
	}

	/**
	 * tab is the ListView id, used as both the tab content and the list; container is the id of
	 * its SwipeRefreshLayout; i is its slot in swipeViewsArray; viewType selects the SeeManager
	 * type and the key into the shared maps.
	 */
	private ViewsAdapter addTabSpec(int i, String name, int tab, int container, int stringId, int viewType) {
        TabHost.TabSpec spec = tabs.newTabSpec(name);
		spec.setContent(tab);
		spec.setIndicator(getActivity().getString(stringId));
		tabs.addTab(spec);

		SeeManager manager = new SeeManager(viewType);
		// On first use a type gets an empty shared list and page 0; otherwise the manager resumes
		// at the saved page, and a missing page entry is only logged, leaving the manager's own
		// default.
		ArrayList<OtherUser> viewsList = LPApplication.chatViewsMap.get(viewType);
		if (viewsList == null) {
			viewsList = new ArrayList<OtherUser>();
			LPApplication.chatViewsMap.put(viewType, viewsList);
			LPApplication.chatViewsPageMap.put(viewType, 0);
		} else {
			Integer savedCurPage = LPApplication.chatViewsPageMap.get(viewType); 
			if (savedCurPage != null) {
				manager.curPage = savedCurPage;
			} else {
				Log.e(TAG,"Views fragment: no saved page number for type " + viewType);
			}
		}
		
		ViewsNewAdapter adapter = new ViewsNewAdapter(getActivity(), viewsList, this);
		final ListView insertList = (ListView) root.findViewById(tab);
		ViewsAdapter views = new ViewsAdapter(getActivity(), adapter, manager, insertList);

		insertList.setAdapter(views);
		// A restored list that already has items is reloaded at once; an empty one gets no reset
		// here.
		if (views.getAdapter().getCount() > 0) {
			resetData(views);
		}
		SwipeRefreshLayout swipeView = (SwipeRefreshLayout) root.findViewById(container);
		swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Log.e(TAG, "about to pull to refresh");
				// Reads the adapter back from the ListView; the cast relies on the ViewsAdapter
				// set above.
				ViewsAdapter tabListAdapter = (ViewsAdapter) insertList.getAdapter();
				resetData(tabListAdapter);
			}
		});
		swipeViewsArray[i] = swipeView;
		return views;
	}
	
	private void setSwipeViewVisibility() {
		for (int i=0; i < swipeViewsArray.length; i++) {
			swipeViewsArray[i].setVisibility((i == tabs.getCurrentTab() ? View.VISIBLE : View.GONE));
		}
	}
	
	/**
	 * curPage is set to 0 even when a reload is still running; in that case no new task starts and
	 * the call only rewinds the page.
	 */
	public void resetData(final ViewsAdapter viewsAdapterEnless) {
		Log.e("TEST", "about to update (reset) data " + viewsAdapterEnless);
		viewsAdapterEnless.getManager().curPage = 0;
		
		if (reloadDataTaskList.get(viewsAdapterEnless) == null || reloadDataTaskList.get(viewsAdapterEnless).getStatus() == AsyncTask.Status.FINISHED) {
			LPAsyncTask<Object, Void, Boolean> reloadDataTask = new LPAsyncTask<Object, Void, Boolean>(UserHomeActivity.getInstance()) {
	
				@Override
				protected void onPreExecute() {
	
					// No dialog and no cancel; the parent SwipeRefreshLayout's spinner shows
					// progress instead, and the cast assumes the ListView's direct parent is that
					// layout.
					showDialog = false;
					this.setCancelable(false);
	
					super.onPreExecute();
					
					if (!((SwipeRefreshLayout) viewsAdapterEnless.getView().getParent()).isRefreshing()) {
						((SwipeRefreshLayout) viewsAdapterEnless.getView().getParent()).setRefreshing(true);	
					}
				}
	
				@Override
				protected Boolean doInBackground(Object... params) {
	
					// Fetches off the main thread; the result says whether the manager reports a
					// further page.
					return viewsAdapterEnless.cacheInBackground();
				}
	
				@Override
				protected void onPostExecute(Boolean b) {
	
					super.onPostExecute(b);
	
					// Order matters: the append flag comes from the fetch, appendCachedData moves
					// the batch into the list, cleanUpAppendTask clears fromTop, and onDataReady
					// runs last.
					viewsAdapterEnless.setKeepOnAppending(b);
					viewsAdapterEnless.appendCachedData();
					viewsAdapterEnless.cleanUpAppendTask();
					viewsAdapterEnless.onDataReady();
				}
			};
	
			reloadDataTask.executeInThreadPool();
			
			reloadDataTaskList.put(viewsAdapterEnless, reloadDataTask);
		}
	}
	
	/**
	 * Endless wrapper for one tab: it holds the tab's SeeManager, the last fetched batch in data,
	 * and the ListView whose parent spinner it stops.
	 */
	public class ViewsAdapter extends LPEndlessAdapter {

		private SeeManager manager;
		private List<OtherUser> data = new ArrayList<OtherUser>();
		private ListView view;
		/**
		 * Records whether the running fetch started at page 0, so appendCachedData replaces the
		 * items instead of appending.
		 */
		private AtomicBoolean is1stPage = new AtomicBoolean(true);

		public SeeManager getManager() {
			return manager;
		}

		public ListView getView() {
			return view;
		}

		public ViewsAdapter(Context context, ListAdapter wrapped,
				SeeManager manager, ListView view) {
			super(context, wrapped, R.layout.list_loading);
			this.manager = manager;
			this.view = view;
		}

		@Override
		public ViewsNewAdapter getWrappedAdapter() {
			return (ViewsNewAdapter) super.getWrappedAdapter();
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			View pendingView = super.getPendingView(parent);
			if (pendingView != null) {
				View progressBar = pendingView.findViewById(R.id.loading_round);
				
				// Either way the round indicator is not shown: for an ordinary bottom append only
				// the bar is hidden, otherwise the whole pending row is hidden.
				if (!fromPull.get() && !getFromTop()) {
					progressBar.setVisibility(View.GONE);
				} else {
					pendingView.setVisibility(View.GONE);
				}
			}
			return pendingView;
		}

		@Override
		public void prepareAppendTask() {
			// fromTop is true between prepareAppendTask and cleanUpAppendTask, so a pending view
			// built in that window is hidden entirely.
			setFromTop(true);
		}
		
		@Override
		protected void cleanUpAppendTask() {
			setFromTop(false); 
		}

		@Override
		public boolean cacheInBackground() {
			// Captured before loadUsers, while curPage still shows which page this fetch starts
			// from.
			is1stPage.set(manager.curPage == 0);

			IManagerUsersCallback callback = new IManagerUsersCallback() {
				@Override
				public int onFinish(List users) {
					if (users != null) {
						// A non-null result replaces data by reference; null leaves the previous,
						// already cleared, batch.
						data = users;
					}
					Log.e(TAG, "loadViews: " + (users != null ? users.size() : 0) + " persons");
					return data.size();
				}

				@Override
				public void onException(LPResponse response) {
					Log.e(TAG, "loadViews error: " + response.strErr);
				}
			};
			manager.loadUsers(callback);
			// Saves the page the manager is on after the load, under its type, so a recreated
			// fragment resumes there.
			LPApplication.chatViewsPageMap.put(manager.type, manager.curPage);
			return manager.isNext();
		}

		@Override
		public void appendCachedData() {
			// An empty first result only stops the spinner; is1stCall stays true, so the next
			// non-empty result still clears the list.
			if(is1stCall.get() && data.size() == 0){
				if (fromPull.get()) fromPull.set(false);
				((SwipeRefreshLayout) view.getParent()).setRefreshing(false);
				return;
			} 
						
			// For example, switching tab calls resetData, which sets curPage to 0; is1stPage
			// becomes true and the old rows are replaced rather than extended.
			if (is1stCall.get() || is1stPage.get() || fromPull.get()) {
				getWrappedAdapter().getItems().clear();
			}
			is1stCall.set(false);
			if (data.size() > 0) {
				getWrappedAdapter().addData(data);
				// Cleared after adding, so a later call that brings no new batch adds nothing
				// twice.
				data.clear();
			}

			// The spinner is stopped on every path that gets this far.
			if (fromPull.get()) fromPull.set(false);
			((SwipeRefreshLayout) view.getParent()).setRefreshing(false);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (tabs != null) {
			state.putInt("selected_tab_index", tabs.getCurrentTab());
		}
	}

	@Override
	public String getActionBarTitle() {
		// Returns null while the fragment is not attached.
		if(getActivity() != null){
			return getString(R.string.str_views);
		}
		return null;
	}

	@Override
	public void cleanUp() {
		
	}
}
