/*
 * Shows trending users in a RecyclerView from the caller's own ArrayList of OtherUser.
 * onCreateViewHolder inflates a row and sets its click listener once, and the listener looks up
 * the position only when a tap happens. onBindViewHolder then fills in name and age, the online
 * icon, the gallery notice and an avatar built from the user's gallery photo. addData appends,
 * insertData prepends and clearData empties the list, but none of them notifies the adapter, so
 * the caller must do that.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.TrendsFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.ViewUserFragment;

public class TrendsAdapter extends RecyclerView.Adapter<TrendsAdapter.ViewHolder> implements IAddData<OtherUser> {

    private static final String TAG = TrendsAdapter.class.getSimpleName();
    private final LayoutInflater mInflater;
    private ArrayList<OtherUser> mUsers;
    private Context mContext;
    private TrendsFragment parentFragment;

    /**
     * Static, so it is computed once when the class is first loaded, and LPApplication's instance
     * must exist by then.
     */
    private static int avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView img, online;
        TextView name;
        TextView slogan;
        View contactContainerInner;
        public ViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.view_row_chat_users_list_tv_name);
            slogan = (TextView) v.findViewById(R.id.view_row_views_tv_slogan);
            online = (ImageView) v.findViewById(R.id.online);
            img = (ImageView) v.findViewById(R.id.view_row_chat_users_list_iv_avatar);
            contactContainerInner = v.findViewById(R.id.contact_container_inner);
        }
    }

    public TrendsAdapter(Context context, ArrayList<OtherUser> users, Fragment fragment) {
        mContext = context;
        mUsers = users;
        // Any fragment that is not a TrendsFragment fails this cast; a null one passes and is
        // checked at click time.
        parentFragment = (TrendsFragment) fragment;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayList<OtherUser> getItems() {
        return mUsers;
    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }

    public OtherUser getItem(int position) {
        if (getItemCount() == 0) return null;
        return (position < getItemCount()) ? mUsers.get(position) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = mInflater.inflate(R.layout.view_row_trends, viewGroup, false);
        final ViewHolder vh = new ViewHolder(v);
        // The listener goes on the inner container only, not on the whole row, and is set once per
        // holder rather than on every bind.
        vh.contactContainerInner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition may be NO_POSITION, which is -1, during a layout change.
                // Such a click is ignored.
                final int position = vh.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                final OtherUser user = getItem(position);
                // This only reads isAllowItemClick and never changes it, so whether repeated taps
                // are allowed is up to the fragment.
                if (TrendsAdapter.this.parentFragment != null && TrendsAdapter.this.parentFragment.isAllowItemClick()) {
                    ViewUserFragment viewUserFragment = new ViewUserFragment();
                    viewUserFragment.setUser(user);
                    UserHomeActivity.addFragment(viewUserFragment, ViewUserFragment.class.getName(), false);
                    LPApplication.sendFireBaseEvent("search_goto_profile", null);
                }
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final OtherUser user = getItem(position);
        if(user != null) {
            // Age is appended only from 18 up, for example ", 25"; younger users show the name
            // alone.
            holder.name.setText(user.name + ((user.age >= 18) ? (", " + user.age) : ""));
            holder.online.setImageResource(user.getUserOnlineStatusResId(false));
            // Line breaks are removed so the notice stays on one line; a null galleryNotice would
            // throw here.
            holder.slogan.setText(user.galleryNotice.replace("\n", ""));
            ImageLoaderHelper.getInstance().setCircleAvatar(user, holder.img, true, avatarSize, avatarSize, null, true, 300, user.galleryPhoto, null);
        }
    }

    public void addData(Collection<? extends  OtherUser> collection) {
        mUsers.addAll(collection);
    }

    public void insertData(Collection<? extends  OtherUser> collection) {
        // Prepends the items: with 5 items, inserting 2 moves the old item 0 to position 2.
        mUsers.addAll(0, collection);
    }

    public void clearData() {
        // Clears the caller's shared list too, since this adapter has no copy of it.
        mUsers.clear();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
