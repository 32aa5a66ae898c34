/*
 * Builds the chat screen around two adapters: CurrentChatAdapter holds the messages, and
 * ChatMessageAdapter wraps it to load pages through MessagesManager. onCreateView first fills the
 * chat adapter with this chat's unsent rows from the database; server pages are merged in later.
 * sendMessage saves a pending row and shows it at once, then sends it directly or through the
 * activity's pending queue, and rewrites or removes the row by the reply. scrollToNewMessage, the
 * scroll listener and onBackEvent share the unread counters and keep the badge and
 * UserHomeActivity.newmess in step. setOtherUser must run before the view is built; otherwise the
 * partner is taken from the id saved in onSaveInstanceState.
 */
package ru.zendavex.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.library21.custom.SwipeRefreshLayoutBottom;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Select;
import com.commonsware.cwac.endless.LPEndlessAdapter;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.adapter.CurrentChatAdapter;
import ru.zendavex.adapter.StickerSetHorizontalAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Album;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.attach.AbstractAttach;
import ru.zendavex.data.attach.ImageAttach;
import ru.zendavex.data.attach.StickerAttach;
import ru.zendavex.data.sticker.IStickerSend;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.chat.MessagesManager;
import ru.zendavex.utill.ChatMessageHelper;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.SoftKeyboardUtil;

/**
 * One-to-one chat with another user: the message history (older pages load when the list is
 * scrolled to the top, a pull at the bottom reloads), sending text, stickers and photos, read
 * marks, and the restriction rows of messages the server refused. The private-message
 * counterpart of CurrentGeoChatFragment.
 */
public class CurrentChatFragment extends BaseUploadPhotoFragment implements
        SoftKeyboardUtil.OnSoftKeyBoardHideListener, IStickerSend, StickerSetHorizontalAdapter.ISelectStickerSet {
    private final static String TAG = "CurrentChatFragment";

    /**
     * These ids only identify the items added in onCreateOptionsMenu when they come back to
     * onOptionsItemSelected.
     */
    public final static int MENU_ID_VIEW_PROFILE = 1;
    public final static int MENU_ID_INVITE_TO_GEO_CHAT = 2;

    private OtherUser otherUser;
    private boolean fromContactList = false;

    private ListView chatMessagesList;
    private EditText msgBox;
    private View smilesRoot;
    private SwipeRefreshLayoutBottom pullToRefreshView;
    private BadgeView unreadedMessageCounterBadge;

    private MessagesManager messagesManager;
    private CurrentChatAdapter currentChatAdapter;
    private ChatMessageAdapter chatEndlessAdapter;
    /**
     * Only one pull reload runs at a time; resetData starts a new one only when this is null or
     * finished.
     */
    private LPAsyncTask reloadDataTask = null;

    public boolean isSoftKeyboardVisible = false;
    public boolean smilesIsActive = false;

    /**
     * This counts messages that arrived while the list was away from the bottom and is shown on
     * the badge.
     */
    public int unreadedMessageCounter;
    /**
     * This is the adapter position from which unread messages begin, so the scroll listener can
     * tell how many have come into view.
     */
    private int unreadMessagePosition;
    /**
     * This is the part of UserHomeActivity.newmess still to be taken off once the unread messages
     * are seen at the bottom.
     */
    public int unreadedMessagesDelta = 0;

    /**
     * Newest incoming message the server was told is read.
     */
    private long lastReadIncomingMuid = -1;

    private StickerSetHorizontalAdapter stickerSetListAdapter;
    /**
     * Stays 0 until a set is selected, so the first selection of any other id always builds its
     * sticker page.
     */
    private int currentStickerSetId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The super call runs before the view is inflated; the restore below only fills otherUser
        // when setOtherUser was not called on this instance.
        super.onCreateView(inflater, container, savedInstanceState);

        // The partner is reloaded from the database when the fragment is rebuilt without setOtherUser.
        if (otherUser == null && savedInstanceState != null && savedInstanceState.containsKey("other_user_id")) {
            OtherUser restored = Model.load(OtherUser.class, savedInstanceState.getLong("other_user_id", 0));
            if (restored != null) {
                restored.initORMData();
                otherUser = restored;
            }
        }

        // The root is inflated without a parent. It is also published as
        // UserHomeActivity.currentInflatedRoot for code outside this fragment.
        root = inflater.inflate(R.layout.fragment_current_chat, null);
        // This fragment registers itself as the keyboard listener, so
        // onSoftKeyBoardVisibilityChanged keeps isSoftKeyboardVisible and the sticker panel in
        // step.
        SoftKeyboardUtil.observeSoftKeyBoard(getActivity(), this);
        UserHomeActivity.currentInflatedRoot = root;
        LPApplication.sendGoogleAnalyticsScreenView("Private_messenger_chat");

        context = getActivity();
        // user is the signed-in account. updateFakeUserRestriction reads its isStar flag.
        user = LPApplication.getInstance().getAccountService().getUser();
        UserHomeActivity.getInstance().recreateMenuIndicator();

        // block clicks through the layout
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        pullToRefreshView = (SwipeRefreshLayoutBottom) root.findViewById(R.id.chat_messages_container);
        // A pull makes the next onDataReady take its "first page" branch: fromPull is set and
        // is1stCall is cleared, so it scrolls to the bottom instead of keeping the place.
        pullToRefreshView.setOnRefreshListener(new SwipeRefreshLayoutBottom.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (chatEndlessAdapter != null) {
                    chatEndlessAdapter.fromPull.set(true);
                    chatEndlessAdapter.is1stCall.set(false);
                    resetData();
                }
            }
        });

        chatMessagesList = (ListView) root.findViewById(R.id.current_chat_list);

        // Messages not sent yet (pending or refused) exist only here, so they are shown from the
        // database; the rest comes from the server.
        HashMap<Long, ChatMessage> map = new HashMap<Long, ChatMessage>();
        // With no partner, or a partner row not saved yet, the list starts empty and only server
        // pages fill it.
        if (otherUser != null && otherUser.getId() != null) {
            List<ChatMessage> unsent = new Select().from(ChatMessage.class)
                    .where("otherUser = ? and sent = ?", otherUser.getId(), false)
                    .execute();
            for (ChatMessage message : unsent) {
                // initORM is called on each loaded row before it goes into the map the adapter is
                // built on.
                message.initORM();
                ChatMessageHelper.putChatMessageToMap(map, message);
            }
        }

        messagesManager = new MessagesManager(otherUser, null);
        currentChatAdapter = new CurrentChatAdapter(getActivity(), map, otherUser, messagesManager);
        chatEndlessAdapter = new ChatMessageAdapter(getActivity(), currentChatAdapter);
        // ChatMessageAdapter, not CurrentChatAdapter, is the list's adapter, so list positions and
        // counts include its loading row.
        chatMessagesList.setAdapter(chatEndlessAdapter);
        chatMessagesList.setOnScrollListener(new EndlessScrollListener());

        chatMessagesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Always consumes the long press, so a long press never also triggers the item
                // click below.
                showCopyCiteMenu(view);
                return true;
            }
        });
        chatMessagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on the message list only closes input that is open; it has no effect on
                // the messages.
                if (smilesIsActive || isSoftKeyboardVisible) {
                    hideInput();
                }
            }
        });

        msgBox = (EditText) root.findViewById(R.id.chat_send_te_message_send);
        smilesRoot = root.findViewById(R.id.smiles_root);

        msgBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus in the text box means the keyboard is coming, so the sticker panel is
                // hidden here, before the keyboard callback arrives.
                if (hasFocus) {
                    isSoftKeyboardVisible = true;
                    smilesIsActive = false;
                    smilesRoot.setVisibility(View.GONE);
                }
            }
        });

        root.findViewById(R.id.chat_send_btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, so a message of spaces or newlines is never sent. The box
                // is cleared only after a send is started.
                String messageText = msgBox.getText() != null ? msgBox.getText().toString().trim() : "";
                if (messageText.length() != 0) {
                    sendMessage(messageText, null);
                    msgBox.setText("");
                }
            }
        });

        root.findViewById(R.id.btn_show_attach_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button opens and closes the sticker panel; see switchSmileVisibility.
                switchSmileVisibility();
            }
        });

        root.findViewById(R.id.btn_attach_from_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is closed before the camera or gallery opens, and preSelectedAlbumToUpload
                // is set anew on each tap.
                hideInput();
                preSelectedAlbumToUpload = new Album(true, 4);
                openCamera();
            }
        });

        root.findViewById(R.id.btn_attach_from_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInput();
                preSelectedAlbumToUpload = new Album(true, 4);
                openGallery();
            }
        });

        root.findViewById(R.id.more_stickers_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared once the screen is pushed, so a second quick tap does
                // nothing until something sets the flag again.
                if (isAllowItemClick()) {
                    UserHomeActivity.addFragment(new StickerSetFragment(), "ru.zendavex.ui.StickerSetFragment", false);
                    setAllowItemClick(false);
                }
            }
        });

        unreadedMessageCounterBadge = (BadgeView) root.findViewById(R.id.unreaded_message_counter);
        // The badge starts hidden, because unreadedMessageCounter is 0 on a new instance.
        updateUnreadedMessagesBadge();

        return root;
    }

    public void setOtherUser(OtherUser otherUser) {
        // The stored row is preferred; an unknown user is saved so its messages can refer to it.
        OtherUser stored = new Select().from(OtherUser.class).where("uid = ?", otherUser.uid).executeSingle();
        if (stored != null) {
            stored.initORMData();
            otherUser = stored;
        } else {
            otherUser.saveUser();
        }
        this.otherUser = otherUser;
    }

    public OtherUser getOtherUser() {
        return otherUser;
    }

    public void setFromContactList(boolean fromContactList) {
        this.fromContactList = fromContactList;
    }

    public CurrentChatAdapter getCurrentChatAdapter() {
        return currentChatAdapter;
    }

    public ChatMessageAdapter getCurrentChatAdapterWrapper() {
        return chatEndlessAdapter;
    }

    /**
     * Redraws the list after messages were added or changed from outside (long poll, pending
     * sends, payments) and follows a new message when the list is at the bottom.
     */
    public void refresh() {
        if (chatEndlessAdapter == null) {
            return;
        }
        // The wrapper is notified, not the chat adapter, so the loading row and the messages are
        // redrawn together.
        chatEndlessAdapter.notifyDataSetChanged();

        // The 100 ms delay lets the list lay out the new rows before scrollToNewMessage reads its
        // last visible position.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (chatMessagesList != null) {
                    scrollToNewMessage();
                }
            }
        }, 100);
    }

    public boolean checkIsNearBottom() {
        // The list counts as near the bottom when fewer than 10 items lie below the last visible
        // one. Example: 50 messages with position 42 last visible gives 50 - 42 = 8, so it is
        // near; position 35 gives 15, so it is not.
        return currentChatAdapter.getCount() - chatMessagesList.getLastVisiblePosition() < 10;
    }

    /**
     * Closes the sticker panel and the soft keyboard.
     */
    public void hideInput() {
        // Both flags are cleared and focus is taken from the box before the keyboard is hidden.
        // That way a focus or keyboard callback during the hide finds the panel already closed.
        smilesIsActive = false;
        if (msgBox != null) {
            msgBox.clearFocus();
        }
        isSoftKeyboardVisible = false;
        LPApplication.hideSoftKeyboard(getActivity(), 0);
        if (smilesRoot != null) {
            smilesRoot.setVisibility(View.GONE);
        }
    }

    private void switchSmileVisibility() {
        if (smilesIsActive) {
            hideInput();
            return;
        }
        // Opening the panel hides the keyboard and drops focus first. Otherwise the focus listener
        // would hide the panel again at once.
        LPApplication.hideSoftKeyboard(getActivity(), 0);
        msgBox.clearFocus();
        isSoftKeyboardVisible = false;
        smilesIsActive = true;
        initStickerPanel();
        smilesRoot.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the row of own sticker sets shown on the panel, once, and selects the first one.
     */
    private void initStickerPanel() {
        // The set row is built only on the first opening. Later openings reuse it, and onBackEvent
        // reloads its data.
        if (stickerSetListAdapter != null) {
            return;
        }
        RecyclerView stickerSetList = (RecyclerView) root.findViewById(R.id.sticker_set_list);
        stickerSetList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        stickerSetListAdapter = new StickerSetHorizontalAdapter(context, new ArrayList<StickerSet>(loadPanelStickerSets()), this, this);
        stickerSetList.setAdapter(stickerSetListAdapter);

        // With no own sets on the panel, nothing is selected and the sticker container stays
        // empty.
        if (stickerSetListAdapter.getItemCount() > 0) {
            onStickerSetSelected(stickerSetListAdapter.getItem(0).stickerSetId);
        }
    }

    private List<StickerSet> loadPanelStickerSets() {
        // Only sets that are owned and marked for the panel are used, in ascending sortPosition
        // order; onBackEvent uses the same query.
        return new Select()
                .from(StickerSet.class)
                .where("isOwned = ? and isVisibleOnPanel = ?", true, true)
                .orderBy("sortPosition ASC")
                .execute();
    }

    @Override
    public void onStickerSetSelected(int stickerSetId) {
        // Selecting the set already shown does nothing, which avoids replacing the fragment with
        // itself.
        if (currentStickerSetId == stickerSetId) {
            return;
        }
        // Each set's page is tagged with its id, so a page still held by the child manager is
        // reused instead of being built again.
        StickersFragment needed = (StickersFragment) getChildFragmentManager().findFragmentByTag(String.valueOf(stickerSetId));
        if (needed == null) {
            needed = new StickersFragment();
            needed.setStickerSetId(stickerSetId);
            needed.setMode(StickersFragment.MODE_USE_STICKER_SET);
            needed.setStickerSendCallback(this);
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.sticker_container, needed, String.valueOf(stickerSetId));
        // commitAllowingStateLoss lets the switch happen even after the state was saved; this can
        // be reached from onBackEvent as well as from a tap.
        transaction.commitAllowingStateLoss();
        currentStickerSetId = stickerSetId;
    }

    @Override
    public void onStickerSend(int stickerID) {
        // A sticker is sent as a message with empty text and one sticker attachment, and input is
        // closed first.
        hideInput();
        ArrayList<AbstractAttach> attachList = new ArrayList<>();
        attachList.add(new StickerAttach(stickerID));
        sendMessage("", attachList);
    }

    @Override
    public void onPhotoUploadFinished(Photo uploadedPhoto) {
        // A failed upload (null) sends nothing and shows nothing.
        if (uploadedPhoto != null) {
            ArrayList<AbstractAttach> attachList = new ArrayList<>();
            attachList.add(new ImageAttach(uploadedPhoto.mUrl, uploadedPhoto.id));
            sendMessage("", attachList);
        }
    }

    @Override
    public void onSoftKeyBoardVisibilityChanged(boolean visible, int height) {
        // Callbacks that come before the view exists, or after the fragment is detached, are
        // ignored.
        if (smilesRoot == null || !isAdded()) {
            return;
        }
        isSoftKeyboardVisible = visible;
        // The keyboard and the sticker panel are never shown together; the keyboard wins.
        if (visible && smilesIsActive) {
            smilesIsActive = false;
            smilesRoot.setVisibility(View.GONE);
        }
    }

    /**
     * Long press on a text message: copy it, or cite it into the input field.
     */
    private void showCopyCiteMenu(View row) {
        // Only rows with a visible, non-empty view_row_chat_me_tv_message get the menu, so rows
        // without text never show it.
        final TextView messageView = (TextView) row.findViewById(R.id.view_row_chat_me_tv_message);
        if (messageView == null || messageView.getVisibility() != View.VISIBLE || messageView.getText().length() == 0) {
            return;
        }
        final String text = messageView.getText().toString();
        TextView timeView = (TextView) row.findViewById(R.id.view_row_chat_me_tv_time);
        // A row without a time view cites an empty time, "()".
        final String time = timeView != null ? timeView.getText().toString() : "";

        PopupMenu menuPopup = new PopupMenu(context, messageView);
        menuPopup.getMenuInflater().inflate(R.menu.copy_cite_message_popup_menu, menuPopup.getMenu());
        menuPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.copy_message) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("LPChat", text));
                } else if (item.getItemId() == R.id.cite_message) {
                    String messageText = msgBox.getText().toString();
                    // A citation is put on a new line after any text already typed. Example: "ok"
                    // becomes "ok\n> <name> (<time>)\n> <text>\n", and the cursor goes to the end.
                    if (messageText.length() > 0) {
                        messageText += "\n";
                    }
                    messageText += "> " + (otherUser != null ? otherUser.name : "") + " (" + time + ")\n> " + text + "\n";
                    msgBox.setText(messageText);
                    msgBox.setSelection(msgBox.getText().length());
                }
                return true;
            }
        });
        menuPopup.show();
    }

    /**
     * Stores the message as pending, shows it and sends it: straight away, or through the pending
     * queue of UserHomeActivity when older messages still wait there.
     */
    public void sendMessage(final String messageText, final ArrayList<AbstractAttach> attachList) {
        // Without a partner or a live UserHomeActivity, nothing is stored or sent.
        if (otherUser == null || UserHomeActivity.getInstance() == null) {
            return;
        }
        final ChatMessage chatMessage = new ChatMessage();
        chatMessage.type = ChatMessage.MESSAGE_TYPE_OUT;
        // timestamp is in seconds, while lastSendingTryTime below is in milliseconds.
        chatMessage.timestamp = System.currentTimeMillis() / 1000;
        chatMessage.time = String.valueOf(chatMessage.timestamp);
        chatMessage.message = messageText;
        chatMessage.otherUser = otherUser;
        chatMessage.sent = false;
        chatMessage.sendInProgress = true;
        chatMessage.lastSendingTryTime = System.currentTimeMillis();

        // A temporary muid after the newest one keeps the message at the bottom until the server
        // gives the real one.
        ChatMessage lastMessage = new Select().from(ChatMessage.class)
                .where("otherUser = ?", otherUser.getId())
                .orderBy("muid DESC")
                .limit(1)
                .executeSingle();
        if (lastMessage != null && lastMessage.muid > 0) {
            // The temporary muid is the newest muid plus 1 plus a random 0–999999. Example: newest
            // 500 gives 501 to 1000500. Without a stored positive muid, it is 2000000000 plus the
            // random part.
            chatMessage.muid = lastMessage.muid + 1 + (int) (Math.random() * 1000000);
        } else {
            chatMessage.muid = 2000000000 + (int) (Math.random() * 1000000);
        }

        if (attachList != null) {
            chatMessage.attachList = new CopyOnWriteArrayList<>(attachList);
            try {
                JSONArray attachArray = new JSONArray();
                for (AbstractAttach attachItem : attachList) {
                    JSONObject attachObj = new JSONObject();
                    // Only image and sticker attachments are written to attachData; any other type
                    // stays in attachList only.
                    if (attachItem.attachType == AbstractAttach.ATTACH_TYPE_IMAGE) {
                        attachObj.put("type", attachItem.getAttachType());
                        attachObj.put("url", attachItem.getMediaURL());
                        attachObj.put("photoId", ((ImageAttach) attachItem).getUploadedPhotoId());
                        attachArray.put(attachObj);
                    } else if (attachItem.attachType == AbstractAttach.ATTACH_TYPE_STICKER) {
                        attachObj.put("type", attachItem.getAttachType());
                        attachObj.put("id", ((StickerAttach) attachItem).getStickerID());
                        attachArray.put(attachObj);
                    }
                }
                // attachData stays unset when no attachment could be written.
                if (attachArray.length() > 0) {
                    chatMessage.attachData = attachArray.toString();
                }
            } catch (Exception exAttach) {
                // If the JSON cannot be built, the method returns before save, so the message is
                // neither stored nor shown.
                Log.e(TAG, "", exAttach);
                return;
            }
        }

        // other private messages still waiting to be sent, in any chat
        int pendingMessagesCount = new Select()
                .from(ChatMessage.class)
                .where("type = ? and sent = ? and otherUser != ? and showRestrictions = ?", 1, false, 0, false)
                .count();

        // The row is saved before it is shown or sent; the send paths below update or delete this
        // same row.
        chatMessage.save();

        currentChatAdapter.addMessage(chatMessage);
        chatEndlessAdapter.notifyDataSetChanged();
        // Sending always jumps to the bottom and clears the unread badge, even when the list was
        // scrolled up.
        scrollToBottom();

        // When other messages are waiting, this one is not sent directly; sendPendingMessages is
        // asked to run instead.
        if (pendingMessagesCount > 0) {
            if (UserHomeActivity.getInstance().sendPendingInProgress) {
                // wait until the running queue is done, then send again
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean done = false;
                        do {
                            try {
                                Thread.sleep(5000);
                            } catch (Exception sleepEx) {
                                // do nothing
                            }
                            final UserHomeActivity home = UserHomeActivity.getInstance();
                            if (home == null) {
                                return;
                            }
                            if (!home.sendPendingInProgress) {
                                home.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        home.sendPendingMessages(1);
                                    }
                                });
                                done = true;
                            }
                        } while (!done);
                    }
                }).start();
            } else {
                UserHomeActivity.getInstance().sendPendingMessages(1);
            }
            return;
        }

        new LPAsyncTask<Object, Void, LPResponse>(null) {
            @Override
            protected LPResponse doInBackground(Object... params) {
                return LPApplication.getInstance().getAccountService().sendMessage(otherUser.login, chatMessage, "", "");
            }

            @Override
            protected void onPostExecute(LPResponse lpResponse) {
                super.onPostExecute(lpResponse);
                // The update of the row and the list runs under UserHomeActivity.sendMessageLock,
                // so it does not interleave with other code that holds the same lock.
                synchronized (UserHomeActivity.sendMessageLock) {
                    if (lpResponse.ok) {
                        // The row is in the adapter under its temporary muid. It is removed by
                        // that muid before being added again with the server's muid; the server's
                        // time and mid are applied too, and the old values are kept for any field
                        // the reply lacks.
                        long oldMuid = chatMessage.muid;
                        chatMessage.timestamp = lpResponse.jsResponse.optLong("time", chatMessage.timestamp);
                        chatMessage.time = String.valueOf(chatMessage.timestamp);
                        chatMessage.mid = lpResponse.jsResponse.optLong("mid", chatMessage.mid);
                        chatMessage.muid = lpResponse.jsResponse.optLong("muid", chatMessage.muid);
                        chatMessage.sent = true;
                        chatMessage.sendInProgress = false;
                        chatMessage.save();

                        currentChatAdapter.removeItem(oldMuid);
                        currentChatAdapter.addMessage(chatMessage);
                        chatEndlessAdapter.notifyDataSetChanged();
                        scrollToBottom();

                    } else if (lpResponse.errno == LPResponse.CAPTCHA_REQUIRED) {
                        // The captcha popup needs the reply's detail block. If the block is
                        // missing, or the activity is gone, the message just stays pending with
                        // sendInProgress still set.
                        JSONObject detail = lpResponse.jsResponse.optJSONObject("detail");
                        if (detail != null && UserHomeActivity.getInstance() != null) {
                            UserHomeActivity.getInstance().showCaptchaPopup(CurrentChatFragment.this,
                                    detail.optString("cappic"), detail.optString("capserv"),
                                    otherUser.login, chatMessage, attachList);
                        }

                    } else if (lpResponse.errno == LPResponse.USER_NOTFOUND) {
                        // The server's error text is used when the reply has one; otherwise the
                        // local "user not found" string is shown.
                        LPApplication.getInstance().showToast(
                                lpResponse.jsResponse.optString("error", LPApplication.getInstance().getString(R.string.err_message_user_not_found)),
                                Toast.LENGTH_LONG);
                        // The message is removed from the list and deleted from the database, so
                        // it is never sent again.
                        currentChatAdapter.removeItem(chatMessage.muid);
                        chatMessage.delete();
                        chatEndlessAdapter.notifyDataSetChanged();

                    } else if (lpResponse.errno == LPResponse.ELITE_REQUIRED) {
                        // Refused until premium: the row shows the restriction with its buy and
                        // reply-for-free buttons; the message waits unsent.
                        chatMessage.showRestrictions = true;
                        // With no error text in the reply, restrictionsText is set to null.
                        chatMessage.restrictionsText = lpResponse.jsResponse.optString("error", null);
                        chatMessage.sendInProgress = false;
                        chatMessage.save();
                        chatEndlessAdapter.notifyDataSetChanged();
                    }
                    // any other error leaves the message pending; the queue sends it again later
                }
            }
        }.executeInThreadPool();
    }

    private void scrollToBottom() {
        // The selection is set 100 ms later so the list has laid out the new row; the index is the
        // last position of the wrapper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (chatMessagesList != null) {
                    chatMessagesList.setSelection(chatEndlessAdapter.getCount() - 1);
                }
            }
        }, 100);

        // The counters are reset at once, not after the delay, so the badge hides straight away.
        unreadedMessageCounter = 0;
        unreadMessagePosition = 0;
        updateUnreadedMessagesBadge();
    }

    /**
     * Follows a new message when the list is near the bottom, otherwise counts it as unread.
     */
    private void scrollToNewMessage() {
        // When not near the bottom, the first unseen message's position is recorded only when the
        // counter starts from 0. Later arrivals just raise the counter.
        if (checkIsNearBottom()) {
            chatMessagesList.smoothScrollToPosition(currentChatAdapter.getCount());
            unreadedMessageCounter = 0;
            markIncomingAsRead();
        } else {
            if (unreadedMessageCounter == 0) {
                unreadMessagePosition = currentChatAdapter.getCount();
            }
            unreadedMessageCounter++;
        }
        updateUnreadedMessagesBadge();
    }

    private void updateUnreadedMessagesBadge() {
        if (unreadedMessageCounterBadge != null) {
            if (unreadedMessageCounter <= 0) {
                unreadedMessageCounterBadge.setVisibility(View.INVISIBLE);
            } else {
                unreadedMessageCounterBadge.setText("+ " + unreadedMessageCounter);
                unreadedMessageCounterBadge.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Tells the server the chat is read when an incoming message newer than the last one reported
     * is on the screen.
     */
    private void markIncomingAsRead() {
        long newestIncoming = newestIncomingMuid();
        // The server is told only when an incoming muid higher than the last reported one appears,
        // so scrolling back and forth does not repeat the call.
        if (newestIncoming > lastReadIncomingMuid) {
            lastReadIncomingMuid = newestIncoming;
            // For a fake user nothing is sent to the server, but lastReadIncomingMuid still moves
            // forward.
            if (otherUser != null && !otherUser.isFakeUser) {
                messagesManager.markAllMessagesAsReaded(null);
            }
        }
    }

    private long newestIncomingMuid() {
        // Returns -1 when the list holds no incoming message.
        long newest = -1;
        for (ChatMessage message : currentChatAdapter.getData()) {
            if (message.type == ChatMessage.MESSAGE_TYPE_IN && message.muid > newest) {
                newest = message.muid;
            }
        }
        return newest;
    }

    /**
     * A chat with a bot shows its newest message restricted until premium is bought; the
     * adapter clears the flag on the older ones.
     */
    private void updateFakeUserRestriction() {
        // Applies only to a fake partner, a signed-in user without isStar, and a non-empty list.
        if (otherUser == null || !otherUser.isFakeUser || user == null || user.isStar || currentChatAdapter.getCount() == 0) {
            return;
        }
        ChatMessage last = currentChatAdapter.getItem(currentChatAdapter.getCount() - 1);
        // The row is saved only when its flag actually changes.
        if (!last.showRestrictions) {
            last.showRestrictions = true;
            last.save();
        }
        currentChatAdapter.clearRestrictions();
    }

    /**
     * Reloads the newest page (pull from the bottom).
     */
    private synchronized void resetData() {
        // A reload is started only when none exists or the last one has finished; a second pull
        // during a reload is ignored.
        if (reloadDataTask == null || reloadDataTask.getStatus() == AsyncTask.Status.FINISHED) {
            reloadDataTask = new LPAsyncTask<Object, Void, Boolean>(UserHomeActivity.getInstance()) {
                @Override
                protected void onPreExecute() {
                    // No dialog and no cancel; the pull indicator alone shows progress.
                    showDialog = false;
                    this.setCancelable(false);
                    super.onPreExecute();
                    if (!pullToRefreshView.isRefreshing()) {
                        pullToRefreshView.setRefreshing(true);
                    }
                    // These calls run the same steps the endless adapter runs for a page: prepare,
                    // load in the background, then append, clean up and onDataReady on the UI
                    // thread.
                    chatEndlessAdapter.prepareAppendTask();
                }

                @Override
                protected Boolean doInBackground(Object... params) {
                    return chatEndlessAdapter.cacheInBackground();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // cacheInBackground always returns false, so after a reload the adapter stops
                    // appending until the scroll listener restarts it.
                    chatEndlessAdapter.setKeepOnAppending(result);
                    chatEndlessAdapter.appendCachedData();
                    chatEndlessAdapter.cleanUpAppendTask();
                    chatEndlessAdapter.onDataReady();
                }
            };
            reloadDataTask.executeInThreadPool();
        }
    }

    private Point getCurrentListPos() {
        Point current = new Point();
        // The position is the first visible index plus its pixel offset from the top, so the exact
        // view can be restored; an empty list gives offset 0.
        current.x = chatMessagesList.getFirstVisiblePosition();
        View v = chatMessagesList.getChildAt(0);
        current.y = (v == null) ? 0 : v.getTop();
        return current;
    }

    private void restoreListPos(final Point pos) {
        // Posted so the selection is applied after the list has handled the data change.
        chatMessagesList.post(new Runnable() {
            public void run() {
                chatMessagesList.setSelectionFromTop(pos.x, pos.y);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // the bottom menu is hidden while a chat is open
        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the chat always hides the keyboard.
        LPApplication.hideSoftKeyboard(getActivity(), 0);
    }

    @Override
    public String getActionBarTitle() {
        if (getActivity() != null && otherUser != null) {
            // The name is used when it is set; an empty or null name falls back to the login.
            // Returns null when detached or with no partner.
            return otherUser.name != null && !otherUser.name.isEmpty() ? otherUser.name : otherUser.login;
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With the drawer open, or with no partner, the chat adds no items.
        if (otherUser != null && !UserHomeActivity.getInstance().isDrawerIsOpened()) {
            menu.add(Menu.NONE, MENU_ID_VIEW_PROFILE, 0, LPApplication.getInstance().getString(R.string.str_action_bar_menu_user_profile))
                    .setIcon(R.drawable.img_profile_tab_icon)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (!otherUser.isFakeUser) {
                menu.add(Menu.NONE, MENU_ID_INVITE_TO_GEO_CHAT, 1, LPApplication.getInstance().getString(R.string.str_geo_chat_message_menu_invite_user))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When clicks are not allowed, every item is ignored, so one tap cannot push two screens.
        if (!isAllowItemClick()) {
            return false;
        }
        if (item.getItemId() == MENU_ID_VIEW_PROFILE) {
            ViewUserFragment viewUserFragment = new ViewUserFragment();
            viewUserFragment.setUser(otherUser);
            viewUserFragment.setMode(ViewUserFragment.MODE_FROM_CHAT);
            UserHomeActivity.addFragment(viewUserFragment, "ru.zendavex.ui.ViewUserFragment", false);
            // The flag is cleared after pushing, as with the stickers button.
            setAllowItemClick(false);
            return true;
        }
        if (item.getItemId() == MENU_ID_INVITE_TO_GEO_CHAT) {
            GeoChatInviteFragment inviteFragment = new GeoChatInviteFragment();
            inviteFragment.setMode(GeoChatInviteFragment.MODE_INVITE_FROM_MESSAGES);
            inviteFragment.setInvitedOtherUser(otherUser);
            UserHomeActivity.addFragment(inviteFragment, "ru.zendavex.ui.GeoChatInviteFragment", false);
            setAllowItemClick(false);
            return true;
        }
        return false;
    }

    @Override
    public void onBackEvent() {
        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }

        // 150 ms after returning, if the list is near the bottom, the messages still counted in
        // unreadedMessagesDelta are taken off the global newmess counter and the drawer indicators
        // are redrawn.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (chatMessagesList != null && checkIsNearBottom() && unreadedMessagesDelta > 0) {
                    UserHomeActivity.newmess -= unreadedMessagesDelta;
                    unreadedMessagesDelta = 0;
                    UserHomeActivity.drawerAdapter.updateMenuEventsIndicators();
                }
            }
        }, 150);

        // the own sticker sets may have changed in StickerSetFragment
        if (stickerSetListAdapter != null && StickerSetFragment.class.getName().equals(previousFragmentTAG)) {
            List<StickerSet> dbList = loadPanelStickerSets();
            int selected = 0;
            // The set shown before keeps its place. Example: if current set 7 is now at index 2,
            // index 2 is selected. If it is gone, index 0 is used.
            for (int i = 0; i < dbList.size(); i++) {
                if (dbList.get(i).stickerSetId == currentStickerSetId) {
                    selected = i;
                }
            }
            stickerSetListAdapter.addData(dbList);
            stickerSetListAdapter.setSelectedItem(selected);
            stickerSetListAdapter.notifyDataSetChanged();
            if (dbList.size() > 0) {
                // If the set shown before is still there, onStickerSetSelected sees the same id
                // and keeps its page; otherwise the first set's page is shown.
                onStickerSetSelected(dbList.get(selected).stickerSetId);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the database id is saved; onCreateView loads the partner back from it.
        if (otherUser != null && otherUser.getId() != null) {
            outState.putLong("other_user_id", otherUser.getId());
        }
    }

    @Override
    public void cleanUp() {
    }

    /**
     * Counts unread messages down while they scroll into view and loads older messages when the
     * list is scrolled to the top.
     */
    private class EndlessScrollListener implements AbsListView.OnScrollListener {
        /**
         * onScrollStateChanged is not given a position, so the last first-visible index from
         * onScroll is kept here.
         */
        private int lastFirstVisibleItem;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            lastFirstVisibleItem = firstVisibleItem;

            if (unreadedMessageCounter > 0) {
                // currentLastVisible is one past the last visible position. Example: first 35 with
                // 6 visible gives 41.
                int currentLastVisible = firstVisibleItem + visibleItemCount;
                if (currentLastVisible > unreadMessagePosition || currentLastVisible >= totalItemCount) {
                    // Example: unread from position 40 and 41 reached gives 1 newly seen, so a
                    // counter of 3 becomes 2 and unread now starts at 41.
                    int unreadedMessageReadDiff = currentLastVisible - unreadMessagePosition;

                    // at the bottom every unread message is read
                    if (currentLastVisible >= totalItemCount) {
                        // At the bottom, all remaining unread are counted as seen at once. This
                        // also loads the delta that is subtracted from newmess just below.
                        unreadedMessageReadDiff = unreadedMessageCounter;
                        unreadedMessagesDelta = unreadedMessageReadDiff;
                        markIncomingAsRead();
                    }

                    unreadMessagePosition = currentLastVisible;
                    unreadedMessageCounter -= unreadedMessageReadDiff;

                    // newmess is lowered only while a delta is pending. The delta is set when the
                    // bottom is reached, or from outside, since it is public.
                    if (unreadedMessagesDelta > 0) {
                        UserHomeActivity.newmess -= unreadedMessageReadDiff;
                        unreadedMessagesDelta -= unreadedMessageReadDiff;
                        UserHomeActivity.drawerAdapter.updateMenuEventsIndicators();
                    }

                    updateUnreadedMessagesBadge();
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // older messages when the top is reached and a full page is already there
            if (scrollState == SCROLL_STATE_IDLE && lastFirstVisibleItem == 0
                    && messagesManager.currentMessagesNumber >= MessagesManager.LOAD_MESSAGES_PER_PAGE
                    && messagesManager.isNext()) {
                chatEndlessAdapter.restartAppending();
            }
        }
    }

    /**
     * Endless wrapper of the chat adapter. Each step loads one page from the server (the newest
     * first, older ones on later steps) straight into the chat adapter; then the list keeps its
     * place, or goes to the bottom on the first load and on a pull.
     */
    public class ChatMessageAdapter extends LPEndlessAdapter {
        /**
         * This holds the last loaded page between the background load and onDataReady, which
         * checks its size and then clears it.
         */
        private List<ChatMessage> data = new ArrayList<ChatMessage>();
        /**
         * This is the list position captured in appendCachedData and restored after older messages
         * are added.
         */
        private Point currPos;

        public ChatMessageAdapter(Context context, ListAdapter wrapped) {
            super(context, wrapped, R.layout.list_loading);
            // setFromTop is true except while a reload from resetData runs: prepareAppendTask
            // clears it and cleanUpAppendTask sets it again.
            this.setFromTop(true);
        }

        @Override
        public void prepareAppendTask() {
            this.setFromTop(false);
        }

        @Override
        protected void cleanUpAppendTask() {
            this.setFromTop(true);
        }

        @Override
        public CurrentChatAdapter getWrappedAdapter() {
            return (CurrentChatAdapter) super.getWrappedAdapter();
        }

        @Override
        public boolean cacheInBackground() {
            if (fromPull.get()) {
                // On a pull, the manager's count is reset to 0, so the load starts from the newest
                // page again.
                messagesManager.currentMessagesNumber = 0;
            }
            messagesManager.loadMessages(new IManagerUsersCallback() {
                @Override
                public int onFinish(List callbackData) {
                    data = callbackData != null ? new ArrayList<ChatMessage>(callbackData) : new ArrayList<ChatMessage>();
                    // The page is checked against the messages already held and then added to the
                    // chat adapter. addedMessagesCount then tells how many were new, which
                    // onDataReady uses to shift the position.
                    getWrappedAdapter().checkMessagesToAdd(data);
                    getWrappedAdapter().addData(data);
                    return getWrappedAdapter().addedMessagesCount;
                }

                @Override
                public void onException(LPResponse lpResponse) {
                    // On a failed load, data is left as it was, and onDataReady then works with
                    // whatever it holds.
                    Log.e(TAG, "loadMessages error: " + lpResponse.strErr);
                }
            });
            // Older pages are asked for by the scroll listener through restartAppending.
            return false;
        }

        @Override
        public void appendCachedData() {
            // the data went to the chat adapter in cacheInBackground
            currPos = getCurrentListPos();
        }

        @Override
        public void onDataReady() {
            super.onDataReady();
            // An empty page changes neither the position nor the read marks; only the indicator
            // and flags are reset.
            if (data.size() > 0) {
                updateFakeUserRestriction();
                if (!fromPull.get() && !is1stCall.get()) {
                    // older messages went in above: keep what the user sees
                    currPos.x += getWrappedAdapter().addedMessagesCount;
                    restoreListPos(currPos);
                    if (unreadedMessageCounter > 0) {
                        unreadMessagePosition += getWrappedAdapter().addedMessagesCount;
                    }
                } else {
                    // the first page marked the chat read on the server
                    lastReadIncomingMuid = Math.max(lastReadIncomingMuid, newestIncomingMuid());
                    scrollToBottom();
                }
            }
            data.clear();
            if (fromPull.get()) {
                fromPull.set(false);
            }
            // The pull indicator is always stopped, and is1stCall is cleared after any load, so
            // only the first load goes to the bottom without a pull.
            pullToRefreshView.setRefreshing(false);
            is1stCall.set(false);
            notifyDataSetChanged();
        }
    }
}
