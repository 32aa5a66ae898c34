/*
 * Renders geo-chat messages as list rows and handles the per-message actions offered from those
 * rows. Messages live in a map keyed by message id that the caller passes in and keeps. A sorted
 * list of those keys gives the row order, and every method that changes the map rebuilds that
 * list. The map object also serves as the lock for reads and writes. Each row is built fresh:
 * avatar, status badge, author label, attachments and a popup menu. The menu starts background
 * server calls whose results update the message objects and trigger a redraw.
 */
package ru.zendavex.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.activeandroid.sebbia.query.Update;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.Album;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.attach.AbstractAttach;
import ru.zendavex.data.attach.ImageAttach;
import ru.zendavex.data.attach.StickerAttach;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.geochat.GeoChatMessagesManager;
import ru.zendavex.ui.CurrentGeoChatFragment;
import ru.zendavex.ui.GeoChatInviteFragment;
import ru.zendavex.ui.GeoChatUserProfileFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.ViewUserAlbumsPhotoFragment;
import ru.zendavex.utill.ChatMessageHelper;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.Settings;

/**
 * List adapter over geo-chat messages, ordered by ascending map key, which also accepts new
 * batches through IAddData.
 */
public class CurrentGeoChatMessageAdapter extends BaseAdapter implements IAddData<GeoChatMessage> {
    public static final int COLOR_DARK_GRAY = android.R.color.darker_gray;
    private static final String TAG = "CurrentChatAdapter";
    private final LayoutInflater mInflater;
    /**
     * Cache for the bitmap that masks photo attachments, built by drawing a nine-patch once. The
     * weak reference lets the collector free the bitmap; initView builds it again when get()
     * returns null.
     */
    private WeakReference<Bitmap> messageMask = new WeakReference<>(null);
    public Activity mContext;
    private int photoSizePx;
    private int iconPadding;
    /**
     * The caller's map, not a copy, so outside changes show up here. Every synchronized block in
     * the adapter locks this object.
     */
    private HashMap<Long, GeoChatMessage> messagesHashMap;
    private HashMap<Long, GeoChatMessage> messagesHashMapShadow;
    /**
     * The map's keys in ascending order, so row position i shows the message with the i-th
     * smallest key. Rebuild it after every change to the map, or positions will point at missing
     * or wrong entries.
     */
    private ArrayList<Long> messagesMapIndex;
    private ArrayList<Long> messagesMapIndexShadow;
    /**
     * Holds the popup most recently opened from a row, so dismissMenuPopup can close it.
     */
    private PopupMenu popup;
    private CurrentGeoChatFragment parentFragment;
    private Calendar calendar = Calendar.getInstance();
    /**
     * Set by checkMessagesToAdd to the number of incoming messages whose id is not yet in the map.
     */
    public int addedMessagesCount = 0;
    private boolean isInlineAdEnabled = false;
    public GeoChatMessagesManager messagesManager;
    /**
     * When this is 1 or less, the row menu drops the invite entry.
     */
    public int totalGeoChatsInvolved = 0;

    /**
     * Karma cost used for the dating-request popup when the server asks for payment but sends no
     * "karmacost" value.
     */
    private int minKarmaToDatingRequestAva = 20;

    /**
     * Takes the map as is and builds the sorted key index under the map's lock, so a concurrent
     * writer cannot change the keys while they are copied.
     */
    public CurrentGeoChatMessageAdapter(Activity context, HashMap<Long, GeoChatMessage> messagesHashMap, GeoChatMessagesManager manager, CurrentGeoChatFragment parent, boolean inlineAdEnabled) {
        this.messagesHashMap = messagesHashMap;
        this.isInlineAdEnabled = inlineAdEnabled;
        this.parentFragment = parent;
        synchronized (this.messagesHashMap) {
            this.messagesMapIndex = new ArrayList<>(this.messagesHashMap.keySet());
            Collections.sort(this.messagesMapIndex);
        }
        this.mContext = context;
        this.mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.messagesManager = manager;

        // Default width and height for image attachments; stickers use their own size instead.
        photoSizePx = mContext.getResources().getDimensionPixelSize(R.dimen.attach_image_size);
        iconPadding = mContext.getResources().getDimensionPixelSize(R.dimen.very_tiny_margin);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewgroup) {
        // Every row uses the same layout, so the work happens in initView.
        return initView(R.layout.view_row_geo_chat, convertView, viewgroup, position);
    }

    /**
     * Builds one row. Message state picks the row's look, and menu choices change message fields
     * and then call notifyDataSetChanged to redraw.
     */
    private View initView(int resId, View view, ViewGroup viewgroup, int position) {

        // getItem clamps an out-of-range position to the last message, so this is null only when
        // the map is empty.
        GeoChatMessage item = getItem(position);
        if (position >= getCount()) {
            int c = getCount();
        }


        // With no messages, an empty layout stands in as the row.
        if (item == null) {
            return new LinearLayout(mContext);
        }
        // Holds the map's lock while the row is built. The listeners created inside run later on
        // click, outside this lock.
        synchronized (messagesHashMap) {
            // A new row is inflated on every call and replaces the passed view, so no state from
            // an earlier row carries into this one.
            view = mInflater.inflate(resId, viewgroup, false);
            final Holder holder = new Holder();
            holder.root = (ViewGroup)view.findViewById(R.id.geochatMessageRoot);
            holder.message = (TextView)view.findViewById(R.id.geoChatMessage);
            holder.time = (TextView)view.findViewById(R.id.geoChatTime);
            holder.author = (TextView)view.findViewById(R.id.geoChatAuthor);
            holder.messageMenu = (FrameLayout)view.findViewById(R.id.message_menu);
            holder.icon = (ImageView)view.findViewById(R.id.geoChatIcon);
            holder.streamGiftIcon = (ImageView)view.findViewById(R.id.streamGiftIcon);
            holder.messageContainer = (ViewGroup)view.findViewById(R.id.message_bubble_container);
            holder.iconAbsent = (ProgressBar)view.findViewById(R.id.geoChatIconProgress);
            holder.adminStatus = (ImageView)view.findViewById(R.id.adminStatusIcon);
            holder.sendingProgress = (ProgressBar)view.findViewById(R.id.geoChatSendProgress);

            // An outgoing message not yet confirmed as sent is drawn at half opacity with a
            // progress spinner. Both branches set both properties.
            if(item.type == GeoChatMessage.MESSAGE_TYPE_OUT && !item.sent) {
                holder.messageContainer.setAlpha(0.5f);
                holder.sendingProgress.setVisibility(View.VISIBLE);
            } else {
                holder.messageContainer.setAlpha(1f);
                holder.sendingProgress.setVisibility(View.GONE);
            }

            // With an avatar URL, the URL goes through LPApplication.replaceFromEnd with "@" and
            // "m_". It is then loaded as a circle image sized by geo_chat_message_user_icon_size
            // on both sides, with background and padding cleared.
            if(item.avaurl != null && !item.avaurl.isEmpty()) {
                String avaurl = LPApplication.replaceFromEnd(item.avaurl, "@", "m_");
                ImageLoaderHelper.getInstance().loadCircleImage(avaurl, holder.icon, 0, null, true, LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size), LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size), null, 300, null);
                holder.icon.setBackgroundResource(0);
                holder.icon.setPadding(0, 0, 0, 0);
            } else if(item.user_id >= 0) {
                holder.iconAbsent.setVisibility(View.GONE);
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(mContext.getResources().getIdentifier("geo_chat_"+GeoChatMessage.getIconResourceId(item.user_id), "drawable", mContext.getResources().getString(R.string.package_name_for_resources)));
                holder.icon.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.round_background));
                ((GradientDrawable)holder.icon.getBackground()).setColor(GeoChatMessage.getIconColor(item.user_id));
                holder.icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            } else {
                holder.iconAbsent.setVisibility(View.VISIBLE);
                holder.icon.setVisibility(View.GONE);
                holder.icon.setPadding(0, 0, 0, 0);

            }

            // The menu button starts hidden and is shown only when the condition below holds.
            holder.messageMenu.setVisibility(View.INVISIBLE);
            // The order of checks sets which badge wins. An unsubscribed author gets the grey eye
            // even if they own the chat or moderate it. Then come owner, then moderator, and
            // otherwise the badge is hidden.
            if(!item.userSubscribed) {
                holder.adminStatus.setImageResource(R.drawable.blind_eye_icon);
                holder.adminStatus.setColorFilter(mContext.getResources().getColor(R.color.dark_gray));
            }
            else if(item.isOwnerMessage()) {
                holder.adminStatus.setImageResource(R.drawable.geo_chat_0);
                holder.adminStatus.setColorFilter(mContext.getResources().getColor(R.color.gold_color));
            } else if(item.isModerator) {
                holder.adminStatus.setImageResource(R.drawable.geo_chat_21);
                holder.adminStatus.setColorFilter(mContext.getResources().getColor(R.color.gold_color));
            } else {
                holder.adminStatus.setVisibility(View.GONE);
            }
            // The menu appears for someone else's message when the chat is not banned, the user is
            // subscribed and the message is not blamed. It also appears for any non-own message
            // with attachments. So in a banned chat, a foreign photo message still gets a menu for
            // hiding the photo.
            if((!item.parentGeoChat.isBanned && item.parentGeoChat.subscr && !item.isMyMessage() && !item.blamed) || (!item.isMyMessage() && item.attachList.size() > 0)) {
                holder.messageMenu.setVisibility(View.VISIBLE);
                holder.messageMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Moves the shared anchor view to the tapped button's x and its row's y,
                        // so the popup opens beside this row.
                        View anchor = parentFragment.getRootView().findViewById(R.id.menu_anchor);
                        anchor.setX(v.getX());
                        anchor.setY(((View)v.getParent()).getY());

                        popup = new PopupMenu(mContext, anchor);
                        popup.getMenuInflater().inflate(R.menu.geo_chat_message_popup_menu, popup.getMenu());
                        // Members who neither own nor moderate the chat see the entry as a
                        // complaint; owners and moderators see it as a block. The server call is
                        // the same either way.
                        popup.getMenu().findItem(R.id.block_user).setTitle(!item.parentGeoChat.isOwn && !item.parentGeoChat.canModerate ?
                                R.string.str_geo_chat_message_menu_complain : R.string.str_geo_chat_message_menu_block);
                        // No block or complaint against moderators or the chat owner, and none for
                        // a message already blamed.
                        if(item.isModerator || item.isOwnerMessage() || item.blamed) {
                            popup.getMenu().removeItem(R.id.block_user);
                        }
                        if(totalGeoChatsInvolved <= 1)
                            popup.getMenu().removeItem(R.id.invite_user);
                        // Without a subscription, every entry that needs the author's profile or a
                        // contact request is removed.
                        if(!item.parentGeoChat.subscr) {
                            popup.getMenu().removeItem(R.id.view_user_profile);
                            popup.getMenu().removeItem(R.id.invite_user);
                            popup.getMenu().removeItem(R.id.request_user_person);
                        }
                        // Hiding a photo is offered only when there are attachments that are still
                        // shown.
                        if(item.isPhotoComplained || item.attachList.size() == 0)
                            popup.getMenu().removeItem(R.id.hide_photo);
                        // The label follows the current state, so the same entry grants or revokes
                        // moderation. Only the chat owner sees it.
                        popup.getMenu().findItem(R.id.set_as_moderator).setTitle(item.isModerator ? R.string.str_geo_chat_message_menu_unset_moderator : R.string.str_geo_chat_message_menu_set_moderator);
                        if(!item.parentGeoChat.isOwn)
                            popup.getMenu().removeItem(R.id.set_as_moderator);

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem param) {

                                switch (param.getItemId()) {
                                    case R.id.view_user_profile:
                                        GeoChatUserProfileFragment geoChatUserProfileFragment = new GeoChatUserProfileFragment();
                                        geoChatUserProfileFragment.setGeoChatMessage(item);
                                        UserHomeActivity.addFragment(geoChatUserProfileFragment, "ru.zendavex.ui.GeoChatUserProfileFragment", false);
                                        LPApplication.sendFireBaseEvent("Chats_action_View_profile", null);
                                        break;

                                    case R.id.request_user_person:
                                        // Sends the dating request off the UI thread; the response
                                        // is read on the UI thread in onPostExecute.
                                        new LPAsyncTask<Void, Void, LPResponse>(null) {
                                            @Override
                                            protected LPResponse doInBackground(Void... params) {
                                                return LPApplication.getInstance().getAccountService().geoChatDatingUser(item.parentGeoChat.chat_id, item.user_id);
                                            }

                                            @Override
                                            protected void onPostExecute(LPResponse lpResponse) {
                                                super.onPostExecute(lpResponse);
                                                if(lpResponse.ok) {
                                                    // If the server sets needpay_karma to 1, a karma
                                                    // popup is shown instead of a success toast. For
                                                    // example, {"needpay_karma":1} with no "karmacost"
                                                    // shows a cost of 20.
                                                    if(lpResponse.jsResponse.optInt("needpay_karma", 0) == 1) {
                                                        int neededKarma = lpResponse.jsResponse.optInt("karmacost", minKarmaToDatingRequestAva);
                                                        UserHomeActivity.getInstance().showNeedMoreKarmaPopup(LPApplication.getInstance().getString(R.string.str_neeed_more_karma_dating_request_title), neededKarma);
                                                    } else {
                                                        LPApplication.getInstance().showToast(R.string.str_geo_chat_get_acquainted_request_ok);
                                                        LPApplication.sendFireBaseEvent("Chats_action_Meeting", null);
                                                    }
                                                } else {
                                                    // Of the error responses, only errno 4 produces a
                                                    // toast with the server's text; others end silently.
                                                    if(lpResponse.errno == 4) {
                                                        LPApplication.getInstance().showToast(lpResponse.strErr.toString());
                                                    }
                                                }
                                            }
                                        }.executeInThreadPool();
                                        break;
                                    case R.id.invite_user:
                                        GeoChatInviteFragment geoChatInviteFragment = new GeoChatInviteFragment();
                                        geoChatInviteFragment.setMode(GeoChatInviteFragment.MODE_INVITE_FROM_GEO_CHAT);
                                        geoChatInviteFragment.setGeoChatMessage(item);
                                        UserHomeActivity.addFragment(geoChatInviteFragment, "ru.zendavex.ui.GeoChatInviteFragment", false);
                                        // Opening the invite screen counts as seeing the invite
                                        // promo, so the flag is saved and the promo view in the
                                        // fragment is hidden at once.
                                        Settings.setGeoChatInvitePromoInGCWasShown();
                                        parentFragment.getRootView().findViewById(R.id.scandal_promo).setVisibility(View.GONE);
                                        break;
                                    case R.id.block_user:
                                        new LPAsyncTask<Void, Void, LPResponse>(null) {
                                            @Override
                                            protected LPResponse doInBackground(Void... params) {
                                                return LPApplication.getInstance().getAccountService().geoChatBlockUser(item.parentGeoChat.chat_id, item.user_id);
                                            }

                                            @Override
                                            protected void onPostExecute(LPResponse lpResponse) {
                                                super.onPostExecute(lpResponse);
                                                if(lpResponse.ok) {
                                                    LPApplication.getInstance().showToast(R.string.str_geo_chat_block_request_ok);
                                                    // After a confirmed block the message is marked
                                                    // blamed. The redraw fades the row to 0.3 opacity
                                                    // and removes the block entry from its menu.
                                                    item.blamed = true;
                                                    notifyDataSetChanged();
                                                    LPApplication.sendFireBaseEvent("Chats_action_Сomplain_on_user", null);

                                                } else {
                                                    LPApplication.getInstance().showToast(lpResponse.strErr.toString(), 1);
                                                }

                                            }
                                        }.executeInThreadPool();
                                        break;
                                    case R.id.hide_photo:
                                        // Only local: the flag is stored through item.save() with
                                        // no server call. After the redraw, the attachment loop
                                        // skips this message.
                                        item.isPhotoComplained = true;
                                        item.save();
                                        notifyDataSetChanged();
                                        break;

                                    case R.id.set_as_moderator:
                                        new LPAsyncTask<Void, Void, LPResponse>(null) {

                                            // Captured when the task is created, before the
                                            // request, so the toast and the new state both come
                                            // from the state at click time.
                                            boolean oldModeratorState = item.isModerator;

                                            @Override
                                            protected LPResponse doInBackground(Void... params) {
                                                // Asks the server for the opposite of the current
                                                // flag.
                                                return LPApplication.getInstance().getAccountService().geoChatModerator(item.parentGeoChat.chat_id, item.user_id, !item.isModerator);
                                            }

                                            @Override
                                            protected void onPostExecute(LPResponse lpResponse) {
                                                super.onPostExecute(lpResponse);
                                                if (lpResponse.ok) {
                                                    LPApplication.getInstance().showToast(oldModeratorState ? R.string.str_geo_chat_message_unset_moderator : R.string.str_geo_chat_message_set_moderator);
                                                    // On success, a worker thread sets the flag on the
                                                    // item and updates every stored GeoChatMessage row
                                                    // with that user_id. It then copies the flag to all
                                                    // loaded messages by the same user, so every row of
                                                    // theirs shows the same badge.
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            item.isModerator = !oldModeratorState;
                                                            LPApplication.sendGoogleAnalyticsEvent("event", "application", item.isModerator ? "geochat_set_moderator" : "geochat_unset_moderator", null);

                                                            new Update(GeoChatMessage.class).set("isModerator = ?", item.isModerator).where("user_id = ?", item.user_id).execute();
                                                            LPApplication.sendFireBaseEvent(item.isModerator ? "Сhats_action_Delegate_moderation" : "Сhats_action_Revoke_moderation", null);

                                                            for (GeoChatMessage m : messagesHashMap.values()) {
                                                                if (m.user_id == item.user_id)
                                                                    m.isModerator = item.isModerator;
                                                            }

                                                            // notifyDataSetChanged must run on the UI thread, so
                                                            // it is posted through the activity; if no activity
                                                            // instance exists, the redraw is skipped.
                                                            UserHomeActivity a = UserHomeActivity.getInstance();
                                                            if (a != null) {
                                                                a.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        notifyDataSetChanged();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }).start();
                                                } else {
                                                    LPApplication.getInstance().showToast(lpResponse.strErr.toString(), 1);
                                                }

                                            }
                                        }.executeInThreadPool();
                                        break;
                                }
                                return true;
                            }
                        });
                        popup.show(); //showing popup menu
                    }
                });
        }
            view.setTag(holder);
            view.setAlpha(1f);

            // The relative time string is treated as HTML, so any markup it contains is rendered.
            String str = LPApplication.getInstance().getRelativeTime(item.timestamp);
            holder.time.setText(Html.fromHtml(str));
            holder.author.setVisibility(View.VISIBLE);
            // Own messages in a chat the user created say "created by me", other own messages say
            // "written by me", and the owner's messages say "written by author". Every other
            // author gets no label, but the space stays reserved.
            if(item.isMyMessage() && item.isOwnerMessage()) {
                holder.author.setText(mContext.getResources().getString(R.string.str_geo_chat_created_by_me));
            } else if(item.isMyMessage()) {
                holder.author.setText(mContext.getResources().getString(R.string.str_geo_chat_written_by_me));
            } else if(item.isOwnerMessage()) {
                holder.author.setText(mContext.getResources().getString(R.string.str_geo_chat_written_by_author));
            } else {
                holder.author.setVisibility(View.INVISIBLE);
            }
            holder.message.setText(item.msg);


            // drop attachment views added to a previous bubble, keeping the first and the last two children
            if(holder.messageContainer.getChildCount() > 3)
                holder.messageContainer.removeViews(1, holder.messageContainer.getChildCount()-3);
            // Attachments are drawn only when the photo was not hidden through the menu.
            if(item.attachList.size() > 0 && !item.isPhotoComplained) {
                for (AbstractAttach attachItem : item.attachList) {
                    // A stream gift changes the row background and fills the fixed gift icon; no
                    // attachment view is added for it.
                    if (attachItem.attachType == AbstractAttach.ATTACH_TYPE_STREAM_GIFT) {
                        holder.root.setBackgroundResource(R.drawable.rounded_big_blue_bg);
                        holder.streamGiftIcon.setVisibility(View.VISIBLE);
                        ImageLoaderHelper.getInstance().loadAndDisplayImage(attachItem.getMediaURL(), holder.streamGiftIcon, 0, true, 300, null, null, 5);
                        continue;
                    }
                    // Start from a square of photoSizePx; stickers replace it below.
                    ImageView attachImageView = new ImageView(mContext);
                    int widthAttach = photoSizePx;
                    int heightAttach = photoSizePx;
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    attachImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    // A sticker is skipped when the sticker map is not loaded or lacks its id.
                    // Otherwise its stored size is scaled by StickerSet.getDensity(), and int *=
                    // float truncates: a width of 3 at density 1.5 gives 4.
                    if (attachItem.attachType == AbstractAttach.ATTACH_TYPE_STICKER) {
                        int stickerID = ((StickerAttach) attachItem).getStickerID();
                        if (LPApplication.stickerMap == null || !LPApplication.stickerMap.containsKey(stickerID))
                            continue;

                        widthAttach = LPApplication.stickerMap.get(stickerID).width;
                        heightAttach = LPApplication.stickerMap.get(stickerID).height;
                        widthAttach *= StickerSet.getDensity();
                        heightAttach *= StickerSet.getDensity();
                        lp.width = widthAttach;
                        lp.height = heightAttach;
                    } else {
                        lp.width = widthAttach;
                        lp.height = heightAttach;
                    }
                    attachImageView.setLayoutParams(lp);

                    // Once a drawable attachment is present, the bubble loses its padding and
                    // background, so the image stands alone.
                    holder.messageContainer.setPadding(0, 0, 0, 0);
                    holder.messageContainer.setBackgroundResource(android.R.color.transparent);
                    if (attachItem.attachType == AbstractAttach.ATTACH_TYPE_IMAGE) {
                        // The mask is built at the size of the first image that needs it and then
                        // reused for later images while the bitmap lives. For images that size is
                        // always photoSizePx.
                        if (messageMask.get() == null) {
                            NinePatchDrawable onePatchDrawable = (NinePatchDrawable) LPApplication.getInstance().getResources().getDrawable(R.drawable.nine_patch_4);
                            onePatchDrawable.setBounds(new Rect(0, 0, widthAttach, heightAttach));
                            Bitmap b = Bitmap.createBitmap(widthAttach, heightAttach, Bitmap.Config.ARGB_8888);
                            onePatchDrawable.draw(new Canvas(b));
                            messageMask = new WeakReference<>(b);
                        }

                        final String attachUrl = attachItem.getMediaURL();
                        final long msgTime = item.timestamp;
                        // In mode 1 photos are not clickable.
                        if(parentFragment.mode != 1)
                        attachImageView.setOnClickListener(new View.OnClickListener() { // слушатель нажатия на фото
                            @Override
                            public void onClick(final View v) {
                                // The gate is switched off after opening the viewer, so repeated
                                // taps cannot stack more viewer fragments.
                                if (UserHomeActivity.fragment.isAllowItemClick()) {
                                    ViewUserAlbumsPhotoFragment vuapf = new ViewUserAlbumsPhotoFragment();
                                    vuapf.setUser(new OtherUser());

                                    //todo выделить метод
                                    Album a = new Album(false);
                                    // Builds a gallery from every image attachment in row order,
                                    // and pos becomes the index of the tapped photo, matched by
                                    // timestamp and URL. For example, two images in row 0 and one
                                    // in row 1, with the row 1 image tapped, gives pos 2. With no
                                    // match, pos stays -1; if several match, the last one wins.
                                    int pos = -1;
                                    for (int i = 0; i < getCount(); i++) {
                                        GeoChatMessage msg = getItem(i);
                                        if(msg != null && msg.attachList.size() > 0) {

                                            for (AbstractAttach attach : msg.attachList) {
                                                if (attach instanceof ImageAttach) {
                                                    Photo photo = new Photo();
                                                    photo.id = 0;
                                                    photo.intim = 0;
                                                    photo.state = 0;
                                                    photo.setUrl(attach.getMediaURL());
                                                    a.photos.add(photo);
                                                    if(msgTime == msg.timestamp && attachUrl.equals(attach.getMediaURL())) {
                                                        pos = a.photos.size() - 1;
                                                    }
                                                }

                                            }
                                        }
                                    }

                                    vuapf.setUserAlbum(a);
                                    vuapf.setCurrentPosInAlbum(pos);
                                    UserHomeActivity.addFragment(vuapf, "ru.zendavex.ui.ViewUserAlbumsPhotoFragment", false);
                                    UserHomeActivity.fragment.setAllowItemClick(false);
                                }
                            }
                        });
                    }
                    // Inserted before the container's last two children, so they stay at the end
                    // and attachments follow the message text.
                    holder.messageContainer.addView(attachImageView, holder.messageContainer.getChildCount() - 2);
                    // Uses the stub drawable while loading. Only image attachments get the rounded
                    // mask; stickers draw unmasked.
                    ImageLoaderHelper.getInstance().loadCustomMaskedImage(attachItem.getMediaURL(), attachImageView, R.drawable.img_attach_photo_stub, true, widthAttach, heightAttach,
                            attachItem.attachType == AbstractAttach.ATTACH_TYPE_IMAGE ? messageMask.get() : null, 300, null, false);
                }
            }
            // Mode 1 is a compact overlay style: white shadowed text, a translucent icon, no
            // bubble, and no time, author, badge or menu button.
            if(parentFragment.mode == 1) {
                holder.time.setVisibility(View.GONE);
                holder.messageMenu.setVisibility(View.INVISIBLE);
                holder.messageContainer.setBackground(null);
                holder.adminStatus.setVisibility(View.GONE);
                holder.author.setVisibility(View.GONE);
                holder.iconAbsent.setVisibility(View.GONE);

                holder.message.setTextColor(Color.WHITE);
                holder.root.setPadding(0, 0, LPApplication.getInstance().convertDPtoPX(10), 0);
                holder.icon.setAlpha(0.7f);
                holder.message.setShadowLayer(1, 1, 1, Color.BLACK);

                // In this style, the chat owner can tap another member's icon, unless that member
                // is already blamed. That popup keeps the block entry and removes five others, and
                // the listener acts only on block_user.
                if(item.parentGeoChat.isOwn && !item.isOwnerMessage() && !item.blamed) {
                    holder.icon.setOnClickListener(new View.OnClickListener() { // слушатель нажатия на фото
                        @Override
                        public void onClick(final View v) {
                            popup = new PopupMenu(mContext, v);
                            popup.getMenuInflater().inflate(R.menu.geo_chat_message_popup_menu, popup.getMenu());
                            popup.getMenu().removeItem(R.id.set_as_moderator);
                            popup.getMenu().removeItem(R.id.view_user_profile);

                            popup.getMenu().removeItem(R.id.invite_user);
                            popup.getMenu().removeItem(R.id.request_user_person);
                            popup.getMenu().removeItem(R.id.hide_photo);
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem param) {

                                    switch (param.getItemId()) {
                                        case R.id.block_user:
                                            new LPAsyncTask<Void, Void, LPResponse>(null) {
                                                @Override
                                                protected LPResponse doInBackground(Void... params) {
                                                    return LPApplication.getInstance().getAccountService().geoChatBlockUser(item.parentGeoChat.chat_id, item.user_id);
                                                }

                                                @Override
                                                protected void onPostExecute(LPResponse lpResponse) {
                                                    super.onPostExecute(lpResponse);
                                                    if(lpResponse.ok) {
                                                        LPApplication.getInstance().showToast(R.string.str_geo_chat_block_request_ok);
                                                        item.blamed = true;
                                                        notifyDataSetChanged();
                                                        LPApplication.sendFireBaseEvent("Chats_action_Сomplain_on_user", null);
                                                    } else {
                                                        LPApplication.getInstance().showToast(lpResponse.strErr.toString(), 1);
                                                    }
                                                }
                                            }.executeInThreadPool();
                                            break;
                                    }
                                    return true;
                                }
                            });
                            popup.show(); //showing popup menu
                        }
                    });
                }
            }


        }



        // Applied last, so blamed messages are faded whatever the branches above set.
        view.setAlpha(item.blamed ? 0.3f : 1.0f);
        return view;
    }

    /**
     * Removes one message and rebuilds the sorted index under the lock. It does not notify the
     * list itself.
     */
    public void removeItem(long msgId) {
        synchronized (messagesHashMap) {
            messagesHashMap.remove(msgId);
            messagesMapIndex.clear();
            messagesMapIndex.addAll(messagesHashMap.keySet());
            Collections.sort(messagesMapIndex);
        }
    }

    /**
     * Merges a batch through ChatMessageHelper.putGeoChatMessageToMap and rebuilds the index only
     * if at least one put reports a change. A null batch is ignored, and no redraw is triggered
     * here.
     */
    @Override
    public void addData(Collection<? extends GeoChatMessage> data) {
        if(data == null)
            return;
        // The batch is copied to an array before locking, so the loop does not iterate the
        // caller's collection while holding the lock.
        GeoChatMessage[] dataArr = data.toArray(new GeoChatMessage[0]);
        synchronized (messagesHashMap) {
            boolean changes = false;
            for (int i = 0; i < dataArr.length; i++) {
                if(ChatMessageHelper.putGeoChatMessageToMap(this.messagesHashMap, dataArr[i]))
                    changes = true;
            }
            if(changes) {
                messagesMapIndex.clear();
                messagesMapIndex.addAll(messagesHashMap.keySet());
                Collections.sort(messagesMapIndex);
            }
        }
    }

    /**
     * Counts incoming messages whose muid is not a key in the map, without adding any. For
     * example, 5 messages of which 3 are already known gives 2. A message repeated in the batch is
     * counted each time.
     */
    public int checkMessagesToAdd(Collection<? extends GeoChatMessage> data) {
        addedMessagesCount = 0;
        if(data == null)
            return addedMessagesCount;
        GeoChatMessage[] dataArr = data.toArray(new GeoChatMessage[0]);
        synchronized (messagesHashMap) {
            addedMessagesCount = 0;
            for (int i = 0; i < dataArr.length; i++) {
                if(!messagesHashMap.containsKey(dataArr[i].muid))
                    addedMessagesCount++;
            }
        }
        return addedMessagesCount;
    }

    /**
     * Returns a new list in the map's own iteration order, not the sorted row order.
     */
    public ArrayList<GeoChatMessage> getData() {
        synchronized (messagesHashMap) {
            return new ArrayList<>(messagesHashMap.values());
        }
    }

    /**
     * Adds one message and, only when the map changed, rebuilds the index and advances the
     * manager's message count and DB offset by one. The return value is always the last position,
     * wherever the new key sorts.
     */
    public int addMessage(GeoChatMessage msg) {
        synchronized (messagesHashMap) {
            if (ChatMessageHelper.putGeoChatMessageToMap(messagesHashMap, msg)) {
                messagesMapIndex.clear();
                messagesMapIndex.addAll(messagesHashMap.keySet());
                Collections.sort(messagesMapIndex);

                messagesManager.currentMessagesNumber++;
                messagesManager.currentDBOffset++;
            }
            return messagesHashMap.size() - 1;
        }
    }

    /**
     * Changes the avatar URL on every loaded message from this user; rows show it after the next
     * redraw.
     */
    public void updateAvatar(long userId, String url) {
        for(GeoChatMessage m : messagesHashMap.values()) {
            if (m.user_id == userId)
                m.avaurl = url;
        }
        messagesMapIndex.clear();
        messagesMapIndex.addAll(messagesHashMap.keySet());
        Collections.sort(messagesMapIndex);
    }

    @Override
    public int getCount() {
        int result = 0;
        synchronized (messagesHashMap) {
            result = messagesHashMap.size();
        }
        return result;
    }

    @Override
    public GeoChatMessage getItem(int position)
    {
        // Maps a position to a message through the sorted index. Positions at or past the end
        // return the last message, and a negative position throws from ArrayList.get.
        synchronized (messagesHashMap) {
            if(getCount() == 0)
                return null;

                return position >= getCount() ? messagesHashMap.get(messagesMapIndex.get(messagesMapIndex.size()-1))
                    : messagesHashMap.get(messagesMapIndex.get(position));
        }
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the position itself, so ids shift whenever a message with a smaller key is
        // inserted.
        return position;
    }


    /**
     * Closes the last popup opened from a row, if there is one.
     */
    public void dismissMenuPopup() {
        if(popup != null)
            popup.dismiss();
    }

    /**
     * References to one row's child views; initView fills it and stores it as the row's tag.
     */
    private class Holder {
            TextView message;
            TextView time;
            TextView author;
            ImageView icon;
            ImageView streamGiftIcon;
            ProgressBar iconAbsent;
            ViewGroup messageContainer;
            FrameLayout messageMenu;
            ImageView adminStatus;
            ProgressBar sendingProgress;
            ViewGroup root;
    }


}
