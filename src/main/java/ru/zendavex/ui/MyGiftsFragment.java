/*
 * Shows a user's gifts in an endlessly paged list. onCreateView builds a GiftManager for the
 * stored login and wraps a UserGiftAdapter set to the stored mode in the inner
 * UserGiftListAdapter. That adapter loads each page through the manager into its data buffer, then
 * moves the buffer into the wrapped adapter. setUserLogin and setMode must be called before the
 * view is created, since both values are read only there.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.commonsware.cwac.endless.LPEndlessAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.dom2.app.R;
import ru.zendavex.adapter.IAddData;
import ru.zendavex.adapter.UserGiftAdapter;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.gift.UserGift;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.see.GiftManager;

public class MyGiftsFragment extends BaseFragment {

	public static final String TAG = MyGiftsFragment.class.getSimpleName();
	private String userLogin;
	private Activity mContext;
	private int mode = 1;
	
	public class UserGiftListAdapter extends LPEndlessAdapter {

		private GiftManager manager;
		private ListView view;
		private AtomicBoolean is1stPage = new AtomicBoolean(true);
		private List<UserGift> data = new ArrayList<UserGift>();
		
		public UserGiftListAdapter(Context context, ListAdapter wrapped, GiftManager manager, ListView view) {
			super(context, wrapped, R.layout.list_loading);
			this.manager = manager;
			this.view = view;
		}
		
		public GiftManager getManager(){
			return manager;
		}
		
		public ListView getView(){
			return view;
		}
		
		@Override
		protected View getPendingView(ViewGroup parent) {
			// With the inherited fromPull flag set, the whole loading row is hidden; otherwise the
			// row stays and only its loading_round spinner is hidden. A null row from the base
			// class is returned unchanged.
			View pendingView = super.getPendingView(parent);
			if (pendingView != null){
				View loading = pendingView.findViewById(R.id.loading_round);
				if (fromPull.get()){
					pendingView.setVisibility(View.GONE);
				} else {
					loading.setVisibility(View.GONE);
				}
			}
			return pendingView;
		}
		
		@Override
		public void prepareAppendTask() {
			setFromTop(true);
		}

		@Override
		protected void cleanUpAppendTask() {
			setFromTop(false);
		}
		
		@Override
		public boolean cacheInBackground() {
			// Recorded before loading: an offset of 0 means this load starts over, so
			// appendCachedData will clear the old items first.
			is1stPage.set(manager.offset == 0);
			manager.loadGifts(new IManagerUsersCallback() {

                @Override
                public int onFinish(List response) {
                    if (response != null) {
                        data = response;
                    }
                    Log.e(TAG, "loadGifts: " + (response != null ? response.size() : 0) + " items");
                    return data.size();
                }

                @Override
                public void onException(LPResponse response) {
                    Log.e(TAG, "loadGifts error: " + response.strErr);
                }
            });
			
			// The manager's isNext result tells the endless adapter whether another page may
			// follow.
			return manager.isNext();
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void appendCachedData() {
			// Clearing on a first-page load makes a reload from offset 0 replace the list rather
			// than append the same gifts again.
			if (is1stPage.get()) {
				((UserGiftAdapter) getWrappedAdapter()).getItems().clear();
			}
			if (data.size() > 0){
				((IAddData<UserGift>)getWrappedAdapter()).addData(data);
				// Emptied after the hand-off so the same batch is not added a second time on the
				// next append.
				data.clear();
			}
		}		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		root = inflater.inflate(R.layout.fragment_my_gifts, null);
		mContext = getActivity();
	    UserHomeActivity.currentInflatedRoot = root;
	    UserHomeActivity.getInstance().recreateMenuIndicator();
	    
	    // userLogin is captured here, so a later setUserLogin call does not change this list.
	    GiftManager manager = new GiftManager(userLogin);
	    
	    ListView giftsList = (ListView)root.findViewById(R.id.gifts);

	    UserGiftAdapter adapter = new UserGiftAdapter(getActivity(), new ArrayList<UserGift>(), this);
	    adapter.setViewMode(this.mode);
	    
	    giftsList.setAdapter(new UserGiftListAdapter(getActivity(), adapter, manager, giftsList));

	    
		return root;
	} 	

	@Override
	public String getActionBarTitle() { 
		if(getActivity() != null) { 
			// getString needs an attached activity, so a detached fragment yields null instead.
			return getString(R.string.str_other_user_profile_gifts);
		} 
		return null; 
	}
	
	public void setUserLogin(String userLogin){
		this.userLogin = userLogin;
	}
	
	public void setMode(int mode){
		this.mode = mode;
	}

	@Override
	public void cleanUp() {
	}
}
