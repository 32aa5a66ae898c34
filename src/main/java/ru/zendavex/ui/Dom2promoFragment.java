/*
 * Shows a list of users, seeded from the LPApplication.dom2userArray cache, and refreshes it in
 * the background on every view creation and on pull-to-refresh. Loading goes through the manager
 * held by the list's Dom2promoAdapter. Its callback replaces the adapter's data on the UI thread,
 * and onPostExecute clears the loading state and the refresh spinner. Tapping a non-null item
 * opens a ViewUserFragment for that user.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.dom2.app.R;
import ru.zendavex.adapter.Dom2promoAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.dom2promo.Dom2promoManager;
import ru.zendavex.utill.LPAsyncTask;

public class Dom2promoFragment extends BaseFragment {
    private static final String TAG = "Dom2promoFragment";
    private Context mContext;
    
	private ListView listView;
	
	public Dom2promoFragment() {
			super();
			isRootFragment = true;
    }
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		super.onCreateView(inflater, container, savedInstanceState);
		
		root = inflater.inflate(
				R.layout.fragment_dom2_promo, null);

		mContext = getActivity();
		
		UserHomeActivity.currentInflatedRoot = root;

		// A null or empty cache is replaced by a new empty list, so the adapter always gets a
		// non-null list.
		ArrayList<OtherUser> list	= LPApplication.dom2userArray;
		if(list == null || list.size() == 0) {
			list = new ArrayList<OtherUser>();
			LPApplication.dom2userArray = new ArrayList<OtherUser>();
			hideLoadingOnResume = false;
		}

		// The adapter owns the manager. loadUsers reaches it through listView.getAdapter(), so
		// listView must be assigned before loadUsers runs.
		Dom2promoAdapter adapter = new Dom2promoAdapter(getActivity(), new Dom2promoManager(), list, this);

		listView = (ListView) root.findViewById(R.id.dom2_list);
		listView.setAdapter(adapter);

		SwipeRefreshLayout pullToRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.dom2_list_container);
		pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Log.e(TAG, "about to pull to refresh");
				loadUsers();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Adapter adapter = parent.getAdapter();		

                if(!isAllowItemClick())	{
                    return;
                }

				// Null items are ignored. After opening a user, clicks are turned off, so further
				// taps return early until the flag is set true again.
				if(adapter.getItem(position) != null) {
					ViewUserFragment fragment = new ViewUserFragment();
					fragment.setUser((OtherUser)adapter.getItem(position));

					UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.ViewUserFragment", false);

					setAllowItemClick(false);
				}
			}
		});

		// Loads on every view creation, not only when the cache was empty.
		loadUsers();

		return root;
	}

	private void loadUsers(){
		new LPAsyncTask<Void, Void, LPResponse>(mContext) {
			@Override
			protected void onPreExecute() {
				// Both flags are set before super.onPreExecute so the base class sees them.
				showDialog	= false;
				setCancelable(false);
				super.onPreExecute();
			}

			// Returns an empty LPResponse whatever the outcome. Failures only reach onException,
			// where they are logged.
			@Override
			protected LPResponse doInBackground(Void... params) {

				((Dom2promoAdapter) listView.getAdapter()).getManager().loadUsers(mContext, new IManagerUsersCallback() {
					@Override
					public int onFinish(final List list) {
						// A null list leaves the adapter untouched and reports 0. Otherwise the
						// clear, add and notify calls are posted together to the UI thread, since
						// adapter data backing a ListView must change on the main thread.
						if(list != null) {
							UserHomeActivity.getInstance().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									((Dom2promoAdapter) listView.getAdapter()).clearData();
									((Dom2promoAdapter) listView.getAdapter()).addData(list);
									((Dom2promoAdapter) listView.getAdapter()).notifyDataSetChanged();
								}
							});

							Log.e(TAG, "loadDom2Promo: " + list.size() + " persons");
							return	list.size();
						}
						return	0;
					}

					@Override
					public void onException(LPResponse response) {
						Log.e(TAG, "loadDom2Promo error: " + response.strErr);
					}
				});

				return	new LPResponse();
			}

			@Override
			protected void onPostExecute(LPResponse response) {
				super.onPostExecute(response);

				// Clears the home activity's loading flag. The spinner call after it assumes the
				// list's direct parent is the SwipeRefreshLayout from the layout.
				UserHomeActivity.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UserHomeActivity.getInstance().setFragmentIsLoading(false);
					}
				});
				((SwipeRefreshLayout) listView.getParent()).setRefreshing(false);
			}
		}.executeInThreadPool();
	}

	public View getRoot() {
		return root;
	}

	@Override
    public void onResume() {
        // Reports the screen view before the base class's onResume runs.
        LPApplication.sendGoogleAnalyticsScreenView("dom2promo");
		super.onResume();
	}

	@Override
	public String getActionBarTitle() {		
		if(getActivity() != null) {
			return	getString(R.string.str_dom2_participants);
		} 
		return null;
	}

	@Override
	public void cleanUp() {
	}

}
