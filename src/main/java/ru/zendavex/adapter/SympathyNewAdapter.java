/*
 * Shows a list of users who showed sympathy, one row per OtherUser, drawn from the ArrayList the
 * caller passes in rather than a copy of it. getView reuses rows through a Holder kept in the view
 * tag, then fills in name and age, status text, a circular avatar and, only when the signed-in
 * account's user isStar, an online indicator. Any exception while filling a row is sent to Flurry
 * as an analytics event instead of escaping. Tapping a row opens a ViewUserFragment only while the
 * parent SympathyFragment allows item clicks, and then turns clicks off. addData only appends to
 * the list; nothing here tells the list view to refresh.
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

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.SympathyFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.ViewUserFragment;

public class SympathyNewAdapter extends BaseAdapter implements IAddData<OtherUser> {

    private static final String TAG = SympathyNewAdapter.class.getSimpleName();
    private final LayoutInflater mInflater;
    /**
     * Holds the same list object the caller passed in, so changes made by either side show up in
     * the other.
     */
    private ArrayList<OtherUser> mUsers;
    private Context mContext;
    private SympathyFragment parentFragment;

    private int avatarSize;

    private class Holder {
        ImageView img, online;
        TextView name;
        TextView slogan;
    }

    public SympathyNewAdapter(Context context, ArrayList<OtherUser> users, Fragment fragment) {
        this.mContext = context;
        this.mUsers = users;
        // A fragment that is not a SympathyFragment throws ClassCastException here; a null
        // fragment passes and the click handler checks for it.
        parentFragment = (SympathyFragment) fragment;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Read once, in pixels, and used for both width and height of every avatar request.
        this.avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);
    }

    public ArrayList<OtherUser> getItems() {
        return this.mUsers;
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public OtherUser getItem(int position) {
        // Returns null for an empty list or a position past the end; for example, with 3 users,
        // position 3 gives null.
        if (getCount() == 0) return null;
        return (position < getCount()) ? mUsers.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an id does not stay with a user if the list order
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final OtherUser user = getItem(position);
        // When there is no user, nothing is bound, and convertView may stay null until the
        // fallback at the end.
        if(user != null) {
            Holder holder;
            if(position >= getCount()) {
                getCount();
            }
            // A new row is inflated and its views are looked up once; recycled rows get them back
            // from the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.view_row_views, parent, false);
                holder = new Holder();
                holder.name = (TextView) convertView.findViewById(R.id.view_row_chat_users_list_tv_name);
                holder.slogan = (TextView) convertView.findViewById(R.id.view_row_views_tv_slogan);
                holder.online = (ImageView) convertView.findViewById(R.id.online);
                holder.img = (ImageView) convertView.findViewById(R.id.view_row_chat_users_list_iv_avatar);
                convertView.setTag(holder);
            }
            else {
                holder = (Holder) convertView.getTag();
            }
            try {
                // Age is appended only from 18 up: age 25 adds ", 25", while age 17 adds nothing.
                holder.name.setText(user.name + ((user.age >= 18) ? (", " + user.age) : ""));
                // The indicator depends on the signed-in user's isStar flag, not on the listed
                // user.
                if (LPApplication.getInstance().getAccountService().getUser().isStar) {
                    holder.online.setImageResource(user.getUserOnlineStatusResId(true));
                    holder.online.setBackgroundResource(user.online ? R.drawable.round_online_icon_background : R.drawable.round_offline_icon_background);
                    holder.online.setVisibility(View.VISIBLE);
                } else {
                    holder.online.setVisibility(View.GONE);
                }
                holder.slogan.setText(user.getStatus());
                ImageLoaderHelper.getInstance().setCircleAvatar(user, holder.img, true, avatarSize, avatarSize, null, true, 300, null, null);
            }
            catch(Exception e) {
                // The nested try keeps a failure in the Flurry logging itself from escaping
                // getView; the row is returned partly filled.
                try {
                    HashMap<String, String> config = new HashMap<>();
                    config.put("error", LPApplication.getStackTraceAsString(e));
                    FlurryAgent.logEvent("Sympathy adapter", config);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        if(convertView != null) {
            // A new listener is set on every getView, which replaces the one on a recycled row so
            // the click uses this row's user.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (parentFragment != null && parentFragment.isAllowItemClick()) {
                        if (user != null) {
                            ViewUserFragment viewUserFragment = new ViewUserFragment();
                            viewUserFragment.setUser(user);
                            UserHomeActivity.addFragment(viewUserFragment, ViewUserFragment.class.getName(), false);
                            LPApplication.sendFireBaseEvent("sympathy_toprofile", null);
                            // Turning clicks off stops a double tap from opening two profiles;
                            // turning them back on is left to the fragment.
                            parentFragment.setAllowItemClick(false);
                        }
                    }
                }
            });
        }
        // getView must return a view, so an empty LinearLayout stands in when no row was inflated.
        return (convertView != null) ?  convertView : new LinearLayout(mContext);
    }

    public void addData(Collection<? extends  OtherUser> collection) {
        mUsers.addAll(collection);
    }
}
