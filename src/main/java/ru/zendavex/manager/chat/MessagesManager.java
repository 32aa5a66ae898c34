/*
 * Loads the message history with one other user from the account service, fifty messages per
 * request, saves each message locally and hands the page to a callback. loadMessages makes the
 * request under a lock, and parseMessage reads the JSON, merges each message with any stored row
 * of the same muid, updates the paging counters and notifies both callbacks. more and
 * currentMessagesNumber are the paging state read by isNext and nextPage, and setMore changes more
 * directly. While the count before a load is at most one page, the server is also told that all
 * messages with this user are read.
 */
package ru.zendavex.manager.chat;

import android.util.Log;

import com.activeandroid.sebbia.query.Select;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.ILoadingManager;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.utill.LPAsyncTask;

public class MessagesManager implements ILoadingManager {
    private static final String TAG = "MessagesManager";

    public static final int LOAD_MESSAGES_PER_PAGE = 50;
    private static final int TOTAL_MESSAGES_NUMBER = 2500;

    private OtherUser otherUser;

    private int more = 1;
    public int currentMessagesNumber;

    /**
     * Starts at -1. After each parsed page it equals currentMessagesNumber.
     */
    public int currentDBOffset = -1;

    /**
     * Serializes loadMessages calls, so two requests cannot read and advance currentMessagesNumber
     * at the same time.
     */
    private Object lock = new Object();

    IManagerUsersCallback callbackForScroll;

    public MessagesManager(OtherUser otherUser, IManagerUsersCallback callbackForScroll) {
        this.callbackForScroll = callbackForScroll;
        this.otherUser = otherUser;
    }

    public void loadMessages(IManagerUsersCallback callBack) {
        // A count of zero or less always allows a load, so the first page is fetched even when
        // more has been set to 0.
        if (isNext() || currentMessagesNumber <= 0) {
            synchronized (lock) {
                Log.e(TAG, "---about to load messages starting from " + currentMessagesNumber);
                try {
                    String data =
                            LPApplication.getInstance()
                                    .getAccountService()
                                    .loadMessages(
                                            otherUser.login,
                                            currentMessagesNumber,
                                            LOAD_MESSAGES_PER_PAGE).strServerResponse;
                    parseMessage(data, callBack);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                    callBack.onException(
                            new LPResponse(
                                    -1,
                                    LPApplication.getInstance()
                                            .getString(R.string.err_internet_failed),
                                    null));
                }
            }
        }
    }

    private void parseMessage(String str, IManagerUsersCallback callBack) {
        try {
            JSONObject jsStr = new JSONObject(str);

            int errno = jsStr.optInt("errno");

            if (errno == 0) {
                // The list is accepted under either the messages key or the mess key. has_more
                // falls back to more and defaults to 0 when neither is present.
                JSONArray listMess = jsStr.optJSONArray("messages");

                if (listMess == null) {
                    listMess = jsStr.optJSONArray("mess");

                    // Having neither list key counts as a failure and ends paging.
                    if (listMess == null) {
                        callBack.onException(
                                new LPResponse(
                                        -1,
                                        LPApplication.getInstance()
                                                .getString(R.string.err_internet_failed),
                                        str));
                        more = 0;

                        return;
                    }
                }

                more = jsStr.optInt("has_more", jsStr.optInt("more", 0));

                // The newest stored message for this user is read before this page is saved, and
                // is used to find where the stored history meets the new page.
                ChatMessage lastMessage =
                        new Select().from(ChatMessage.class)
                                .where("otherUser = ?", otherUser.getId())
                                .limit(1)
                                .orderBy("timestamp DESC")
                                .executeSingle();

                List<ChatMessage> resultLst = new ArrayList<ChatMessage>();
                ChatMessage anyMess;

                if (listMess != null) {
                    // The array is walked from its last element to its first, so the save order
                    // and the result list reverse the server order.
                    for (int i = listMess.length() - 1; i >= 0; i--) {
                        // A message already stored under the same muid is updated in place instead
                        // of duplicated. A missing muid is looked up as -1.
                        anyMess =
                                new Select().from(ChatMessage.class)
                                        .where(
                                                "muid = ?",
                                                new Object[]{
                                                        listMess.getJSONObject(i).optLong("muid",
                                                                -1)
                                                })
                                        .executeSingle();

                        if (anyMess == null) {
                            anyMess = new ChatMessage();
                            anyMess.otherUser = otherUser;
                        }

                        anyMess.sent = true;
                        anyMess.initMessage(listMess.getJSONObject(i));

                        if (lastMessage != null && anyMess.muid == lastMessage.muid) {
                            // For example, with 50 messages already loaded and the newest stored
                            // one at index 3, this gives 54. The value is replaced once the page
                            // is counted.
                            currentDBOffset = currentMessagesNumber + i + 1;
                            Log.w(
                                    "TEST",
                                    "getWrappedAdapter: currentDBOffset = " + currentDBOffset);
                        }

                        anyMess.save();
                        resultLst.add(anyMess);
                    }
                }

                // An empty page ends paging whatever the server said.
                if (resultLst.size() == 0) {
                    more = 0;
                }

                // The count here is still the value before this page, so this runs for loads
                // starting at 0 and at 50 but not at 100.
                if (!otherUser.isFakeUser && currentMessagesNumber <= LOAD_MESSAGES_PER_PAGE) {
                    markAllMessagesAsReaded(null);
                }

                // The scroll callback hears of each successful page before the caller's callback
                // receives the list.
                if (callbackForScroll != null) {
                    callbackForScroll.onFinish(null);
                }

                // Advancing by the number actually received sets the next request's start, for
                // example 50 and then 100.
                currentMessagesNumber += resultLst.size();

                currentDBOffset = currentMessagesNumber;

                callBack.onFinish(resultLst);
            } else {
                String strErr =
                        jsStr.optString(
                                "error",
                                LPApplication.getInstance()
                                        .getString(R.string.err_internet_failed));
                callBack.onException(new LPResponse(errno, strErr, str));
                more = 0;
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
            callBack.onException(
                    new LPResponse(
                            -1,
                            LPApplication.getInstance()
                                    .getString(R.string.err_internet_failed),
                            str));
        }
    }

    /**
     * Runs the server call in an LPAsyncTask with showDialog cleared before super.onPreExecute
     * runs. The optional callback gets onFinish(null) from doInBackground once the call returns.
     */
    public void markAllMessagesAsReaded(final IManagerUsersCallback callback) {
        LPAsyncTask<Void, Void, Void> task =
                new LPAsyncTask<Void, Void, Void>(LPApplication.getInstance()) {
                    @Override
                    protected void onPreExecute() {
                        showDialog = false;
                        super.onPreExecute();
                    }

                    @Override
                    protected Void doInBackground(Void... arg0) {
                        LPApplication.getInstance()
                                .getAccountService()
                                .markAllMessagesAsReaded(otherUser.login);

                        if (callback != null) {
                            callback.onFinish(null);
                        }

                        return null;
                    }
                };
        task.executeInThreadPool();
    }

    @Override
    public boolean isNext() {
        // The limit is checked before loading, so a count of exactly 2500 still allows one more
        // page.
        Log.e(TAG, "about to load messages " + "isNext " + "" + (more == 1
                && (currentMessagesNumber <= TOTAL_MESSAGES_NUMBER)));
        return (more == 1 && (currentMessagesNumber <= TOTAL_MESSAGES_NUMBER));
    }

    @Override
    public void nextPage(IManagerUsersCallback callBack) {
        if (isNext()) {
            loadMessages(callBack);
        } else {
            callBack.onFinish(null);
        }
    }

    /**
     * Lets callers open or close paging: 1 allows more pages, and any other value stops them.
     */
    public void setMore(int more) {
        this.more = more;
    }
}
