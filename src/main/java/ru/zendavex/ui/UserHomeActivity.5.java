package ru.zendavex.ui;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import com.activeandroid.sebbia.query.Select;
import com.activeandroid.sebbia.query.Update;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.adapter.DrawerLayoutAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.LongPollingObservable;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.LPAsyncTask;

@SuppressWarnings("FieldCanBeLocal")
@SuppressLint("NewApi")
public class UserHomeActivity extends AppCompatActivity implements Observer {

    public static String fragmentTag;
    public static final String MESSAGES_TAG;
    public static final String VIEWS_TAG;
    public static final String SYMP_TAG;
    public static int newmess;
    public static int newgeochatmess;
    public static int newsymp;
    public static int newviews;

    public static BaseFragment fragment;
    private static final String TAG;
    private static Stack mFragmentStack;
    private final Activity mContext = this;

    public BottomNavigationView bottomMenuView;

    public static volatile DrawerLayoutAdapter drawerAdapter;
    public LPDrawer drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    public static Action fireBaseIndexingAction;
    public static View currentInflatedRoot;



    /**
     * Handles one long-polling batch, a JSON array whose items are keyed by "count", "mess",
     * "isread", "event" or "gallery". Parsing and database work run on the calling thread, and
     * only fragment changes are posted to the UI thread. Any exception drops the rest of the
     * batch, but the drawer adapter is still notified below.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void update(final Observable observable, Object data) {
        try {
            final User user = LPApplication.getInstance().getAccountService().getUser();
            LongPollingObservable longPollingObservable = (LongPollingObservable) observable;
            JSONArray jArr = new JSONArray(data.toString());
            ArrayList<JSONObject> messages = new ArrayList<JSONObject>();

            ArrayList<JSONObject> chatMessages = new ArrayList<JSONObject>();

            // Both "count" and "isread" items assign this, so the last of them in the batch wins.
            // If that is an "isread" object, the optInt calls below find none of the counter keys
            // and keep the current counter values.
            JSONObject data_new = null;

            boolean hasNewEvents = false;

            for (int i = 0; i < jArr.length(); i++) {
                // The "count" check is separate from the else-if chain, so an item can carry both
                // "count" and a "mess", "isread", "event" or "gallery" payload.
                if (jArr.getJSONObject(i).has("count")) {
                    data_new = jArr.getJSONObject(i).getJSONObject("count");
                }
                if (jArr.getJSONObject(i).has("mess")) {// mess
                    JSONObject mess = jArr.getJSONObject(i).getJSONObject("mess");
                    // Private messages carry "prof" and geo-chat messages carry "chat". A "mess"
                    // with neither is ignored.
                    if (mess.has("prof")) {
                        messages.add(mess);
                    }
                    else if(mess.has("chat")) {
                        chatMessages.add(mess);
                    }

                } else if (jArr.getJSONObject(i).has("isread")) {// mess
                    data_new = jArr.getJSONObject(i).getJSONObject("isread");
                    if (data_new != null) {
                        final CurrentChatFragment chatFragment = (CurrentChatFragment) getSupportFragmentManager().findFragmentByTag("ru.zendavex.ui.CurrentChatFragment");

                        JSONObject prof = data_new.getJSONObject("prof");
                        if (prof != null) {
                            // A missing "time" becomes 0, and the update below then matches only
                            // rows with timestamp <= 0.
                            final Long lastReadTime = data_new.optLong("time", 0);

                            String login = prof.optString("login", "");
                            // The open chat is refreshed only when its partner's login equals the
                            // login in the receipt. The adapter and its wrapper are checked first
                            // because both are used in the posted runnable.
                            if (chatFragment != null && chatFragment.getCurrentChatAdapter() != null && chatFragment.getCurrentChatAdapterWrapper() != null && chatFragment.isAdded() && chatFragment.getOtherUser().login.equals(login)) {
                                Log.e(TAG, "long polling update chat, login in opened CHAT" + login);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        chatFragment.getCurrentChatAdapter().updateIsReaded(lastReadTime);
                                        chatFragment.getCurrentChatAdapterWrapper().notifyDataSetChanged();
                                    }
                                });

                            }

                            // update DB
                            Log.e(TAG, "long polling update chat, login in chatMap " + login);
                            // The database is updated even when that chat is not open, so read
                            // state stays correct when the chat is opened later. Only sent rows of
                            // type 1 with isRead = 1 and timestamp up to lastReadTime get isRead
                            // set to 0.
                            final OtherUser otherUser = new Select().from(OtherUser.class).where("login = ?", login).executeSingle();
                            if (otherUser != null) {
                                new Update(ChatMessage.class).set("isRead = 0").where("type = ? and timestamp <= ? and otherUser = ? and sent = ? and isRead = ?", 1, lastReadTime, otherUser, true, 1).execute();
                            }
                        }

                    }
                } else if (jArr.getJSONObject(i).has("event")) {
                    Log.v("TEST", "event:" + jArr.getJSONObject(i).optJSONObject("event").toString());
                    // The event object is wrapped in a one-element array because addEvents takes a
                    // JSONArray. The user is saved for each event, while processEvents runs only
                    // once after the loop.
                    user.addEvents(new JSONArray("[" + jArr.getJSONObject(i).optJSONObject("event").toString() + "]"));
                    user.saveUser();
                    hasNewEvents = true;
                } else if(jArr.getJSONObject(i).has("gallery")) {
                    JSONObject galleryPhoto = jArr.getJSONObject(i).getJSONObject("gallery");

                    final TrendsFragment trendsFragment = (TrendsFragment) getSupportFragmentManager().findFragmentByTag(TRENDING_TAG);
                    if (galleryPhoto != null && trendsFragment != null && trendsFragment.isAdded()) {
                        JSONObject prof = galleryPhoto.getJSONObject("prof");
                        if (prof != null) {
                            final OtherUser user1 = new OtherUser();
                            LPResponse response = user1.updateUserData(prof);
                            // The same OtherUser is added gal_num times, so updateGallery gets
                            // repeated entries. For example, gal_num 3 gives a list of one user
                            // three times, and a missing gal_num gives an empty list that is still
                            // posted.
                            final int repeat = galleryPhoto.optInt("gal_num", 0);
                            final String currentGalleryPhoto = galleryPhoto.optString("gal_foto", "");
                            final String currentGalleryNotice = galleryPhoto.optString("gal_notice", "");

                            if (response.ok) {
                                // A gallery item without "gal_foto" changes nothing, even when the
                                // profile parses.
                                if (!currentGalleryPhoto.isEmpty()) {
                                    user1.galleryPhoto = currentGalleryPhoto;
                                    user1.galleryNotice = currentGalleryNotice;
                                    final List<OtherUser> otherUserList = new ArrayList<OtherUser>();
                                    for (int i1 = 0; i1 < repeat; i1++) {
                                        otherUserList.add(user1);
                                    }
                                    Log.v("TEST", "long polling update gallery with photo" + currentGalleryPhoto + " repeat " + repeat + "  times");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            trendsFragment.updateGallery(otherUserList, true);
                                        }
                                    });
                                }

                            }
                        }
                    }
                }
            }
            // Events are processed before the observable null check, so they are handled even when
            // the method returns early below.
            if(hasNewEvents)
            {
                processEvents();
            }
            if (longPollingObservable == null) {
                Log.e(TAG, "UserHomeActivity.update: longPollingObservable is null");
                return;
            }

            if (data_new != null) {
                // Each counter keeps its current value when the server omits its key.
                newmess = data_new.optInt("newmess", newmess);
                newgeochatmess = data_new.optInt("chatmess", newgeochatmess);
                newsymp = data_new.optInt("like_new", newsymp);
                newviews = data_new.optInt("look_new", newviews);
            }
            if (messages.size() > 0) {

                final ArrayList<ChatMessage> newMessages = new ArrayList<ChatMessage>();

                for (JSONObject msgJSON : messages) {
                    if (msgJSON.has("prof")) {
                        JSONObject prof = msgJSON.getJSONObject("prof");

                        String login = prof.optString("login", "");
                        // need to create message
                        ChatMessage message = new ChatMessage();
                        message.initLongPolMessage(msgJSON, false);

                        // Messages are linked to the stored OtherUser with the same login. An
                        // unknown login gets a new, freshly saved OtherUser, and it is not filled
                        // from "prof" here.
                        OtherUser otherUser = new Select().from(OtherUser.class).where("login = ?", login).executeSingle();
                        if (otherUser != null) {
                            otherUser.initORMData();
                        } else {
                            otherUser = new OtherUser();
                            otherUser.saveUser();
                        }
                        message.otherUser = otherUser;
                        // Messages are saved before being posted, so the messages list reads them
                        // from the database even when no chat is open.
                        message.save();
                        newMessages.add(message);
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        String otherUserLogin = null;

                        final CurrentChatFragment currentChatFrag = (CurrentChatFragment) getSupportFragmentManager().findFragmentByTag("ru.zendavex.ui.CurrentChatFragment");

                        // Both operands of this check are the same, so it tests only that the chat
                        // fragment exists, not that it is the visible one.
                        if (currentChatFrag != null && currentChatFrag != null) {
                            otherUserLogin = currentChatFrag.getOtherUser().login;

                            for (ChatMessage message : newMessages) {
                                if (message.otherUser.login.equalsIgnoreCase(otherUserLogin)) {

                                    // The global unread count is lowered only when this chat is
                                    // the current fragment, the list is near the bottom, and the
                                    // fragment has no pending unread messages. In that case the
                                    // user is treated as having seen the message.
                                    if(fragment instanceof CurrentChatFragment)
                                    {
                                        boolean nearBottom = currentChatFrag.checkIsNearBottom();

                                        if(nearBottom)
                                        {
                                            if(currentChatFrag.unreadedMessageCounter == 0)
                                            {
                                                UserHomeActivity.newmess--;
                                            }
                                        }
                                    }

                                    // In every other case the message adds to the fragment's
                                    // unread delta. Near-bottom is read again here, so it can
                                    // differ from the value read above.
                                    if(! (fragment instanceof CurrentChatFragment) || (fragment instanceof CurrentChatFragment && !currentChatFrag.checkIsNearBottom()))
                                    {
                                        currentChatFrag.unreadedMessagesDelta++;
                                    }

                                    currentChatFrag.getCurrentChatAdapter().addMessage(message);
                                    currentChatFrag.getCurrentChatAdapterWrapper().notifyDataSetChanged();
                                    OtherUser user = currentChatFrag.getOtherUser();
                                    // This changes the in-memory OtherUser held by the fragment.
                                    // It is a separate object from message.otherUser, which was
                                    // loaded from the database.
                                    user.inMessageCount += 1;

                                }
                            }

                            currentChatFrag.refresh();
                        }

                        MessagesFragment messagesFragment = (MessagesFragment) getSupportFragmentManager().findFragmentByTag(UserHomeActivity.MESSAGES_TAG);
                        if (messagesFragment != null) {
                            // otherUserLogin is null when no chat fragment is found, and
                            // refreshAll receives that null.
                            messagesFragment.refreshAll(newMessages, otherUserLogin);
                        }

                    }
                });
            }

            if (chatMessages.size() > 0) {

                final ArrayList<GeoChatMessage> newGeoChatMessages = new ArrayList<>();
                // Keyed by chat_id, so several messages for one chat leave one GeoChat entry, the
                // last one initialised.
                final HashMap<Long, GeoChat> geoChatHashMap = new HashMap<>();

                for (JSONObject msgJSON : chatMessages) {
                    if (msgJSON.has("chat")) {
                        JSONObject chat = msgJSON.getJSONObject("chat");
                        // A missing chat_id becomes 0, and the lookup then uses 0 as the id.
                        long chatId = chat.optLong("chat_id", 0);
                        GeoChat geoChat = new Select().from(GeoChat.class).where("chat_id = ?", chatId).executeSingle();
                        if(geoChat == null)
                        {
                            geoChat = new GeoChat();
                        }

                        // An existing GeoChat row is updated in place, and a missing one is
                        // created. Each message is then tied to the saved row.
                        geoChat.initGeoChat(chat);
                        geoChat.save();

                        geoChatHashMap.put(chatId, geoChat);

                        GeoChatMessage message = new GeoChatMessage();
                        message.initLongPolGeoChatMessage(msgJSON, geoChat);
                        message.save();

                        newGeoChatMessages.add(message);
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        CurrentGeoChatFragment currentChatFrag = (CurrentGeoChatFragment) getSupportFragmentManager().findFragmentByTag("ru.zendavex.ui.CurrentGeoChatFragment");

                        if(currentChatFrag == null)
                        {
                            // The geo-chat screen can be registered under either of two tags, and
                            // the first tag is tried first.
                            currentChatFrag = (CurrentGeoChatFragment) getSupportFragmentManager().findFragmentByTag("my.ru.zendavex.ui.CurrentGeoChatFragment.my");
                        }

                        final CurrentGeoChatFragment currentGeoChatFragment = currentChatFrag;

                        if (currentGeoChatFragment != null && currentGeoChatFragment != null) {
                            long currentGeoChatId = currentGeoChatFragment.getGeoChat().chat_id;

                            boolean hasInCurrentChannel = false;

                            for (GeoChatMessage message : newGeoChatMessages) {
                                Log.v("LONPOLLING","currentGeoChatId:"+currentGeoChatId+" msg.parentGeoChat.chat_id:"+message.parentGeoChat.chat_id+" msg:"+message.msg);

                                if (message.parentGeoChat.chat_id == currentGeoChatId) {

                                    // Mirrors the private-chat rule: the geo-chat counter is
                                    // lowered only when the chat is visible, near the bottom and
                                    // has no pending unread messages.
                                    if(fragment instanceof CurrentGeoChatFragment)
                                    {
                                        boolean nearBottom = currentGeoChatFragment.checkIsNearBottom();

                                        if(nearBottom)
                                        {
                                            if(currentGeoChatFragment.unreadedMessageCounter == 0)
                                            {
                                                UserHomeActivity.newgeochatmess--;
                                            }
                                        }
                                    }

                                    if(! (fragment instanceof CurrentGeoChatFragment) || (fragment instanceof CurrentGeoChatFragment && !currentGeoChatFragment.checkIsNearBottom()))
                                    {
                                        currentGeoChatFragment.unreadedMessagesDelta++;
                                    }

                                    currentGeoChatFragment.getGeoChatMessagesAdapter().addMessage(message);

                                    // The open chat's picture permission follows the value in the
                                    // newest matching message.
                                    currentGeoChatFragment.getGeoChat().canPostPictures = message.parentGeoChat.canPostPictures;

                                    hasInCurrentChannel = true;
                                }
                            }

                            if (hasInCurrentChannel)
                            {
                                currentGeoChatFragment.refresh();
                                // Marking read is done off the UI thread. The progress dialog is
                                // turned off before super.onPreExecute runs.
                                new LPAsyncTask<Void,Void,Void>(mContext)
                                {
                                    @Override
                                    protected void onPreExecute()
                                    {
                                        showDialog = false;
                                        super.onPreExecute();
                                    }
                                    @Override
                                    protected Void doInBackground(Void... voids)
                                    {
                                        if(currentGeoChatFragment.getGeoChatMessagesManager() != null)
                                            currentGeoChatFragment.getGeoChatMessagesManager().markAllMsgsRead(null);

                                        return null;
                                    }

                                }.executeInThreadPool();

                            }

                        }

                        GeoChatFragment geoChatFragment = (GeoChatFragment) getSupportFragmentManager().findFragmentByTag("ru.zendavex.ui.GeoChatFragment.my");
                        if (geoChatFragment != null) {
                            geoChatFragment.refreshAll(geoChatHashMap);
                        }

                    }
                });

            }

            // A sympathy change clears the badge count only when the sympathy fragment exists. The
            // reset errors are swallowed so that the remaining steps still run.
            if (longPollingObservable.changedSympahty) {
                SympathyFragment fr = (SympathyFragment) getSupportFragmentManager().findFragmentByTag(SYMP_TAG);
                if (fr != null) {
                    newsymp = 0;

                    try {
                        fr.resetData(fr.adapterLikedMe);
                        fr.resetData(fr.adapterMatches);
                    } catch (Exception e) {
                    }
                }
            }

            // The same rule applies to views: the count is cleared and all three period lists are
            // reset only if the fragment exists.
            if (longPollingObservable.changedViews) {
                ViewsFragment fr = (ViewsFragment) getSupportFragmentManager().findFragmentByTag(VIEWS_TAG);
                if (fr != null) {
                    newviews = 0;

                    try {
                        (fr).resetData(((ViewsFragment) fr).todayListAdapterEndless);
                        (fr).resetData(((ViewsFragment) fr).weekListAdapterEndless);
                        (fr).resetData(((ViewsFragment) fr).monthListAdapterEndless);
                    } catch (Exception e) {
                    }
                }
            }

            drawerAdapter.updateMenuEventsIndicators();
            recreateMenuIndicator();

        } catch (Exception e) {
            Log.e(TAG, "", e);
        }



        // Sits outside the try, so it runs even after a failed batch. It assumes drawerAdapter is
        // set.
        drawerAdapter.notifyDataSetChanged();

    }

    public static final String TRENDING_TAG;

    /**
     * Pops the app's own fragment tag stack and shows the new top entry. With dropEstimate true,
     * the activity's default back handling runs at the end. With false, the framework back stack
     * is popped while the next fragment is shown.
     */
    public void back(boolean dropEstimate) {
        try {

            if (bottomMenuView != null) {
                bottomMenuView.setVisibility(View.VISIBLE);
                bottomMenuView.setAlpha(1.0f);
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            int backCount = fragmentManager.getBackStackEntryCount();

            LPApplication.getInstance().switchStatusBarVisibility(this,false);

            // On phones an open drawer consumes the back action, and the fragment stack is left
            // untouched.
            if (!LPApplication.isTablet && drawerLayout.isDrawerOpen(drawerAdapter.drawerNav)) {
                drawerAdapter.toggleDrawer();
                return;
            }

            // Get fragment
            BaseFragment popFragment = mFragmentStack.isEmpty()
                    ? null
                    : (BaseFragment) fragmentManager.findFragmentByTag((String) mFragmentStack.pop());

            // Peek comes after pop, so this is the entry that becomes the new top, or null when
            // the stack is now empty.
            BaseFragment nextFragment = mFragmentStack.isEmpty()
                    ? null
                    : (BaseFragment) fragmentManager.findFragmentByTag((String) mFragmentStack.peek());

            if (nextFragment != null) {
                nextFragment.onInitEvent();
                fragmentTag = nextFragment.getTag();
                Log.v("TEST", "nextFragment:" + nextFragment + " isHidden:" + nextFragment.isHidden());
                // Restores a view that an animation may have left fully transparent.
                if(nextFragment.getView().getAlpha() == 0.0f)
                {
                    nextFragment.getView().setAlpha(1.0f);
                }
                // Show if hidden
                if (nextFragment.isHidden()) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // setCustomAnimations with four arguments is used only from API 13.
                    if (Build.VERSION.SDK_INT >= 13) {
                        transaction.setCustomAnimations(R.anim.fadeout, 0, 0, 0);
                    } else {
                        transaction.setCustomAnimations(R.anim.fadeout, 0);
                    }
                    if(!dropEstimate) {
                        fragmentManager.popBackStack();
                    }
                    transaction.show(nextFragment);
                    transaction.commit();


                    if(drawerAdapter != null)
                    {
                        drawerAdapter.setItemCheckedByFragmentTag(nextFragment.getTag());
                    }

                }

                if(drawerToggle != null)
                {
                    // The drawer icon appears only on root fragments, while other fragments show
                    // the up arrow.
                    drawerToggle.setDrawerIndicatorEnabled(nextFragment.isRootFragment);
                }

                if(popFragment != null)
                {
                    nextFragment.previousFragmentTAG = popFragment.getTag();
                }

                nextFragment.onBackEvent();

                currentInflatedRoot = nextFragment.root;

                if(nextFragment.getView() != null)
                {
                    nextFragment.getView().bringToFront();
                }

            }

            // cleanUp and removal need at least one framework back stack entry. A fragment popped
            // from the app's stack with no entry left is not removed here.
            if (backCount >= 1 && popFragment != null) {
                popFragment.customFragmentAnimationId = R.anim.slide_in_right;
                popFragment.cleanUp();
            }

            if (backCount >= 1 && popFragment != null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .remove(popFragment)
                        .commit();

                Log.v("TEST","REMOVE FRAG "+popFragment);
            }

            if(LPApplication.isTablet)
            {
                // On tablets, a back stack count of 1 before this pop means the screen returns to
                // the root, so the up button is hidden.
                if(backCount == 1) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    getSupportActionBar().setHomeButtonEnabled(false);
                }
            }

            // A null value here, from an empty stack, leaves the static current fragment null.
            fragment = nextFragment;

            if (fragment != null) {
                supportInvalidateOptionsMenu();

                if(fragment.getView() != null) {
                    // Brought to front again after 250 ms, when the transaction and animation have
                    // had time to run. The runnable reads the static field when it runs, so it
                    // uses whatever fragment is current then.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (fragment != null && fragment.getView() != null) {
                                fragment.getView().bringToFront();
                            }
                        }
                    }, 250);
                }

            }

            // Ends the open app-indexing action so it is not reported for the next screen.
            if(fireBaseIndexingAction != null)
            {
                FirebaseUserActions.getInstance().end(fireBaseIndexingAction);
                fireBaseIndexingAction = null;
            }

            try {
                Log.e("TEST","fragmentManager.getBackStackEntryCount() " + backCount+ " popFragment:" + popFragment + " nextFragment:" + nextFragment);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With dropEstimate true, the default back behaviour follows, which can finish the
            // activity.
            if(dropEstimate) {
                super.onBackPressed();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed()
    {
        // When the chat keyboard or smiley panel is open, back only closes it and stays on the
        // screen.
        if(fragment instanceof CurrentChatFragment){
            CurrentChatFragment fr = (CurrentChatFragment)fragment;

            if(fr.isSoftKeyboardVisible || fr.smilesIsActive)
            {
                fr.hideInput();
                return;
            }
        }

        if(fragment instanceof CurrentGeoChatFragment){
            CurrentGeoChatFragment fr = (CurrentGeoChatFragment)fragment;
            if(fr.isSoftKeyboardVisible || fr.smilesIsActive)
            {
                fr.hideInput();
                return;
            }
        }

        // Leaving the wallet on a phone restores orientation: full sensor when auto-rotate is on,
        // which is also the default when the setting is missing, otherwise the stored orientation.
        if(fragment instanceof WalletFragment)
        {
            if(!LPApplication.isTablet) {
                boolean canRotate = android.provider.Settings.System.getInt(UserHomeActivity.this.getContentResolver(), "accelerometer_rotation", 1) == 1;
                if(canRotate)
                {
                    UserHomeActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR,false);
                }
                else
                {
                    UserHomeActivity.this.setRequestedOrientation(LPApplication.currentOrientation,true);
                }
            }
        }

        LPApplication.getInstance().hideSoftKeyboard(UserHomeActivity.this,0);

        // The profile is saved before navigation, so it happens even if back fails.
        saveProfile(true);

        back(true);
    }

    public void backButtonPress(View view) {
        back(true);
    }


}
