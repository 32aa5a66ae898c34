/*
 * Renders the user's geo chats as rows with a cover background, a status icon, an owner or
 * moderator icon, a participant count, a distance, the last message time and an unread badge. Rows
 * are looked up in a per-position list of weak view references and are inflated when no live view
 * is held at that position. Taps on a row or on its edit button pass through the parent fragment's
 * click gate: the first accepted tap opens the chat or the edit screen and then closes the gate.
 * The mode set through setMode changes only which status icon is shown.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.cover.Cover;
import ru.zendavex.ui.GeoChatCreateFragment;
import ru.zendavex.ui.GeoChatFragment;
import ru.zendavex.ui.UserHomeActivity;

public class GeoChatListAdapter extends BaseAdapter implements IAddData<GeoChat> {
    private static final String TAG = "GeoChatListAdapter";
    private final LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<GeoChat> geoChatList;
    /**
     * One weak reference slot per chat position, padded with nulls whenever the chat list grows,
     * so the index lookup in getView stays in range.
     */
    private ArrayList<WeakReference<View>> views = new ArrayList<WeakReference<View>>();
    /**
     * Selects the status icon rule: 1 adds a default up icon, 2 suppresses the status-based icon,
     * and any other value uses the status alone.
     */
    private int mode = 0;
    private GeoChatFragment parentFragment;

    public GeoChatListAdapter(Context context, ArrayList<GeoChat> items, GeoChatFragment parentFragment) {
        mContext = context;

        this.geoChatList = items;
        this.parentFragment = parentFragment;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < geoChatList.size(); i++) {
            views.add(null);
        }
    }

    @Override
    public int getCount() {
        return geoChatList.size();
    }

    @Override
    public GeoChat getItem(int position) {
        if (getCount() == 0)
            return null;

        return (position < getCount()) ? geoChatList.get(position) : null;
    }

    public ArrayList<GeoChat> getItems() {
        return geoChatList;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v;
        final GeoChat geoChat = getItem(position);
        // Positions past the end are clamped to the last slot, so with 5 chats position 7 reads
        // slot 4.
        int index = (position >= getCount()) ? getCount() - 1 : position;
        while (views.size() < geoChatList.size()) {
            views.add(null);
        }

        WeakReference<View> weakView = views.get(index);
        Holder holder;
        // A held view is reused together with its holder only while its weak reference is still
        // live; otherwise the row is inflated and its holder is built once.
        if (weakView == null || weakView.get() == null) {
            v = mInflater.inflate(R.layout.view_row_geo_chat_list_item, parent, false);
            holder = new Holder();

            holder.title = (TextView) v.findViewById(R.id.geo_chat_title);
            holder.lastMessageTime = (TextView) v.findViewById(R.id.geo_chat_last_message_time);
            holder.distance = (TextView) v.findViewById(R.id.geo_chat_distance);
            holder.totalMessagesCount = (TextView) v.findViewById(R.id.geo_chat_total_messages_count);
            holder.totalParticipantCount = (TextView) v.findViewById(R.id.geo_chat_participants_count);
            holder.badge = (BadgeView) v.findViewById(R.id.geo_chat_new_messages_count);
            holder.photoBackground = (ImageView) v.findViewById(R.id.photo_background);
            holder.statusIcon = (ImageView) v.findViewById(R.id.geo_chat_status);
            holder.totalCountContainer = v.findViewById(R.id.total_messages_count_container);
            holder.totalParticipantCountContainer = v.findViewById(R.id.participants_count_container);
            holder.distanceIcon = (ImageView) v.findViewById(R.id.geo_chat_distance_icon);
            holder.adminStatus = (ImageView) v.findViewById(R.id.adminStatusIcon);
            holder.editChat = (ImageView) v.findViewById(R.id.geo_chat_edit_button);

            v.setTag(holder);
        } else {
            v = weakView.get();
            holder = (Holder) v.getTag();
        }

        final View rootLayout = (RelativeLayout) v.findViewById(R.id.geo_chat_list_item_root);

        // A chat's own coverUrl takes precedence over the shared cover looked up by coverId. With
        // neither, the background is made invisible so the row keeps its layout.
        Cover cover = LPApplication.coverMap.get(geoChat.coverId);
        if (geoChat.coverUrl != null) {
            ImageLoaderHelper.getInstance().loadAndDisplayImage(geoChat.coverUrl, holder.photoBackground, 0, true, 300, null, null, 5);
            holder.photoBackground.setVisibility(View.VISIBLE);
        } else if (cover != null) {
            ImageLoaderHelper.getInstance().loadAndDisplayImage(cover.getCoverImageURL(), holder.photoBackground, 0, true, 300, null, null, 5);
            holder.photoBackground.setVisibility(View.VISIBLE);
        } else {
            holder.photoBackground.setVisibility(View.INVISIBLE);
        }


        // 0 means no icon. For example, mode 1 with status 1 keeps the up icon, mode 0 with status
        // 1 hides it, and mode 1 with status 5 shows popular because the status check runs last.
        int statusImage = 0;

        if (mode == 1) {
            statusImage = R.drawable.geo_chat_status_up;
        }

        // the status icon depends on the chat status unless mode 2 is set
        if (mode != 2) {
            if (geoChat.status == 2
                    || geoChat.status == 3
                    || geoChat.status == 7) {
                statusImage = R.drawable.geo_chat_status_up;
            } else if (geoChat.status == 4) {
                statusImage = R.drawable.geo_chat_status_similar;
            } else if (geoChat.status == 5) {
                statusImage = R.drawable.geo_chat_status_popular;
            } else if (geoChat.status == 6) {
                statusImage = R.drawable.geo_chat_status_suggested;
            }
        }

        // Visibility is set in both cases here and for the icons, counts and badge below, so a
        // reused row does not keep another chat's state.
        holder.editChat.setVisibility((geoChat.isOwn) ? View.VISIBLE : View.GONE);
        holder.editChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The gate is closed after the editor opens so that a quick second tap cannot
                // stack another edit screen.
                if (parentFragment.isAllowItemClick()) {
                    GeoChatCreateFragment fragment = new GeoChatCreateFragment();
                    fragment.setMode(GeoChatCreateFragment.GEO_CHAT_MODE_EDIT);
                    fragment.setEditGeochat(geoChat);
                    UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.GeoChatCreateFragment", false);
                    parentFragment.setAllowItemClick(false);
                }
            }
        });

        // Any chosen drawable id is non-zero, so only the initial 0 hides the icon.
        if (statusImage > 0) {
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(statusImage);
        } else {
            holder.statusIcon.setVisibility(View.GONE);
        }

        rootLayout.setBackgroundColor(geoChat.getChatColor());

        if (!geoChat.isOwn && !geoChat.canModerate) {
            holder.adminStatus.setVisibility(View.GONE);
        } else {
            holder.adminStatus.setVisibility(View.VISIBLE);
            // Owners get one icon and moderators who are not owners get the other; users who are
            // neither get none.
            holder.adminStatus.setImageResource((geoChat.isOwn) ? R.drawable.geo_chat_0 : R.drawable.geo_chat_21);
        }


        holder.title.setText(geoChat.title);
        // A count of zero or below hides the whole participants block.
        if (geoChat.participants > 0) {
            holder.totalParticipantCountContainer.setVisibility(View.VISIBLE);
            holder.totalParticipantCount.setText(String.valueOf(geoChat.participants));
        } else {
            holder.totalParticipantCountContainer.setVisibility(View.GONE);
        }

        String distance = LPApplication.getInstance().getDistanceText(geoChat.distance);

        // Null distance text hides both the distance icon and the text.
        if (distance != null) {
            holder.distanceIcon.setVisibility(View.VISIBLE);
            holder.distance.setVisibility(View.VISIBLE);
            holder.distance.setText(distance);
        } else {
            holder.distanceIcon.setVisibility(View.GONE);
            holder.distance.setVisibility(View.GONE);
        }

        holder.lastMessageTime.setText(LPApplication.getInstance().getRelativeTime(geoChat.lastdate));
        // The badge background is set and recoloured on every bind before the unread count is
        // written.
        if (geoChat.unread > 0) {
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setCustomBackground(LPApplication.getInstance().getResources().getDrawable(R.drawable.badge_stroked_background));
            holder.badge.updateBackGroundColor();
            holder.badge.setText(String.valueOf(geoChat.unread));
        } else {
            holder.badge.setVisibility(View.GONE);
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((parentFragment != null) && parentFragment.isAllowItemClick()) {
                    // The chat is looked up again by position when tapped rather than taken from
                    // the chat captured at bind time.
                    parentFragment.openChat(getItem(position));
                    parentFragment.setAllowItemClick(false);
                }
            }
        });

        return v;
    }

    @Override
    public void addData(Collection<? extends GeoChat> collection) {
        geoChatList.addAll(collection);
        // One null slot per added chat keeps views the same length as the chat list.
        for (int i = 0; i < collection.size(); i++) {
            views.add(null);
        }
    }

    public void setMode(int mode) {
        // Takes effect when rows are next bound; nothing is redrawn here.
        this.mode = mode;
    }

    private class Holder {
        public TextView title;
        public TextView lastMessageTime;
        public TextView distance;
        public TextView totalMessagesCount;
        public TextView totalParticipantCount;
        public BadgeView badge;
        public ImageView photoBackground;
        public ImageView statusIcon;
        private View totalCountContainer;
        private View totalParticipantCountContainer;
        private ImageView distanceIcon;
        private ImageView adminStatus;
        private ImageView editChat;
    }
}
