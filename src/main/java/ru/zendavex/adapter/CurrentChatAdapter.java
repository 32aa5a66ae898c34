/*
 * Backs a chat ListView with a map of messages keyed by a long id plus a sorted list of those
 * keys, so list position N shows the message with the N-th smallest key. getView picks a row
 * layout by direction (outgoing or incoming) and by whether the message shows write restrictions,
 * then initView fills it with time labels, a tinted bubble, attachments and, for restricted rows,
 * purchase and ad-supported reply buttons. addData, addMessage and removeItem change the map and
 * rebuild the sorted key list. Every read and write of the map, and of the key list with it, is
 * done while holding the map's own monitor, which also serves as the lock shared with whoever
 * passed the map in.
 */
package ru.zendavex.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.Album;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.attach.AbstractAttach;
import ru.zendavex.data.attach.GeoChatInviteAttach;
import ru.zendavex.data.attach.GiftAttach;
import ru.zendavex.data.attach.ImageAttach;
import ru.zendavex.data.attach.StickerAttach;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.manager.chat.MessagesManager;
import ru.zendavex.ui.GeoChatFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.ViewUserAlbumsPhotoFragment;
import ru.zendavex.utill.ChatMessageHelper;
import ru.zendavex.utill.FireBaseRemoteConfigHelper;
import ru.zendavex.utill.LPAsyncTask;

/**
 * List adapter for one conversation with otherUser; rows are rebuilt from the shared message map
 * on every getView call.
 */
public class CurrentChatAdapter extends BaseAdapter implements IAddData<ChatMessage>{
    /**
     * Stored by reference from the constructor, so the caller and this adapter see the same map;
     * it is also the lock object for every block that touches the map or the key list.
     */
    private HashMap<Long, ChatMessage> messagesHashMap;
    /**
     * Keys of messagesHashMap in ascending order; it must be rebuilt after each change to the map,
     * because getItem turns a position into a message through it.
     */
    private ArrayList<Long> messagesMapIndex;
    private final LayoutInflater mInflater;
    public Activity mContext;
    /**
     * One Calendar reused for every row when comparing a message's time with the previous one; its
     * state is overwritten on each use.
     */
    private Calendar calendar = Calendar.getInstance();
    public MessagesManager messagesManager;

    /**
     * Result of the last checkMessagesToAdd call, kept public so other code can read it after the
     * call.
     */
    public int addedMessagesCount = 0;
    /**
     * Bubble-shaped bitmaps built lazily from nine-patch drawables at the attachment image size
     * and reused for all later image attachments of that direction; they stay null until the first
     * image row of that direction is drawn successfully.
     */
    private Bitmap myMessageMask;
    private Bitmap otherMessageMask;
    /**
     * Side of the square box used for non-sticker attachments, read once from the
     * attach_image_size dimension.
     */
    private int photoSizePx;

    private User user;
    private OtherUser otherUser;

    private static final String TAG = "CurrentChatAdapter";

    /**
     * Builds the sorted key list from the map under its lock, so a concurrent writer cannot change
     * the key set while it is copied and sorted.
     */
    public CurrentChatAdapter(Activity mContext, HashMap<Long, ChatMessage> messagesHashMap, OtherUser otherUser, MessagesManager messagesManager) {
        this.messagesHashMap = messagesHashMap;
        synchronized (this.messagesHashMap) {
            messagesMapIndex = new ArrayList<Long>(this.messagesHashMap.keySet());
            Collections.sort(messagesMapIndex);
        }
        this.otherUser = otherUser;
        this.mContext = mContext;
        // The signed-in user is read once here and used for outgoing rows and for the restriction
        // text on incoming rows.
        this.user = LPApplication.getInstance().getAccountService().getUser();
        mInflater = (LayoutInflater) mContext
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.messagesManager = messagesManager;
        this.photoSizePx = mContext.getResources().getDimensionPixelSize(R.dimen.attach_image_size);
    }

    /**
     * Chooses one of four row layouts: outgoing or incoming, each in a restricted or normal form,
     * and delegates the binding to initView with the matching user. When getItem returns null
     * (empty adapter) and no convertView is given, an empty LinearLayout is returned, because a
     * ListView row must not be null.
     */
    @Override
    public View getView(final int position, View v, final ViewGroup parent) {
        ChatMessage message = getItem(position);
        if (message != null) {
                int layoutID;
                // Every type other than MESSAGE_TYPE_OUT is drawn as an incoming message.
                if (message.type == ChatMessage.MESSAGE_TYPE_OUT) {
                    // это я
                    layoutID = message.showRestrictions ? R.layout.view_row_chat_me_restricted : R.layout.view_row_chat_me;
                    v = initView(message, layoutID, v, parent, user, position);
                } else {
                    // это который другой
                    layoutID = message.showRestrictions ? R.layout.view_row_chat_otheruser_restricted : R.layout.view_row_chat_otheruser;
                    v = initView(message, layoutID, v, parent, otherUser, position);
                }
            }
        if (v == null) {
            v = new LinearLayout(mContext);
        }
        return v;
    }

    /**
     * Binds one message into a freshly inflated row and returns it; the passed view is never
     * reused, so all state such as visibility, tint and click listeners is set from scratch each
     * time. The whole binding runs under the map lock because it reads the previous message and,
     * in click handlers, walks all messages by position.
     */
    private View initView(final ChatMessage message, final int layoutID,
                          View v, final ViewGroup parent, final AbstractUser user, final int position) {
        if (position >= getCount()) {
            getCount();
        }

        synchronized (messagesHashMap) {
            // Inflating a new row every time means the Holder set as tag is only a bundle of
            // lookups for this call, not a recycling cache.
            v = mInflater.inflate(layoutID, parent, false);
            Holder holder = new Holder();
            holder.time = (TextView) v.findViewById(R.id.view_row_chat_me_tv_time);
            holder.timeShort = (TextView) v
                    .findViewById(R.id.view_row_chat_time);

            holder.message = (TextView) v
                    .findViewById(R.id.view_row_chat_me_tv_message);

            holder.messageContainer = (ViewGroup) v.findViewById(R.id.message_bubble_container);
            holder.readStatusIcon = (ImageView) v.findViewById(R.id.is_readed_status);

            v.setTag(holder);

            // сделаем альфу 1
            v.setAlpha(1.0f);

            final String timeText = message
                    .getRelativeTime(mContext);

            holder.time.setText(Html.fromHtml(timeText));

            holder.time.setVisibility(View.VISIBLE);

            // Keeps the part of the relative time after the first comma, trimmed; for a text such
            // as "x, 14:05" that gives "14:05", and with no comma indexOf returns -1, so the whole
            // text is used.
            holder.timeShort.setText(timeText.substring(timeText.indexOf(",") + 1).trim());

            // The bubble background is wrapped and its tint list cleared first, so a tint is
            // applied below only when the rules for this message ask for it.
            Drawable drawable = DrawableCompat.wrap(holder.messageContainer.getBackground());
            DrawableCompat.setTintList(drawable, null);

            // Incoming rows get the winked tint only when the other user is a fake user whose
            // fakeType equals -1000.
            if (message.type == ChatMessage.MESSAGE_TYPE_IN) {
                //пометим что не прочитано
                message.isRead = 0;

                if (otherUser.isFakeUser) {
                    if (otherUser.fakeType == -1000) {
                        DrawableCompat.setTint(
                                drawable,
                                LPApplication.getInstance().getResources().getColor(R.color.chat_winked_color)
                        );
                    }
                }
            }

            // For outgoing messages the read-status icon is shown while isRead is not 1; for a
            // fake other user an unsent message also gets the unsent tint.
            if (message.type == ChatMessage.MESSAGE_TYPE_OUT) {
                holder.readStatusIcon.setVisibility(message.isRead == 1 ?
                        ImageView.GONE : ImageView.VISIBLE);

                if (otherUser.isFakeUser) {
                    if (!message.sent) {
                        DrawableCompat.setTint(
                                drawable,
                                LPApplication.getInstance().getResources().getColor(R.color.chat_unsended_color)
                        );
                    }
                }
            }

            // The full time label is hidden when this message and the previous one share year, day
            // of year and hour and differ by under 15 minutes. Example: 10:07 then 10:20 gives 13,
            // so the label is hidden; 10:58 then 11:02 differ in hour, so the label stays visible.
            // Position 0 always shows it.
            if (position > 0) {
                //  нам надо найти предыдущее сообщение а потом проверить на разницу во времени - если 15 минут и больше, то отображаем время
                calendar.setTimeInMillis(Long.valueOf(message.time) * 1000L);
                int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
                int currentYear = calendar.get(Calendar.YEAR);
                int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
                int currentMinutes = calendar.get(Calendar.MINUTE);
                //  так. надо еще понять время предыдущего сообщения.
                ChatMessage perviousMessage = getItem(position - 1);
                calendar.setTimeInMillis(Long.valueOf(perviousMessage.time) * 1000L);
                int perviousDay = calendar.get(Calendar.DAY_OF_YEAR);
                int perviousYear = calendar.get(Calendar.YEAR);

                int perviousHour = calendar.get(Calendar.HOUR_OF_DAY);
                int perviousMinutes = calendar.get(Calendar.MINUTE);
                //если дата и час совпадают, то вычисляем разницу минут. она должна быть меньше 15 минут
                if ((currentYear == perviousYear) && (currentDay == perviousDay)) {
                    if (currentHour == perviousHour) {
                        if ((currentMinutes - perviousMinutes) < 15) {
                            //меньше 15 минут
                            holder.time.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // Only the first child of the bubble container is kept; attachment views added below
            // are appended after it.
            if (holder.messageContainer.getChildCount() > 1) {
                holder.messageContainer.removeViews(1, holder.messageContainer.getChildCount()-1);
            }

            // The text may be replaced by a gift comment while attachments are processed, so it is
            // set on the TextView only after the loop.
            String text = message.message;

            if (message.attachList.size() > 0) {
                for (AbstractAttach attach : message.attachList) {
                    // Geo-chat invites get their own card instead of an image, and the plain text
                    // view is hidden for them.
                    if (attach.attachType == AbstractAttach.ATTACH_TYPE_GC_INVITE) {
                        final View invitedView = LayoutInflater.from(LPApplication.getInstance()).inflate(message.type == ChatMessage.MESSAGE_TYPE_IN ? R.layout.view_chat_gc_invite_other_user : R.layout.view_chat_gc_invite_me, holder.messageContainer, false);

                        ImageView userAvatar = (ImageView) invitedView.findViewById(R.id.inviteChatAvatar);

                        final GeoChatInviteAttach gcAttach = (GeoChatInviteAttach) attach;

                        // Incoming invites show an avatar from the media URL when there is one,
                        // otherwise a generated icon when the geo-chat user id is not negative,
                        // otherwise no avatar; outgoing invites never show one.
                        if (message.type == ChatMessage.MESSAGE_TYPE_IN) {
                            if (gcAttach.getMediaURL() != null && !gcAttach.getMediaURL().isEmpty()) {
                                // The URL is changed by replaceFromEnd with "@" and "m_" before
                                // loading, and the avatar is loaded as a circle sized by the
                                // geo_chat_invite_user_avatar dimension.
                                ImageLoaderHelper.getInstance().loadCircleImage(
                                        LPApplication.replaceFromEnd(gcAttach.getMediaURL(), "@", "m_"),
                                        userAvatar,
                                        0,
                                        null,
                                        true,
                                        LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_invite_user_avatar),
                                        LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_invite_user_avatar),
                                        null,
                                        300,
                                        null
                                );
                                userAvatar.setBackgroundResource(0);
                            } else if (gcAttach.getGeoChatUserId() >=0) {
                                userAvatar.setVisibility(View.VISIBLE);
                                // The icon drawable is looked up by name, "geo_chat_" plus the
                                // icon id for this user, in the package named by
                                // package_name_for_resources, and drawn on a round background
                                // tinted with that user's icon colour.
                                userAvatar.setImageResource(
                                        mContext.getResources().getIdentifier("geo_chat_" +
                                                        GeoChatMessage.getIconResourceId(gcAttach.getGeoChatUserId()), "drawable",
                                                mContext.getResources().getString(R.string.package_name_for_resources))
                                );
                                userAvatar.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.round_background));
                                ((GradientDrawable) userAvatar.getBackground()).setColor(GeoChatMessage.getIconColor(gcAttach.getGeoChatUserId()));
                            } else {
                                userAvatar.setVisibility(View.GONE);
                            }
                        } else {
                            userAvatar.setVisibility(View.GONE);
                        }

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        // The invite card is given a fixed width of 240 dp, converted to pixels by
                        // the application helper.
                        params.width = LPApplication.getInstance().convertDPtoPX(240);

                        invitedView.findViewById(R.id.inviteChatContainer).setLayoutParams(params);
                        ((TextView) invitedView.findViewById(R.id.invited_chat_name)).setText(gcAttach.getChatTitle());

                        holder.messageContainer.addView(invitedView);
                        holder.message.setVisibility(View.GONE);

                        // Only incoming invites wire the accept button; outgoing cards show the
                        // same layout family without a handler.
                        if (message.type == ChatMessage.MESSAGE_TYPE_IN) {
                            // входящее сообщение, подключаем кнопку
                            final Button acceptInvite = ((Button) invitedView.findViewById(R.id.btn_accept_invite_request));
                            // A null transformation method shows the button label as written
                            // instead of in the default transformed form.
                            acceptInvite.setTransformationMethod(null);
                            acceptInvite.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Clicks are ignored while the home fragment disallows item
                                    // clicks; on accept the button and item clicks are disabled
                                    // before the request so repeated taps do not start a second
                                    // registration.
                                    if (UserHomeActivity.fragment.isAllowItemClick()) {
                                        acceptInvite.setEnabled(false);
                                        UserHomeActivity.fragment.setAllowItemClick(false);
                                        // Registration runs off the UI thread; the result is
                                        // handled in onPostExecute.
                                        new LPAsyncTask<Void, Void, LPResponse>(null) {
                                            @Override
                                            protected LPResponse doInBackground(Void... params) {
                                                return LPApplication.getInstance().getAccountService().registerInGeoChatAfterInvite(gcAttach.getInvitToGeoChatId(), gcAttach.getCs());
                                            }

                                            @Override
                                            protected void onPostExecute(LPResponse result) {
                                                super.onPostExecute(result);
                                                android.util.Log.v("TEST", "result:" + result.jsResponse);
                                                // Success or errno 4 both lead to opening the
                                                // invited geo chat; any other result shows the
                                                // server's error text as a long toast.
                                                if (result.ok || result.errno == 4) {
                                                    LPApplication.sendGoogleAnalyticsEvent("event", "application", "accept_gc_invite_from_messages", null);

                                                    // The geo-chat fragment is opened in
                                                    // MODE_OPEN_GEO_CHAT with the invited chat id and
                                                    // starts with item clicks disallowed.
                                                    UserHomeActivity.getInstance().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            GeoChatFragment myFragment = new GeoChatFragment();
                                                            myFragment.setMode(GeoChatFragment.MODE_OPEN_GEO_CHAT);
                                                            myFragment.chatIdToOpen = gcAttach.getInvitToGeoChatId();
                                                            UserHomeActivity.addFragment(myFragment, "ru.zendavex.ui.GeoChatFragment.my", false);
                                                            myFragment.setAllowItemClick(false);
                                                        }
                                                    });
                                                } else {
                                                    LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
                                                }
                                            }
                                        }.executeInThreadPool();
                                    }
                                }
                            });
                        }
                    } else {

                        // Every other attachment becomes an ImageView whose box defaults to
                        // photoSizePx square; stickers replace that box with their own size.
                        final ImageView attachImageView = new ImageView(mContext);

                        int photoWidth = photoSizePx;
                        int photoHeight = photoSizePx;

                        final LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        attachImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        if (attach.attachType == AbstractAttach.ATTACH_TYPE_STICKER) {
                            int stickerID = ((StickerAttach) attach).getStickerID();

                            // Stickers missing from the application's sticker map, or when the map
                            // is null, are skipped entirely with continue, so no view is added for
                            // them.
                            if (LPApplication.stickerMap != null) {
                                if (LPApplication.stickerMap.containsKey(stickerID)) {
                                    int stickerWidth = LPApplication.stickerMap.get(stickerID).width;
                                    int stickerHeight = LPApplication.stickerMap.get(stickerID).height;
                                    int density = StickerSet.getDensity();

                                    // Sticker size is its stored width and height times
                                    // StickerSet.getDensity(); for example a 64 by 48 sticker at
                                    // density 2 gets a 128 by 96 pixel box.
                                    lparams.width = stickerWidth * density;
                                    photoWidth = lparams.width;
                                    photoHeight = stickerHeight * density;
                                    lparams.height = photoHeight;
                                } else {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        } else {
                            lparams.width = photoWidth;
                            lparams.height = photoHeight;
                        }

                        attachImageView.setLayoutParams(lparams);

                        // For anything but gifts the bubble background and padding are removed, so
                        // the image itself forms the bubble.
                        if (attach.attachType != AbstractAttach.ATTACH_TYPE_GIFT) {
                            holder.messageContainer.setBackgroundResource(android.R.color.transparent);
                            holder.messageContainer.setPadding(0, 0, 0, 0);
                        }

                        if (attach.attachType == AbstractAttach.ATTACH_TYPE_IMAGE) {
                            // Builds the missing mask only for the direction of this message: both
                            // sides of the OR are grouped by && first, so an outgoing image checks
                            // myMessageMask and an incoming one checks otherMessageMask.
                            if (message.type == ChatMessage.MESSAGE_TYPE_OUT && myMessageMask == null || message.type == ChatMessage.MESSAGE_TYPE_IN && otherMessageMask == null) {
                                NinePatchDrawable np = (NinePatchDrawable) LPApplication.getInstance().getResources().getDrawable((message.type == ChatMessage.MESSAGE_TYPE_IN) ? R.drawable.nine_patch : R.drawable.nine_patch_2);
                                np.setBounds(new Rect(0, 0, photoWidth, photoHeight));
                                try {
                                    // The nine-patch is drawn into a bitmap of the current photo
                                    // box; if memory runs out the mask stays null, a garbage
                                    // collection is requested, and the next image row of that
                                    // direction tries again.
                                    Bitmap bitmap = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
                                    android.graphics.Canvas canvas = new Canvas(bitmap);
                                    np.draw(canvas);
                                    if (message.type == ChatMessage.MESSAGE_TYPE_OUT) {
                                        myMessageMask = bitmap;
                                    } else {
                                        otherMessageMask = bitmap;
                                    }
                                } catch (OutOfMemoryError e) {
                                    System.gc();
                                }
                            }
                        }

                        // Image attachments open a photo viewer built from every image attachment
                        // in the chat, in list order.
                        if (attach instanceof ImageAttach) {
                            final String attachUrl = ((ImageAttach) attach).getMediaURL();
                            final String msgTime = message.time;

                            attachImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (
                                            UserHomeActivity.fragment != null &&
                                                    UserHomeActivity.fragment.isAllowItemClick()
                                            ) {
                                        // Runs only when the home fragment exists and allows item
                                        // clicks, and then disallows them after adding the viewer.
                                        ViewUserAlbumsPhotoFragment viewUserAlbum = new ViewUserAlbumsPhotoFragment();
                                        viewUserAlbum.setUser(otherUser);
                                        Album album = new Album(false);
                                        int curPosInAlbum = -1;

                                        // Each ImageAttach across all messages becomes a Photo
                                        // with id, intim and state 0 and its media URL. The
                                        // clicked one is found by equal message time and URL; if
                                        // none matches, curPosInAlbum stays -1. Example: images in
                                        // messages 1, 3 and 3 make an album of three, and clicking
                                        // the second image of message 3 gives position 2.
                                        for (int i = 0; i < getCount(); i++) {
                                            ChatMessage message = getItem(i);
                                            if (message != null && message.attachList.size() > 0) {
                                                for (AbstractAttach attachChat : message.attachList) {
                                                    if ((attachChat instanceof ImageAttach)) {
                                                        Photo photo = new Photo();
                                                        photo.id = 0;
                                                        photo.intim = 0;
                                                        photo.state = 0;
                                                        photo.setUrl(attachChat.getMediaURL());
                                                        album.photos.add(photo);
                                                        if (msgTime.equals(message.time) && attachUrl.equals(attachChat.getMediaURL())) {
                                                            curPosInAlbum = album.photos.size() - 1;
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        viewUserAlbum.setUserAlbum(album);
                                        viewUserAlbum.setCurrentPosInAlbum(curPosInAlbum);
                                        UserHomeActivity.addFragment(viewUserAlbum, "ru.zendavex.ui.ViewUserAlbumsPhotoFragment", false);
                                        UserHomeActivity.fragment.setAllowItemClick(false);
                                    }
                                }
                            });
                        }

                        // The image view is added before loading, so the loader fills a view
                        // already in the bubble.
                        holder.messageContainer.addView(attachImageView);

                        // A gift's comment replaces the message text; an empty comment hides the
                        // text view.
                        if (attach.attachType == AbstractAttach.ATTACH_TYPE_GIFT) {
                            text = ((GiftAttach) attach).getGiftComment();
                            if (text.isEmpty()) {
                                holder.message.setVisibility(View.GONE);
                            }
                        }

                        // Loads the attachment with a gift or photo placeholder into the computed
                        // box, fading for 300; stickers get no mask, other attachments get the
                        // cached mask for their direction, which may still be null.
                        ImageLoaderHelper.getInstance().loadCustomMaskedImage(attach.getMediaURL(), attachImageView,
                                attach.attachType == AbstractAttach.ATTACH_TYPE_GIFT ? R.drawable.img_attach_gift_stub : R.drawable.img_attach_photo_stub,
                                true, photoWidth, photoHeight,
                                attach.attachType != AbstractAttach.ATTACH_TYPE_STICKER ? (message.type == ChatMessage.MESSAGE_TYPE_IN ? otherMessageMask : myMessageMask) : null,
                                300,
                                null, false);
                    }
                }
            }

            // Sets either the original text or the last gift comment found in the loop.
            holder.message.setText(text);

            if (message.showRestrictions) {
                //сюда передадим параметры для аналитики
                final ArrayList<NameValuePair> statParams = new ArrayList<>();
                statParams.add(new BasicNameValuePair("origin", "usermessages"));
                statParams.add(new BasicNameValuePair("login", otherUser.login));
                statParams.add(new BasicNameValuePair("event", "purchase"));
                statParams.add(new BasicNameValuePair("track", otherUser.track));

                if (otherUser.isFakeUser) {
                    if (otherUser.fakeType == -1000) {
                        statParams.add(new BasicNameValuePair("winked", "1"));
                    } else {
                        statParams.add(new BasicNameValuePair("fake", String.valueOf(otherUser.fakeType)));
                    }
                }

                // Outgoing restricted rows offer buying the "elite" service and, when ads are
                // ready, an ad-supported free reply.
                if (message.type == ChatMessage.MESSAGE_TYPE_OUT) {
                    // это я пытаюсь написать. в этом случае включаем блок покупки услуг для пользователя
                    v.findViewById(R.id.str_chat_need_premium_get_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (otherUser.isFakeUser) {
                                // Fake users report the paysource to the bot server with code "10"
                                // when fakeType is -1000 and "6" otherwise; real users send
                                // paysource "3".
                                LPApplication.getInstance().getAccountService().sendBotServerNotify("paysource", "36", otherUser.login, String.valueOf((otherUser.fakeType == -1000 ? "10" : "6")));
                            } else {
                                LPApplication.getInstance().getAccountService().sendServerNotify("paysource", "3");
                            }
                            LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite", statParams);

                            LPApplication.sendFireBaseEvent("message_block_try", null);
                        }
                    });

                    // The free-reply button is handled only outside the Dom2 build and for real
                    // users; fake users have it hidden again further down.
                    if (!LPApplication.getInstance().isThisDom2App() && !otherUser.isFakeUser) {
                        //  в дом2 нет рекламы
                        // задним решением кнопка "выиграть бесплатно" может быть вообще запрещена
                        final Button reply_for_free_btn = (Button) v.findViewById(R.id.str_chat_need_premium_get_for_free_btn);

                        // The interstitial provider whose ad is ready comes first: the AdMob one
                        // is checked before the Appodeal one, and the button is hidden when
                        // neither can show. Remote config decides through canShowMessengerAd,
                        // given whether the current user is a star.
                        if (UserHomeActivity.getInstance().adMobAdHelperInstance != null && FireBaseRemoteConfigHelper.canShowMessengerAd(LPApplication.getInstance().getAccountService().getUser().isStar) && UserHomeActivity.getInstance().isAdMobInterstitialAdReady && UserHomeActivity.getInstance().adMobAdHelperInstance.mPublisherInterstitialAd != null ) {
                            android.util.Log.v("TEST", "isAdReady AdMob:" + UserHomeActivity.getInstance().isAdMobInterstitialAdReady + " UserHomeActivity.getInstance().mPublisherInterstitialAd.isLoaded():" + UserHomeActivity.getInstance().adMobAdHelperInstance.mPublisherInterstitialAd.isLoaded());
                            reply_for_free_btn.setActivated(true);
                            reply_for_free_btn.setVisibility(View.VISIBLE);
                            reply_for_free_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The message is stored as adSupportedMessage before the ad is
                                    // shown, so the home activity knows which blocked message the
                                    // ad pays for.
                                    UserHomeActivity.getInstance().adSupportedMessage = message;

                                    UserHomeActivity.getInstance().adMobAdHelperInstance.mPublisherInterstitialAd.show();
                                }
                            });
                        } else if (UserHomeActivity.getInstance() != null && UserHomeActivity.getInstance().appodealAdHelperInstance != null && FireBaseRemoteConfigHelper.canShowMessengerAd(LPApplication.getInstance().getAccountService().getUser().isStar) && UserHomeActivity.getInstance().isAppodealInterstitialAdReady) {
                            android.util.Log.v("TEST", "Appodeal ready to show");

                            reply_for_free_btn.setActivated(true);
                            reply_for_free_btn.setVisibility(View.VISIBLE);
                            reply_for_free_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    UserHomeActivity.getInstance().adSupportedMessage = message;
                                    UserHomeActivity.getInstance().appodealAdHelperInstance.show();
                                }
                            });
                        } else {
                            reply_for_free_btn.setActivated(false);
                            reply_for_free_btn.setVisibility(View.GONE);
                        }
                    }

                    // Sends "message_block_reply" when the adapter has messages and
                    // "message_block_first_try" otherwise.
                    LPApplication.sendFireBaseEvent((getCount() > 0) ? "message_block_reply" : "message_block_first_try", null);
                    // A custom restriction text replaces the layout's default only when it is not
                    // null.
                    if (message.restrictionsText != null) {
                        ((TextView) v.findViewById(R.id.restriction_text)).setText(message.restrictionsText);
                    }

                    // Hides the free-reply button for fake users even where the ad checks above
                    // made it visible.
                    if (otherUser.isFakeUser) {
                        //для фейков кнопка платить с помощью рекламы скрыта
                        v.findViewById(R.id.str_chat_need_premium_get_for_free_btn).setVisibility(View.GONE);
                    }
                } else {
                    ((TextView) v.findViewById(R.id.str_chat_write_restriction_view))
                            .setText(LPApplication.getInstance().getString(R.string.str_chat_write_restriction, user.name));
                    // это другой пользователь пытается мне написать.
                    v.findViewById(R.id.str_chat_write_restriction_unblock_chat_btn)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The unblock button on incoming restricted rows runs the same
                                    // notify, "elite" payment request and analytics event as the
                                    // outgoing purchase button.
                                    if (otherUser.isFakeUser) {
                                        LPApplication.getInstance().getAccountService().sendBotServerNotify("paysource", "36", otherUser.login, String.valueOf((otherUser.fakeType == -1000 ? "10" : "6")));
                                    } else {
                                        LPApplication.getInstance().getAccountService().sendServerNotify("paysource", "3");
                                    }

                                    LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite", statParams);

                                    LPApplication.sendFireBaseEvent("message_block_try", null);
                                }
                            });

                    // The VIP button repeats that same purchase flow, so both buttons of an
                    // incoming restricted row lead to one request type.
                    v.findViewById(R.id.str_chat_write_restriction_get_vip_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (otherUser.isFakeUser) {
                                LPApplication.getInstance().getAccountService().sendBotServerNotify("paysource", "36", otherUser.login, String.valueOf((otherUser.fakeType == -1000 ? "10" : "6")));
                            } else {
                                LPApplication.getInstance().getAccountService().sendServerNotify("paysource", "3");
                            }

                            LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite", statParams);

                            LPApplication.sendFireBaseEvent("message_block_try", null);
                        }
                    });
                }
            }
        }

        return v;
    }

    /**
     * удаление из адаптера сообщения по его ID.
     * @param id - id сообщения которое нужно удалить
     */
    public void removeItem(long id) {
        // Removes the message and rebuilds the sorted key list under one lock, so no reader sees
        // the map and the index out of step; callers must refresh the list view themselves.
        synchronized (messagesHashMap) {
            messagesHashMap.remove(id);
            messagesMapIndex.clear();
            messagesMapIndex.addAll(messagesHashMap.keySet());
            Collections.sort(messagesMapIndex);
        }
    }

    /**
     * Merges a batch through ChatMessageHelper.putChatMessageToMap and re-sorts only if at least
     * one put reported a change; a null batch does nothing.
     */
    @Override
    public void addData(Collection<? extends ChatMessage> list) {
        if (list == null) {
            return;
        }

        // The collection is copied into an array first, so iterating does not depend on the
        // caller's collection while the lock is held.
        ChatMessage[] chatMessages = list.toArray(new ChatMessage[0]);
        boolean mapChanged = false;
        synchronized (messagesHashMap) {
            for (int i = 0; i < chatMessages.length; i++) {
                if (ChatMessageHelper.putChatMessageToMap(messagesHashMap, chatMessages[i])) {
                    mapChanged = true;
                }
            }
            // Restrictions are cleared only after the index is rebuilt, because clearRestrictions
            // uses the index to find the newest message.
            if (mapChanged) {
                //если не надо - то не будем сортировать.
                messagesMapIndex.clear();
                messagesMapIndex.addAll(messagesHashMap.keySet());
                Collections.sort(messagesMapIndex);
                clearRestrictions();
            }
        }
    }

    /**
     * Проверяем массив сообщений и сообщаем их количество.
     * @param messagesList - список добавляемых сообщений
     * @return - количество отсутствующих сообщений
     */
    public int checkMessagesToAdd(Collection<? extends ChatMessage> messagesList) {
        // Returns how many messages in the batch have a muid that is not yet a key in the map, and
        // also stores that count in addedMessagesCount; null gives 0. Duplicates inside the batch
        // are each counted.
        addedMessagesCount = 0;

        if (messagesList == null) {
            return addedMessagesCount;
        }

        ChatMessage[] chatMessages = messagesList.toArray(new ChatMessage[0]);

        synchronized (messagesHashMap) {
            addedMessagesCount = 0;

            for (int i = 0; i < chatMessages.length; i++) {
                //  так. итак мы получили список сообщений
                //  проверим есть ли он у нас в мапе
                if (!messagesHashMap.containsKey(chatMessages[i].muid)) {
                    addedMessagesCount++;
                }
            }
        }
        return addedMessagesCount;
    }

    /**
     * Returns a new list of the map's values taken under the lock; its order follows the HashMap,
     * not the sorted positions.
     */
    public ArrayList<ChatMessage> getData(){
        synchronized (messagesHashMap) {
            return new ArrayList<>(messagesHashMap.values());
        }
    }

    /**
     * Добавление одного сообщения.
     * @param message - сообщение которое надо добавить.
     */
    public void addMessage(ChatMessage message) {
        // A single message is merged like a batch; when the map changed, the index is rebuilt and
        // the manager's message count and database offset both grow by one.
        synchronized (messagesHashMap) {
            if (ChatMessageHelper.putChatMessageToMap(messagesHashMap, message)) {
                messagesMapIndex.clear();
                messagesMapIndex.addAll(messagesHashMap.keySet());
                Collections.sort(messagesMapIndex);
                messagesManager.currentMessagesNumber++;
                messagesManager.currentDBOffset++;
                clearRestrictions();
            }
        }
    }

    /**
     * Когда приходит крайнее сообщение), в адаптере нужно убрать все предыдущие ограничения кроме последнего
     */
    public void clearRestrictions() {
        // Does not take the lock itself, so it is only called from blocks already holding
        // messagesHashMap. For fake users with two or more messages, every message except the one
        // with the largest key loses its restriction and text and is saved. Example: keys 5, 9, 12
        // give i = 1 then 0, clearing 9 and 5 while 12 keeps its restriction.
        if (otherUser != null && otherUser.isFakeUser && messagesMapIndex.size() > 1){
            for (int i = messagesMapIndex.size() - 2; i >= 0; i--) {
                ChatMessage message = messagesHashMap.get(messagesMapIndex.get(i));
                message.showRestrictions = false;
                message.restrictionsText = null;
                message.save();
            }
        }
    }

    /**
     * Walks every message; each outgoing one whose timestamp is at or below maxIdNumber gets
     * isRead set to 0 and is saved.
     */
    public void updateIsReaded(long maxIdNumber) {
        synchronized (messagesHashMap) {
            Set<Long> keySet = messagesHashMap.keySet();
            Iterator<Long> key = keySet.iterator();
            while (key.hasNext()) {
                ChatMessage message = messagesHashMap.get(key.next());
                if (message.type == ChatMessage.MESSAGE_TYPE_OUT && message.timestamp <= maxIdNumber) {
                    message.isRead = 0;
                    // Messages without an id get otherUser set before save.
                    if (message.getId() == null) {
                        message.otherUser = otherUser;
                    }
                    message.save();
                }
            }
        }
    }

    /**
     * Sets the same restriction flag on every message in the map and saves each one; the list must
     * be redrawn by the caller for rows to change layout.
     */
    public void updateShowRestrictions(boolean needRestriction) {
        synchronized (messagesHashMap) {
            Set<Long> keySet = messagesHashMap.keySet();
            Iterator<Long> key = keySet.iterator();
            while (key.hasNext()) {
                ChatMessage message = messagesHashMap.get(key.next());
                message.showRestrictions = needRestriction;
                message.save();
            }

        }
    }

    /**
     * The view type is the message type itself; ListView expects values from 0 to
     * getViewTypeCount() - 1, so the direction constants must fall in 0 to 1.
     */
    @Override
    public int getItemViewType(int position) {
        ChatMessage message = getItem(position);
        return message.type;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * The count is the map size read under its lock; the key list has the same size as long as
     * every writer rebuilds it.
     */
    @Override
    public int getCount() {
        synchronized (messagesHashMap) {
            return messagesHashMap.size();
        }
    }

    /**
     * Maps a position to the message with the N-th smallest key. Null when empty; any position at
     * or past the count returns the last message, so a stale position after a removal still yields
     * a message.
     */
    @Override
    public ChatMessage getItem(int position) {
        ChatMessage message;
        synchronized (messagesHashMap) {
            if (getCount() == 0) {
                return null;
            }
            if (position >= getCount()) {
                message = messagesHashMap.get(messagesMapIndex.get(messagesMapIndex.size() - 1));
            } else {
                message = messagesHashMap.get(messagesMapIndex.get(position));
            }
        }
        return message;
    }

    /**
     * Ids are positions, so a message's id changes when messages with smaller keys are added or
     * removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Lookups into one inflated row; the views are found once in initView and stored as the row's
     * tag.
     */
    private class Holder {
        TextView time;
        TextView timeShort;


        TextView message;
        ViewGroup messageContainer;

        ImageView readStatusIcon;
    }
}
