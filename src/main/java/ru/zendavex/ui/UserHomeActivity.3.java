package ru.zendavex.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import com.activeandroid.sebbia.query.Select;
import java.util.Observer;
import java.util.Stack;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.adapter.DrawerLayoutAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.AccountService;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.Settings;
import ru.zendavex.utill.StateHandler;

public class UserHomeActivity extends AppCompatActivity implements Observer {

    private final static String TAG;

    public static BaseFragment fragment;
    public static String fragmentTag;

    public static final String SEARCH_TAG;
    public static final String TRENDING_TAG;

    public static final String MESSAGES_TAG;
    public static final String VIEWS_TAG;
    public static final String SYMP_TAG;
    public static final String GEO_CHAT_NEAR_TAG;
    public static final String MY_PROFILE_TAG;

    public static int newmess, newgeochatmess, newviews, newsymp;
    public volatile static DrawerLayoutAdapter drawerAdapter;
    public static boolean demoModeIsActive;

    public boolean isStartedFromNotification;
    private static Stack mFragmentStack;
    public int pushType = 0;
    public String pushLogin;
    public String deeplink = "";

    public StateHandler stateHandler = new StateHandler();

    // Opens the screen requested by a push notification or deep link, or the default start screen,
    // then refreshes the menu counters.
    public void updateGuiWithUserInfo() {
        Log.v("TEST", "updateGuiWithUserInfo:"+this+" isStartedFromNotification:" + isStartedFromNotification+" deeplink:"+deeplink);

        if (isStartedFromNotification &&
                (  ((deeplink!=null)&&!deeplink.isEmpty())
                    || (pushType == 2)
                    || (pushType == 3)
                    || (pushType == 1)
                    || (pushType == 4)
                    || (pushType == 5)
                    || (pushType == 20)
                )) {
            String login = null;
            String pushCid = "";
            String eventId = "";
            String params = null;
            if ((deeplink != null) && !deeplink.isEmpty()) {
                Uri uri = Uri.parse(deeplink);
                String node = null;
                String qualifier = null;
                String edge = null;
                String App = null;
                String pt = "";
                try {
                    App = uri.getScheme();
                    node = uri.getAuthority();
                    edge = uri.getLastPathSegment();
                    qualifier = uri.getFragment();

                    login = uri.getQueryParameter("login");
                    pushCid = uri.getQueryParameter("cid");
                    params = uri.getQueryParameter("entry");
                    pt = uri.getQueryParameter("pushtype");
                    eventId = uri.getQueryParameter("event_id");

                    Log.v("TEST", "updateGuiWithUserInfo PUSH:App:" + App + " node:" + node + " edge:" + edge + " qualifier:" + qualifier);
                    Log.v("TEST", "updateGuiWithUserInfo login:" + login + " cid:" + pushCid + " entry:" + params + " type:" + pt+" eventId:"+eventId);

                    int m = Integer.parseInt(pt);
                    if (m > 0) this.pushType = m;
                } catch (Exception ex) {
                }
                if ("user".equals(node)) {
                    this.pushLogin = login;
                    if ("messages".equals(edge)) {
                        this.pushType = 1;
                    } else if ("view".equals(edge)) {
                        new LPAsyncTask<Void, Void, OtherUser>(UserHomeActivity.this) {
                            @Override
                            protected void onPreExecute() {
                                showDialog = false;
                                super.onPreExecute();
                            }

                            @Override
                            protected OtherUser doInBackground(Void... params) {
                                return LPApplication.getInstance().getAccountService().loadOtherUser(pushLogin);
                            }

                            @Override
                            protected void onPostExecute(final OtherUser loadedUser) {
                                super.onPostExecute(loadedUser);
                                stateHandler.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (loadedUser != null) {
                                            ViewUserFragment fragment = new ViewUserFragment();
                                            fragment.setUser(loadedUser);
                                            fragment.isRootFragment = true;
                                            addFragment(fragment, ru.zendavex.ui.ViewUserFragment.class.getName(), false);
                                        } else {
                                            UserHomeActivity.this.finish();
                                        }
                                    }
                                });
                            }
                        }.executeInThreadPool();
                        return;
                    }
                    LPApplication.sendFireBaseEvent("push_message", null);
                } else if ("chat".equals(node)) {
                    this.pushType = 5;
                }
            }
            if ((eventId != null) && !eventId.isEmpty()) {
                try {
                    final Long eid = Long.parseLong(eventId);
                    new LPAsyncTask<Object, Void, LPResponse>(null) {
                        @Override
                        protected LPResponse doInBackground(Object... params) {
                            return LPApplication.getInstance().getAccountService().onEventAction("accept", eid);
                        }
                    }.executeInThreadPool();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (this.pushType == 2) {
                // Открываем окно "симпатия"
                if ((pushLogin != null) && (Settings.getPushStackDataCount(2)<=2)) {
                    new LPAsyncTask<Void, Void, OtherUser>(UserHomeActivity.this) {
                        @Override
                        protected OtherUser doInBackground(Void... params) {
                            return LPApplication.getInstance().getAccountService().loadOtherUser(pushLogin);
                        }

                        @Override
                        protected void onPostExecute(final OtherUser loadedUser) {
                            super.onPostExecute(loadedUser);
                            stateHandler.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    addFragment(new SympathyFragment(), SYMP_TAG, false);
                                    if (loadedUser != null) {
                                        ViewUserFragment fragment = new ViewUserFragment();
                                        fragment.setUser(loadedUser);
                                        addFragment(fragment, ru.zendavex.ui.ViewUserFragment.class.getName(), false);
                                    }
                                }
                            });
                        }
                    }.executeInThreadPool();
                } else {
                    addFragment(new SympathyFragment(), SYMP_TAG, false);
                }
                LPApplication.sendFireBaseEvent("push_sympathy", null);
                Settings.setPushStackDataCount(2,1);
            } else if (this.pushType == 3) {
                // Открываем окно "просмотры"
                if ((pushLogin != null) && (Settings.getPushStackDataCount(3)<=2)) {
                    new LPAsyncTask<Void, Void, Boolean>(UserHomeActivity.this) {
                        OtherUser user;

                        @Override
                        protected void onPreExecute() {
                            showDialog = false;
                            super.onPreExecute();
                        }

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            boolean ok = false;
                            try {
                                // try find data in cache
                                OtherUser u = new Select().from(OtherUser.class).where("login = ?", pushLogin).executeSingle();
                                if (u != null) {
                                    u.initORMData();
                                    user = u;
                                }
                                if (user == null) {
                                    // try load othere user
                                    LPResponse response = LPApplication.getInstance().getAccountService().loadContacts(pushLogin);
                                    if (response.ok) {
                                        JSONObject serverResponse = new JSONObject(response.strServerResponse);
                                        JSONArray serverArray = serverResponse.optJSONArray("user");
                                        OtherUser newUser = new OtherUser();
                                        if((serverArray!= null) && newUser.updateUserData(serverArray.getJSONObject(0)).ok) {
                                            user = newUser;
                                            user.saveUser();
                                        }
                                    }
                                }
                                if (user != null) {
                                    ok = true;
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "", ex);
                            }
                            return ok;
                        }

                        @Override
                        protected void onPostExecute(final Boolean param) {
                            super.onPostExecute(param);
                            stateHandler.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    addFragment(new ViewsFragment(), VIEWS_TAG, false);
                                    if (param) {
                                        ViewUserFragment fragment = new ViewUserFragment();
                                        fragment.setUser(user);
                                        addFragment(fragment, ru.zendavex.ui.ViewUserFragment.class.getName(), false);
                                    }
                                }
                            });
                        }
                    }.executeInThreadPool();
                } else {
                    addFragment(new ViewsFragment(), VIEWS_TAG, false);
                }
                Settings.setPushStackDataCount(3, 1);
            } else if ((this.pushType == 4)||(this.pushType == 5)||(this.pushType == 11)) {
                // Переходим в acrtivity с чатами с открырыть соответствующий чат
                if (this.pushType == 4) {
                    LPApplication.sendFireBaseEvent("push_chats_new", null);
                }
                LPApplication.sendFireBaseEvent("push_chats_message", null);

                GeoChatFragment geoFragment = new GeoChatFragment();
                String tag = GEO_CHAT_NEAR_TAG;
                int menuItem = R.id.action_my_chats;
                if (!"invite".equals(params)) {
                    if ("chats".equals(params)) {
                        geoFragment.setMode(0);
                        geoFragment.setTabIndex(0);
                        tag = GEO_CHAT_NEAR_TAG;
                        menuItem = R.id.action_near_chats;
                    } else if ("chats_near".equals(params)) {
                        geoFragment.setMode(0);
                        geoFragment.setTabIndex(1);
                        tag = GEO_CHAT_NEAR_TAG;
                        menuItem = R.id.action_near_chats;
                    } else if ("chats_member".equals(params)) {
                        geoFragment.setMode(1);
                        geoFragment.setTabIndex(2);
                        tag = ru.zendavex.ui.GeoChatFragment.class.getName() + ".my";
                    }
                }
                setCheckedButtomMenuItem(menuItem);

                long loadedUserCurrentMyChat = 0;
                if ("new".equals(pushCid)) {
                    geoFragment.setMode(4);
                    geoFragment.setTabIndex(2);
                    tag = ru.zendavex.ui.GeoChatFragment.class.getName() + ".my";
                    Log.v("TEST", "DEEP_LINK_CID_META_NEW");

                } else if ("near".equals(pushCid)) {
                    geoFragment.setMode(2);
                    geoFragment.setTabIndex(1);
                    loadedUserCurrentMyChat = -1;
                    tag = ru.zendavex.ui.GeoChatFragment.class.getName() + ".my";
                } else if ((pushCid != null) && !pushCid.isEmpty()) {
                    try {
                        loadedUserCurrentMyChat = Long.parseLong(pushCid);
                    } catch (Exception ex) {
                        loadedUserCurrentMyChat = 0;
                    }
                }

                if ((loadedUserCurrentMyChat != 0) && (Settings.getPushStackDataCount(5)<=2)) {
                    geoFragment.chatIdToOpen = loadedUserCurrentMyChat;
                    // Открываем окно с котрерам можно написать в чат, если пользовтель не инвайдит
                    geoFragment.setMode("invite".equals(params) ? 3 : 2);
                    geoFragment.setTabIndex(2);
                    tag = ru.zendavex.ui.GeoChatFragment.class.getName() + ".my";
                }
                addFragment(geoFragment, tag, false);
                Settings.setPushStackDataCount(5,1);
                Settings.setPushStackDataCount(4,1);
            } else if ((this.pushType == 1)) {
                setCheckedButtomMenuItem(R.id.action_messages);

                if ((pushLogin != null) && (Settings.getPushStackDataCount(1)<=2)) {
                    // Открываем диалог с переданным пользователем
                    new LPAsyncTask<Void, Void, Boolean>(UserHomeActivity.this) {
                        OtherUser user;

                        @Override
                        protected void onPreExecute() {
                            showDialog = false;
                            super.onPreExecute();
                        }

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            boolean ok = false;
                            try {
                                // try find data in cache
                                OtherUser u = new Select().from(OtherUser.class).where("login = ?", pushLogin).executeSingle();
                                if (u != null) {
                                    u.initORMData();
                                    user = u;
                                }
                                if (user == null) {
                                    // try load othere user
                                    LPResponse response = LPApplication.getInstance().getAccountService().loadContacts(pushLogin);
                                    if (!response.ok) {
                                        Log.e(TAG, "can not load contact, " + response.strErr);
                                    } else {
                                        Log.e(TAG, "server response: " + response.strServerResponse);
                                        JSONObject serverResponse = new JSONObject(response.strServerResponse);
                                        JSONArray serverArray = serverResponse.optJSONArray("user");
                                        OtherUser newUser = new OtherUser();
                                        if (serverArray != null) {
                                            try {
                                                response = newUser.updateUserData(serverArray.getJSONObject(0));
                                                if (!response.ok) {
                                                    Log.e(TAG, "can not init contact, " + response.strErr);
                                                } else {
                                                    user = newUser;
                                                    user.saveUser();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                if (user != null) {
                                    ok = true;
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "", ex);
                            }
                            return ok;
                        }

                        @Override
                        protected void onPostExecute(final Boolean param) {
                            super.onPostExecute(param);
                            if (!param) {
                                stateHandler.runOnUiThread(new Runnable(){
                                    @Override public void run() {
                                        addFragment(new MessagesFragment(), MESSAGES_TAG, false);
                                        supportInvalidateOptionsMenu();
                                    }
                                });
                            } else {
                                stateHandler.runOnUiThread(new Runnable(){
                                    @Override public void run() {
                                        MessagesFragment fragment = new MessagesFragment();
                                        fragment.setMode(1);
                                        fragment.setOtherUser(user);
                                        addFragment(fragment, MESSAGES_TAG, false);
                                    }
                                });
                            }
                        }
                    }.executeInThreadPool();

                } else {
                    addFragment(new MessagesFragment(), MESSAGES_TAG, false);
                }
                Settings.setPushStackDataCount(1,1);
            } else if ((this.pushType == 6)||(this.pushType == 8)||(this.pushType == 9)) {
                LPApplication.sendFireBaseEvent("push_news", null);
            }
        } else {
            if ((getSupportFragmentManager().getFragments() != null) && (getSupportFragmentManager().getFragments().size() != 0)) {
                Log.v("TEST", "getSupportFragmentManager().getFragments().size():"+getSupportFragmentManager().getFragments().size());
            } else {
                Log.v("TEST", "getSupportFragmentManager() IS NULL");
                if (demoModeIsActive) {
                    addFragment(new MyProfileFragment(), MY_PROFILE_TAG, false);
                } else {

                    if (Settings.getLastTrendsShowTime() == 0) {
                        Settings.setLastTrendsShowTime();
                    }

                    if (System.currentTimeMillis() > (Settings.getLastTrendsShowTime() + (8 * 60 * 60 * 1000))) {
                        addFragment(new TrendsFragment(), TRENDING_TAG, false);
                        Settings.setLastTrendsShowTime();
                    } else {
                        addFragment(new SearchFragment(), SEARCH_TAG, false);
                    }
                }
                LPApplication.clearPushCounterData();
            }
        }

        isStartedFromNotification = false;

        AccountService accountService = LPApplication.getInstance().getAccountService();
        if(accountService.getUser()!=null){
            UserHomeActivity.newmess = accountService.getUser().newMessagesCount;
            UserHomeActivity.newgeochatmess = accountService.getUser().newGeoMessagesCount;
            UserHomeActivity.newviews = accountService.getUser().lookTotalCount;
            UserHomeActivity.newsymp = accountService.getUser().newLikesCount;
            UserHomeActivity.drawerAdapter.updateMenuEventsIndicators();
            recreateMenuIndicator();
            // если текущий фрагмент открыт и софт кейборд до паузы был открыт, то открываем и его
            CurrentChatFragment currentChatFragment = (CurrentChatFragment)getSupportFragmentManager().findFragmentByTag( "ru.zendavex.ui.CurrentChatFragment");
            if((currentChatFragment!=null)&&(currentChatFragment.isSoftKeyboardVisible)){
                LPApplication.showSoftKeyboard(UserHomeActivity.this, 2, 0);
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Log.v("TEST", "onNewIntent");
        checkStartFromNotification();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (fragmentTag != null) {
            outState.putString("fragment_tag", fragmentTag);
            outState.putSerializable("fragment_stack", mFragmentStack);
        }
    }
}
