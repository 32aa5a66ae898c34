/*
 * Shows three tabbed lists of users, each a ListView inside its own SwipeRefreshLayout, wrapped in
 * a SympathyAdapter that pages through a SeeManager of type 5, 4 or 6. resetData loads a page:
 * cacheInBackground fetches users off the UI thread, and appendCachedData merges them into the
 * wrapped SympathyNewAdapter and stops the spinner. Each tab's user list and page number are kept
 * in LPApplication's static maps, so a recreated fragment starts from the cached list. After
 * loading, changing tabs or rotating, showSympathyBlock chooses between the list, an empty-state
 * overlay and a grid of nine avatar stubs that opens the payment flow.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.commonsware.cwac.endless.LPEndlessAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.message.BasicNameValuePair;

import ru.dom2.app.R;
import ru.zendavex.adapter.SympathyNewAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.see.SeeManager;
import ru.zendavex.utill.LPAsyncTask;

public class SympathyFragment extends BaseFragment {
	private static final String TAG = "SympathyFragment";

	private TabHost tabs;
	/**
	 * Created in onCreateView by addTabSpec; tab index 0 is adapterLikedMe, 1 is adapterILiked and
	 * 2 is adapterMatches, and setUpSympathyBlock relies on that order.
	 */
	public SympathyAdapter adapterILiked, adapterLikedMe, adapterMatches;

	private View sympathyAbsentScreen;
	private View sympathyTabs;
	private View sympathyBlockScreen;
	private Context mContext;

	/**
	 * Indexed by tab position; addTabSpec fills one slot per tab, and setSwipeViewVisibility reads
	 * all three, so it must run only after every tab is added.
	 */
	SwipeRefreshLayout[] swipeViewsArray = new SwipeRefreshLayout[3];
	/**
	 * Holds at most one loading task per adapter, so resetData can tell whether a load for that
	 * tab is still running.
	 */
	HashMap<SympathyAdapter, LPAsyncTask> reloadDataTaskList = new HashMap<SympathyAdapter, LPAsyncTask>();

	/**
	 * Endless-list wrapper for one tab: it keeps the tab's SeeManager, its ListView (whose parent
	 * must be a SwipeRefreshLayout, since appendCachedData casts it), and the users from the last
	 * fetch until they are merged.
	 */
	public class SympathyAdapter extends LPEndlessAdapter {
		private SeeManager manager;
		private ListView view;
		/**
		 * Filled by the load callback and emptied once its users are copied into the wrapped
		 * adapter.
		 */
		private List<OtherUser> data = new ArrayList<OtherUser>();
		/**
		 * Records whether the current fetch asked for page 0, so appendCachedData knows to replace
		 * the list rather than extend it.
		 */
		private AtomicBoolean is1stPage = new AtomicBoolean(true);

		public SympathyAdapter(Context context, ListAdapter wrapped, SeeManager manager, ListView view) {
			super(context, wrapped, R.layout.list_loading);
			this.manager = manager;
			this.view = view;
		}

		public SeeManager getManager() {
			return manager;
		}

		public ListView getView() {
			return view;
		}

		@Override
		public SympathyNewAdapter getWrappedAdapter() {
			return (SympathyNewAdapter) super.getWrappedAdapter();
		}

		/**
		 * When the load came neither from a pull nor from the top, only the round loader inside
		 * the pending row is hidden; otherwise the whole row is hidden, because the
		 * SwipeRefreshLayout spinner already shows progress.
		 */
		@Override
		protected View getPendingView(ViewGroup parent) {
			View v = super.getPendingView(parent);
			if (v != null) {
				if (!fromPull.get() && !getFromTop()){
					v.findViewById(R.id.loading_round).setVisibility(View.GONE);
				} else {
					v.setVisibility(View.GONE);
				}
			}

			return (v);
		}

		@Override
		public void prepareAppendTask() {
			setFromTop(true);
		}

		@Override
		protected void cleanUpAppendTask() { // чистим флаг
			setFromTop(false);
		}

		/**
		 * Runs on a background thread from resetData's task; the page flag is captured before
		 * loadUsers so it describes the page being requested.
		 */
		@Override
		public boolean cacheInBackground() {
			is1stPage.set(manager.curPage == 0);
			manager.loadUsers(new IManagerUsersCallback() {
				@Override
				public int onFinish(List users) {
					if (users != null) {
						// A null list leaves the previous data in place, so the returned count
						// then still reflects the old list.
						SympathyAdapter.this.data = users;
					}
					Log.e(TAG, "loadSympathy: " + (users != null ? users.size() : 0) + " persons");
					return SympathyAdapter.this.data.size();
				}

				@Override
				public void onException(LPResponse res) {
					Log.e(TAG, "loadSympathy error: " + res.strErr);
				}
			});

			// Saves the manager's page under its type, which addTabSpec restores when the fragment
			// is created again.
			LPApplication.chatSympathyPageMap.put(manager.type, manager.curPage);
			return manager.isNext();
		}

		/**
		 * Runs on the UI thread after cacheInBackground. An empty result on the first call only
		 * resets the pull flag and stops the spinner, which leaves any items restored from the
		 * cache on screen. Otherwise the shown items are replaced for a first call, page 0 or a
		 * pull, and extended for later pages.
		 */
		@Override
		public void appendCachedData() {
			if (is1stCall.get() && data.size() == 0) {
				if (fromPull.get()) {
					fromPull.set(false);
				}
				((SwipeRefreshLayout) SympathyAdapter.this.view.getParent()).setRefreshing(false);
			} else {
				if (is1stCall.get() || is1stPage.get() || fromPull.get()) {
					getWrappedAdapter().getItems().clear();
				}
				is1stCall.set(false);
				if (data.size() > 0) {
					getWrappedAdapter().addData(data);
					data.clear();
				}
				fromPull.set(false);
				((SwipeRefreshLayout) SympathyAdapter.this.view.getParent()).setRefreshing(false);

				// The block screen is refreshed 200 ms later instead of at once; by then the
				// adapter's item list reflects the merge.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						setUpSympathyBlock();
					}
				}, 200);
			}
		}
	}

	public SympathyFragment() {
		isRootFragment = true;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		LPApplication.sendGoogleAnalyticsScreenView("Likes");

		// The root is also published through UserHomeActivity.currentInflatedRoot.
		root = inflater.inflate(R.layout.fragment_sympathy, null);
		mContext = getActivity();

		UserHomeActivity.currentInflatedRoot = root;

		UserHomeActivity.newsymp = 0;

		UserHomeActivity.getInstance().recreateMenuIndicator();

		tabs = (TabHost) root.findViewById(android.R.id.tabhost);
		tabs.setup();

		// The last argument is the SeeManager type that keys the shared caches; the first is the
		// tab and swipe-array index.
		adapterLikedMe = addTabSpec(0, "i_liked", R.id.i_liked, R.id.i_liked_container, R.string.str_messages_i, 5);
		adapterILiked = addTabSpec(1, "i_like", R.id.i_like, R.id.i_like_container, R.string.str_messages_me, 4);
		adapterILiked.setKeepOnAppending(false);
		adapterMatches = addTabSpec(2, "both_like", R.id.both_like, R.id.both_like_container, R.string.str_messages_both, 6);
		adapterMatches.setKeepOnAppending(false);

		// Restores the tab written by onSaveInstanceState and falls back to the first tab.
		if (savedInstanceState != null && savedInstanceState.containsKey("selected_tab_index")) {
			tabs.setCurrentTab(savedInstanceState.getInt("selected_tab_index", 0));
		} else {
			tabs.setCurrentTab(0);
		}

		LPApplication.getInstance().setUpTabsStyle(tabs);

		int padding = getResources().getDimensionPixelSize(R.dimen.tiny_margin);
		for (int i = 0; i < tabs.getTabWidget().getChildCount(); i++) {
			tabs.getTabWidget().getChildAt(i).setPadding(padding, 0, padding, 0);
			TextView tv = (TextView) tabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			if (tv != null) {
				tv.setTextSize(10);
			}
		}
		
		// Every tab switch restyles the tabs, shows only the selected tab's swipe view, redraws
		// the block and reloads the selected list from page 0.
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String s) {
				LPApplication.getInstance().setUpTabsStyle(tabs);
				setSwipeViewVisibility();
				setUpSympathyBlock();
				if ("i_liked".equals(s)) {
					resetData(adapterLikedMe);
				} else if ("i_like".equals(s)) {
					LPApplication.sendFireBaseEvent("sympathy_show_ilike", null);
					resetData(adapterILiked);
				} else {
					LPApplication.sendFireBaseEvent("sympathy_show_mutual", null);
					resetData(adapterMatches);
				}
			}
		});

		setSwipeViewVisibility();

		sympathyAbsentScreen = root.findViewById(R.id.sympathy_overlay_sympathy_absent);
		// Only one of the two block containers is used; it is chosen by the current orientation
		// and chosen again in onConfigurationChanged.
		sympathyBlockScreen = root.findViewById(LPApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? R.id.sympathy_block_container_land : R.id.sympathy_block_container);
		sympathyTabs = root.findViewById(android.R.id.tabhost);

		View.OnClickListener playGame = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isAllowItemClick()) {
					UserHomeActivity.addFragment(new DatingsFragment(), "ru.zendavex.ui.DatingsFragment", false);
					setAllowItemClick(false);
				}
			}
		};
		// Guarded by the allow-click flag so that repeated taps start a single purchase request;
		// the tapped view is disabled first.
		premiumListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isAllowItemClick()) {
					v.setEnabled(false);
					ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
					postParams.add(new BasicNameValuePair("origin", "likeslist"));
					postParams.add(new BasicNameValuePair("event", "purchase"));
					LPApplication.getInstance().getAccountService().makePaymentServiceRequest(v, "elite", postParams);
					LPApplication.sendFireBaseEvent("sympathy_show_likeme_premium", null);

					setAllowItemClick(false);
				}
			}
		};
		root.findViewById(R.id.play_game_btn).setOnClickListener(playGame);
		// Both orientation variants of the block get the same listener, so the button works
		// whichever container is showing.
		root.findViewById(R.id.sympathy_block_container).findViewWithTag("play_game_btn_2").setOnClickListener(playGame);
		root.findViewById(R.id.sympathy_block_container_land).findViewWithTag("play_game_btn_2").setOnClickListener(playGame);

		// Deferred to a later main-thread message, after onCreateView returns. The list cached
		// under key 0 may be null, which showSympathyBlock treats as an empty list.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				showSympathyBlock(LPApplication.chatSympathyMap.get(0));
			}
		});

		return root;
	}

	private View.OnClickListener premiumListener;

	/**
	 * Does nothing until onCreateView has set up the tabs; otherwise it redraws the block from the
	 * items now shown in the selected tab.
	 */
	private void setUpSympathyBlock() {
		if (tabs == null) {
			return;
		}
		List<OtherUser> tabListData = null;
		switch(tabs.getCurrentTab()) {
			case 0:
				tabListData = adapterLikedMe.getWrappedAdapter().getItems();
				break;
			case 1:
				tabListData = adapterILiked.getWrappedAdapter().getItems();
				break;
			case 2:
				tabListData = adapterMatches.getWrappedAdapter().getItems();
				break;
		}
		Log.v("TEST", "tabs.getCurrentTab():" + tabs.getCurrentTab() + " tabListData:" + tabListData.size());
		showSympathyBlock(tabListData);
	}

	/**
	 * Builds one tab and its list. The user list for the type is shared through
	 * LPApplication.chatSympathyMap, so the wrapped adapter shows cached users at once. A new list
	 * is registered along with page 0, while an existing one restores the saved page into the
	 * manager.
	 */
	private SympathyAdapter addTabSpec(int index, String tag, int contentViewId, int refreshViewId, int labelId, int type) {
		TabHost.TabSpec tabSpec = tabs.newTabSpec(tag);
		tabSpec.setContent(contentViewId);
		tabSpec.setIndicator(getActivity().getString(labelId));
		tabs.addTab(tabSpec);

		SeeManager manager = new SeeManager(type);
		ArrayList<OtherUser> data = LPApplication.chatSympathyMap.get(type);
		if (data == null) {
			data = new ArrayList<OtherUser>();
			LPApplication.chatSympathyMap.put(type, data);
			LPApplication.chatSympathyPageMap.put(type, 0);
		} else {
			Integer current_page = LPApplication.chatSympathyPageMap.get(type);
			if (current_page != null) {
				manager.curPage = current_page;
			} else {
				Log.e(TAG, "Sympathy fragment: no saved page number for type " + type);
			}
		}

		SympathyNewAdapter wrappedAdapter = new SympathyNewAdapter(getActivity(), data, this);
		ListView cont = (ListView) root.findViewById(contentViewId);
		SympathyAdapter adapter = new SympathyAdapter(getActivity(), wrappedAdapter, manager, cont);
		cont.setAdapter(adapter);

		// A list restored from the cache is refreshed from page 0 right away, so stale users are
		// replaced.
		if (adapter.getAdapter().getCount() > 0) {
			resetData(adapter);
		}

		SwipeRefreshLayout pullToRefresView = (SwipeRefreshLayout) root.findViewById(refreshViewId);
		pullToRefresView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Log.e(TAG, "about to pull to refresh");
				// The flag is set before resetData so that appendCachedData clears the old items
				// and getPendingView hides the loading row.
				SympathyAdapter adapter = ((SympathyAdapter)cont.getAdapter());
				adapter.fromPull.set(true);
				resetData(adapter);
			}
		});

		swipeViewsArray[index] = pullToRefresView;
		return adapter;
	}

	private void setSwipeViewVisibility() {
		for (int i = 0; i < swipeViewsArray.length; i++) {
			swipeViewsArray[i].setVisibility(i == tabs.getCurrentTab() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The count for the selected tab comes from the user's counters, raised to the list size when
	 * the list holds more. For example, 4 counted likes and 12 loaded users give 12. The tab is
	 * filled if either source is non-zero.
	 */
	private synchronized void showSympathyBlock(List<OtherUser> tabListData) {
		boolean filled = false;

		// ===========================================================================================================
		//  получаем общее количество лайков
		// ===========================================================================================================
		User user = LPApplication.getInstance().getAccountService().getUser();
		int sympsCount = 0;
		switch(tabs.getCurrentTab()) {
			case 0: // меня лайкнули
				sympsCount = user.likedMeCount;
				if (sympsCount > 0) {
					filled = true;
				}
				sympathyBlockScreen.findViewWithTag("people_want_meet").setVisibility(View.VISIBLE);

				// Only the first tab shows the caption and reports pay source 2 to the server;
				// INVISIBLE on the second tab keeps the caption's space in the layout.
				LPApplication.getInstance().getAccountService().sendServerNotify("paysource", "2");
				break;
			case 1: // я лайкнул
				sympsCount = user.iLikeCount;
				if (sympsCount > 0) {
					filled = true;
				}
				sympathyBlockScreen.findViewWithTag("people_want_meet").setVisibility(View.INVISIBLE);
				break;
			case 2: // взаимно
				sympsCount = user.matchesLikesCount;
				if (sympsCount > 0) {
					filled = true;
				}
				break;
		}

		// ===========================================================================================================
		//  если в списке уже лежат данные, берем за них размер
		// ===========================================================================================================
		if (tabListData != null && tabListData.size() > 0) {
			filled = true;
			if (tabListData.size() > sympsCount) {
				sympsCount = tabListData.size();
			}
		}

		// For a user who is not a star and whose likes are blocked, an empty tab shows the
		// empty-state overlay. When the tab is filled the else branch runs, and the block is shown
		// only on tab 0, while tabs 1 and 2 show the list itself. For all other users the block
		// stays hidden.
		if(!user.isStar && user.likesIsBlocked && !filled){
			sympathyAbsentScreen.setVisibility(filled ? View.GONE : View.VISIBLE);
			sympathyBlockScreen.setVisibility(filled ? View.VISIBLE : View.GONE);
		} else {
			sympathyAbsentScreen.setVisibility(filled ? View.GONE : View.VISIBLE);
			sympathyBlockScreen.setVisibility(!user.isStar && user.likesIsBlocked && (!filled || tabs.getCurrentTab() != 1 && tabs.getCurrentTab() != 2) ? View.VISIBLE : View.GONE);
		}

		// ===========================================================================================================
		//  если лайки блокированы
		// ===========================================================================================================
		if (!user.isStar && user.likesIsBlocked) {
			// Fills the nine stub cells from the first nine users and falls back to the stub image
			// for cells with no user. Every cell opens the payment flow.
			for (int i = 0; i < 9; i++) {
				String tag = "sympathy_block_stub_" + i;
				ImageView avatar = ((ImageView)((ViewGroup)sympathyBlockScreen.findViewWithTag(tag)).getChildAt(0));
				OtherUser otherUser = null;
				if (tabListData != null && tabListData.size() > i) otherUser = tabListData.get(i);
				if (otherUser != null) {
					ImageLoaderHelper.getInstance().setCircleMozaicAvatar(
							otherUser,
							avatar,
							true,
							LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.sympathy_block_avatar_size),
							LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.sympathy_block_avatar_size),
							null,
							true,
							300,
							otherUser.sexId == 1 ? R.drawable.stub_default_user_male : R.drawable.stub_default_user_female,
							3,
							null,
							null
					);
				} else {
					avatar.setImageResource(R.drawable.img_sympathy_user_stub);
				}
				avatar.setOnClickListener(premiumListener);

				// последняя ячейка показывает счётчик оставшихся
				if (i == 8 && sympsCount > 9) {
					avatar.setVisibility(View.GONE);
					View moreView = sympathyBlockScreen.findViewWithTag("sympathy_block_more_users_container");
					moreView.setOnClickListener(premiumListener);
					moreView.setVisibility(View.VISIBLE);
					((TextView)moreView.findViewWithTag("sympathy_block_more_users")).setText("+" + (sympsCount - 9));
					break;
				}
			}
		}

		((ViewGroup.MarginLayoutParams)sympathyBlockScreen.getLayoutParams()).topMargin = tabs.getTabWidget().getHeight();
		((ViewGroup.MarginLayoutParams)sympathyAbsentScreen.getLayoutParams()).topMargin = tabs.getTabWidget().getHeight();

		// hide the block container that belongs to the other orientation
		root.findViewById(LPApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? R.id.sympathy_block_container : R.id.sympathy_block_container_land).setVisibility(View.GONE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Chosen again from LPApplication.currentOrientation, then redrawn into the container that
		// is now active.
		sympathyBlockScreen = root.findViewById(LPApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? R.id.sympathy_block_container_land : R.id.sympathy_block_container);
		setUpSympathyBlock();
	}

	/**
	 * The manager is always reset to page 0. A new task starts only when this adapter has no task
	 * yet or its last one has finished, so repeated tab switches or pulls during a load do not
	 * queue a second fetch.
	 */
	public void resetData(SympathyAdapter adapter) {
		Log.e("TEST", "GeoChatList about to update (reset) data " + adapter);
		adapter.getManager().curPage = 0;
		if (reloadDataTaskList.get(adapter) == null || reloadDataTaskList.get(adapter).getStatus() == AsyncTask.Status.FINISHED) {
			LPAsyncTask<Object, Void, Boolean> fetchChatTask = new LPAsyncTask<Object, Void, Boolean>(UserHomeActivity.getInstance()) {
				@Override
				protected void onPreExecute() {
					showDialog = false;
					setCancelable(false);
					super.onPreExecute();
					// Turns on the spinner for loads that were not started by a pull gesture, such
					// as tab switches and cache refreshes.
					if (!((SwipeRefreshLayout)adapter.getView().getParent()).isRefreshing()) ((SwipeRefreshLayout) adapter.getView().getParent()).setRefreshing(true);
				}

				@Override
				protected Boolean doInBackground(Object... params) {
					return adapter.cacheInBackground();
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);

					// Endless appending continues only while the manager reports another page. The
					// calls that follow follow the endless adapter's own order: merge the data,
					// clear the top-load flag, then notify that the data is ready.
					adapter.setKeepOnAppending(result);

					adapter.appendCachedData();
					adapter.cleanUpAppendTask();
					adapter.onDataReady();
				}
			};
			fetchChatTask.executeInThreadPool();

			reloadDataTaskList.put(adapter, fetchChatTask);
		}
	}

	public View getRoot() {
		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (tabs != null) {
			outState.putInt("selected_tab_index", tabs.getCurrentTab());
		}
	}

	@Override
	public String getActionBarTitle() {
		// Returns null when the fragment is detached, because getString needs an attached
		// activity.
		return getActivity() != null ? getString(R.string.str_messages_sym): null;
	}

	@Override
	public void cleanUp() {
	}
}
