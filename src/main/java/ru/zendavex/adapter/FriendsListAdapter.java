/*
 * Backs a selectable list of phone contacts, with one row per phone number showing a name, an
 * avatar, a check box and a badge for numbers already registered. Row order is fixed once in the
 * constructor as the keys array built from the names map, and every position lookup indexes that
 * array. Checked state lives in the phone-to-Boolean map supplied by the caller and is flipped in
 * place. The registered lookup can be replaced later through a setter and is read again on each
 * getView.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;

public class FriendsListAdapter extends BaseAdapter {
    private static final String TAG = "FriendsListAdapter";
    private TreeMap<String, String> namesList;
    private HashMap<String, Boolean> phonesList;
    private HashMap<String, Bitmap> avatarList;
    /**
     * Phone numbers in display order, so row N shows keys[N].
     */
    private String[] keys;
    /**
     * Maps a phone to a non-empty string when that number is already registered. It starts empty,
     * so no badge shows until a map is set.
     */
    private HashMap<String, String> phonesAlreadyRegisteredList = new HashMap<String, String>();
    private HashMap<String, String> phonesAlreadyRegisteredNamesList = new HashMap<String, String>();

    private int avatarSize;
    private final LayoutInflater mInflater;
    private Context mContext;

    public FriendsListAdapter(Context context, HashMap<String, Boolean> data,
                              TreeMap<String, String> namesList, HashMap<String, Bitmap> avatarList) {
        mContext = context;
        phonesList = data;
        this.namesList = namesList;
        this.avatarList = avatarList;

        // phones ordered by contact name
        Map<String, String> sorted_namesList = LPApplication.sortByValue(this.namesList);
        // Computed only here, so phones added to or removed from namesList afterwards change
        // neither the row order nor the length of keys.
        keys = sorted_namesList.keySet().toArray(new String[sorted_namesList.keySet().size()]);

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);
    }

    @Override
    public int getCount() {
        // The count comes from the checked-state map while rows are read from keys, so both maps
        // are expected to hold the same set of phones.
        return phonesList.size();
    }

    @Override
    public String getItem(int position) {
        if (getCount() == 0)
            return null;

        return (position < getCount()) ? keys[position] : null;
    }

    public HashMap<String, Boolean> getItems() {
        return phonesList;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void switchItemChecked(int position) {
        if (getCount() == 0 || (position >= getCount()))
            return;

        String phone = keys[position];
        // Stores the inverse of the current flag, so false becomes true, and the row shows the
        // change only when the list next calls getView.
        phonesList.put(phone, !getItemChecked(position));
    }

    public boolean getItemChecked(int position) {
        if (getCount() == 0 || (position >= getCount()))
            return false;

        String phone = keys[position];
        // The stored Boolean is unboxed, so every phone in keys needs an entry in phonesList.
        return phonesList.get(phone);
    }

    public boolean hasOneItemChecked() {
        // Stops at the first checked phone; with no phones at all the result is false.
        for (String phone : keys) {
            if (phonesList.get(phone)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        String phone = getItem(position);
        if (phone == null)
            return v;

        String name = namesList.get(phone);
        int index = (position >= getCount()) ? getCount() : position;
        Holder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.view_row_friend, parent, false);
            holder = new Holder();
            holder.name = (TextView) convertView.findViewById(R.id.friend_name);
            holder.checkbox = (CheckBox) convertView.findViewById(R.id.friend_checkbox);
            holder.phone = (TextView) convertView.findViewById(R.id.friend_phone);
            holder.avatar = (RoundedImageView) convertView.findViewById(R.id.friend_avatar);
            holder.alreadyBadge = (ImageView) convertView.findViewById(R.id.friend_karma_badge);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // A phone counts as registered only when the map holds a non-empty value for it; a missing
        // key or an empty string hides the badge.
        boolean alreadyRegistered = phonesAlreadyRegisteredList.get(phone) != null && !phonesAlreadyRegisteredList.get(phone).isEmpty();

        Bitmap avatar = avatarList.get(phone);
        // Both branches set an image so that a recycled row never keeps the previous contact's
        // avatar.
        if (avatar != null)
            holder.avatar.setImageBitmap(avatar);
        else
            holder.avatar.setImageResource(R.drawable.stub_default_photo);

        holder.alreadyBadge.setVisibility(alreadyRegistered ? View.VISIBLE : View.GONE);
        holder.name.setText(name);
        holder.phone.setText(phone);
        holder.checkbox.setChecked(phonesList.get(keys[position]));

        return convertView;
    }

    public void setPhonesAlreadyRegisteredList(HashMap<String, String> phonesAlreadyRegisteredList) {
        this.phonesAlreadyRegisteredList = phonesAlreadyRegisteredList;
    }

    public void setPhonesAlreadyRegisteredNamesList(HashMap<String, String> phonesAlreadyRegisteredNamesList) {
        this.phonesAlreadyRegisteredNamesList = phonesAlreadyRegisteredNamesList;
    }

    private class Holder {
        public TextView name;
        public TextView phone;
        public CheckBox checkbox;
        public RoundedImageView avatar;
        public ImageView alreadyBadge;
    }
}
