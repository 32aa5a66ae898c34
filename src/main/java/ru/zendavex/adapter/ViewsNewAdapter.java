/*
 * Adapter listing other users, each row showing the name with age, a status line, a circular
 * avatar and, for star accounts only, an online indicator. Rows are recycled through a Holder
 * stored in the view's tag. Tapping a row opens that user's profile fragment if the parent
 * fragment allows clicks, then disables further clicks and logs an analytics event. addData
 * appends to the caller's list instead of replacing it.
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

import java.util.ArrayList;
import java.util.Collection;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.ViewUserFragment;
import ru.zendavex.ui.ViewsFragment;

public class ViewsNewAdapter extends BaseAdapter implements IAddData<OtherUser> {

    private ArrayList<OtherUser> mUsers;
    private Context mContext;
    final private LayoutInflater mInflater;
    private final static String TAG = "ViewsNewAdapter";
    private ViewsFragment parentFragment;
    private int avatarSize;

    /**
     * Returns the backing list itself, not a copy.
     */
    public ArrayList<OtherUser> getItems() {
        return this.mUsers;
    }

    /**
     * The parent must be a ViewsFragment for this cast to succeed. The avatar size is read once
     * from a dimension resource and reused for every row.
     */
    public ViewsNewAdapter(Context context, ArrayList<OtherUser> users, Fragment parent) {
        mContext = context;
        mUsers = users;
        this.parentFragment = (ViewsFragment) parent;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);
    }

    @Override
    public int getCount() {
        // Assumes the user list is non-null.
        return mUsers.size();
    }

    @Override
    public OtherUser getItem(int position) {
        // Positions at or beyond the count yield null.
        if (getCount() == 0)
            return null;
        return position < getCount() ? mUsers.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final OtherUser user = getItem(position);
        if (user != null) {
            if ((position >= getCount()) && (getCount() != 0)) {
                View item = new LinearLayout(mContext);
                return item;
            }

            Holder holder;

            // A fresh row looks up its child views once and stores them in a Holder. A recycled
            // row reuses the Holder from its tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.view_row_views,
                        parent, false);

                holder = new Holder();
                holder.name = (TextView) convertView
                        .findViewById(R.id.view_row_chat_users_list_tv_name);
                holder.slogan = (TextView) convertView.findViewById(R.id.view_row_views_tv_slogan);
                holder.online = (ImageView) convertView.findViewById(R.id.online);
                holder.img = (ImageView) convertView.findViewById(R.id.view_row_chat_users_list_iv_avatar);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // The age is appended only when it is 18 or more: a user aged 25 shows the name
            // followed by ", 25", while a user aged 17 shows just the name.
            holder.name.setText(user.name + (user.age >= 18 ? ", " + String.valueOf(user.age) : ""));
            // The indicator depends on the signed-in account, not on the listed user. Its icon
            // comes from the user's status, its background from user.online, and it is hidden
            // entirely for non-star accounts.
            if (LPApplication.getInstance().getAccountService().getUser().isStar) {
                holder.online.setImageResource(user.getUserOnlineStatusResId(true));
                holder.online.setBackgroundResource(user.online ? R.drawable.round_online_icon_background : R.drawable.round_offline_icon_background);
                holder.online.setVisibility(View.VISIBLE);
            } else
                holder.online.setVisibility(View.GONE);
            holder.slogan.setText(user.getStatus());
            // Draws the avatar as a circle, square at the preloaded avatarSize.
            ImageLoaderHelper.getInstance().setCircleAvatar(user, holder.img, true, avatarSize, avatarSize, null, true, 300, null, null);

            // The listener is set again on every bind and captures this position's user, so a
            // recycled row opens the user it currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks the parent's flag, then clears it after pushing the profile so
                    // repeated taps do not open more copies.
                    if (parentFragment != null && parentFragment.isAllowItemClick()) {
                        BaseFragment frag = new ViewUserFragment();
                        ((ViewUserFragment)frag).setUser(user);
                        UserHomeActivity.addFragment(frag, "ru.zendavex.ui.ViewUserFragment", false);
                        parentFragment.setAllowItemClick(false);
                        LPApplication.sendFireBaseEvent("looks_show_toprofile", null);
                    }
                }
            });
        }
        // When the item is null and there is no recycled view, an empty LinearLayout is returned
        // so the list never receives null.
        if (convertView == null) {
            convertView = new LinearLayout(mContext);
        }

        return convertView;
    }

    private class Holder {
        TextView status;
        TextView name;
        TextView slogan;
        ImageView online;
        ImageView img;
    }

    @Override
    public void addData(Collection<? extends OtherUser> newValues) {
        // Appends to the existing users without clearing them first.
        mUsers.addAll(newValues);
    }
}
