/*
 * Shows a paged list of geo chats that the user can pick to invite someone into, with the
 * invitee's avatar at the top. onCreateView wraps a GeoChatInviteListAdapter in the inner
 * GeoChatAdapter, which fetches pages through a GeoChatListManager in cacheInBackground and merges
 * them into the wrapped adapter in appendCachedData. Swipe-to-refresh and resetData restart
 * loading from offset 0. The mode, set before the view is built or restored from the saved bundle,
 * decides whether the avatar comes from a geo chat message or from an OtherUser. refreshAll
 * patches counters on chats that are already loaded and redraws the list.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.activeandroid.sebbia.Model;
import com.commonsware.cwac.endless.LPEndlessAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.dom2.app.R;
import ru.zendavex.adapter.GeoChatInviteListAdapter;
import ru.zendavex.adapter.IAddData;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.geochat.GeoChatListManager;

public class GeoChatInviteFragment extends BaseFragment {

	public static final int MENU_CREATE_GEO_CHAT = 1;
	private static final String TAG = "GeoChatFragment";

	private Activity mContext;
	
	public static final int MODE_INVITE_FROM_GEO_CHAT = 0;
	public static final int MODE_INVITE_FROM_MESSAGES = 1;
	/**
	 * onCreateView reads this to pick the avatar source, so setMode must be called before the view
	 * is created unless the mode comes from a saved bundle.
	 */
	private int mode = MODE_INVITE_FROM_GEO_CHAT;
	/**
	 * In geo chat mode this gives the avatar, and its parent chat is dropped from the fetched list
	 * so the user is not offered the chat they are already in.
	 */
	private GeoChatMessage geoChatMessage;
	/**
	 * In messages mode only this user's geo chat avatar URL is shown.
	 */
	private OtherUser invitedOtherUser;

	private GeoChatInviteListAdapter myGeoChatInviteAdapter;
	private ArrayList<GeoChat> myGeoChatInviteList;
	private GeoChatAdapter myGeoChatEndlessAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		root = inflater.inflate(R.layout.fragment_geo_chat_invite, null);
		mContext = this.getActivity();
		UserHomeActivity.currentInflatedRoot = root;
		UserHomeActivity.getInstance().recreateMenuIndicator();

		// The manager's offset is shared by cacheInBackground and resetData and controls which
		// page is fetched next.
		final GeoChatListManager manager = new GeoChatListManager(1);
		ArrayList<GeoChat> geoChatList = new ArrayList<GeoChat>();
		
		// The list starts empty; the endless adapter fills it page by page.
		GeoChatInviteListAdapter localInviteAdapter = new GeoChatInviteListAdapter(mContext, geoChatList, this);
		final ListView listView = (ListView) root.findViewById(R.id.myGeoChatList);
		myGeoChatEndlessAdapter = new GeoChatAdapter(getActivity(), localInviteAdapter, manager, listView);
		listView.setAdapter(myGeoChatEndlessAdapter);
		listView.setAdapter(myGeoChatEndlessAdapter);

		// if the adapter already has items, reload them from the first page
		if (myGeoChatEndlessAdapter.getAdapter().getCount() > 0) {
			// fromPull hides the pending row, and clearing is1stCall makes cacheInBackground fetch
			// instead of just adopting the current item count.
			myGeoChatEndlessAdapter.fromPull.set(true);
			myGeoChatEndlessAdapter.is1stCall.set(false);
			resetData(myGeoChatEndlessAdapter);
		}

		SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout)root.findViewById(R.id.myGeoChatList_container); 
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
            	Log.e(TAG, "about to pull to refresh");
				// The adapter is taken from the list view, so the refresh acts on whatever adapter
				// the list currently shows.
				GeoChatAdapter adapter = ((GeoChatAdapter)listView.getAdapter());
				adapter.fromPull.set(true);
				resetData(adapter);
            }
        });
		
		// These are kept so refreshAll can patch the loaded items in place.
		myGeoChatInviteAdapter = (GeoChatInviteListAdapter) myGeoChatEndlessAdapter.getAdapter();
		myGeoChatInviteList = myGeoChatInviteAdapter.getItems();
		
		// After recreation the mode, the message and the user are restored, the last two from the
		// database.
		if (savedInstanceState != null) {
			if(savedInstanceState.containsKey("mode"))
			{
				setMode(savedInstanceState.getInt("mode", MODE_INVITE_FROM_GEO_CHAT));
			}
			// The null checks keep a message or user set through the setters from being replaced
			// by the database copy.
			if (geoChatMessage == null && savedInstanceState.containsKey("geo_chat_message_id")) {
				geoChatMessage = Model.load(GeoChatMessage.class, savedInstanceState.getLong("geo_chat_message_id", 0));
			}
			if (invitedOtherUser == null && savedInstanceState.containsKey("other_user_id")) {
				invitedOtherUser = Model.load(OtherUser.class, savedInstanceState.getLong("other_user_id", 0));
			}
		}
		
		ImageView userAvatarView = (ImageView) root.findViewById(R.id.geoChatInviteUserAvatar);
		if(mode == MODE_INVITE_FROM_GEO_CHAT)
		{
			if(geoChatMessage.avaurl != null && !geoChatMessage.avaurl.isEmpty())
			{
				// The URL is first passed through replaceFromEnd with "@" and "m_", and the same
				// dimension is used for both width and height.
				ImageLoaderHelper.getInstance().loadCircleImage(LPApplication.replaceFromEnd(geoChatMessage.avaurl, "@", "m_"), userAvatarView, 0, null, true,
						LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_invite_user_avatar),
						LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_invite_user_avatar), null, 300, null);
				// Clearing the background removes the round coloured backdrop that the icon
				// fallback uses.
				userAvatarView.setBackgroundResource(0);				
			}
			else
			{
				// With no avatar URL, a built-in icon chosen from user_id is shown on a tinted
				// circle, and a negative user_id hides the view entirely.
				if(geoChatMessage.user_id >= 0)
				{
					userAvatarView.setVisibility(View.VISIBLE);
					
					// Set icon image.
					int avatarResourceId = mContext.getResources().getIdentifier("geo_chat_"+geoChatMessage.getIconResourceId(geoChatMessage.user_id), "drawable",
							mContext.getResources().getString(R.string.package_name_for_resources));
					userAvatarView.setImageResource(avatarResourceId);

					// Set background color for image.
					userAvatarView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.round_background));
					// The cast needs round_background to inflate as a GradientDrawable; otherwise
					// setColor cannot be reached.
					GradientDrawable drawable = (GradientDrawable)userAvatarView.getBackground(); 
					drawable.setColor(geoChatMessage.getIconColor(geoChatMessage.user_id));
				}
				else
				{
					userAvatarView.setVisibility(View.GONE);
				}				
			}			
		}
		else if(mode == MODE_INVITE_FROM_MESSAGES)
		{
			ImageLoaderHelper.getInstance().loadCircleImage(LPApplication.replaceFromEnd(invitedOtherUser.geoChatAvatarURL, "@", "m_"), userAvatarView, 0, null, true,
					LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_invite_user_avatar),
					LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_invite_user_avatar), null, 300, null);
			userAvatarView.setBackgroundResource(0);
		}
	
		
		return root;
	}

	/**
	 * Setting the offset to 0 makes the next fetch count as the first page, so appendCachedData
	 * clears the old items before adding new ones. prepareAppendTask sets fromTop, which hides the
	 * pending row, and restartAppending starts the load.
	 */
	private void resetData(GeoChatAdapter adapter) {
		Log.e("TEST", "GeoChatList about to update (reset) data " + adapter);
		adapter.getManager().offset = 0;
		adapter.prepareAppendTask();
		adapter.restartAppending();
	}

	/**
	 * Endless adapter: cacheInBackground fills the data buffer, and appendCachedData moves that
	 * buffer into the wrapped adapter and ends any pull-to-refresh.
	 */
	public class GeoChatAdapter extends LPEndlessAdapter {

		private GeoChatListManager manager;
		/**
		 * Buffer between the manager callback and appendCachedData; it is cleared after each
		 * append so no page is added twice.
		 */
		private List<GeoChat> data = new ArrayList<GeoChat>();
		private ListView view;
		/**
		 * Recorded when a fetch starts, as offset == 0, and tells appendCachedData to replace the
		 * list rather than extend it.
		 */
		private AtomicBoolean is1stPage = new AtomicBoolean(true);

		public GeoChatAdapter(Context context, ListAdapter wrapped, GeoChatListManager manager, ListView view) {

			super(context, wrapped, R.layout.list_loading);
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
		protected View getPendingView(ViewGroup parent) {
			View row = super.getPendingView(parent);
			if (row != null) {
				View view = row.findViewById(R.id.loading_round);
				// During a pull or a reload from the top, the whole loading row is hidden; during
				// normal paging only the round spinner inside it is hidden.
				if (fromPull.get() || getFromTop()) {
					row.setVisibility(View.GONE);

				} else {
					view.setVisibility(View.GONE);

				}
			}
			return row;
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
			final int count = getWrappedAdapter().getCount();
			// On the first call, items that are already present are kept and the offset jumps past
			// them: with 20 items loaded the offset becomes 20 and no fetch happens. True is
			// returned so paging continues.
			if (is1stCall.get() && count > 0) {
				manager.offset = count;
				return true;
			} else {
				is1stPage.set(manager.offset == 0);

				manager.loadChatList(new IManagerUsersCallback() {

					@SuppressWarnings("unchecked")
					public int onFinish(List list) {
						// A null list leaves the previous buffer contents in place.
						if (list != null) {
							data = list;
						}

						if(mode == GeoChatInviteFragment.MODE_INVITE_FROM_GEO_CHAT && geoChatMessage != null)
						{
							int chatIndexToBeRemoved = -1;
							// Only the first chat whose chat_id matches the message's parent chat
							// is removed.
							for (int i = 0; i < data.size(); i++) {
								if(data.get(i).chat_id == geoChatMessage.parentGeoChat.chat_id)
								{
									chatIndexToBeRemoved = i;
									break;
								}
							}
							if(chatIndexToBeRemoved >= 0)
								data.remove(chatIndexToBeRemoved);
						}
						
						Log.e("TEST", "loadChats: " + (list != null ? list.size() : 0));
						return data.size();

					}

					public void onException(LPResponse err) {
						Log.e("TEST", "loadChats error: " + err.strErr);
					}

				});

				// The manager's isNext result tells the endless adapter whether to keep asking for
				// more pages.
				return manager.isNext();
			}

		}

		@Override
		public void appendCachedData() {
			// While nothing has been shown yet, an empty result stops the refresh spinner and
			// returns with is1stCall still true, so the next result is again treated as the first.
			if (is1stCall.get()) {
				if (data.size() == 0) {
					if (fromPull.get()) {
						fromPull.set(false);
						((SwipeRefreshLayout)view.getParent()).setRefreshing(false);
					}
					return;
				}
				is1stCall.set(false);
			}
			// Clearing here, before addData, makes a refresh from offset 0 replace the old items
			// instead of appending duplicates.
			if (is1stPage.get()) {
				((GeoChatInviteListAdapter) getWrappedAdapter()).getItems().clear();
			}

			if (data.size() > 0) {
				((IAddData) getWrappedAdapter()).addData(data);
				data.clear();
			}
			if (fromPull.get()) {
				fromPull.set(false);
				((SwipeRefreshLayout)view.getParent()).setRefreshing(false);
			}
		}
	}

	/**
	 * Only chats that are already loaded are updated; a change whose chat_id is not in the list is
	 * ignored, and the map keys are not used.
	 */
	public void refreshAll(HashMap<Long, GeoChat> changes) {
		ArrayList<GeoChat> geoChatList = myGeoChatInviteAdapter.getItems();
		for (GeoChat g : changes.values()) {
			refreshArray(geoChatList, g);
		}
		myGeoChatEndlessAdapter.notifyDataSetChanged();
	}

	/**
	 * Copies lastdate, unread and msgtotal into every entry that shares the chat_id and returns
	 * how many matched, for example 0 when the chat is not loaded.
	 */
	private int refreshArray(ArrayList<GeoChat> geoChatList, GeoChat chat) {
		int count = 0;

		for (GeoChat g : geoChatList) {
			if (g.chat_id == chat.chat_id) {
				g.lastdate = chat.lastdate;
				g.unread = chat.unread;
				g.msgtotal = chat.msgtotal;
				count++;
			}

		}
		return count;
	}

	/**
	 * Only records with a database id are saved; onCreateView reloads them with Model.load, while
	 * the mode is stored as a plain int.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mode", this.mode);
		if (geoChatMessage != null && geoChatMessage.getId() != null) {
			outState.putLong("geo_chat_message_id", geoChatMessage.getId());
		}
		if (invitedOtherUser != null && invitedOtherUser.getId() != null) {
			outState.putLong("other_user_id", invitedOtherUser.getId());
		}
	}
	
	@Override
	public String getActionBarTitle() {
		// Returns null while detached, because getString needs an attached activity.
		if (getActivity() != null)
			return getString(R.string.str_geo_chat_message_menu_invite_user);
		else
			return null;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}
	
	public void setGeoChatMessage(GeoChatMessage geoChatMessage) {
		this.geoChatMessage = geoChatMessage;
	}

	public void setInvitedOtherUser(OtherUser invitedOtherUser) {
		this.invitedOtherUser = invitedOtherUser;
	}
	
	public int getMode() {
		return mode;
	}

	public GeoChatMessage getGeoChatMessage() {
		return geoChatMessage;
	}

	public OtherUser getInvitedOtherUser() {
		return invitedOtherUser;
	}

	@Override
	public void cleanUp() {
	}
}
