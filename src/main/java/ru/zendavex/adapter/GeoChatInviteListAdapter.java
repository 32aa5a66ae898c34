/*
 * Lists geo chats that someone can be invited into, each row showing the chat title and an invite
 * button. Pressing the button, while the parent fragment still allows item clicks, goes back
 * through the home activity and sends the invite request on a background thread. Back on the UI
 * thread it shows a success or error toast and blocks further clicks. The request depends on the
 * fragment's mode: it invites either the user of a geo chat message or the user picked from
 * messages.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.LPResponse;
import ru.zendavex.ui.GeoChatInviteFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.LPAsyncTask;

public class GeoChatInviteListAdapter extends BaseAdapter implements IAddData<GeoChat> {
    private static final String TAG = "GeoChatListAdapter";
    private final LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<GeoChat> geoChatList;
    /**
     * One slot per chat, padded with nulls in the constructor, getView and addData so that its
     * length keeps up with geoChatList.
     */
    private ArrayList<WeakReference<View>> views = new ArrayList<WeakReference<View>>();
    private GeoChatInviteFragment parentFragment;

    public GeoChatInviteListAdapter(Context context, ArrayList<GeoChat> items, GeoChatInviteFragment parentFragment) {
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
        final GeoChat geoChat = getItem(position);
        int index = (position >= getCount()) ? getCount() : position;
        while (views.size() < geoChatList.size()) {
            views.add(null);
        }

        View v;
        // Each call inflates a fresh row and ignores convertView, so the click listener is always
        // bound to the chat at this position.
        v = mInflater.inflate(R.layout.view_row_geo_chat_invite_list_item, parent, false);

        final Holder holder = new Holder();

        holder.title = (TextView) v.findViewById(R.id.geo_chat_invite_title);
        holder.inviteChatButton = (TextView) v.findViewById(R.id.geo_chat_invite_button);

        v.setTag(holder);

        holder.title.setText(geoChat.title);
        holder.inviteChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click gate is checked before anything runs, so a second tap before the
                // fragment turns clicks back on does nothing.
                if ((parentFragment != null) && parentFragment.isAllowItemClick()) {
                    // Navigation back happens at once, before the request starts, and the outcome
                    // is reported only by a toast.
                    UserHomeActivity.getInstance().onBackPressed();
                    new LPAsyncTask<Void, Void, LPResponse>(null) {
                        @Override
                        protected LPResponse doInBackground(Void... params) {
                            // Mode 0 invites the user_id of the fragment's geo chat message, from
                            // that message's parent chat, into this chat; any other mode invites
                            // the fragment's chosen user by login.
                            if (parentFragment.getMode() == 0) {
                                LPApplication.sendGoogleAnalyticsEvent("event", "application", "send_gc_invite_from_geochat", null);
                                return LPApplication.getInstance().getAccountService().geoChatInviteChatFromGeoChat(parentFragment.getGeoChatMessage().parentGeoChat.chat_id, parentFragment.getGeoChatMessage().user_id, geoChat.chat_id);
                            } else {
                                LPApplication.sendGoogleAnalyticsEvent("event", "application", "send_gc_invite_from_messages", null);
                                return LPApplication.getInstance().getAccountService().geoChatInviteChatFromMessages(geoChat.chat_id, parentFragment.getInvitedOtherUser().login);
                            }
                        }

                        @Override
                        protected void onPostExecute(LPResponse result) {
                            super.onPostExecute(result);
                            if (result.ok) {
                                LPApplication.getInstance().showToast(R.string.str_geo_chat_invite_request_ok);
                                notifyDataSetChanged();
                            } else
                                LPApplication.getInstance().showToast(R.string.str_geo_chat_invite_request_err);

                            // Runs on both success and failure, so the fragment stays unclickable
                            // until it turns clicks back on itself.
                            parentFragment.setAllowItemClick(false);

                        }
                    }.executeInThreadPool();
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

    private class Holder {
        public TextView title;
        public TextView inviteChatButton;

    }
}
