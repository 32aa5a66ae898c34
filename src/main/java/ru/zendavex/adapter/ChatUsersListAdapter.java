/*
 * Shows the list of chat partners as swipeable rows that can reveal a delete button. getView
 * inflates a fresh row for every position and registers it with a shared FlingTouchInterceptView.
 * It restores delete mode for activeDeleteModePosition and fills the name, unread badge, online
 * status, last message, time and avatar. The last message can come from the local database through
 * ActiveAndroid queries. A parallel views list is padded with nulls so it is at least as long as
 * mUsers. A delete touch flags every registered row in the interceptor and asks the owning
 * MessagesFragment to remove the user.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.sebbia.query.Select;
import com.readystatesoftware.viewbadger.BadgeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.MessagesFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.view.FlingListItemView;
import ru.zendavex.view.FlingTouchInterceptView;

public class ChatUsersListAdapter extends BaseAdapter implements IAddData<OtherUser>, FlingListItemView.OnDeleteButtonTouch {
	private ArrayList<OtherUser> mUsers;
	private Context mContext;
	private final LayoutInflater mInflater;
	private MessagesFragment parentFragment;
	private final static String TAG = "ChatUsersListAdapter";

	/**
	 * Held weakly so the adapter does not keep the interceptor alive; each use checks get() for
	 * null.
	 */
	private WeakReference<FlingTouchInterceptView> touchInterceptorView;

	/**
	 * Holds one slot per user, padded with nulls by the constructor, getView and addData;
	 * onDeleteButtonTouch empties it.
	 */
	public ArrayList<WeakReference<View>> views = new ArrayList<>();

	/**
	 * Position whose row should reopen in delete mode; -1 means no row is in delete mode.
	 */
	public int activeDeleteModePosition = -1;

	private int avatarSize;

	/**
	 * Constructor
	 *
	 * @param context              The current context.
	 * @param mUsers               The users to show.
	 * @param parentFragment       The owning messages fragment.
	 * @param touchInterceptorView The view that intercepts fling gestures of the rows.
	 */
	public ChatUsersListAdapter(Context context, ArrayList<OtherUser> mUsers, Fragment parentFragment, FlingTouchInterceptView touchInterceptorView) {
		// The fragment argument must be a MessagesFragment, since it is cast here. The avatar size
		// is read once, in pixels, from a dimension resource.
		this.mContext = context;
		this.mUsers = mUsers;
		this.parentFragment = (MessagesFragment) parentFragment;
		this.mInflater = (LayoutInflater) mContext.getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);


		for (int i = 0; i < this.mUsers.size(); i++)
			this.views.add(null);

		this.touchInterceptorView = new WeakReference<FlingTouchInterceptView>(touchInterceptorView);

		avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);
	}

	/**
	 * Получить все объекты
	 *
	 * @return ArrayList<OtherUser> items
	 */
	public ArrayList<OtherUser> getItems() {

		return this.mUsers;
	}

	/**
	 * Returns the number of items in the Adapter
	 */
	@Override
	public int getCount() {
		return mUsers.size();
	}

	/**
	 * Get the data item at the specified position in the list
	 */
	@Override
	public OtherUser getItem(int position) {
		// Returns null for an empty list or any position at or past the end.
		int i = position;
		if (this.getCount() == 0) {
			return null;
		} else {
			return i < getCount() ? mUsers.get(i) : null;
		}

	}

	/**
	 * Get the row id associated with the specified position in the list
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Get a View that displays the data at the specified position in the data set
	 */
	@Override
	public View getView(final int p, View v, ViewGroup parent) {
		final OtherUser item = getItem(p);
		if (item != null) {

			if (views.size() < mUsers.size()) {
				while (views.size() < mUsers.size())
					views.add(null);
			}
			// The passed-in view is never reused; every call inflates a new row and a new holder.
			v = mInflater.inflate(R.layout.view_row_chat_users_list, parent, false);
			final Holder holder = new Holder();
			holder.name = (TextView) v.findViewById(R.id.view_row_chat_users_list_tv_name);
			holder.message = (TextView) v.findViewById(R.id.view_row_chat_users_list_tv_message);
			holder.online = (ImageView) v.findViewById(R.id.online);
			holder.img = (ImageView) v.findViewById(R.id.view_row_chat_users_list_iv_avatar);
			holder.userDeletedMark = (TextView) v.findViewById(R.id.user_is_deleted);

			holder.badge = (BadgeView) v.findViewById(R.id.msg_indicator);
			holder.messageTime = (TextView) v.findViewById(R.id.messageTime);

			holder.flingView = (FlingListItemView) v.findViewById(R.id.fling_msg_list_element_root);
			holder.flingeContainer = v.findViewById(R.id.flinge_container);

			v.setTag(holder);

			// Each new row is registered with the interceptor for fling handling. The delete
			// listener receives position p, which later comes back as the row argument of
			// onDeleteButtonTouch.
			if (touchInterceptorView.get() != null)
				touchInterceptorView.get().addTouchListener((ViewGroup) v);
			holder.flingView.addOnDeleteButtonTouchListener(p, this);
			// Other rows are reset to their normal state. The row at activeDeleteModePosition is
			// marked flinged and in delete mode on both itself and the interceptor.
			if (activeDeleteModePosition != p) {
				holder.flingView.resetViewState(holder.flingeContainer, false, true, false);
			} else {
				if (touchInterceptorView.get() != null)
					touchInterceptorView.get().deleteModeIsActive = true;
				holder.flingView.deleteModeIsActive = true;
				holder.flingView.isFlinged = true;
				holder.flingView.resetViewState(holder.flingeContainer, false, false, false);
			}

			item.getLocationName(LPApplication.getInstance());
			try {
				// Age is appended unless the user is anonymous or under 18; for example "Ann" aged
				// 25 shows "Ann, 25", while aged 17 shows "Ann".
				holder.name.setText(item.name + (item.isAnonymousUser || item.age < 18 ? "" : ", " + item.age));

				// Unread chats get a red badge with the count and a light grey background; read
				// chats hide the badge but keep its space, with a white background.
				if (item.newmessage>0) {
					holder.badge.setVisibility(View.VISIBLE);
					holder.badge.setBadgeBackgroundColor(0xFFFF4444);
					holder.badge.setText(String.valueOf(item.newmessage));
					holder.flingeContainer.setBackgroundColor(Color.parseColor("#FFFAFAFA"));
				}else {
					holder.badge.setVisibility(View.INVISIBLE);

					RelativeLayout root = (RelativeLayout) v.findViewById(R.id.fling_msg_list_element_root);

					holder.flingeContainer.setBackgroundColor(Color.WHITE);
				}

				// Online status is shown only when the signed-in account is a star. The icon comes
				// from the user, and the round background depends on the online flag.
				if (LPApplication.getInstance().getAccountService().getUser().isStar) {
					holder.online.setImageResource(item.getUserOnlineStatusResId(true));
				holder.online.setBackgroundResource(item.online ? R.drawable.round_online_icon_background : R.drawable.round_offline_icon_background);
				holder.online.setVisibility(View.VISIBLE);
				} else {
					holder.online.setVisibility(View.GONE);
				}


				String msg = "";
				msg = item.lastMessage;

				// With no cached last message, the stored OtherUser is found by uid, and its
				// newest ChatMessage by timestamp is used.
				if (msg == null || msg.isEmpty()) {
					OtherUser ou = new Select().from(OtherUser.class).where("uid = ?", item.uid).executeSingle();

					if (ou != null) {
						ChatMessage currentChatMsg = new Select().from(ChatMessage.class).where("otherUser = ?", ou.getId()).limit(1).orderBy("timestamp DESC").executeSingle();
						if (currentChatMsg != null) {
							msg = currentChatMsg.message;
						}
					}
				}

				if (item.lastMessageTime > 0) {
					String time =
							LPApplication.getInstance().getRelativeTime(item.lastMessageTime);
					holder.messageTime.setText(Html.fromHtml(time));
					holder.messageTime.setVisibility(View.VISIBLE);
				} else {
					holder.messageTime.setVisibility(View.INVISIBLE);
				}
				// When the item itself has a database id, its newest stored message replaces
				// whatever text was chosen above.
				if (item.getId() != null) {
					ChatMessage currentChatMsg = new Select().from(ChatMessage.class).where("otherUser = ?", item.getId()).limit(1).orderBy("timestamp DESC").executeSingle();
					if (currentChatMsg != null) {
						msg = currentChatMsg.message;
					}
				}

				// The message may contain HTML; it is parsed and shown as plain text.
				holder.message.setText(Html.fromHtml(msg).toString());
				// Deleted users lose the online icon, show the deleted mark and have avatarURL
				// cleared before the avatar is loaded.
				if (item.isDeleted()) {
					holder.online.setVisibility(View.GONE);
					holder.userDeletedMark.setVisibility(View.VISIBLE);
					item.avatarURL = "";
					ImageLoaderHelper.getInstance().setCircleAvatar(item, holder.img, true, this.avatarSize, this.avatarSize, null, true, 300, null, null);
				} else {
					holder.userDeletedMark.setVisibility(View.GONE);
					ImageLoaderHelper.getInstance().setCircleAvatar(item, holder.img, true, this.avatarSize, this.avatarSize, null, true, 300, null, null);
				}

			} catch (Exception e) {
				// Any failure while filling the row is only logged, so the partly filled row is
				// still returned and still gets its click listener.
				Log.e(TAG, "", e);
			}

			// A tap works only while the fragment allows item clicks. Without chat permission the
			// get-live screen opens; otherwise the chat opens and further item clicks are disabled
			// until the fragment allows them again.
			holder.flingeContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (parentFragment != null && parentFragment.isAllowItemClick()) {
						if (!LPApplication.getInstance().getAccountService().getUser().chatWithoutLiveIsAllow()) {
							UserHomeActivity.getInstance().showGetLive();
						} else {
							parentFragment.openChat(item);
							parentFragment.setAllowItemClick(false);
						}
					}
				}
			});

		}
		// A position without an item still gets an empty view, so the list never receives null.
		if (v == null) {
			v = new LinearLayout(mContext);
		}
		return v;

	}

	@Override
	public void onDeleteButtonTouch(int row) {
		// Under the lock of the interceptor's markToRemove map, that map is refilled with every
		// row currently registered with the interceptor, flagging all of them for removal.
		views.clear();
		if (touchInterceptorView.get() != null)
			synchronized (touchInterceptorView.get().markToRemove) {
				touchInterceptorView.get().markToRemove.clear();
				for (ViewGroup elem : touchInterceptorView.get().getListenersList().keySet()) {
					touchInterceptorView.get().markToRemove.put(elem, elem);
				}
			}
		// The user at the touched row is removed through the fragment.
		if (parentFragment != null && getItem(row) != null) {
			parentFragment.removeUser(getItem(row));
		}
	}

	/**
	 * Remove the item with the given login
	 */
	public void removeItem(String login) {
		// Removes only the first user whose login matches; nothing happens when none matches.
		// Every user's login must be non-null, since equals is called on it. The views list is not
		// shortened.
		int rmIdx = -1;
		for (int i = 0; i < mUsers.size(); i++) {
			if (mUsers.get(i).login.equals(login)) {
				rmIdx = i;
				break;
			}
		}
		if (rmIdx >= 0) {
			mUsers.remove(rmIdx);
		}

	}

	/**
	 * list view item
	 */
	private class Holder {

		TextView name;
		TextView message;
		ImageView online;
		ImageView img;
		public TextView messageTime;
		public BadgeView badge;
		TextView userDeletedMark;
		FlingListItemView flingView;
		public View flingeContainer;


	}

	@Override
	public void addData(Collection<? extends OtherUser> data) {

		// New users are appended, and the views list grows by the same count so each new user gets
		// a slot.
		mUsers.addAll(data);
		for (int i = 0; i < data.size(); i++)
			this.views.add(null);
	}

}
