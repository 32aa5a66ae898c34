/*
 * Shows a list of gifts a user received, each row with the sender's name and avatar, a relative
 * date, a comment and the gift image. viewMode decides privacy and defaults to
 * MODE_OTHER_USER_GIFTS. In that mode a private gift hides its sender behind a placeholder name
 * and a blank avatar. In MODE_MY_GIFTS the sender is shown and tapping the avatar opens their
 * profile. Rows are recycled through a Holder tag. A new mode only affects rows drawn after
 * setViewMode is called.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.gift.UserGift;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.ViewUserFragment;

public class UserGiftAdapter extends BaseAdapter implements IAddData<UserGift> {

    private static final String TAG = UserGiftAdapter.class.getSimpleName();
    private final LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<UserGift> userGifts;

    /**
     * The two values setViewMode accepts; they control whether private senders are hidden.
     */
    public final static int MODE_OTHER_USER_GIFTS = 0;
    public final static int MODE_MY_GIFTS = 1;

    /**
     * A weak reference, so this adapter does not by itself keep the fragment alive.
     */
    private WeakReference<Fragment> parentFragment;
    private int viewMode = MODE_OTHER_USER_GIFTS;

    private class Holder {
        ImageView userAvatar, giftImage;
        TextView name;
        TextView giftDate, giftComment;
    }

    public UserGiftAdapter(Context context, ArrayList<UserGift> userGifts, Fragment parentFragment) {
        this.mContext = context;
        this.userGifts = userGifts;
        this.parentFragment = new WeakReference<Fragment>(parentFragment);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayList<UserGift> getItems() {
        return this.userGifts;
    }

    @Override
    public int getCount() {
        return userGifts.size();
    }

    @Override
    public UserGift getItem(int position) {
        if (getCount() == 0) return null;
        return (position < getCount()) ? userGifts.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UserGift userGift = getItem(position);
        if(userGift != null) {
            Holder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.view_row_user_gift, parent, false);
                holder = new Holder();
                holder.name = (TextView) convertView.findViewById(R.id.user_gift_name);
                holder.giftDate = (TextView) convertView.findViewById(R.id.user_gift_date);
                holder.giftComment = (TextView) convertView.findViewById(R.id.user_gift_comment);
                holder.giftImage = (ImageView) convertView.findViewById(R.id.gift_image);
                holder.userAvatar = (ImageView) convertView.findViewById(R.id.user_gift_avatar);
                convertView.setTag(holder);
            }
            else {
                holder = (Holder) convertView.getTag();
            }
            // Clears the old image first so a recycled row does not show the last sender's avatar
            // while the new one loads.
            holder.userAvatar.setImageDrawable(null);
            // && binds tighter than ||, so this reads as (private and other-user mode) or no
            // sender; a private gift with a sender in MODE_MY_GIFTS still shows the sender's name.
            if (userGift.isPrivate && viewMode == MODE_OTHER_USER_GIFTS || userGift.userGiftFrom == null) {
                holder.name.setText(mContext.getString(R.string.str_gift_private));
            }
            else {
                holder.name.setText(userGift.userGiftFrom.name);
            }
            // The avatar opens a profile only when viewing your own gifts and a sender exists.
            if(viewMode == MODE_MY_GIFTS && userGift.userGiftFrom != null) {
                final OtherUser userGiftFrom = userGift.userGiftFrom;
                holder.userAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps are ignored while the navigation drawer is open.
                        if(UserHomeActivity.getInstance().isDrawerIsOpened()) return;
                        ViewUserFragment viewUserFragment = new ViewUserFragment();
                        viewUserFragment.setUser(userGiftFrom);
                        viewUserFragment.setMode(ViewUserFragment.MODE_FROM_GIFTS);
                        UserHomeActivity.addFragment(viewUserFragment, ViewUserFragment.class.getName(), false);
                    }
                });
            }
            // Uses the same condition as the name, and passes a blank OtherUser for hidden or
            // missing senders so the loader still gets a user.
            ImageLoaderHelper.getInstance().setCircleAvatar(((userGift.isPrivate && viewMode == MODE_OTHER_USER_GIFTS) || userGift.userGiftFrom == null) ? new OtherUser() : userGift.userGiftFrom, holder.userAvatar, true, 0, 0, null, true, 300, null, null);
            // The gift date is turned into relative text by LPApplication.
            holder.giftDate.setText(LPApplication.getInstance().getRelativeTime(userGift.giftDate));
            holder.giftComment.setText(userGift.giftComment);
            if(userGift.giftComment.length() > 0) {
                holder.giftComment.setVisibility(View.VISIBLE);
            }
            else {
                holder.giftComment.setVisibility(View.VISIBLE);
            }
            // Loads the size-2 image URL, showing the gift stub drawable until it arrives.
            ImageLoaderHelper.getInstance().loadAndDisplayImage(userGift.getGiftImageURL(2), holder.giftImage, R.drawable.img_attach_gift_stub, true, 300, null, null, 5);
        }

        // getView must return a view, so an empty LinearLayout is used when no gift was found at
        // this position.
        return (convertView != null) ?  convertView : new LinearLayout(mContext);
    }

    public void stopPlaying() {
        // Empties the gift list, which is the caller's own list object, so getCount drops to 0.
        userGifts.clear();
    }

    public void addData(Collection<? extends  UserGift> collection) {
        userGifts.addAll(collection);
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }
}
