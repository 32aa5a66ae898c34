/*
 * Shows the shared gallery list from UserHomeActivity in a vertical RecyclerView with
 * pull-to-refresh and a button that opens GoTrendFragment. New data is requested by running the
 * activity's gallery-load task on creation, on pull and on returning to this fragment.
 * updateGallery merges a delivered list and stops the refresh spinner.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.List;

import ru.dom2.app.R;
import ru.zendavex.adapter.TrendsAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;

public class TrendsFragment extends BaseFragment {
	protected User mUser;
	private TrendsAdapter trendsAdapter;
	private RecyclerView trendsListView;
	private SwipeRefreshLayout pullToRefreshView;
	private static final String TAG = "TrendsFragment";

	/**
	 * Decoded from resources each time a fragment instance is constructed.
	 */
	Bitmap galleryMask = BitmapFactory.decodeResource(LPApplication.getInstance().getResources(), R.drawable.img_up_overlay_icon);
	private Activity mContext;

	public TrendsFragment() {
		isRootFragment = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
	    

		root = inflater.inflate(R.layout.fragment_trends, null);

		setAllowItemClick(true);
		mUser = LPApplication.getInstance().getAccountService().getUser();
		mContext = getActivity();
		UserHomeActivity.currentInflatedRoot = root;

		trendsListView = (RecyclerView) root.findViewById(R.id.trends_list);
		pullToRefreshView = (SwipeRefreshLayout) root.findViewById(R.id.trends_list_container);

		// The adapter is built over the activity's galleryPeopleList, so it starts with whatever
		// users were loaded before.
		trendsAdapter = new TrendsAdapter(getActivity(), UserHomeActivity.getInstance().galleryPeopleList, this);
		trendsListView.setAdapter(trendsAdapter);
		trendsListView.setItemAnimator(null);
		RecyclerView.RecycledViewPool pool = trendsListView.getRecycledViewPool();
		// Raises the pool for view type 0 and the off-screen cache to 21 views each, so scrolling
		// reuses bound rows instead of rebuilding them.
		pool.setMaxRecycledViews(0, 21); //  идем по максимуму
		trendsListView.setItemViewCacheSize(21);

		pullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Log.e(TAG, "about to pull to refresh");
				UserHomeActivity.getInstance().getLoadGalleryTask().executeInThreadPool();
			}
		});

		trendsListView.setHasFixedSize(true);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		// Plug the layout manager into the RecyclerView
		trendsListView.setLayoutManager(mLayoutManager);



		View.OnClickListener goTrendsClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isAllowItemClick()) {
					UserHomeActivity.addFragment(new GoTrendFragment(), UserHomeActivity.GO_TREND_TAG, false);
					setAllowItemClick(false);
				}
			}
		};

		ImageButton goTrendsBtn = (ImageButton) root.findViewById(R.id.go_trends_btn);
		goTrendsBtn.setOnClickListener(goTrendsClickListener);

		LPApplication.sendFireBaseEvent("trends_show", null);


		root.findViewById(R.id.trend_container).setOnClickListener(goTrendsClickListener);

		UserHomeActivity.getInstance().getLoadGalleryTask().executeInThreadPool();

		return root;
	}

	/**
	 * Does nothing to the list before onCreateView has run. A null or empty list keeps the current
	 * items. A normal load replaces them, while a pull passes the fresh users to insertData
	 * instead of clearing. The spinner is stopped in every case.
	 */
	public void updateGallery(List<OtherUser> freshData, boolean fromPull) {
		if (trendsListView != null) {
			if (freshData != null && freshData.size() > 0) {
				if (!fromPull) {
					trendsAdapter.clearData();
					trendsAdapter.addData(freshData);
				} else {
					trendsAdapter.insertData(freshData);
				}
				trendsAdapter.notifyDataSetChanged();
			}
		}
		if (pullToRefreshView != null) {
			pullToRefreshView.setRefreshing(false);
		}
	}

	@Override
	public void cleanUp() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Activity activity = getActivity();
		if (activity != null && newConfig != null) {
		}
	}

	@Override
	public String getActionBarTitle() {
		return LPApplication.getInstance().getString(R.string.str_menu_up);
	}

	/**
	 * Coming back to this screen loads the gallery again.
	 */
	@Override
	public void onBackEvent() {
		UserHomeActivity.getInstance().getLoadGalleryTask().executeInThreadPool();
	}
}
