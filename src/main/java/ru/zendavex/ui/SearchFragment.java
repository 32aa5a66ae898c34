/*
 * Shows a people-search screen: a row of gallery faces above an endless grid that is filled page
 * by page through one shared SearchManager. SearchAdapter runs cacheInBackground off the main
 * thread to fetch a page, plus the near-me list before page 0. appendCachedData then moves those
 * results into GridSectionAdapter. resetData sets the manager back to page 0, so the next step
 * counts as a first page and replaces the grid. Coming back from changed search settings clears
 * the grid and resets it. A tap on a face or on the settings icon opens a new fragment, guarded
 * against double taps.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.commonsware.cwac.endless.LPEndlessAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.dom2.app.R;
import ru.zendavex.adapter.GridSectionAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.search.SearchManager;

/**
 * People search: a strip of gallery faces on top, then a grid of users in rows of
 * columnsCount, first the people near the user, then everyone the search settings find. The grid
 * pages through SearchManager as it is scrolled. The action bar opens the search settings.
 */
public class SearchFragment extends BaseFragment {
    private static final String TAG = "SearchFragment";

    /**
     * Id of the action bar item that opens the search settings.
     */
    public static final int MENU_ID_SEARCH_SETTINGS = 1;

    protected GridSectionAdapter peopleAdapter;
    protected SearchManager searchManager;
    protected SearchAdapter searchAdapter;
    protected ListView searchListView;

    public SearchFragment() {
        isRootFragment = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        root = inflater.inflate(R.layout.fragment_search_people, null);
        UserHomeActivity.currentInflatedRoot = root;
        UserHomeActivity.getInstance().recreateMenuIndicator();
        LPApplication.sendGoogleAnalyticsScreenView("Search");

        searchListView = (ListView) root.findViewById(R.id.search_people_list);

        // The faces strip starts from the list the activity already holds.
        initFacesGallery(UserHomeActivity.getInstance().galleryPeopleList);
        // Both lists are null, so the grid starts empty and is filled by the endless adapter's
        // first page.
        initOtherPeople(null, null);

        return root;
    }

    /**
     * Fills the faces strip on top of the grid; a tap on a face opens that user. A gallery load
     * starts, as on the trends screen: it fills the strip when it ends and starts the timer that
     * refreshes the strip while the search is shown.
     */
    protected void initFacesGallery(ArrayList<OtherUser> peopleNear) {
        updateGallery(peopleNear);
        // The gallery task belongs to the activity; this call only starts it.
        UserHomeActivity.getInstance().getLoadGalleryTask().executeInThreadPool();
    }

    /**
     * Builds the grid adapter and the search manager once, then starts paging from the first
     * page. The lists passed in, when not null, are shown before the first page arrives.
     */
    protected void initOtherPeople(ArrayList<OtherUser> peopleNear, ArrayList<OtherUser> others) {
        try {
            // On a repeat call the existing adapter is emptied instead of replaced.
            if (peopleAdapter == null) {
                peopleAdapter = new GridSectionAdapter(this);
            } else {
                peopleAdapter.clearData();
                peopleAdapter.clearDataPeopleNear();
            }
            if (searchManager == null) {
                searchManager = new SearchManager(LPApplication.getInstance().getAccountService().getUser());
            }

            peopleAdapter.setTitlePeopleOther(searchManager.getSearchLocationName());

            // The first time, the endless wrapper is created; after that it is reset so paging
            // starts again from page 0.
            if (searchAdapter == null)
                searchAdapter = new SearchAdapter(getActivity(), peopleAdapter);
            else
                resetData();
            searchListView.setAdapter(searchAdapter);

            // The lists passed in are shown at once, before any page has been fetched.
            if (others != null)
                peopleAdapter.addData(others);
            if (peopleNear != null)
                peopleAdapter.addDataPeopleNear(peopleNear);

            peopleAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Runs on the paging thread before the first page. Returns one page of people near the user
     * when the near-me setting is on, otherwise an empty list.
     */
    protected List<OtherUser> loadPeopleNearMe() {
        final List<OtherUser> result = new ArrayList<OtherUser>();
        // With near-me off, no request is made and the near section stays empty.
        if (searchManager == null || !searchManager.showNearMe) {
            return result;
        }
        // A separate manager is used, so the shared manager's page and flags stay as they are.
        SearchManager nearManager = new SearchManager(LPApplication.getInstance().getAccountService().getUser());
        nearManager.showNearMe = true;
        nearManager.searchUsers(new IManagerUsersCallback() {
            @Override
            public int onFinish(List list) {
                if (list != null) {
                    result.addAll(list);
                }
                return result.size();
            }

            @Override
            public void onException(LPResponse response) {
                // On error the list stays empty.
                Log.e(TAG, "loadPeopleNearMe error: " + response.strErr);
            }
        });
        // SearchManager turns near-me off where it is not offered; the page is then no near list.
        if (!nearManager.showNearMe) {
            result.clear();
        }
        return result;
    }

    /**
     * Starts paging again from the first page; the rows already shown stay until it arrives
     * unless the caller cleared them.
     */
    protected void resetData() {
        if (searchManager != null) {
            // Page 0 makes the next cacheInBackground treat its page as the first one: it fetches
            // the near list again, and appendCachedData clears the grid.
            searchManager.setPage(0);
        }
        if (searchAdapter != null) {
            searchAdapter.restartAppending();
        }
    }

    /**
     * Redraws the faces strip with the latest gallery users.
     */
    public void updateGallery(List<OtherUser> galleryPeople) {
        if (root == null || getActivity() == null) {
            return;
        }
        View galleryContainer = root.findViewById(R.id.gallery_container);
        LinearLayout faces = (LinearLayout) root.findViewById(R.id.search_gallery_faces);
        // A hidden or missing strip is left alone.
        if (galleryContainer == null || faces == null || galleryContainer.getVisibility() == View.GONE) {
            return;
        }
        // Old faces are removed first, so a refresh does not stack duplicates.
        faces.removeAllViews();
        if (galleryPeople == null) {
            return;
        }
        int size = getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);
        int margin = getResources().getDimensionPixelSize(R.dimen.tiny_margin);
        // Iterates over a copy, so changes to the caller's list during the loop do not affect it.
        for (final OtherUser user : new ArrayList<OtherUser>(galleryPeople)) {
            ImageView face = new ImageView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            face.setLayoutParams(params);
            ImageLoaderHelper.getInstance().setCircleAvatar(user, face, true, size, size, null, true, 300, null, null);
            face.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The guard is cleared after opening, so a second quick tap does nothing.
                    if (isAllowItemClick()) {
                        addViewUserFragment(user);
                        setAllowItemClick(false);
                    }
                }
            });
            faces.addView(face);
        }
    }

    /**
     * Opens the profile of a user found.
     */
    public void addViewUserFragment(OtherUser user) {
        ViewUserFragment viewUserFragment = new ViewUserFragment();
        viewUserFragment.setUser(user);
        UserHomeActivity.addFragment(viewUserFragment, ViewUserFragment.class.getName(), false);
        LPApplication.sendFireBaseEvent("search_goto_profile", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The settings icon is left out while the drawer is open.
        if (LPApplication.getInstance() != null && !UserHomeActivity.getInstance().isDrawerIsOpened()) {
            menu.add(Menu.NONE, MENU_ID_SEARCH_SETTINGS, 0, LPApplication.getInstance().getString(R.string.str_action_bar_menu_title_search))
                    .setIcon(R.drawable.img_settings)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ID_SEARCH_SETTINGS) {
            if (isAllowItemClick()) {
                UserHomeActivity.addFragment(new SearchSettingsFragment(), SearchSettingsFragment.class.getName(), false);
                setAllowItemClick(false);
            }
            // The item counts as handled even when the click guard blocks it.
            return true;
        }
        return false;
    }

    /**
     * Back from the search settings with changed settings: the grid is cleared and loaded again.
     */
    @Override
    public void onBackEvent() {
        // Acts only when returning from the settings screen and the manager reports changed
        // settings.
        if (SearchSettingsFragment.class.getName().equals(previousFragmentTAG)
                && searchManager != null && searchManager.isSearchSettingsUpdated) {
            peopleAdapter.setTitlePeopleOther(searchManager.getSearchLocationName());
            peopleAdapter.clearData();
            peopleAdapter.clearDataPeopleNear();
            peopleAdapter.notifyDataSetChanged();
            // The grid is emptied before the reset, so rows from the old settings do not stay on
            // screen.
            resetData();
        }
    }

    @Override
    public String getActionBarTitle() {
        if (getActivity() != null) {
            return getString(R.string.scr_search_title);
        }
        return null;
    }

    @Override
    public void cleanUp() {
    }

    /**
     * Endless wrapper around the grid: each step fetches one search page (and, before the first
     * page, the people near) and hands it to the grid adapter.
     */
    public class SearchAdapter extends LPEndlessAdapter {
        /**
         * The last page fetched, waiting to be appended; it is replaced with a new empty list once
         * handed over.
         */
        private List<OtherUser> data = new ArrayList<OtherUser>();
        private List<OtherUser> dataPeopleNear = new ArrayList<OtherUser>();
        /**
         * Set in cacheInBackground and read in appendCachedData, so both steps agree on whether
         * this was page 0.
         */
        private boolean firstPage = true;

        public SearchAdapter(Context context, ListAdapter wrapped) {
            super(context, wrapped, R.layout.list_loading);
        }

        @Override
        public GridSectionAdapter getWrappedAdapter() {
            return (GridSectionAdapter) super.getWrappedAdapter();
        }

        @Override
        public boolean cacheInBackground() {
            // For example, after resetData the page is 0, so this step loads the near list and the
            // append replaces the whole grid.
            firstPage = searchManager.page == 0;
            if (firstPage) {
                dataPeopleNear = loadPeopleNearMe();
            }
            // The people near are a section of their own: the main pages are searched without
            // the near-me flag.
            boolean showNearMe = searchManager.showNearMe;
            searchManager.showNearMe = false;
            final boolean[] failed = {false};
            searchManager.searchUsers(new IManagerUsersCallback() {
                @Override
                public int onFinish(List users) {
                    // A null page becomes an empty list, so the size checks in appendCachedData
                    // still work.
                    data = users != null ? users : new ArrayList<OtherUser>();
                    Log.v(TAG, "search: " + data.size() + " persons, page " + searchManager.page);
                    return data.size();
                }

                @Override
                public void onException(LPResponse response) {
                    Log.e(TAG, "search error: " + response.strErr);
                    failed[0] = true;
                }
            });
            // The user's near-me setting is restored, so loadPeopleNearMe still sees it on the
            // next first page.
            searchManager.showNearMe = showNearMe;
            // after an error paging stops until the next reset
            return !failed[0] && searchManager.isNext();
        }

        @Override
        public void appendCachedData() {
            GridSectionAdapter adapter = getWrappedAdapter();
            // A first page replaces what is shown, both the old grid rows and the old near
            // section.
            if (firstPage) {
                adapter.clearData();
                adapter.clearDataPeopleNear();
                if (dataPeopleNear != null && dataPeopleNear.size() > 0) {
                    adapter.addDataPeopleNear(dataPeopleNear);
                }
            }
            if (data.size() > 0) {
                adapter.addData(data);
                // A fresh list stops the same page from being appended twice.
                data = new ArrayList<OtherUser>();
            }
            adapter.notifyDataSetChanged();
        }
    }
}
