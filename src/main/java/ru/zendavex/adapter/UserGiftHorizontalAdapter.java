/*
 * Shows gifts as a horizontal strip of images only, for an HListView, from the caller's own
 * ArrayList of UserGift. Each cell is recycled through a Holder tag and gets the gift's size-2
 * image, fitted by the image loader with a stub drawable shown until it loads. Positions with no
 * gift return an empty LinearLayout.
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

import it.sephiroth.android.library.widget.HListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.gift.UserGift;

public class UserGiftHorizontalAdapter extends BaseAdapter implements IAddData<UserGift> {

    private static final String TAG = "UserGiftAdapterHorizontal";
    private final LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<UserGift> userGifts;
    /**
     * Keeps the HListView this adapter was created for.
     */
    private HListView viewList;

    public final static int MODE_OTHER_USER_GIFTS = 0;
    public final static int MODE_MY_GIFTS = 1;

    /**
     * A weak reference, so the adapter does not hold the fragment in memory.
     */
    private WeakReference<Fragment> parentFragment;
    private int viewMode = MODE_OTHER_USER_GIFTS;

    private class Holder {
        ImageView giftImage;
    }

    public UserGiftHorizontalAdapter(Context context, ArrayList<UserGift> userGifts, Fragment parentFragment, HListView viewList) {
        this.mContext = context;
        this.userGifts = userGifts;
        this.parentFragment = new WeakReference<Fragment>(parentFragment);
        this.viewList = viewList;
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
        // Returns null for an empty list or a position at or past the count.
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
                convertView = mInflater.inflate(R.layout.view_row_user_gift_horizontal, parent, false);
                holder = new Holder();
                holder.giftImage = (ImageView) convertView.findViewById(R.id.gift_image);
                convertView.setTag(holder);
            }
            else {
                holder = (Holder) convertView.getTag();
            }
            // The size arguments are 0 and 100dp converted to pixels for this device.
            ImageLoaderHelper.getInstance().loadFittedImage(userGift.getGiftImageURL(2), holder.giftImage, R.drawable.img_attach_gift_stub, true, 0, LPApplication.getInstance().convertDPtoPX(100), 300, null);
        }

        return (convertView != null) ?  convertView : new LinearLayout(mContext);
    }

    public void stopPlaying() {
        // Empties the caller's gift list, so getCount becomes 0.
        userGifts.clear();
    }

    public void addData(Collection<? extends  UserGift> collection) {
        userGifts.addAll(collection);
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }
}
