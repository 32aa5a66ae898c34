/*
 * Backs a list of promo users: each row shows the user's name and age, a round avatar and a score
 * string taken from customStringAttribute. The adapter wraps the caller's list rather than copying
 * it, so addData appends to that same list while clearData swaps in a new empty one. It also
 * exposes the manager it was built with and holds the owning fragment only through a weak
 * reference.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.dom2promo.Dom2promoManager;

public class Dom2promoAdapter extends BaseAdapter implements IAddData<OtherUser> {
    private static final String TAG = "Dom2promoAdapter";

    private final ImageLoaderHelper mImgLoader;
    private final LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<OtherUser> mUsers;
    private final Dom2promoManager manager;
    /**
     * Weak so that this adapter does not keep the fragment alive after the fragment is gone.
     */
    private WeakReference<Fragment> parentFragment;

    public Dom2promoAdapter(Context context, Dom2promoManager manager, ArrayList<OtherUser> users, Fragment fragment) {
        mContext = context;
        mUsers = users;
        this.manager = manager;
        mImgLoader = ImageLoaderHelper.getInstance();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parentFragment = new WeakReference<Fragment>(fragment);
    }

    public Dom2promoManager getManager() {
        return manager;
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public OtherUser getItem(int position) {
        // Positions at or past the end yield null, which getView treats as nothing to draw.
        if (getCount() == 0)
            return null;

        return (position < getCount()) ? mUsers.get(position) : null;
    }

    public ArrayList<OtherUser> getItems() {
        return mUsers;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final OtherUser user = getItem(position);
        // Without an item, the incoming recycled view is handed back as it is, and that view may
        // be null.
        if (user == null)
            return v;

        int index = (position >= getCount()) ? getCount() : position;
        Holder holder;
        // a new row is inflated on every call, the recycled view is not reused
        Log.w(TAG, "getView, create new one");
        convertView = mInflater.inflate(R.layout.view_row_dom2_promo, parent, false);
        holder = new Holder();
        holder.name = (TextView) convertView.findViewById(R.id.view_row_views_tv_name);
        holder.img = (ImageView) convertView.findViewById(R.id.view_row_views_iv_avatar);
        holder.dom2_score = (TextView) convertView.findViewById(R.id.view_row_views_tv_dom2_score);
        convertView.setTag(holder);

        // Name and age are joined by a comma, so an age of 25 gives "<name>, 25".
        holder.name.setText(user.name + ", " + user.age);

        // The avatar is requested at 200 dp on each side, converted to pixels for the current
        // screen density, using the user's big avatar.
        ImageLoaderHelper.getInstance().setCircleAvatar(
                user,
                holder.img,
                true,
                LPApplication.getInstance().convertDPtoPX(200),
                LPApplication.getInstance().convertDPtoPX(200),
                null,
                true,
                300,
                user.getBigAvatar(),
                null
        );

        holder.dom2_score.setText(user.customStringAttribute);

        return convertView;
    }

    @Override
    public void addData(Collection<? extends OtherUser> collection) {
        // Appends to the list shared with the caller, and the list view shows the new rows only
        // after notifyDataSetChanged.
        mUsers.addAll(collection);
    }

    public void clearData() {
        // Replaces the list instead of clearing it, so the list passed to the constructor keeps
        // its contents and getItems returns the new empty list from then on.
        mUsers = new ArrayList<>();
    }

    private class Holder {
        public ImageView img;
        public TextView dom2_score;
        public TextView name;
    }
}
