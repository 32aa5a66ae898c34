/*
 * Shows the user's chat contacts in four tabs (all, online, new and favourites), each tied to a
 * ChatUsersListManager folder number 0 to 3 and to a list stored app-wide in
 * LPApplication.chatUsersListMap. onCreateView builds each tab through addTabSpec, which wraps a
 * ChatUsersListAdapter in an endless MessagesAdapter. resetData loads a page in the background
 * through cacheInBackground and applies it on the UI thread through appendCachedData. Tab
 * switches, pull-to-refresh, resuming and deleting a contact all reload the visible tab this way.
 * openChat pushes a CurrentChatFragment and clears unread counts, while refreshAll and
 * removeUserFromLists edit the four lists in place; the tab, mode and open chat user survive
 * recreation through the saved-instance bundle.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.app.NotificationManager;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Select;
import com.commonsware.cwac.endless.LPEndlessAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.dom2.app.R;
import ru.zendavex.adapter.ChatUsersListAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.chat.ChatUsersListManager;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.view.FlingTouchInterceptView;

public class MessagesFragment extends BaseFragment {

	private static final String TAG = "MessagesFragment";
	
	/**
	 * Set in onCreateView and used for the adapters and system services, so it is null until the
	 * view has been created.
	 */
	private Activity mContext;

	/**
	 * Each tab keeps three linked references: the wrapped list adapter, its item list taken from
	 * getItems, and the endless adapter that pages data into it. The groups below repeat this for
	 * the other folders.
	 */
	private ChatUsersListAdapter mAdapter;
	private ArrayList<OtherUser> mArray;
	private MessagesAdapter mEndlessAdapter;

	private ChatUsersListAdapter mAdapterOnline;
	private ArrayList<OtherUser> mArrayOnline;
	private MessagesAdapter mEndlessAdapterOnline;

	private ChatUsersListAdapter mAdapterNew;
	private ArrayList<OtherUser> mArrayNew;
	private MessagesAdapter mEndlessAdapterNew;

	private ChatUsersListAdapter mAdapterFav;
	private ArrayList<OtherUser> mArrayFav;
	private MessagesAdapter mEndlessAdapterFav;

	private TabHost tabs;
	/**
	 * Indexed by tab position and filled by addTabSpec; setSwipeViewVisibility needs all four
	 * slots set before it runs.
	 */
	SwipeRefreshLayout[] swipeViewsArray = new SwipeRefreshLayout[4];

	public static final int MODE_NORMAL = 0;
	public static final int MODE_OPEN_CHAT = 1;

	/**
	 * When MODE_OPEN_CHAT is set and otherUser is present, onCreateView opens that chat at once
	 * instead of only showing the list.
	 */
	public int mode = MODE_NORMAL;
	private OtherUser otherUser = null;

	FlingTouchInterceptView interceptTouchView;

	/**
	 * One load task per endless adapter; resetData starts a new task only when none exists or the
	 * last one has finished, so triggers that arrive during a load are dropped.
	 */
	HashMap<MessagesAdapter, LPAsyncTask> reloadDataTaskList = new HashMap<>();

	public MessagesFragment() {
		isRootFragment = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		root = inflater.inflate(R.layout.fragment_messages, null);
		mContext = getActivity();

		// The activity is given the new root before it rebuilds its menu indicator.
		UserHomeActivity.currentInflatedRoot = root;
		UserHomeActivity.getInstance().recreateMenuIndicator();

        LPApplication.sendGoogleAnalyticsScreenView("Private_messenger_list");

		interceptTouchView = (FlingTouchInterceptView)root.findViewById(R.id.touch_interceptor);
		/* ALL MESSAGES TAB */
		tabs = (TabHost) root.findViewById(android.R.id.tabhost);
		// A TabHost found by id must be set up before any tab is added.
		tabs.setup();
		// Arguments are tab position 0, tab tag, list view id, swipe container id, label and
		// folder 0; the tag is what the tab change listener compares against.
		mEndlessAdapter = addTabSpec(0, "all_messages", R.id.all_messages, R.id.all_messages_container,
				R.string.str_messages_all, 0,
				"ContactsAll");
		mAdapter = (ChatUsersListAdapter) mEndlessAdapter.getAdapter();
		mArray = mAdapter.getItems();

		/* ONLINE MESSAGES TAB */
		mEndlessAdapterOnline = addTabSpec(1, "online_now", R.id.online_now, R.id.online_now_container,
				R.string.str_messages_online, 1,
				"ContactsOnline");
		mAdapterOnline = (ChatUsersListAdapter) mEndlessAdapterOnline.getAdapter();
		mArrayOnline = mAdapterOnline.getItems();
		// The online, new and favourites tabs start without endless appending; each reload later
		// sets it from manager.isNext().
		mEndlessAdapterOnline.setKeepOnAppending(false);

		/* NEW MESSAGES TAB */
		mEndlessAdapterNew = addTabSpec(2, "new", R.id.new_messages, R.id.new_messages_container,
				R.string.str_messages_new, 2,
				"ContactsUnreaded");
		mAdapterNew = (ChatUsersListAdapter) mEndlessAdapterNew.getAdapter();
		mArrayNew = mAdapterNew.getItems();
		mEndlessAdapterNew.setKeepOnAppending(false);

		/* FAV MESSAGES TAB */
		mEndlessAdapterFav = addTabSpec(3, "fav", R.id.fav, R.id.fav_container,
				R.string.str_messages_selected, 3,
				"ContactsFavorites");
		mAdapterFav = (ChatUsersListAdapter) mEndlessAdapterFav.getAdapter();
		mArrayFav = mAdapterFav.getItems();
		mEndlessAdapterFav.setKeepOnAppending(false);


		// The open chat user is restored by database id; if no row is found otherUser stays null,
		// so the openChat call below is skipped even though mode is restored.
		if (savedInstanceState != null && savedInstanceState.containsKey("other_user_id")) {
			Long otherUserId = savedInstanceState.getLong("other_user_id", 0);
			OtherUser otherUser = Model.load(OtherUser.class, otherUserId);
			if (otherUser != null) {
				otherUser.initORMData();
				this.otherUser = otherUser;
			}
			this.mode = savedInstanceState.getInt("mode");

		}

		if (savedInstanceState != null && savedInstanceState.containsKey("selected_tab_index")) {
			tabs.setCurrentTab(savedInstanceState.getInt("selected_tab_index", 0));
		} else {
			// Without a saved index the all-messages tab is shown.
			tabs.setCurrentTab(0);
		}

		LPApplication.getInstance().setUpTabsStyle(tabs);

		int padding = getResources().getDimensionPixelSize(R.dimen.tiny_margin);
		// Every tab indicator gets small side padding and, when it has a title view, a 10sp label.
		for (int i = 0; i < tabs.getTabWidget().getChildCount(); i++) {
			tabs.getTabWidget().getChildAt(i).setPadding(padding, 0, padding, 0);
			TextView tv = (TextView) tabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			if (tv != null) {
				tv.setTextSize(10.0f);
			}
		}

		// Set after setCurrentTab, so restoring the tab above does not trigger this reload. On
		// each change it restyles, drops touch listeners registered by the old tab's rows and
		// reloads the new tab from offset 0.
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				LPApplication.getInstance().setUpTabsStyle(tabs);
				interceptTouchView.clearTouchListenerList();

				setSwipeViewVisibility();
				if ("all_messages".equals(tabId)) resetData(mEndlessAdapter);
				else if ("online_now".equals(tabId)) resetData(mEndlessAdapterOnline);
				else if ("new".equals(tabId)) resetData(mEndlessAdapterNew);
				else if ("fav".equals(tabId)) resetData(mEndlessAdapterFav);

				if("all_messages".equals(tabId)){
                    LPApplication.sendFireBaseEvent("messenger_show", null);
                }else if("online_now".equals(tabId)){
                    LPApplication.sendFireBaseEvent("messenger_show_online", null);
                }else if("fav".equals(tabId)){
                    LPApplication.sendFireBaseEvent("messenger_show_favorites", null);
                }else if("new".equals(tabId)){
                    LPApplication.sendFireBaseEvent("messenger_show_new", null);
                }
			}
		});

		// Needed once here because the listener did not fire for the initial tab.
		setSwipeViewVisibility();

		if (mode == MODE_OPEN_CHAT && otherUser != null) {
			openChat(otherUser);
		}
        else{
            LPApplication.sendFireBaseEvent("messenger_show", null);
        }

		return root;
	}

	/**
	 * Shows only the swipe container at the current index; with tab 2 selected, index 2 is VISIBLE
	 * and 0, 1 and 3 are GONE.
	 */
	private void setSwipeViewVisibility() {
		for (int i = 0; i < swipeViewsArray.length; i++) {
			swipeViewsArray[i].setVisibility(i == tabs.getCurrentTab() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Creates one tab and its data pipeline. The folder's list is reused from chatUsersListMap so
	 * entries survive fragment recreation; an empty list is created and stored when the folder has
	 * none yet.
	 */
	private MessagesAdapter addTabSpec(int pos, String rootViewId, final int adapterViewId, int swipeRoot, int strId, int folderNumber,
									   String analyticsName) {
		TabHost.TabSpec tabSpec;
		tabSpec = tabs.newTabSpec(rootViewId);
		tabSpec.setContent(adapterViewId);
		tabSpec.setIndicator(getActivity().getString(strId));
		tabs.addTab(tabSpec);

		ChatUsersListManager manager = new ChatUsersListManager(folderNumber);

		ArrayList<OtherUser> listToInit = LPApplication.chatUsersListMap.get(folderNumber);
		if (listToInit == null) {
			listToInit = new ArrayList<>();
			LPApplication.chatUsersListMap.put(folderNumber, listToInit);
		}
		final ListView listView = (ListView) root.findViewById(adapterViewId);
		ChatUsersListAdapter adapter = new ChatUsersListAdapter(mContext, listToInit,
				MessagesFragment.this, interceptTouchView);

    	MessagesAdapter contactListAdapterEndless = new MessagesAdapter(getActivity(),
    			adapter, manager, listView);
    	
    	listView.setAdapter(contactListAdapterEndless);
    	// A non-empty cached list is reloaded at once so its entries are replaced by fresh data;
    	// an empty one starts no load here.
    	if (contactListAdapterEndless.getAdapter().getCount() > 0) {
    		resetData(contactListAdapterEndless);
    	}
		final SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) root.findViewById(swipeRoot);

		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Log.e(TAG, "about to pull to refresh");
				// On pull the endless adapter is read back from the list view, delete mode is left
				// by setting -1, and fromPull makes the pending row hide and the list clear when
				// data arrives.
				MessagesAdapter ml = (MessagesAdapter) listView.getAdapter();
				ml.getWrappedAdapter().activeDeleteModePosition = -1;
				ml.fromPull.set(true);
				resetData(ml);
			}
		});
		swipeViewsArray[pos] = swipeContainer;
    	return contactListAdapterEndless;
	}

	/**
	 * The open event is sent only when not reopening a restored chat. Users who are not stars
	 * cannot open a chat that the other user does not allow; they get a popup and nothing else
	 * changes.
	 */
	public void openChat(final OtherUser of) {

		if(!(mode == MODE_OPEN_CHAT)){
            LPApplication.sendFireBaseEvent("messenger_open",null);
        }

		if (!LPApplication.getInstance().getAccountService().getUser().isStar && !of.chatIsAllow()) {
			UserHomeActivity.getInstance().showChatIsBlockedPopup(of);
			return;
		}

		CurrentChatFragment chatFragment = new CurrentChatFragment();
		chatFragment.setOtherUser(of);
		chatFragment.setFromContactList(true);
		UserHomeActivity.addFragment(chatFragment, "ru.zendavex.ui.CurrentChatFragment", false);
		// Item clicks are disabled while the chat fragment is on top, the notification tagged with
		// this login and id 1 is cancelled, and the global unread counter drops by this user's
		// count.
		setAllowItemClick(false);
    	((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(of.login, 1);
    	UserHomeActivity.newmess -= of.newmessage;

		Handler handler = new Handler();
		// After 300 ms the unread count for this login is cleared in the shared lists of folders
		// 0, 1 and 2, then all four tabs are redrawn.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				for (int type = 0; type < 3;type++) {
					ArrayList<OtherUser> listOfUsers = LPApplication.chatUsersListMap.get(type);
					if(listOfUsers != null){
						for(OtherUser u : listOfUsers){
							if(u.login.equals(of.login)){
								u.newmessage = 0;
							}
						}
					}
				}

				mEndlessAdapter.notifyDataSetChanged();
				mEndlessAdapterOnline.notifyDataSetChanged();
				mEndlessAdapterNew.notifyDataSetChanged();
				mEndlessAdapterFav.notifyDataSetChanged();
			}
		}, 300);
		
		// Marks the conversation read on the server in the background, without a progress dialog.
		new LPAsyncTask<Void, Void, Void>(mContext) {
			@Override
			protected void onPreExecute() {
				showDialog = false;
				super.onPreExecute();
			}
			@Override
			protected Void doInBackground(Void... params) {
				LPApplication.getInstance().getAccountService().markAllMessagesAsReaded(of.login);
				return null;
			}
		}.executeInThreadPool();

	}

	private void resetData(MessagesAdapter contactListAdapterEndless) {
		Log.e("TEST", "about to update (reset) data " + contactListAdapterEndless);
		// Offset 0 makes cacheInBackground treat the load as the first page, so appendCachedData
		// replaces the list instead of appending.
		contactListAdapterEndless.getManager().offset = 0;

		if (reloadDataTaskList.get(contactListAdapterEndless) == null ||
				reloadDataTaskList.get(contactListAdapterEndless).getStatus() == AsyncTask.Status.FINISHED) {
			final LPAsyncTask<Object, Void, Boolean> task = new LPAsyncTask<Object, Void, Boolean>(UserHomeActivity.getInstance()) {
				@Override
				protected void onPreExecute() {
					showDialog = false;
					setCancelable(false);
					super.onPreExecute();

					// The cast requires the list view to sit directly inside its
					// SwipeRefreshLayout; the spinner is started unless a pull already shows it.
					SwipeRefreshLayout v = (SwipeRefreshLayout) contactListAdapterEndless.getView().getParent();
					if (!v.isRefreshing())
						v.setRefreshing(true);
				}

				@Override
				protected Boolean doInBackground(Object... params) {
					return contactListAdapterEndless.cacheInBackground();
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// The order matters: keepOnAppending comes from isNext, the page is applied,
					// fromTop is cleared, then the endless adapter is told the data is ready.
					super.onPostExecute(result);
					contactListAdapterEndless.setKeepOnAppending(result);
					contactListAdapterEndless.appendCachedData();
					contactListAdapterEndless.cleanUpAppendTask();
					contactListAdapterEndless.onDataReady();
				}
			};
			task.executeInThreadPool();
			reloadDataTaskList.put(contactListAdapterEndless, task);
		}

	}

	/**
	 * For each message, every entry with the sender's login (ignoring case) in all four lists gets
	 * the message text, and its unread count rises unless that sender is the chat open now. A
	 * message from anna while bob's chat is open adds 1 to each anna entry; with anna's chat open
	 * only the text changes. The lists are then sorted descending by OtherUser's natural order; a
	 * null list only re-sorts and redraws.
	 */
	public void refreshAll(ArrayList<ChatMessage> list, String currentOtherUserLogin) {
		if (list != null) {
			for (ChatMessage cm : list) {
				refreshArray(mArray, cm, currentOtherUserLogin);
				refreshArray(mArrayOnline, cm, currentOtherUserLogin);
				refreshArray(mArrayNew, cm, currentOtherUserLogin);
				refreshArray(mArrayFav, cm, currentOtherUserLogin);
			}
		}
		Collections.sort(mArray, Collections.reverseOrder());
		Collections.sort(mArrayOnline, Collections.reverseOrder());
		Collections.sort(mArrayNew, Collections.reverseOrder());
		Collections.sort(mArrayFav, Collections.reverseOrder());

		mEndlessAdapter.notifyDataSetChanged();
		mEndlessAdapterOnline.notifyDataSetChanged();
		mEndlessAdapterNew.notifyDataSetChanged();
		mEndlessAdapterFav.notifyDataSetChanged();
	}

	/**
	 * Drops fake users from all four lists, then redraws through refreshAll with no messages.
	 */
	public void removeUserFromLists() {
		removeUserFromList(mArray);
		removeUserFromList(mArrayOnline);
		removeUserFromList(mArrayNew);
		removeUserFromList(mArrayFav);

		refreshAll(null, null); // to notify datasetchanged
	}

	// removes fake users one at a time, restarting the scan after each removal
	private void removeUserFromList(ArrayList<OtherUser> list) {
		// Returning right after the nested call keeps the for-each iterator from being used after
		// the list changed; recursion depth equals the number of fake users.
		for (OtherUser u : list) {
			if (u.isFakeUser) {
				list.remove(u);
				removeUserFromList(list);
				return;
			}
		}
	}

	// returns the number of entries that did not match the message's user
	private int refreshArray(ArrayList<OtherUser> array, ChatMessage cm, String currentOtherUserLogin) {
		int notMatched = 0;
		for (int i = 0; i < array.size(); i++) {
			if (array.get(i).login.equalsIgnoreCase(cm.otherUser.login)) {
				array.get(i).lastMessage = cm.message;
				// When currentOtherUserLogin is null, equalsIgnoreCase returns false, so every
				// match counts as unread.
				if (!cm.otherUser.login.equalsIgnoreCase(currentOtherUserLogin)) {
					array.get(i).newmessage++;
				}
			} else {
				notMatched++;
			}
		}
		return notMatched;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.v("TEST", "clear onConfigurationChanged");
		// Cached row views and their touch listeners are dropped so rows are rebuilt for the new
		// configuration.
		interceptTouchView.clearTouchListenerList();
		mEndlessAdapter.getWrappedAdapter().views.clear();
		mEndlessAdapterOnline.getWrappedAdapter().views.clear();
		mEndlessAdapterNew.getWrappedAdapter().views.clear();
		mEndlessAdapterFav.getWrappedAdapter().views.clear();
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
		// The first call only arms needUpdateAfterResume; later calls reload the current tab while
		// the fragment is visible.
		if (needUpdateAfterResume) {
			if(!this.isHidden())
				onBackEvent();
		} else {
			needUpdateAfterResume = true;
		}
	}

	@Override
	public void onBackEvent() {
		// Guards calls that arrive before onCreateView has built the tabs.
		if (mEndlessAdapter != null) {
			switch (tabs.getCurrentTab()) {
			case 0:
				resetData(mEndlessAdapter);
				break;
			case 1:
				resetData(mEndlessAdapterOnline);
				break;
			case 2:
				resetData(mEndlessAdapterNew);
				break;
			case 3:
				resetData(mEndlessAdapterFav);
				break;
			}
		}
	}

	public void removeUser(OtherUser u) {
		// The login is copied before being passed to the background task, and the local lists are
		// edited at once without waiting for the server.
		final String login = new String(u.login);
		// perform user delete!
		new LPAsyncTask<String, Void, String>(null) {
			@Override
			protected String doInBackground(String... params) {
				LPResponse resp = LPApplication.getInstance().getAccountService()
						.moveToDir(params[0], params[1]);
				// A failed move shows an error toast; either way onPostExecute reloads the current
				// tab.
				if (!resp.ok) {
					LPApplication.getInstance().showToast(R.string.err_during_user_delete);
				} else {
                    LPApplication.sendFireBaseEvent("messenger_delete", null);
                }
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// the list is reloaded once the server has deleted the conversation, or the
				// reload may bring it back
				onBackEvent();
			}
		}.execute(new String[] { login, "del" });

		// remove item from all lists
		mAdapter.removeItem(login);
		mAdapterOnline.removeItem(login);
		mAdapterNew.removeItem(login);
		mAdapterFav.removeItem(login);

		// remove from global map in litsts!
		removeItemFromMap(LPApplication.chatUsersListMap.get(0), login);
		removeItemFromMap(LPApplication.chatUsersListMap.get(1), login);
		removeItemFromMap(LPApplication.chatUsersListMap.get(2), login);
		removeItemFromMap(LPApplication.chatUsersListMap.get(3), login);
	}

	/**
	 * Removes only the first entry whose login matches exactly; a folder with no list in the map
	 * is ignored.
	 */
	public void removeItemFromMap(ArrayList<OtherUser> list, String login) {
		if(list == null) {
			return;
		}

		int indexToRemove = -1;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).login.equals(login)) {
				indexToRemove = i;
				break;
			}
		}
		if (indexToRemove >= 0) {
			list.remove(indexToRemove);
		}
	}

	public void setOtherUser(OtherUser otherUser) {
		// A stored row with the same uid is preferred and its ORM data loaded; otherwise the given
		// user is saved so it has a database id for onSaveInstanceState.
		OtherUser tmpOtherUser = new Select().from(OtherUser.class).where("uid = ?", otherUser.uid).executeSingle();
		if (tmpOtherUser != null) {
			tmpOtherUser.initORMData();
			otherUser = tmpOtherUser;
		} else {
			otherUser.saveUser();
		}

		this.otherUser = otherUser;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The user id is saved only when it has a database id, the mode always, and the tab index
		// only once tabs exist.
		if (otherUser != null && otherUser.getId() !=null) {
            outState.putLong("other_user_id", otherUser.getId());
        }

		outState.putInt("mode", mode);

		if (tabs != null) {
			outState.putInt("selected_tab_index", tabs.getCurrentTab());
		}
	}

	// adapter
	public
	class MessagesAdapter extends LPEndlessAdapter {

		/**
		 * The manager holds the paging offset that resetData rewinds to 0.
		 */
		private ChatUsersListManager manager;
		private ListView view;

		/**
		 * Holds the last page from the manager callback; a null result leaves the previous page in
		 * place.
		 */
		private List<OtherUser> data = new ArrayList<OtherUser>();
		/**
		 * Set on the background thread in cacheInBackground and read on the UI thread in
		 * appendCachedData, hence atomic.
		 */
		private AtomicBoolean is1stPage = new AtomicBoolean(true);

		public MessagesAdapter(Context context, ListAdapter wrapped,
				ChatUsersListManager manager, ListView view) {
			super(context, wrapped, R.layout.list_loading);
			this.manager = manager;
			this.view = view;
		}

		public ChatUsersListManager getManager() {
			return manager;
		}

		public ListView getView() {
			return view;
		}
		
		@Override
		public ChatUsersListAdapter getWrappedAdapter() {
			return (ChatUsersListAdapter) super.getWrappedAdapter();
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			// For a pull or top refresh the whole loading row is hidden since the swipe spinner is
			// showing; otherwise only the round indicator inside it is hidden.
			View v = super.getPendingView(parent);
			if (v != null) {
				View visibleView = v.findViewById(R.id.loading_round);
				if (fromPull.get() || getFromTop()) {
					v.setVisibility(View.GONE);
				} else {
					visibleView.setVisibility(View.GONE);
				}
			}
			return v;
		}
		

		@Override
		public void prepareAppendTask() {
			// fromTop stays set from here until cleanUpAppendTask, which resetData also calls
			// after each load.
			setFromTop(true);
		}

		@Override protected void cleanUpAppendTask() {
			setFromTop(false);
			is1stCall.get();
		}

		@Override
		public boolean cacheInBackground() {
			// Runs off the UI thread; the return value from manager.isNext() becomes
			// keepOnAppending, so false stops further pages.
			int adapterCount = getWrappedAdapter().getCount();
			is1stPage.set(manager.offset == 0);

			manager
					.loadUsers(new IManagerUsersCallback() {
						
						@SuppressWarnings("unchecked")
						@Override
						public int onFinish(List list) {
							if (list != null) {
								data = list;
							}
							Log.e(TAG, "loadContacts: " + (list != null ? list.size() : 0) + " persons");
							return data.size();
						}
						
						@Override
						public void onException(LPResponse resp) {
							Log.e("TEST", "loadContacts error: " + resp.strErr);
						}
					});
			return manager.isNext();
		}

		@Override
		public void appendCachedData() {
			// An empty first load just stops the spinner and keeps whatever the list already
			// shows.
			if (is1stCall.get() && data.size() == 0) {
				if (fromPull.get())
					fromPull.set(false);
				((SwipeRefreshLayout)view.getParent()).setRefreshing(false);
				return;
			}
			// On a first page, pull or first call the items and cached row views are cleared, so
			// with 20 users loaded the list shows exactly those 20; later pages are appended after
			// existing rows.
			if (is1stPage.get() || fromPull.get() || is1stCall.get()) {
				getWrappedAdapter().getItems().clear();
				getWrappedAdapter().views.clear();
			}

			is1stCall.set(false);
			if (data.size() > 0) {
				getWrappedAdapter().addData(data);
				Bundle params = new Bundle();
				params.putInt("chat_number", params.size());
				LPApplication.sendFireBaseEvent("Personal_message_Open_contact_list ", params);
				params.clear();
			}

			// fromPull is reset after use so the next endless load shows its pending row again.
			if (fromPull.get()){
				fromPull.set(false);
			}

			((SwipeRefreshLayout)view.getParent()).setRefreshing(false);
		}
	}

	@Override
	public String getActionBarTitle() {
		// getString needs an attached activity, so a detached fragment gives no title.
		if(getActivity() != null) {
			return getString(R.string.str_messages);
		} else {
			return null;
		}
	}

	@Override
	public void cleanUp() {}
}
