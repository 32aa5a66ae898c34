/*
 * Loads a geo chat's messages in pages. loadMessages asks the account service for messages
 * starting at currentMessagesNumber, stores each one locally by muid and lets the adapter pick the
 * new ones; the accepted count moves the position forward. Each response also refreshes and saves
 * the chat's ban, subscription, owner and moderation fields. When a load finishes, the scroll
 * callback and the caller's callback get the messages, and the chat is marked read on the server
 * unless the parent fragment is in mode 1. isNext combines the server's has_more with a comparison
 * of stored rows against the rows this manager created.
 */
package ru.zendavex.manager.geochat;

import android.util.Log;

import com.activeandroid.sebbia.query.Select;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import ru.dom2.app.R;
import ru.zendavex.adapter.CurrentGeoChatMessageAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.manager.ILoadingManager;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.ui.CurrentGeoChatFragment;

public class GeoChatMessagesManager implements ILoadingManager {
    private final static String TAG = "GeoChatMessagesManager";

    public static final int LOAD_MESSAGES_PER_PAGE = 50;

    /**
     * Mirrors the server's has_more, where 1 means more pages. It starts at 1 so the first load
     * runs.
     */
    private int more = 1;
    /**
     * Offset sent to the server. It grows only by the number of messages the adapter accepts.
     */
    public int currentMessagesNumber;
    private int currentMessagesNumberSave;
    /**
     * Counts message rows this manager inserted because no row with that muid existed. isNext
     * compares it with the stored row count.
     */
    public int currentDBOffset = 0;

    private Object lock = new Object();
    private GeoChat geoChat;
    List<GeoChatMessage> messages;
    IManagerUsersCallback callbackForScroll;
    private CurrentGeoChatMessageAdapter lastChatAdapter;

    /**
     * Held weakly so this manager does not keep the fragment alive.
     */
    private WeakReference<CurrentGeoChatFragment> parentFragment = new WeakReference(null);

    public GeoChatMessagesManager(GeoChat geoChat, IManagerUsersCallback callbackForScroll, CurrentGeoChatFragment parentFragment) {
        this.callbackForScroll = callbackForScroll;
        this.geoChat = geoChat;
        this.parentFragment = new WeakReference(parentFragment);
    }

    public void loadMessages(IManagerUsersCallback callback, CurrentGeoChatMessageAdapter chatAdapter) {
        // Skips the load only after the server reported no more and something was already loaded.
        // A manager at offset 0 still loads even when more is 0.
        if (more == 0 && currentMessagesNumber > 0) return;

        if (chatAdapter != null) lastChatAdapter = chatAdapter;
        // The list is reset once per call but grows across the retry attempts below, so each
        // attempt hands the adapter everything gathered so far.
        messages = new ArrayList<>();
        currentMessagesNumberSave = currentMessagesNumber;
        // The lock serialises the request loop of concurrent calls. The early return and the list
        // reset above run outside it.
        synchronized (lock) {
            Log.e(TAG, "---about to load geo chat messages starting from " + currentMessagesNumber);

            final int maxCount = 5;
            // The first request asks for 50 messages and later ones ask for 100, with at most 5
            // requests per call. Trace: count 5 asks for 50, then counts 4, 3, 2 and 1 each ask
            // for 100.
            int count = maxCount;
            boolean shouldBreak = false;

            while (true) {
                LPResponse response = LPApplication.getInstance().getAccountService()
                        .loadGeoChatMessages(geoChat.chat_id, currentMessagesNumber, count < maxCount ? 100 : 50);

                // at most maxCount attempts, then stop with what has been loaded
                shouldBreak = parseMessage(response, callback, count, chatAdapter);
                // parseMessage received count before this decrement, so on the fifth request it
                // sees 1 and finishes the load itself.
                --count;
                if (shouldBreak || count == 0) break;

            }

        }
    }

    /**
     * Returns true to stop the request loop. After an exception it reports onException but returns
     * false, so the loop keeps requesting until its attempts run out.
     */
    private boolean parseMessage(LPResponse response, IManagerUsersCallback callback, int maxCount, CurrentGeoChatMessageAdapter chatAdapter) {
        try {
            if (!response.ok) {
                final String err = response.jsResponse.optString("error", LPApplication.getInstance().getString(R.string.err_internet_failed));
                callback.onException(new LPResponse(response.errno, err, response.strServerResponse));
                more = 0;
                return true;
            }

            JSONArray messagesArray = response.jsResponse.optJSONArray("messages");
            if (messagesArray == null) {
                callback.onException(new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), response.strServerResponse));
                more = 0;
                return true;
            }

            // A missing has_more counts as 0, meaning no further pages.
            more = response.jsResponse.optInt("has_more", 0);

            GeoChatMessage lastSavedMessage = new Select()
                    .from(GeoChatMessage.class)
                    .where("parentGeoChat = ?", geoChat.getId())
                    .limit(1)
                    .orderBy("timestamp DESC")
                    .executeSingle();

            // parse messages
            if (messagesArray != null) {
                // Walks the array from last to first, so messages are added in the reverse of the
                // server's order.
                for (int i = messagesArray.length() - 1; i >= 0; i--) {
                    GeoChatMessage sourceMessage = new Select().from(GeoChatMessage.class).where("muid = ?", messagesArray.getJSONObject(i).optLong("muid", -1)).executeSingle();
                    if (sourceMessage == null) {
                        sourceMessage = new GeoChatMessage();
                        ++currentDBOffset;
                    }
                    sourceMessage.initMessage(messagesArray.getJSONObject(i), geoChat);
                    // Every message that came from the server is marked as sent before saving.
                    sourceMessage.sent = true;
                    sourceMessage.save();

                    messages.add(sourceMessage);
                }
            }

            geoChat.ban = response.jsResponse.optInt("ban", geoChat.ban);
            geoChat.subscr = response.jsResponse.optInt("subscr", geoChat.subscr ? 1 : 0) == 1;
            geoChat.user_id = response.jsResponse.optLong("user_id", geoChat.user_id);
            // A missing owner_id falls back to -1, not the stored value, so isOwn then turns false
            // unless user_id is also -1.
            geoChat.owner_id = response.jsResponse.optInt("owner_id", -1);
            geoChat.canModerate = response.jsResponse.optInt("is_moder", 0) == 1;
            geoChat.isOwn = geoChat.owner_id == geoChat.user_id;
            // isBanned reads the same "ban" key as ban, kept as a boolean.
            geoChat.isBanned = response.jsResponse.optInt("ban", geoChat.isBanned ? 1 : 0) == 1;

            // установим топ, только если список не пуст
            if (!geoChat.topIsReached && messages.size() > 0) geoChat.topIsReached = (more == 0);

            geoChat.save();
            Log.v("TEST", "geoChat.topIsReached:" + geoChat.topIsReached);

            // установим что нет последующих
            if (messages.size() == 0) more = 0;

            // The adapter's count of accepted messages moves the server offset. Messages it
            // rejects as already shown do not advance it.
            final int newMsgCount = chatAdapter.checkMessagesToAdd(messages);
            currentMessagesNumber += newMsgCount;

            Log.e("TEST", "more:" + more + " " + "newMsgCount:" + newMsgCount + " " + "maxCount:" + maxCount + " currentMessagesNumber:" + currentMessagesNumber
                    + " currentMessagesNumberSave:" + currentMessagesNumberSave + " count:" + chatAdapter.getCount());

            // Finishes when the server has more and at least 50 new messages arrived, when the
            // server has no more, or on the last attempt. Example: more 1, 20 new, maxCount 5
            // gives false, so the loop asks again for 100 from the offset plus 20.
            if ((more == 1 && newMsgCount >= LOAD_MESSAGES_PER_PAGE) || more == 0 || maxCount - 1 == 0) {

                if (callbackForScroll != null) callbackForScroll.onFinish(null);
                callback.onFinish(messages);

                // отметим что все прочитали в гео чате
                markAllMsgsRead(null);
                return true;
            }

            return false;

        } catch (Exception e) {
            Log.e(TAG, "", e);
            callback.onException(new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), response.strServerResponse));
            return false;
        }
    }


    public void markAllMsgsRead(IManagerUsersCallback callback) {
        // While the fragment is alive and in mode 1 nothing is marked read, and the callback is
        // not called either.
        if (parentFragment.get() != null && parentFragment.get().mode == 1) return;

        LPApplication.getInstance().getAccountService().markAllGeoChatMessagesAsReaded(geoChat.chat_id);
        if (callback != null) callback.onFinish(null);
    }

    @Override
    public boolean isNext() {
        final int dbCount = new Select()
                .from(GeoChatMessage.class)
                .where("parentGeoChat = ?", geoChat.getId())
                .count();

        // once the top is reached and all stored messages are loaded there is nothing more to load
        Log.e(TAG, "about to load messages isNext " + ((!(geoChat.topIsReached && dbCount == currentDBOffset) && more == 1)));

        // Example: topIsReached true, 120 stored rows and currentDBOffset 120 gives false even
        // when more is 1.
        return !(geoChat.topIsReached && dbCount == currentDBOffset) && more == 1;
    }

    @Override
    public void nextPage(IManagerUsersCallback callback) {
        if (isNext()) {
            // Reuses the adapter from the last loadMessages call that passed a non-null one.
            loadMessages(callback, lastChatAdapter);
        } else {
            callback.onFinish(null);
        }

    }

    public void setMore(int more) {
        // Setting 0 after messages are loaded makes later loadMessages calls return early and
        // isNext return false.
        this.more = more;
    }
}
