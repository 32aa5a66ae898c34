/*
 * Shows geo chats in three tabs (popular, near and my), each a ListView inside a
 * SwipeRefreshLayout, fed by a GeoChatAdapter endless wrapper around a GeoChatListAdapter and a
 * GeoChatListManager of type 3, 2 or 1. A reload goes through resetData: a background task calls
 * cacheInBackground, which asks the manager for a page and keeps the result in the wrapper's data
 * buffer, then appendCachedData on the UI thread moves it into the list. Each loaded list is
 * stored in LPApplication.geoChatListMap by manager type, so a new fragment instance starts from
 * it. The mode and chatIdToOpen fields, set before the view is built, decide whether a chat, the
 * nearest chat or the create screen is opened afterwards. The tab index and mode survive
 * recreation through the saved instance state.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.sebbia.query.Select;
import com.commonsware.cwac.endless.LPEndlessAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.adapter.GeoChatListAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.LPResponse;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.geochat.GeoChatListManager;
import ru.zendavex.utill.LPAsyncTask;

public class GeoChatFragment extends BaseFragment {
    /** DEBUG **/
    private static final String TAG = "GeoChatFragment";

    /**
     * Mode values read by onCreateView, checkGeoChatOpen and openChat; OPEN and INVITE_AND_OPEN
     * start a chat opening after the view is built, OPEN_GEO_CREATE_FRAGMENT pushes the create
     * screen, and NEAR_GEO_CHATS picks the fragment tag in openChat.
     */
    public static final int MODE_NEAR_GEO_CHATS = 0;
    public static final int MODE_MY_GEO_CHATS = 1;
    public static final int MODE_OPEN_GEO_CHAT = 2;
    public static final int MODE_INVITE_AND_OPEN_GEO_CHAT = 3;
    public static final int MODE_OPEN_GEO_CREATE_FRAGMENT = 4;

    /**
     * Item ids shared by onCreateOptionsMenu, which adds the items, and onOptionsItemSelected,
     * which dispatches on them.
     */
    public static final int MENU_CREATE_GEO_CHAT = 1;
    public static final int MENU_OPEN_GEO_CHAT_PROFILE = 2;
    /**
     * These indices match the order of the addTabSpec calls in onCreateView and the slots of
     * swipeViewsArray.
     */
    public static final int TAB_INDEX_POPULAR_CHATS = 0;
    public static final int TAB_INDEX_NEAR_CHAT = 1;
    public static final int TAB_INDEX_MY_CHATS = 2;

    /**
     * One refresh layout per tab, stored by tab index in addTabSpec; setSwipeViewVisibility shows
     * only the slot of the current tab.
     */
    SwipeRefreshLayout[] swipeViewsArray = new SwipeRefreshLayout[3];

    private Activity mContext;
    /**
     * Endless wrappers, one per tab; resetData and notifyDataSetChanged act on these.
     */
    private GeoChatAdapter nearGeoChatEndlessAdapter;
    private GeoChatAdapter myGeoChatEndlessAdapter;
    private GeoChatAdapter popularGeoChatEndlessAdapter;

    /**
     * Inner adapters whose item lists refreshAll patches in place.
     */
    private GeoChatListAdapter nearGeoChatAdapter;
    private GeoChatListAdapter myGeoChatAdapter;
    private GeoChatListAdapter popularGeoChatAdapter;

    /**
     * Copy of the manager's create permission, written on the UI thread from the load callback; it
     * enables and dims the create menu item.
     */
    private boolean isAllowToCreateChat = false;
    /**
     * Positive means open that chat id, negative means open the nearest chat from a fresh list,
     * zero means nothing to open; openChat sets it back to zero.
     */
    public long chatIdToOpen = 0;

    public int mode = MODE_NEAR_GEO_CHATS;
    /**
     * Size of the latest page loaded by a manager of type 2 or 3, not a running total.
     */
    public int totalGeoChatsInvolved = 0;

    /**
     * Last reload task per wrapper, so resetData never starts a second reload while one for the
     * same wrapper is still running.
     */
    HashMap<GeoChatAdapter, LPAsyncTask> reloadDataTaskList = new HashMap<>();
    /**
     * Tab to select when the view is built; a saved tab index replaces it.
     */
    public int setTabIndex = 0;
    private TabHost tabs;


    /**
     * Marks the fragment as a root fragment for the BaseFragment logic.
     */
    public GeoChatFragment() {
        isRootFragment = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        root = inflater.inflate(R.layout.fragment_geo_chat, null);
        mContext = getActivity();
        UserHomeActivity.currentInflatedRoot = root;
        UserHomeActivity.getInstance().recreateMenuIndicator();

        // TabHost.setup() must run before addTab when the host is not inside a TabActivity, so it
        // comes before the addTabSpec calls.
        tabs = (TabHost) root.findViewById(android.R.id.tabhost);
        tabs.setup();

        // list manager types: 3 - popular, 2 - near, 1 - my
        popularGeoChatEndlessAdapter = addTabSpec(0, "popularGeoChat", R.id.popularGeoChatList, R.id.popularGeoChatList_container, R.string.str_geo_chat_tab_popular, 3);
        popularGeoChatAdapter = (GeoChatListAdapter) popularGeoChatEndlessAdapter.getAdapter();

        // The call order fixes tab indices 0, 1 and 2 to popular, near and my, matching the
        // TAB_INDEX constants and the index argument.
        nearGeoChatEndlessAdapter = addTabSpec(1, "nearGeoChat", R.id.nearGeoChatList, R.id.nearGeoChatList_container, R.string.str_geo_chat_tab_near, 2);
        nearGeoChatAdapter = (GeoChatListAdapter) nearGeoChatEndlessAdapter.getAdapter();
        LPApplication.sendGoogleAnalyticsScreenView("All_chats_list_popular");

        myGeoChatEndlessAdapter = addTabSpec(2, "myGeoChat", R.id.myGeoChatList, R.id.myGeoChatList_container, R.string.str_geo_chat_tab_my, 1);
        myGeoChatAdapter = (GeoChatListAdapter) myGeoChatEndlessAdapter.getAdapter();
        LPApplication.sendGoogleAnalyticsScreenView("Participate_chat");


        // containsKey is checked first, so the TAB_INDEX_NEAR_CHAT default is never used here.
        if (savedInstanceState != null && savedInstanceState.containsKey("selected_tab_index")) {
            setTabIndex = savedInstanceState.getInt("selected_tab_index", TAB_INDEX_NEAR_CHAT);
        }
        // The tab is selected before the change listener is attached below, so this first
        // selection does not call resetData through the listener.
        setCurrentTab(setTabIndex);
        // The restored mode goes into the field before the create-screen check below and before
        // the delayed checkGeoChatOpen reads it.
        if (savedInstanceState != null && savedInstanceState.containsKey("mode")) {
            setMode(savedInstanceState.getInt("mode", MODE_NEAR_GEO_CHATS));
        }

        // setTextSize with a plain float uses scaled pixels, so the tab titles are 10sp with
        // tiny_margin padding on each side.
        LPApplication.getInstance().setUpTabsStyle(tabs);
        int padding = getResources().getDimensionPixelSize(R.dimen.tiny_margin);
        for (int i = 0; i < tabs.getTabWidget().getChildCount(); i++) {
            tabs.getTabWidget().getChildAt(i).setPadding(padding, 0, padding, 0);

            TextView tv = (TextView) tabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            if (tv != null) {
                tv.setTextSize(10);
            }
        }
        // On each switch the tabs are restyled, only the chosen tab's refresh layout is shown, and
        // that tab's list is reloaded from the start.
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                LPApplication.getInstance().setUpTabsStyle(tabs);
                setSwipeViewVisibility();
                if ("popularGeoChat".equals(tabId)) {
                    resetData(popularGeoChatEndlessAdapter);
                    LPApplication.sendGoogleAnalyticsScreenView("All_chats_list_popular");
                } else if ("nearGeoChat".equals(tabId)) {
                    resetData(nearGeoChatEndlessAdapter);
                    LPApplication.sendGoogleAnalyticsScreenView("All_chats_list_near");
                } else if ("myGeoChat".equals(tabId)) {
                    resetData(myGeoChatEndlessAdapter);
                    LPApplication.sendGoogleAnalyticsScreenView("Participate_chat");
                }
            }
        });

        // Needed once here because the listener has not fired for the first tab.
        setSwipeViewVisibility();

        // Create mode pushes the create screen on top at once and blocks item clicks in these
        // lists.
        if (mode == MODE_OPEN_GEO_CREATE_FRAGMENT) {
            GeoChatCreateFragment fragment = new GeoChatCreateFragment();
            fragment.setMode(GeoChatCreateFragment.GEO_CHAT_MODE_STANDART);
            UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.GeoChatCreateFragment", false);
            setAllowItemClick(false);
        }

        // Posted to the main looper so checkGeoChatOpen runs after onCreateView has returned the
        // root and the view is in place.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                checkGeoChatOpen();
            }
        }, 200);

        return root;

    }

    /**
     * Acts only in the two opening modes; a positive id opens that chat, directly or after invite
     * registration, and a negative id loads the near list and opens the closest chat.
     */
    private void checkGeoChatOpen() {

        if (mode == MODE_OPEN_GEO_CHAT || mode == MODE_INVITE_AND_OPEN_GEO_CHAT) {
            if (chatIdToOpen > 0) {
                // Looks up a stored row by chat_id; if none exists, a new GeoChat with only the id
                // set is saved, so the chat screen always gets a stored object.
                final GeoChat geoChatF = new Select().from(GeoChat.class).where("chat_id = ?", chatIdToOpen).executeSingle();
                final GeoChat geoChat = geoChatF != null ? geoChatF : new GeoChat();
                geoChat.chat_id = chatIdToOpen;
                geoChat.save();
                if (mode == MODE_OPEN_GEO_CHAT) {
                    openChat(geoChat);
                } else {
                    new LPAsyncTask<Void, Void, LPResponse>(null) {
                        @Override
                        protected LPResponse doInBackground(Void... voids) {
                            LPResponse result = LPApplication.getInstance().getAccountService().registerInGeoChatAfterInvite(chatIdToOpen, "");
                            return result;
                        }

                        @Override
                        protected void onPostExecute(LPResponse result) {
                            super.onPostExecute(result);
                            // errno 4 takes the same path as ok; the chat is opened and the invite
                            // popup shown.
                            if (result.ok || result.errno == 4) {

                                // Server chat data overwrites the local fields only when present;
                                // otherwise the saved object is opened as it is.
                                JSONObject geoChatData = result.jsResponse.optJSONObject("chat");
                                Log.v("TEST", "geoChatData:" + geoChatData + " result.jsResponse:" + result.jsResponse);
                                if (geoChatData != null) {
                                    geoChat.initGeoChat(geoChatData);
                                }

                                UserHomeActivity.getInstance().showYouInvitedToGeoChatPopup(geoChat);
                                openChat(geoChat);
                            } else {
                                // On failure nothing is opened and chatIdToOpen keeps its value,
                                // so the next checkGeoChatOpen, such as the one posted by
                                // onBackEvent, tries again while the mode is unchanged.
                                LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
                            }

                        }
                    }.executeInThreadPool();
                }

            } else if (chatIdToOpen < 0) {
                new LPAsyncTask<Void, Void, LPResponse>(null) {
                    @Override
                    protected LPResponse doInBackground(Void... voids) {
                        // Requests a list with type 2, the same type number the near tab's manager
                        // uses.
                        LPResponse result = LPApplication.getInstance().getAccountService().loadGeoChatList(2);
                        return result;
                    }

                    @Override
                    protected void onPostExecute(LPResponse result) {
                        super.onPostExecute(result);
                        Log.v("TEST", "result:" + result.jsResponse);
                        if (result.ok) {
                            JSONArray geoChats = result.jsResponse.optJSONArray("chats");
                            // A reply without a chats array ends here without opening anything.
                            if (geoChats == null)
                                return;
                            GeoChat geoChat;
                            JSONObject geoChatData;
                            int length = geoChats.length();
                            List<GeoChat> geoChatList = new ArrayList<>();
                            for (int i = 0; i < length; i++) {
                                geoChat = new GeoChat();
                                geoChatData = geoChats.optJSONObject(i);
                                if (geoChatData != null) {
                                    geoChat.initGeoChat(geoChatData);
                                    // Entries with a distance of zero or less are dropped before
                                    // sorting.
                                    if (geoChat.distance > 0) {
                                        geoChatList.add(geoChat);
                                    }
                                }
                            }
                            // nearest chat first
                            Collections.sort(geoChatList, new Comparator<GeoChat>() {
                                @Override
                                public int compare(GeoChat first, GeoChat second) {
                                    // Sorts by ascending distance; for distances 300, 120 and 450
                                    // the order becomes 120, 300, 450 and the chat at 120 is
                                    // opened.
                                    if (first.distance == second.distance) {
                                        return 0;
                                    }
                                    return first.distance < second.distance ? -1 : 1;
                                }
                            });
                            // With no entry of positive distance nothing opens and chatIdToOpen
                            // stays negative.
                            if (geoChatList.size() > 0 && geoChatList.get(0) != null) {
                                GeoChat neerestGeoChat = geoChatList.get(0);
                                neerestGeoChat.save();
                                openChat(neerestGeoChat);
                            }
                        }
                    }
                }.executeInThreadPool();
            }

        }
    }

    /**
     * Creates a tab and its list: a manager of the given type, an inner adapter seeded from the
     * geoChatListMap entry for that type or an empty list, the endless wrapper set on the
     * ListView, and a pull-to-refresh hook.
     */
    private GeoChatAdapter addTabSpec(final int index, final String spec_title, final int container_id, final int container_name, final int tabName, int geoChatManagerType) {
        TabHost.TabSpec curSpec = tabs.newTabSpec(spec_title);
        // container_id is both the tab content id and the ListView id; container_name is the id of
        // the enclosing SwipeRefreshLayout.
        curSpec.setContent(container_id);
        curSpec.setIndicator(getActivity().getString(tabName));
        tabs.addTab(curSpec);
        GeoChatListManager manager = new GeoChatListManager(geoChatManagerType);
        ArrayList<GeoChat> managedGeoChats = LPApplication.geoChatListMap.get(geoChatManagerType);
        if (managedGeoChats == null) {
            managedGeoChats = new ArrayList<>();
        }
        GeoChatListAdapter geoChatListAdapter = new GeoChatListAdapter(mContext, managedGeoChats, this);
        geoChatListAdapter.setMode(index);
        ListView geoChatList = (ListView) root.findViewById(container_id);
        final GeoChatAdapter geoChatAdapterEndless = new GeoChatAdapter(getActivity(), geoChatListAdapter, manager, geoChatList);
        geoChatList.setAdapter(geoChatAdapterEndless);
        // With stored items the list shows them at once and a reload starts; fromPull hides the
        // pending row, and the reload's onPostExecute sets is1stCall so appendCachedData replaces
        // the stored items with the fresh page.
        if (geoChatAdapterEndless.getAdapter().getCount() > 0) {
            geoChatAdapterEndless.fromPull.set(true);
            geoChatAdapterEndless.is1stCall.set(false);
            resetData(geoChatAdapterEndless);
        }
        SwipeRefreshLayout swipeView = (SwipeRefreshLayout) root.findViewById(container_name);
        // Pull-to-refresh reloads this tab only, through the same path as a tab switch.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.e(TAG, "about to pull to refresh");
                resetData(geoChatAdapterEndless);
            }
        });
        swipeViewsArray[index] = swipeView;
        return geoChatAdapterEndless;
    }

    /**
     * Tabs other than the current one get GONE, so the refresh layouts of hidden tabs take no
     * space and show no spinner.
     */
    private void setSwipeViewVisibility() {
        for (int i = 0; i < swipeViewsArray.length; i++) {
            if (swipeViewsArray[i] != null) {
                swipeViewsArray[i].setVisibility(i == tabs.getCurrentTab() ? View.VISIBLE : View.GONE);
            }
        }

    }

    /**
     * Pushes the chat screen, blocks list clicks, clears the pending id and cancels the
     * notification tagged with this chat's id.
     */
    public void openChat(GeoChat geoChat) {
        setSwipeViewVisibility();
        CurrentGeoChatFragment currentGeoChatFragment = new CurrentGeoChatFragment();
        currentGeoChatFragment.setGeoChat(geoChat);
        // Near mode uses one back-stack tag and every other mode uses the second one.
        String className = mode == MODE_NEAR_GEO_CHATS ? "ru.zendavex.ui.CurrentGeoChatFragment" : "my.ru.zendavex.ui.CurrentGeoChatFragment.my";
        UserHomeActivity.addFragment(currentGeoChatFragment, className, false);
        setAllowItemClick(false);
        chatIdToOpen = 0;
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel("geo_" + String.valueOf(geoChat.chat_id), 1);
        // For a subscribed chat its unread count leaves the global counter; with a counter of 7
        // and unread 3 the counter becomes 4, then the lists are redrawn and unread is zeroed.
        if (geoChat.subscr) {
            UserHomeActivity.newgeochatmess -= geoChat.unread;
            if (nearGeoChatEndlessAdapter != null)
                nearGeoChatEndlessAdapter.notifyDataSetChanged();
            if (popularGeoChatEndlessAdapter != null)
                popularGeoChatEndlessAdapter.notifyDataSetChanged();
            if (myGeoChatEndlessAdapter != null)
                myGeoChatEndlessAdapter.notifyDataSetChanged();
        }
        geoChat.unread = 0;
    }

    /**
     * Reloads one tab from the start: no dialog and not cancelable, spinner on, page load in the
     * background, then list replacement on the UI thread.
     */
    private void resetData(final GeoChatAdapter geoChatAdapterEndless) {
        Log.e("TEST", "GeoChatList about to update (reset) data " + geoChatAdapterEndless);
        if (reloadDataTaskList.get(geoChatAdapterEndless) == null || reloadDataTaskList.get(geoChatAdapterEndless).getStatus() == AsyncTask.Status.FINISHED) {
            LPAsyncTask<Object, Void, Boolean> reloadData = new LPAsyncTask<Object, Void, Boolean>(UserHomeActivity.getInstance()) {

                @Override
                protected void onPreExecute() {
                    showDialog = false;
                    setCancelable(false);
                    super.onPreExecute();
                    // The ListView's parent is cast to SwipeRefreshLayout, so each list must be a
                    // direct child of its refresh layout.
                    if (!((SwipeRefreshLayout) geoChatAdapterEndless.getView().getParent()).isRefreshing()) {
                        ((SwipeRefreshLayout) geoChatAdapterEndless.getView().getParent()).setRefreshing(true);
                    }
                }

                @Override
                protected Boolean doInBackground(Object... params) {
                    return geoChatAdapterEndless.cacheInBackground();
                }

                @Override
                protected void onPostExecute(Boolean keepOnAppending) {
                    super.onPostExecute(keepOnAppending);
                    // Setting is1stCall before appendCachedData makes it clear the list first, so
                    // a reload replaces rows instead of appending them; keepOnAppending is the
                    // manager's isNext result.
                    geoChatAdapterEndless.is1stCall.set(true);
                    geoChatAdapterEndless.setKeepOnAppending(keepOnAppending);
                    geoChatAdapterEndless.appendCachedData();
                    geoChatAdapterEndless.cleanUpAppendTask();
                    geoChatAdapterEndless.onDataReady();
                }
            };
            reloadData.executeInThreadPool();
            reloadDataTaskList.put(geoChatAdapterEndless, reloadData);
        }
    }

    /**
     * For each updated chat in the map's values, copies its counters into every matching entry of
     * all three lists, then redraws each list once.
     */
    public void refreshAll(HashMap<Long, GeoChat> mapToUpdate) {
        Collection<GeoChat> geoChatsToUpdate = mapToUpdate.values();
        for (GeoChat geoChatRefreshed : geoChatsToUpdate) {
            if (myGeoChatAdapter != null)
                refreshArray(myGeoChatAdapter.getItems(), geoChatRefreshed);
            if (nearGeoChatAdapter != null)
                refreshArray(nearGeoChatAdapter.getItems(), geoChatRefreshed);
            if (popularGeoChatAdapter != null)
                refreshArray(popularGeoChatAdapter.getItems(), geoChatRefreshed);
        }
        if (nearGeoChatEndlessAdapter != null)
            nearGeoChatEndlessAdapter.notifyDataSetChanged();
        if (myGeoChatEndlessAdapter != null)
            myGeoChatEndlessAdapter.notifyDataSetChanged();

        if (popularGeoChatEndlessAdapter != null) {
            popularGeoChatEndlessAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Updates every entry with the same chat_id, duplicates included, and returns how many
     * matched.
     */
    private int refreshArray(ArrayList<GeoChat> items, GeoChat geoChat) {
        int cnt = 0;
        for (GeoChat masGeoChat : items) {
            if (masGeoChat.chat_id == geoChat.chat_id) {
                masGeoChat.lastdate = geoChat.lastdate;
                masGeoChat.unread = geoChat.unread;
                masGeoChat.msgtotal = geoChat.msgtotal;
                cnt++;
            }
        }
        return cnt;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are added only while the drawer is closed; the create item is shown at alpha 127
        // and disabled until the manager reports that chats may be created.
        if (LPApplication.getInstance() != null && !UserHomeActivity.getInstance().isDrawerIsOpened()) {

            menu.add(Menu.NONE, MENU_OPEN_GEO_CHAT_PROFILE, 0, LPApplication.getInstance().getString(R.string.str_bottom_menu_my_profile))
                    .setIcon(R.drawable.img_profile_tab_icon).
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(Menu.NONE, MENU_CREATE_GEO_CHAT, 1, LPApplication.getInstance().getString(R.string.str_geo_chat_create_chat_title)).setIcon(R.drawable.geo_chat_add_chat_icon).
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(MENU_CREATE_GEO_CHAT).getIcon().setAlpha(isAllowToCreateChat ? 255 : 127);
            menu.findItem(MENU_CREATE_GEO_CHAT).setEnabled(isAllowToCreateChat);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The create item opens the create screen and blocks list clicks; the profile item pushes
        // the profile fragment.
        if (item.getItemId() == MENU_CREATE_GEO_CHAT) {
            GeoChatCreateFragment fragment = new GeoChatCreateFragment();
            fragment.setMode(GeoChatCreateFragment.GEO_CHAT_MODE_STANDART);
            UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.GeoChatCreateFragment", false);
            setAllowItemClick(false);
            return true;
        }
        if (item.getItemId() == MENU_OPEN_GEO_CHAT_PROFILE) {
            UserHomeActivity.addFragment(new MyKarmaProfileFragment(), "ru.zendavex.ui.MyKarmaProfileFragment", false);
        }
        return false;
    }

    /**
     * On return to this screen near and popular reload together when the near wrapper exists, my
     * reloads on its own, and any pending chat opening is tried again after 500 ms.
     */
    @Override
    public void onBackEvent() {
        if (nearGeoChatEndlessAdapter != null) {
            resetData(nearGeoChatEndlessAdapter);
            resetData(popularGeoChatEndlessAdapter);
        }
        if (myGeoChatEndlessAdapter != null) {
            resetData(myGeoChatEndlessAdapter);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                checkGeoChatOpen();
            }
        }, 500);


    }


    @Override
    public void cleanUp() {

    }

    /**
     * Both values are read back in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tabs != null) {
            //Save the current tab selection
            outState.putInt("selected_tab_index", tabs.getCurrentTab());
        }
        outState.putInt("mode", mode);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Indices outside the tab count are ignored, and before onCreateView tabs is null so nothing
     * happens; setTabIndex is the way to pick a tab before the view exists.
     */
    public void setCurrentTab(int tabIndex) {

        if (tabs != null && tabIndex >= 0 && tabIndex < tabs.getTabWidget().getTabCount()) {
            tabs.setCurrentTab(tabIndex);
        }
    }


    /**
     * Returns null when detached, since Fragment.getString needs an attached activity.
     */
    @Override
    public String getActionBarTitle() {
        return getActivity() != null ? getString(R.string.str_geo_chat_anonymous_chat) : null;
    }

    public void setTabIndex(int setTabIndex) {
        this.setTabIndex = setTabIndex;
    }

    /**
     * Endless wrapper for one tab: cacheInBackground loads a page through the manager into data,
     * and appendCachedData moves it into the wrapped adapter and stops the refresh spinner.
     */
    public class GeoChatAdapter extends LPEndlessAdapter {

        private GeoChatListManager manager;
        /**
         * Hand-off buffer between the background load and the UI append; cleared after each append
         * so rows are not added twice.
         */
        private List<GeoChat> data = new ArrayList<>();
        /**
         * The tab's ListView; its parent is the refresh layout whose spinner appendCachedData
         * stops.
         */
        private ListView view;
        /**
         * Records whether the current load starts at manager offset 0.
         */
        private AtomicBoolean is1stPage = new AtomicBoolean(true);


        /**
         * R.layout.list_loading is passed as the pending row layout.
         */
        public GeoChatAdapter(Context ctxt, ListAdapter wrapped, GeoChatListManager manager, ListView view) {
            super(ctxt, wrapped, R.layout.list_loading);
            this.manager = manager;
            this.view = view;
        }

        public GeoChatListManager getManager() {
            return manager;
        }

        public ListView getView() {
            return view;
        }

        @Override
        public GeoChatListAdapter getWrappedAdapter() {
            return (GeoChatListAdapter) super.getWrappedAdapter();
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            View pendingView = super.getPendingView(parent);
            if (pendingView != null) {
                View progress = pendingView.findViewById(R.id.loading_round);
                // During a pull or a load flagged as from the top the whole pending row is hidden,
                // since the refresh spinner shows progress; otherwise only the loading_round view
                // is hidden.
                if (fromPull.get() || getFromTop()) {
                    pendingView.setVisibility(View.GONE);
                } else {
                    progress.setVisibility(View.GONE);
                }
            }
            return pendingView;
        }

        /**
         * The fromTop flag is set for the length of an append task and read by getPendingView.
         */
        @Override
        public void prepareAppendTask() {
            setFromTop(true);
        }

        @Override
        protected void cleanUpAppendTask() {
            setFromTop(false);
        }

        /**
         * On a first call with rows already listed no request is made: with 20 rows the offset
         * becomes 20 and true is returned so later pages follow; otherwise a page is requested and
         * isNext is returned.
         */
        @Override
        public boolean cacheInBackground() {
            int realDataSize = getWrappedAdapter().getCount();
            if (is1stCall.get() && realDataSize > 0) {
                this.manager.offset = realDataSize;
                return true;
            }
            is1stPage.set(manager.offset == 0);
            manager.loadChatList(new IManagerUsersCallback() {
                @Override
                public int onFinish(List list) {
                    // The callback can run on the background thread, so the field write and the
                    // menu rebuild are posted to the UI thread, and only when the permission
                    // changed.
                    if (UserHomeActivity.getInstance() != null && isAllowToCreateChat != manager.isAllowToCreateChat()) {
                        UserHomeActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                isAllowToCreateChat = manager.isAllowToCreateChat();
                                if (UserHomeActivity.getInstance() != null)
                                    UserHomeActivity.getInstance().supportInvalidateOptionsMenu();
                            }
                        });
                    }

                    if (list != null) {
                        // The callback's list replaces the buffer; a null list keeps the previous
                        // buffer.
                        data = (List<GeoChat>) list;

                        // near (2) and inside (3) lists
                        if (manager.getGeoChatManagerType() == 2 || manager.getGeoChatManagerType() == 3) {
                            // Overwritten by each page of a type 2 or 3 manager.
                            totalGeoChatsInvolved = data.size();
                            Log.v("TEST", "totalGeoChatsInvolved:" + totalGeoChatsInvolved);
                        }
                    }
                    Log.e("TEST", "loadChats: " + (list != null ? list.size() : 0));
                    // Returns the buffer size, which for a null list is the size of the previous
                    // buffer.
                    return data.size();
                }

                @Override
                public void onException(final LPResponse response) {
                    Log.e("TEST", "loadChats error: " + response.strErr);
                    if (UserHomeActivity.getInstance() != null) {
                        UserHomeActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LPApplication.getInstance().showToast(String.valueOf(response.strErr), Toast.LENGTH_LONG);
                            }
                        });
                    }
                }
            });

            return manager.isNext();

        }

        @Override
        public void appendCachedData() {
            // On a first call the list is cleared; if the load brought nothing the spinner stops,
            // the list stays empty and is1stCall stays true, so the next load clears again.
            if (is1stCall.get()) {
                getWrappedAdapter().getItems().clear();
                if (data.size() == 0) {
                    if (fromPull.get())
                        fromPull.set(false);
                    ((SwipeRefreshLayout) view.getParent()).setRefreshing(false);
                    return;
                }
                is1stCall.set(false);
            }
            if (data.size() > 0) {
                getWrappedAdapter().addData(data);
                // Stores the adapter's item list by manager type so later instances of this
                // fragment can start from it.
                LPApplication.geoChatListMap.put(manager.getGeoChatManagerType(), getWrappedAdapter().getItems());
                if (LPApplication.firebaseAnalytics != null) {
                    // Any manager type other than 2 or 1, including the popular tab's type 3, is
                    // reported as popular.
                    String character = "popular";
                    String eventName = "Chats_list_Open_popular";
                    if (manager.getGeoChatManagerType() == 2) {
                        character = "near";
                        eventName = "Chats_list_Open_near";
                    } else if (manager.getGeoChatManagerType() == 1) {
                        character = "my";
                        eventName = "Chats_list_Open_my";
                    }
                    Bundle bubblePageBundle = new Bundle();
                    bubblePageBundle.putLong("level", data.size()); // count
                    bubblePageBundle.putString("character", character); // tab: popular|near|my
                    LPApplication.sendFireBaseEvent("level_up", bubblePageBundle);

                    Bundle chatOpenPopularBundle = new Bundle();
                    chatOpenPopularBundle.putLong("level", data.size());
                    LPApplication.sendFireBaseEvent(eventName, chatOpenPopularBundle);
                }
                // Emptying the buffer keeps a second append from adding the same rows again.
                data.clear();
            }
            // Every path past the early return clears the pull flag and stops the spinner.
            if (fromPull.get())
                fromPull.set(false);
            ((SwipeRefreshLayout) view.getParent()).setRefreshing(false);

        }
    }

}
