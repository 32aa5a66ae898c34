package ru.zendavex.ui;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.activeandroid.sebbia.query.Delete;
import com.activeandroid.sebbia.query.Select;
import com.flurry.android.FlurryAgent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.adapter.DrawerLayoutAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.Event;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPPopupWindow;

public class UserHomeActivity extends AppCompatActivity implements Observer {
    public static final String MESSAGES_TAG;
    private static UserHomeActivity instance;
    public static BaseFragment fragment;
    public static volatile DrawerLayoutAdapter drawerAdapter;
    private final Activity mContext = this;
    public boolean isStartedFromNotification;
    public String deeplink = "";
    PopupWindow eventWindow;
    public String unfinishedServiceName = null;
    public ArrayList<NameValuePair> unfinishedInitParams = null;
    boolean eventInProgress = false;
    Object eventLock = new Object();

    // Takes the first pending server event of the user and shows or handles it.
    public void processEvents() {
        // The check and the claim happen under one lock so that two callers cannot both see the
        // flag clear and each open a popup; only the first one sets eventInProgress and goes on.
        synchronized (eventLock) {
            Log.v("TEST", "eventInProgress:"+eventInProgress+" eventWindow:"+eventWindow);
            // A popup still open from an earlier event also blocks processing, so at most one
            // event is handled at a time and the rest wait for a later call.
            if (eventInProgress || eventWindow != null) return;
            else eventInProgress = true;
        }
        Log.v("TEST", "process event eventInProgress:"+eventInProgress+" eventWindow:"+eventWindow);

        final User user = LPApplication.getInstance().getAccountService().getUser();

        try {
            if (user.events != null && !user.events.isEmpty()) {
                JSONArray array = new JSONArray(user.events);
                if (array != null && array.length() > 0) {
                    final JSONObject currentEvent = array.getJSONObject(0);
                    final int eventId = currentEvent.optInt("id");
                    final JSONObject eventData = currentEvent.optJSONObject("attach");

                    if (eventData != null) {
                        String eventType = eventData.optString("type");

                        Log.v("TEST", "process event type:"+eventType+" data:"+eventData);

                        if ("dating".equals(eventType)) {
                            JSONObject eventAstroRequestData = currentEvent.optJSONObject("prof");
                            final String avaURL = eventData.optString("avaurl");
                            final long userId = eventData.optLong("user_id", 0);
                            // The chat title comes from the attach object while the profile fields
                            // come from the event's "prof" object.
                            final String chatName = eventData.optJSONObject("chat").optString("title");
                            final OtherUser datingRequestOtherUser = new OtherUser();
                            datingRequestOtherUser.uid = eventAstroRequestData.optLong("uid", 0);
                            datingRequestOtherUser.avatarURL = eventAstroRequestData.optString("foto");
                            datingRequestOtherUser.login = eventAstroRequestData.optString("login");
                            datingRequestOtherUser.name = eventAstroRequestData.optString("name");
                            // The default sex value here is a drawable resource id; the photo call
                            // below only compares sexId with 1, male stub for 1 and female stub
                            // otherwise.
                            datingRequestOtherUser.sexId = eventAstroRequestData.optInt("sex", R.drawable.stub_default_user_male);
                            datingRequestOtherUser.isStar = eventAstroRequestData.optInt("elite", 0) == 1;

                            final LPPopupWindow datingRequestPopup = LPApplication.getInstance().showFullScreenPopup(getInstance(), R.id.dating_request_popup, R.layout.popup_event_dating_request, null,
                                    new PopupWindow.OnDismissListener() {
                                        @Override
                                        public void onDismiss() {
                                            // Every event popup clears both flags on dismiss so
                                            // processEvents can take the next event; the
                                            // application-wide popup fields are cleared too.
                                            eventWindow = null;
                                            eventInProgress = false;
                                            LPApplication.popupWindowInProgress = false;
                                            LPApplication.currentPopupWindow = null;
                                        }
                                    });
                            // eventWindow is set before show so a call arriving in the meantime is
                            // already refused by the check at the top.
                            eventWindow = datingRequestPopup;
                            datingRequestPopup.setAnimStyle(android.R.style.Animation);
                            datingRequestPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            datingRequestPopup.setReduceWindowSize(false);
                            // The views are filled in this listener, which LPPopupWindow calls for
                            // its content view, rather than once after show.
                            datingRequestPopup.addOnConfigurationChangedListener(new LPPopupWindow.onConfigurationChanged() {
                                @Override
                                public void onConfigurationChanged() {
                                    ((TextView) datingRequestPopup.getContentView().findViewById(R.id.dating_request_chat_title)).setText(chatName);
                                    ImageView userIcon = (ImageView) datingRequestPopup.getContentView().findViewById(R.id.dating_request_user_icon);
                                    ((GradientDrawable) userIcon.getBackground()).setColor(GeoChatMessage.getIconColor(userId));

                                    if (avaURL.isEmpty()) {
                                        int imageId = getResources().getIdentifier("geo_chat_" + GeoChatMessage.getIconResourceId(userId), "drawable",
                                                mContext.getResources().getString(R.string.package_name_for_resources));
                                        userIcon.setImageResource(imageId);
                                    } else {
                                        ImageLoaderHelper.getInstance().loadCircleImage(LPApplication.replaceFromEnd(avaURL, "@", "m_"), userIcon,
                                                0, null, true, LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size),
                                                LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size),
                                                null, 300, null);
                                    }

                                    ImageLoaderHelper.getInstance().setCircleMozaicAvatar(datingRequestOtherUser, (ImageView) datingRequestPopup.getContentView().findViewById(R.id.dating_request_round_photo), true,
                                            LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.chat_restriction_user_avatar_size),
                                            LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.chat_restriction_user_avatar_size),
                                            null, true, 300, datingRequestOtherUser.sexId == 1 ? R.drawable.stub_default_user_male : R.drawable.stub_default_user_female, 1, null, null);

                                }
                            });
                            datingRequestPopup.addViewListener(R.id.btn_back, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    datingRequestPopup.dismiss();
                                    // The popup is dismissed before the event is confirmed, so the
                                    // flags are already cleared when confirmEvent runs.
                                    confirmEvent(user, eventId, "delete", currentEvent);
                                    LPApplication.sendFireBaseEvent("Chats_action_Meeting_No", null);
                                }
                            });
                            datingRequestPopup.addViewListener(R.id.btn_accept_dating_request, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    datingRequestPopup.dismiss();
                                    confirmEvent(user, eventId, "accept", currentEvent);
                                    LPApplication.sendFireBaseEvent("Chats_action_Meeting_Mutual", null);
                                }
                            });
                            datingRequestPopup.show();

                        } else if ("gcinvite".equals(eventType)) {
                            final String avaURL = eventData.optString("avaurl");
                            final long userId = eventData.optLong("user_id", 0);
                            Log.v("TEST", "event:"+userId+" avaURL:"+avaURL);
                            final String chatFromName = eventData.optJSONObject("chat").optString("title");
                            final JSONObject chatToData = eventData.optJSONObject("chat_to");
                            final String chatToName = chatToData.optString("title");
                            final long chatToId = chatToData.optLong("chat_id");
                            final LPPopupWindow inviteGeoChatRequestPopup = LPApplication.getInstance().showFullScreenPopup(getInstance(), R.id.invite_chat_popup,
                                    R.layout.popup_geo_chat_invite, null, new PopupWindow.OnDismissListener() {
                                        @Override
                                        public void onDismiss() {
                                            eventWindow = null;
                                            eventInProgress = false;
                                            LPApplication.popupWindowInProgress = false;
                                            LPApplication.currentPopupWindow = null;
                                        }
                                    });
                            eventWindow = inviteGeoChatRequestPopup;
                            inviteGeoChatRequestPopup.addOnConfigurationChangedListener(new LPPopupWindow.onConfigurationChanged() {
                                @Override
                                public void onConfigurationChanged() {
                                    ((TextView) inviteGeoChatRequestPopup.getContentView().findViewById(R.id.invite_from_chat_name)).setText(chatFromName);
                                    ((TextView) inviteGeoChatRequestPopup.getContentView().findViewById(R.id.invite_to_chat_name)).setText(chatToName);
                                    ImageView userIcon = (ImageView) inviteGeoChatRequestPopup.getContentView().findViewById(R.id.geoChatInviteUserAvatar);
                                    ((GradientDrawable) userIcon.getBackground()).setColor(GeoChatMessage.getIconColor(userId));

                                    if (avaURL.isEmpty()) {
                                        int imageId = getResources().getIdentifier("geo_chat_" + GeoChatMessage.getIconResourceId(userId), "drawable",
                                                mContext.getResources().getString(R.string.package_name_for_resources));
                                        userIcon.setImageResource(imageId);
                                    } else {
                                        ImageLoaderHelper.getInstance().loadCircleImage(LPApplication.replaceFromEnd(avaURL, "@", "m_"), userIcon,
                                                0, null, true, LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size),
                                                LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size),
                                                null, 300, null);
                                    }
                                }
                            });
                            View.OnClickListener rejectListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    inviteGeoChatRequestPopup.dismiss();
                                    confirmEvent(user, eventId, "delete", currentEvent);
                                    LPApplication.sendGoogleAnalyticsEvent("event",
                                            "application", "reject_gc_invite_from_geochat", null);
                                }
                            };
                            // The back button and the reject button share one listener, so both
                            // dismiss the popup and delete the event.
                            inviteGeoChatRequestPopup.addViewListener(R.id.btn_back, rejectListener);
                            inviteGeoChatRequestPopup.addViewListener(R.id.reject_chat_invite_button, rejectListener);
                            inviteGeoChatRequestPopup.addViewListener(R.id.confirm_chat_invite_button, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    inviteGeoChatRequestPopup.dismiss();
                                    new LPAsyncTask<Void, Void, LPResponse>(null) {
                                        @Override
                                        protected LPResponse doInBackground(Void... params) {
                                            return LPApplication.getInstance().getAccountService().registerInGeoChatAfterInvite(chatToId, "");
                                        }

                                        @Override
                                        protected void onPostExecute(LPResponse response) {
                                            super.onPostExecute(response);
                                            // errno 4 is treated the same as success: the invite
                                            // is accepted and the chat opened.
                                            if (response.ok || response.errno == 4) {
                                                LPApplication.sendGoogleAnalyticsEvent("event",
                                                        "application", "accept_gc_invite_from_geochat", null);
                                                // The event is confirmed and the fragment added on
                                                // the UI thread, after registration in the target
                                                // chat has finished.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        confirmEvent(user, eventId, "accept", currentEvent);
                                                        GeoChatFragment geoChatFragment = new GeoChatFragment();
                                                        geoChatFragment.setMode(2);
                                                        geoChatFragment.chatIdToOpen = chatToId;
                                                        addFragment(geoChatFragment, GeoChatFragment.class.getName() + ".my", false);
                                                        geoChatFragment.setAllowItemClick(false);
                                                    }
                                                });
                                            } else {
                                                // Any other failure only shows the server error; the
                                                // event is not confirmed, so it remains in the
                                                // user's event list.
                                                LPApplication.getInstance().showToast(response.strErr.toString(), Toast.LENGTH_LONG);
                                            }
                                        }
                                    }.executeInThreadPool();
                                }
                            });
                            inviteGeoChatRequestPopup.show();

                        } else if ("gcmoderadd".equals(eventType) || "gcmoderdel".equals(eventType)) {
                            final String avaURL = eventData.optString("avaurl");
                            final long userId = eventData.optLong("user_id", 0);
                            Log.v("TEST", "event:"+userId+" avaURL:"+avaURL);
                            JSONObject chatFromData = eventData.optJSONObject("chat");
                            final String chatFromName = chatFromData.optString("title");
                            // The chat id is read with optInt and widened to long, unlike chat_id
                            // in the invite branch, which uses optLong.
                            final long chatFromId = chatFromData.optInt("chat_id");
                            final LPPopupWindow moderatorGeoChatRequestPopup = LPApplication.getInstance().showFullScreenPopup(getInstance(), R.id.moderator_chat_popup,
                                    R.layout.popup_geo_chat_moderator, null, new PopupWindow.OnDismissListener() {
                                        @Override
                                        public void onDismiss() {
                                            eventWindow = null;
                                            eventInProgress = false;
                                            LPApplication.popupWindowInProgress = false;
                                            LPApplication.currentPopupWindow = null;
                                        }
                                    });
                            eventWindow = moderatorGeoChatRequestPopup;
                            moderatorGeoChatRequestPopup.addOnConfigurationChangedListener(new LPPopupWindow.onConfigurationChanged() {
                                @Override
                                public void onConfigurationChanged() {
                                    ((TextView) moderatorGeoChatRequestPopup.getContentView().findViewById(R.id.moderator_from_chat_name)).setText(chatFromName);
                                    ((TextView) moderatorGeoChatRequestPopup.getContentView().findViewById(R.id.moderator_from_chat_moder_status)).setText(
                                            getString("gcmoderadd".equals(eventType) ? R.string.str_moderator_popup_moderator_add : R.string.str_moderator_popup_moderator_del, chatFromName));
                                    ImageView userIcon = (ImageView) moderatorGeoChatRequestPopup.getContentView().findViewById(R.id.geoChatModeratorUserAvatar);
                                    ((GradientDrawable) userIcon.getBackground()).setColor(GeoChatMessage.getIconColor(userId));

                                    // Without an avatar URL a built-in drawable named "geo_chat_"
                                    // plus the user's icon index is shown on a background coloured
                                    // from the user id.
                                    if (avaURL.isEmpty()) {
                                        int imageId = getResources().getIdentifier("geo_chat_"+ GeoChatMessage.getIconResourceId(userId), "drawable",
                                                mContext.getResources().getString(R.string.package_name_for_resources));
                                        userIcon.setImageResource(imageId);
                                    } else {
                                        // Moderator avatars use the "b_" size suffix and
                                        // attach_image_size, where the other popups use "m_" and
                                        // the geo chat icon size.
                                        ImageLoaderHelper.getInstance().loadCircleImage(LPApplication.replaceFromEnd(avaURL, "@", "b_"), userIcon,
                                                0, null, true, LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.attach_image_size),
                                                LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.attach_image_size),
                                                null, 300, null);
                                    }
                                }
                            });
                            View.OnClickListener rejectListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    moderatorGeoChatRequestPopup.dismiss();
                                    confirmEvent(user, eventId, "delete", currentEvent);
                                    LPApplication.sendGoogleAnalyticsEvent("event",
                                            "application", "reject_gc_invite_from_geochat", null);
                                }
                            };
                            moderatorGeoChatRequestPopup.addViewListener(R.id.btn_back, rejectListener);
                            // For "gcmoderdel" the open-chat button acts as reject and deletes the
                            // event; only "gcmoderadd" registers in the chat and opens it.
                            moderatorGeoChatRequestPopup.addViewListener(R.id.moderator_open_chat_button, "gcmoderdel".equals(eventType) ? rejectListener : new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    moderatorGeoChatRequestPopup.dismiss();
                                    new LPAsyncTask<Void, Void, LPResponse>(null) {
                                        @Override
                                        protected LPResponse doInBackground(Void... params) {
                                            return LPApplication.getInstance().getAccountService().registerInGeoChatAfterInvite(chatFromId, "");
                                        }

                                        @Override
                                        protected void onPostExecute(LPResponse response) {
                                            super.onPostExecute(response);
                                            if (response.ok || response.errno == 4) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        confirmEvent(user, eventId, "accept", currentEvent);
                                                        GeoChatFragment geoChatFragment = new GeoChatFragment();
                                                        geoChatFragment.setMode(2);
                                                        geoChatFragment.chatIdToOpen = chatFromId;
                                                        addFragment(geoChatFragment, GeoChatFragment.class.getName() + ".my", false);
                                                        geoChatFragment.setAllowItemClick(false);
                                                    }
                                                });
                                            } else {
                                                LPApplication.getInstance().showToast(response.strErr.toString(), Toast.LENGTH_LONG);
                                            }
                                        }
                                    }.executeInThreadPool();
                                }
                            });
                            moderatorGeoChatRequestPopup.show();
                        } else if ("gift".equals(eventType)) {
                            JSONObject eventGiftData = currentEvent.optJSONObject("prof");
                            String giftProfileImageURL = eventGiftData.optString("avatarURL");
                            final int giftId = eventData.optInt("id_gift", -1);
                            final String giftComment = eventData.optString("text", "");
                            // The server time is in seconds, so the fallback divides the current
                            // milliseconds by 1000 to match.
                            final long giftTime = currentEvent.optLong("time", System.currentTimeMillis() / 1000);
                            final OtherUser otherUser = new OtherUser();
                            otherUser.login = eventGiftData.optString("login");
                            // A sender already stored locally is reused so loadOtherUserProfile
                            // fills in the existing record; otherwise a new OtherUser with only
                            // the login is loaded and then saved.
                            OtherUser userRequested = new Select().from(OtherUser.class).where("login = ?", eventGiftData.optString("login")).executeSingle();
                            if (userRequested != null) {
                                userRequested.initORMData();
                            }
                            final OtherUser requestUser = userRequested != null ? userRequested : otherUser;

                            new LPAsyncTask<Void, Void, LPResponse>(null) {
                                @Override
                                protected LPResponse doInBackground(Void... params) {
                                    return LPApplication.getInstance().getAccountService().loadOtherUserProfile(requestUser);
                                }

                                @Override
                                protected void onPostExecute(LPResponse response) {
                                    super.onPostExecute(response);
                                    if (response.ok) {
                                        requestUser.saveUser();
                                        final LPPopupWindow premiumGiftPopup = LPApplication.getInstance().showFullScreenPopup(UserHomeActivity.getInstance(), R.id.premium_gift_popup, R.layout.popup_premium_gift, null,
                                                new PopupWindow.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss() {
                                                        eventWindow = null;
                                                        eventInProgress = false;
                                                        LPApplication.popupWindowInProgress = false;
                                                        LPApplication.currentPopupWindow = null;
                                                    }
                                                });
                                        eventWindow = premiumGiftPopup;
                                        premiumGiftPopup.setAnimStyle(android.R.style.Animation);
                                        premiumGiftPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        premiumGiftPopup.setReduceWindowSize(false);

                                        premiumGiftPopup.addOnConfigurationChangedListener(new LPPopupWindow.onConfigurationChanged() {
                                            @Override
                                            public void onConfigurationChanged() {
                                                if (giftComment.length() > 0) {
                                                    ((TextView) premiumGiftPopup.getContentView().findViewById(R.id.receive_gift_comment)).setText(giftComment);
                                                }
                                                ((TextView) premiumGiftPopup.getContentView().findViewById(R.id.receive_gift_user_name)).setText(requestUser.name);
                                                ((TextView) premiumGiftPopup.getContentView().findViewById(R.id.receive_gift_time)).setText(LPApplication.getInstance().getRelativeTime(giftTime));

                                                ImageView receive_gift_user_icon = (ImageView) premiumGiftPopup.getContentView().findViewById(R.id.receive_gift_user_icon);
                                                ImageLoaderHelper.getInstance().setCircleAvatar(requestUser, receive_gift_user_icon, true, LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size),
                                                        LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size), null, true, 300, null, null);
                                                // An empty URL is passed when the gift id is not in
                                                // giftMap, and the missing id is logged to Flurry
                                                // just below.
                                                ImageLoaderHelper.getInstance().loadAndDisplayImage(LPApplication.giftMap.get(giftId) != null ? LPApplication.giftMap.get(giftId).getGiftImageURL(2) : "",
                                                        (ImageView) premiumGiftPopup.getContentView().findViewById(R.id.receive_gift_image), 0, true, 300, null, null, 5);

                                                // an unknown gift id is reported to analytics
                                                if (LPApplication.giftMap.get(giftId) == null) {
                                                    try {
                                                        HashMap<String, String> params = new HashMap<>();
                                                        params.put("giftId", String.valueOf(giftId));
                                                        params.put("requestUser.name", requestUser.name);
                                                        params.put("user", user.login);
                                                        params.put("eventData", eventData.toString());

                                                        // Analytics failures are ignored so they cannot stop
                                                        // the popup from being built.
                                                        FlurryAgent.logEvent("WRONG GIFT", params);
                                                    }
                                                    catch (Exception e) {
                                                    }
                                                }
                                            }
                                        });

                                        premiumGiftPopup.addViewListener(R.id.btn_back, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                premiumGiftPopup.dismiss();
                                                confirmEvent(user, eventId, "delete", currentEvent);
                                            }
                                        });
                                        premiumGiftPopup.addViewListener(R.id.btn_accept_dating_request, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                premiumGiftPopup.dismiss();
                                                confirmEvent(user, eventId, "accept", currentEvent);

                                                MessagesFragment messagesFragment = new MessagesFragment();
                                                messagesFragment.setMode(1);
                                                messagesFragment.setOtherUser(requestUser);
                                                addFragment(messagesFragment, MESSAGES_TAG, false);

                                                // Accepting a gift opens the chat with the sender
                                                // and reports the pay source to the server.
                                                LPApplication.getInstance().getAccountService().sendServerNotify("paysource", "27");
                                            }
                                        });
                                        premiumGiftPopup.show();
                                    } else {
                                        // When the sender's profile fails to load no popup is
                                        // shown, so the flags are cleared here instead of in a
                                        // dismiss listener, and the event is left unconfirmed for
                                        // a later pass.
                                        eventInProgress = false;
                                        eventWindow = null;
                                    }
                                }
                            }.executeInThreadPool();
                        } else if ("webpage".equals(eventType)) {
                            int alert = eventData.optInt("alert", 0);
                            String message = eventData.optString("msg", "");

                            // A message is shown only when alert is positive and the text has at
                            // least two characters.
                            if (alert > 0 && message.length() > 1) {
                                LPApplication.getInstance().showToast(message, Toast.LENGTH_LONG);
                            }
                            confirmEvent(user, eventId, "accept", currentEvent);
                        } else if ("deeplink".equals(eventType)) {
                            String deepLink = eventData.optString("deeplink", "");

                            // The stored deeplink is picked up by updateGuiWithUserInfo as if the
                            // activity had been started from a notification.
                            if (deepLink != null && !deepLink.isEmpty()) {
                                isStartedFromNotification = true;
                                deeplink = deepLink;

                                updateGuiWithUserInfo();
                            }
                            confirmEvent(user, eventId, "accept", currentEvent);
                        } else if ("payment".equals(eventType)) {
                            int paymentConfirmType = eventData.optInt("payment", -1);
                            // Payment type 0 completes a payment whose service name and parameters
                            // were saved earlier, then clears them so it is sent only once.
                            if (paymentConfirmType == 0) {
                                // a payment left unfinished earlier is confirmed now
                                if (unfinishedServiceName != null && unfinishedInitParams != null) {
                                    LPApplication.getInstance().getAccountService().makePaymentConfirmation(unfinishedServiceName, null, null, null, null, null, 5, unfinishedInitParams);
                                    unfinishedServiceName = null;
                                    unfinishedInitParams = null;
                                }
                                confirmEvent(user, eventId, "accept", currentEvent);
                            } else if (paymentConfirmType == 1) {
                                // Position and balance from the event overwrite the cached user;
                                // when absent the position becomes 1 and the balance keeps its
                                // current value.
                                user.positionOnSite = eventData.optInt("pstn_site", 1);
                                user.balance = eventData.optInt("balance", (int) user.balance);
                                user.saveUser();
                                // A GoTrendFragment on top is closed and a TrendsFragment is told
                                // to go back, so neither keeps showing the old balance or
                                // position.
                                if (LPApplication.getInstance().getUserHomeActivity() != null && UserHomeActivity.fragment != null && UserHomeActivity.fragment instanceof GoTrendFragment) {
                                    LPApplication.getInstance().getUserHomeActivity().onBackPressed();
                                }
                                if (LPApplication.getInstance().getUserHomeActivity() != null && UserHomeActivity.fragment != null && UserHomeActivity.fragment instanceof TrendsFragment) {
                                    ((TrendsFragment) LPApplication.getInstance().getUserHomeActivity().fragment).onBackEvent();
                                }

                                if (LPApplication.getInstance().getUserHomeActivity() != null) {
                                    drawerAdapter.notifyDataSetChanged();
                                }
                                confirmEvent(user, eventId, "accept", currentEvent);

                            } else if (paymentConfirmType == 2) {
                                new LPAsyncTask<Boolean, Void, Boolean>(null) {
                                    @Override
                                    protected Boolean doInBackground(Boolean... params) {
                                        // The user is refreshed only while the app is resumed and
                                        // holds no unsaved profile changes; the event is confirmed
                                        // either way.
                                        if (!LPApplication.getInstance().isProfileChanged() && LPApplication.getInstance().isResumed()) {
                                            LPApplication.getInstance().refreshUser();
                                            LPApplication.getInstance().showToast(R.string.str_become_star_success, Toast.LENGTH_LONG);
                                        }
                                        return true;
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean deferred) {
                                        confirmEvent(user, eventId, "accept", currentEvent);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A chat with a fake user is left; a real chat drops
                                                // its restrictions and sends the messages that were
                                                // waiting.
                                                if (fragment instanceof CurrentChatFragment) {
                                                    final CurrentChatFragment currentChatFragment = (CurrentChatFragment) fragment;
                                                    if (currentChatFragment != null && currentChatFragment.getCurrentChatAdapter() != null) {
                                                        if (currentChatFragment.getOtherUser().isFakeUser) {
                                                            back(true);
                                                        } else {

                                                            currentChatFragment.getCurrentChatAdapter().updateShowRestrictions(false);
                                                            currentChatFragment.refresh();
                                                            sendPendingMessages(1);
                                                        }
                                                    }
                                                }
                                                // Restriction flags on stored messages are cleared
                                                // and fake users deleted, then the messages list
                                                // drops them as well.
                                                for (ChatMessage chatMessage : new Select().from(ChatMessage.class).where("showRestrictions = ?", true).<ChatMessage>execute()) {
                                                    chatMessage.showRestrictions = false;
                                                    chatMessage.save();
                                                }
                                                MessagesFragment messagesFragment = (MessagesFragment) getSupportFragmentManager().findFragmentByTag(MESSAGES_TAG);
                                                new Delete().from(OtherUser.class)
                                                        .where("isFakeUser = ?", true)
                                                        .execute();
                                                if (messagesFragment != null) {
                                                    messagesFragment.removeUserFromLists();
                                                    // The messages list goes back only when no chat is
                                                    // open over it.
                                                    if (!(fragment instanceof CurrentChatFragment)) {
                                                        messagesFragment.onBackEvent();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }.executeInThreadPool();
                            } else if (paymentConfirmType == 5) {
                                new LPAsyncTask<Boolean, Void, Boolean>(null) {
                                    @Override
                                    protected Boolean doInBackground(Boolean... params) {
                                        LPApplication.getInstance().refreshUser();
                                        LPApplication.getInstance().showToast(R.string.str_sticker_set_buy_success, Toast.LENGTH_LONG);
                                        return true;
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean deferred) {
                                        confirmEvent(user, eventId, "accept", currentEvent);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // An open StickersFragment is closed; otherwise an
                                                // open StickerSetFragment is refreshed to show the
                                                // bought set.
                                                if (fragment instanceof StickersFragment) {
                                                    UserHomeActivity.getInstance().onBackPressed();
                                                } else {
                                                    StickerSetFragment stickersFragment = ((StickerSetFragment) getSupportFragmentManager().findFragmentByTag(StickerSetFragment.class.getName()));
                                                    if (stickersFragment != null) {
                                                        stickersFragment.updateUI();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }.executeInThreadPool();
                            }

                            else if (paymentConfirmType == 3 || paymentConfirmType == 4) {
                                confirmEvent(user, eventId, "accept", currentEvent);
                            }
                            else {
                                confirmEvent(user, eventId, "accept", currentEvent);
                            }
                        } else if ("banner".equals(eventType)) {
                            final String baseBannerURL = eventData.optString("url", "");
                            if (baseBannerURL.isEmpty()) {
                                // A banner with no URL is confirmed as "info" with id -1 and the
                                // attach object rather than the whole event, and no popup is
                                // opened.
                                confirmEvent(user, -1, "info", eventData);
                            } else {
                                final LPPopupWindow bannerPopup = LPApplication.getInstance().showFullScreenPopup(getInstance(), R.id.banner_popup, R.layout.popup_banner, null,
                                        new PopupWindow.OnDismissListener() {
                                            @Override
                                            public void onDismiss() {
                                                eventWindow = null;
                                                eventInProgress = false;
                                                LPApplication.popupWindowInProgress = false;
                                                LPApplication.currentPopupWindow = null;
                                            }
                                        });
                                eventWindow = bannerPopup;
                                bannerPopup.setAnimStyle(android.R.style.Animation);
                                bannerPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                bannerPopup.setReduceWindowSize(false);
                                // Phones are locked to portrait while the banner is up; the
                                // dismiss listener below undoes this.
                                if (!LPApplication.isTablet) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, false);
                                }

                                // These holders are written from inner listeners and the
                                // background task, which need final references to shared mutable
                                // values.
                                final AtomicBoolean alreadyConfirmed = new AtomicBoolean(false);
                                final AtomicReference<String> bannerHTML = new AtomicReference<>("");

                                bannerPopup.addOnConfigurationChangedListener(new LPPopupWindow.onConfigurationChanged() {
                                    @Override
                                    public void onConfigurationChanged() {
                                        View closeButton = bannerPopup.getContentView().findViewById(R.id.btn_back);
                                        closeButton.bringToFront();
                                        // Any touch on the close button, not just a full click,
                                        // fires its click handler at once.
                                        closeButton.setOnTouchListener(new View.OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View v, MotionEvent event) {
                                                closeButton.callOnClick();
                                                return true;
                                            }
                                        });
                                        WebView bannerWebView = (WebView) bannerPopup.getContentView().findViewById(R.id.banner_webview);
                                        bannerWebView.getSettings().setJavaScriptEnabled(true);
                                        bannerWebView.getSettings().setDomStorageEnabled(true);
                                        bannerWebView.getSettings().setBuiltInZoomControls(false);
                                        bannerWebView.setWebChromeClient(new WebChromeClient());
                                        bannerWebView.setOnTouchListener(new View.OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View v, MotionEvent event) {
                                                // Move events are consumed so the banner cannot be
                                                // scrolled or dragged; taps still reach the page.
                                                return event.getAction() == MotionEvent.ACTION_MOVE;
                                            }
                                        });
                                        final int[] arr = detectBannerSize();
                                        final int sizeIndex = arr[0];
                                        int scaleSizeIndex = arr[1];
                                        ViewGroup.LayoutParams lp = bannerWebView.getLayoutParams();
                                        lp.width = LPApplication.displayMetrics.widthPixels;
                                        lp.height = LPApplication.displayMetrics.heightPixels;
                                        bannerWebView.setLayoutParams(lp);

                                        String finalBannerURL = "@";
                                        String wildcard = Event.BASE_BANNER_WILDCARD_LIST[sizeIndex];
                                        // The last "@" in the server URL is replaced with the
                                        // wildcard picked by the first value from
                                        // detectBannerSize, so the fetched banner matches the
                                        // current screen size.
                                        final String bannerURL = LPApplication.replaceFromEnd(baseBannerURL, finalBannerURL, wildcard);

                                        bannerWebView.setWebViewClient(new WebViewClient() {
                                            @Override
                                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                // Only the banner's own URL loads inside the
                                                // WebView; navigation to any other URL counts as the
                                                // user following the banner, which accepts the
                                                // event, closes the popup and opens the URL outside
                                                // the app.
                                                if (!bannerURL.equals(url)) {
                                                    Log.v("TEST", "shouldOverrideUrlLoading url:" + url);
                                                    alreadyConfirmed.set(true);
                                                    confirmEvent(user, eventId, "accept", currentEvent);
                                                    bannerPopup.dismiss();
                                                    String finalUrl = !url.startsWith("http://") && !url.startsWith("https://") ? "http://"+url : url;
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                                                    UserHomeActivity.this.startActivity(intent);

                                                    return true;
                                                } else {
                                                    view.loadUrl(url);
                                                    return true;
                                                }
                                            }
                                        });

                                        // The HTML fetched in the background task below is shown
                                        // when present; the URL is loaded directly only when that
                                        // string is still empty.
                                        if (bannerHTML.get() != null && !bannerHTML.get().isEmpty()) {
                                            Log.v("TEST", "from string:" + bannerHTML.get());
                                            bannerWebView.loadDataWithBaseURL(null, bannerHTML.get(), "text/html", "utf-8", null);
                                        } else {
                                            Log.v("TEST", "from url:" + bannerURL);
                                            bannerWebView.loadUrl(bannerURL);
                                        }
                                    }
                                });
                                bannerPopup.addViewListener(R.id.btn_back, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        bannerPopup.dismiss();
                                    }
                                });
                                // This replaces the dismiss listener passed to showFullScreenPopup
                                // above, so for banners eventWindow and eventInProgress are not
                                // cleared here, only the application-wide popup fields and the
                                // orientation.
                                bannerPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                    @Override
                                    public void onDismiss() {
                                        LPApplication.popupWindowInProgress = false;
                                        LPApplication.currentPopupWindow = null;
                                        if (!LPApplication.isTablet) {
                                                // The orientation was locked to portrait when the
                                                // banner opened; on close it goes back to full
                                                // sensor if system auto-rotate is on (defaulting to
                                                // on when the setting is missing), else to the
                                                // orientation saved in LPApplication.
                                                boolean isAutoRotateOn = (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 1);
                                                if (isAutoRotateOn) {
                                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, false);
                                                } else {
                                                    setRequestedOrientation(LPApplication.currentOrientation, true);
                                                }
                                        }
                                        // Tapping a link inside the banner already confirmed the
                                        // event as "accept" before dismissing; the flag keeps the
                                        // close path from sending a second "delete" for the same
                                        // event.
                                        if (!alreadyConfirmed.get()) {
                                            confirmEvent(user, eventId, "delete", currentEvent);
                                        }
                                    }
                                });
                                // The size index and URL are computed again here because this task
                                // runs before the popup's configuration listener and cannot reuse
                                // its local values.
                                new LPAsyncTask<Object, Void, LPResponse>(null) {
                                    @Override
                                    protected LPResponse doInBackground(Object... params) {
                                        int[] arr = detectBannerSize();
                                        int sizeIndex = arr[0];
                                        int scaleSizeIndex = arr[1];

                                        String finalBannerURL = "@";
                                        String wildcard = Event.BASE_BANNER_WILDCARD_LIST[sizeIndex];
                                        String bannerURL = LPApplication.replaceFromEnd(baseBannerURL, finalBannerURL, wildcard);

                                        return LPApplication.getInstance().getAccountService().getHttpUtil().sendHttp(bannerURL, null, 10, "", "get", false);
                                    }

                                    @Override
                                    protected void onPostExecute(LPResponse response) {
                                        super.onPostExecute(response);
                                        if (response.ok) {
                                            Log.v("TEST", "result:" + response.strServerResponse);
                                            bannerHTML.set(response.strServerResponse);
                                            // The banner popup is shown only after its HTML has
                                            // downloaded; when the request fails the popup is
                                            // never shown, so its dismiss listener never runs and
                                            // eventInProgress stays set.
                                            bannerPopup.show();
                                        }
                                    }
                                }.executeInThreadPool();
                            }
                        } else if ("gcava".equals(eventType)) {
                            int accept = eventData.optInt("accept", -1);
                            // A missing accept value (-1) confirms the event with no toast; 1
                            // reports the avatar change accepted and any other non-negative value
                            // reports it rejected.
                            if (accept >= 0) {
                                LPApplication.getInstance().showToast(LPApplication.getInstance().getString(
                                        accept == 1 ? R.string.str_geo_chat_change_avatar_success : R.string.str_geo_chat_change_avatar_rejected), Toast.LENGTH_LONG);
                            }
                            confirmEvent(user, eventId, "accept", currentEvent);
                        } else {
                            // Unknown event types are accepted so they do not stay first in the
                            // list and block every later event.
                            confirmEvent(user, eventId, "accept", currentEvent);
                        }
                    } else {
                        // An attach-less event is confirmed as "info" when its id is 0 (optInt
                        // returns 0 for a missing id) and as "accept" otherwise; the flags are
                        // cleared here because no popup will clear them on dismiss.
                        confirmEvent(user, eventId, eventId == 0 ? "info" : "accept", eventData);
                        eventInProgress = false;
                        eventWindow = null;
                    }
                } else {
                    // An empty JSON array is handled like an empty events string: nothing to show,
                    // so the flags are released.
                    eventInProgress = false;
                    eventWindow = null;
                }
            } else {
                eventInProgress = false;
                eventWindow = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            eventInProgress = false;
            eventWindow = null;
        }
    }
}
