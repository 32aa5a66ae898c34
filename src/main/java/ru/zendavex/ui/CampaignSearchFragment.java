/*
 * Shows a search results grid limited to one campaign, reusing the search screen's machinery but
 * dropping its "near me" parts: the faces gallery is hidden and the near-me loader always yields
 * an empty list. initOtherPeople builds a grid adapter with section titles hidden and a search
 * manager bound to the drawer's current campaign id on first call, then clears and refills the
 * same objects on later calls. Returning from search settings with changed settings wipes the
 * adapter and resets the data. Rotation recomputes column count and photo width and forces the
 * grid to redraw.
 */
package ru.zendavex.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.dom2.app.R;
import ru.zendavex.adapter.GridSectionAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.search.SearchManager;

public class CampaignSearchFragment extends SearchFragment {
    private static final String TAG = "CampaignSearchFragment";
    private String campaignTitle;


    public CampaignSearchFragment() {
        isRootFragment = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = super.onCreateView(inflater, container, savedInstanceState);
        LPApplication.sendGoogleAnalyticsScreenView("CampaignSearch");
        Log.e(TAG, "CampaignSearch onCreateView");
        return root;
    }

    @Override
    protected void initFacesGallery(ArrayList<OtherUser> peopleNear_List) {
        View gallery_layout = root.findViewById(R.id.gallery_container);
        gallery_layout.setVisibility(View.GONE);
    }

    @Override
    protected void initOtherPeople(ArrayList<OtherUser> peopleNear_List, ArrayList<OtherUser> other_people) {
        // Any exception here is logged and swallowed, so the grid keeps whatever it last showed.
        try {

            if (peopleAdapter == null) {
                peopleAdapter = new GridSectionAdapter(this);
                peopleAdapter.hideTitles = true;
            } else {
                peopleAdapter.clearData();
            }
            // The manager is created once, so the campaign id is read from the drawer only on the
            // first call; later calls keep that campaign.
            if (searchManager == null) {
                searchManager = new SearchManager(LPApplication.getInstance().getAccountService().getUser());
                searchManager.setCampaign(UserHomeActivity.getInstance().drawerAdapter.currentCampaignId);
            }

            // Forced off on every call, so near-me results are never requested for a campaign.
            searchManager.showNearMe = false;

            peopleAdapter.setTitlePeopleOther("");

            // The first call wraps peopleAdapter in a new SearchAdapter; later calls keep that
            // adapter and call resetData() instead.
            if (searchAdapter == null)
                searchAdapter = new SearchAdapter(getActivity(), peopleAdapter);
            else
                resetData();
            searchListView.setAdapter(searchAdapter);

            // Null lists are skipped, leaving that section empty after the clear above.
            if (other_people != null)
                peopleAdapter.addData(other_people);
            if (peopleNear_List != null)
                peopleAdapter.addDataPeopleNear(peopleNear_List);

            peopleAdapter.notifyDataSetChanged();


        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    @Override
    protected List<OtherUser> loadPeopleNearMe() {
        // An empty list makes the near-me section always empty here.
        return new ArrayList<OtherUser>();
    }

    @Override
    public void onBackEvent() {
        // Reset happens only when coming back from the settings screen and the manager reports
        // changed settings; any other return leaves results untouched.
        if (SearchSettingsFragment.class.getName().equals(previousFragmentTAG)) {
            if (searchManager.isSearchSettingsUpdated) {
                peopleAdapter.setTitlePeopleOther("");
                peopleAdapter.clearData();
                peopleAdapter.clearDataPeopleNear();
                searchManager.showNearMe = false;
                resetData();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Does nothing if detached, if the config is null, or before initOtherPeople has created
        // the adapter.
        if (getActivity() != null)
            if (newConfig != null)
                if (peopleAdapter != null) {
                    // Landscape adds 3 columns on phones and 1 on tablets, portrait adds none;
                    // with a base of 3 a landscape phone gets 6 columns and a landscape tablet 4.
                    peopleAdapter.columnsCount = LPApplication.SEARCH_COLUMNS_COUNT + (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? (LPApplication.isTablet ? 1 : 3) : 0);
                    peopleAdapter.photoWidth = LPApplication.getInstance().getSearchPhotoWidth(6, 1, peopleAdapter.columnsCount);
                    // Cached header views are dropped so they are rebuilt with the new width on
                    // the next draw.
                    peopleAdapter.upperViews.clear();
                    peopleAdapter.upperConverViews.clear();
                    Log.v("TEST", "peopleAdapter.columnsCount:" + peopleAdapter.columnsCount + " peopleAdapter.photoWidth:" + peopleAdapter.photoWidth);
                    peopleAdapter.notifyDataSetChanged();
                }
    }

    @Override
    public String getActionBarTitle() {
        return campaignTitle;
    }

    public void setCampaignTitle(String campaignTitle) {
        this.campaignTitle = campaignTitle;
    }
}
