package ru.zendavex.ui;

import android.app.Activity;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Select;
import com.flurry.android.FlurryAgent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Stack;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.adapter.DrawerLayoutAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.utill.LPAsyncTask;

public class UserHomeActivity extends AppCompatActivity implements Observer {
    private final static String TAG;

    /**
     * Kept so the LPAsyncTask instances below receive the activity itself rather than the
     * anonymous task as their context.
     */
    private final Activity mContext = this;

    public static int newmess = 0;
    public static int newsymp = 0;
    public static int newviews = 0;

    private ActionBarDrawerToggle drawerToggle;//иконка "гамбургер" на ActionBar
    public static volatile DrawerLayoutAdapter drawerAdapter;

    public static BaseFragment fragment;//текущий контент
    public static String fragmentTag;

    public static View currentInflatedRoot;//текущий view фрагмента

    public static Object sendMessageLock = new Object();

    private CountDownTimer timerSaveProfile;

    private boolean errorDuringProfileSaving = false;

    public boolean sendPendingInProgress = false;

    public ChatMessage adSupportedMessage;

    /**
     * Holds the tags of fragments added through addFragment, with the top being the visible one;
     * it is static, so it outlives any single activity instance and must be cleared or popped in
     * step with the FragmentManager back stack.
     */
    private static Stack mFragmentStack = new Stack();

    /**
     * Shows fragmentIn in R.id.profile_root. A root fragment (isRootFragment) replaces the content
     * and clears the tag stack; a child fragment is added over the current one, which is hidden,
     * and goes on the back stack. With reset the top entry of both stacks is dropped first and the
     * new fragment takes its place without clearing. Returns quietly if no activity instance
     * exists, and any exception is only logged.
     */
    public static void addFragment(final BaseFragment fragmentIn, String fragmentTagIn, boolean reset) {
        UserHomeActivity activity = UserHomeActivity.getInstance();
        if (activity == null) return;

        FragmentManager fm = activity.getSupportFragmentManager();

        if(activity != null) {
            // Full screen mode is chosen purely by tag, so a fragment shown under any other tag
            // keeps the normal layout even if it is one of these classes.
            fragmentIn.setFullScreenMode("ru.zendavex.ui.ViewUserFragment".equals(fragmentTagIn)
                    || "ru.zendavex.ui.DatingsFragment".equals(fragmentTagIn)
                    || "ru.zendavex.ui.UserCurrentAlbumViewFragment".equals(fragmentTagIn)
                    || "ru.zendavex.ui.ViewUserAlbumsPhotoFragment".equals(fragmentTagIn)
            );

            try {
                boolean showDrawerIndicator = fragmentIn.isRootFragment;

                if (activity.drawerToggle != null) {
                    activity.drawerToggle.setDrawerIndicatorEnabled(showDrawerIndicator);
                }
                if (LPApplication.isTablet) {
                    activity.getSupportActionBar().setDisplayHomeAsUpEnabled(!showDrawerIndicator);
                    activity.getSupportActionBar().setHomeButtonEnabled(!showDrawerIndicator);
                }

                //Добавляем к бэковой стэку фрагментов, если вкладка не главная
                boolean addToBackStack = !showDrawerIndicator;

                BaseFragment curFragment;

                // When no tag is stacked yet, the static fragment field is the only record of what
                // is on screen.
                if (mFragmentStack.isEmpty())
                    curFragment = fragment;
                else
                    curFragment = (BaseFragment) fm.findFragmentByTag((String) mFragmentStack.peek());

                // Opening the same ViewUserFragment class again as a child is ignored, which stops
                // repeated taps from stacking duplicate profile screens.
                if((curFragment != null) && (curFragment.getClass().equals(fragmentIn.getClass()))) {
                    if ("ru.zendavex.ui.ViewUserFragment".equals(fragmentTagIn) && !fragmentIn.isRootFragment) {
                        return;// тот же ViewUserFragment повторно не открываем
                    }
                }

                boolean clearStack;
                if (reset)
                {
                    // Reset drops only the top entry: the tag stack and the FragmentManager back
                    // stack are each popped once so they stay aligned before the replacement is
                    // added.
                    if(!mFragmentStack.isEmpty())
                        mFragmentStack.pop();
                    fm.popBackStack();
                    clearStack = false;
                } else {
                    clearStack = showDrawerIndicator;
                }
                if (clearStack) {
                    // Clears the whole FragmentManager back stack synchronously so that the
                    // removals below apply to the fragments that are actually present.
                    fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    //показываем главный фрагмент целиком - удаляем все лишние вкладки!!!
                    FragmentTransaction ft = fm.beginTransaction();
                    //удаляем все фрагменты из стека
                    if(!mFragmentStack.empty())
                        mFragmentStack.pop(); // пропускаем первый
                    while(!mFragmentStack.empty()) {
                        BaseFragment f;
                        // This check can never succeed inside the loop; f is always found by the
                        // popped tag.
                        if(mFragmentStack.isEmpty())
                            f = null;
                        else
                            f = (BaseFragment) fm.findFragmentByTag((String) mFragmentStack.pop());
                        if(f != null) {
                            // cleanUp runs before the remove is committed, so each fragment
                            // releases its own state while still attached.
                            f.cleanUp();
                            ft.remove(f);
                            Log.v("TEST", "REMOVE fragment:" + f + " by replace to:" + curFragment);
                        }
                    }

                    ft.commitAllowingStateLoss();
                    // Clears the tag stack even if a tag had no fragment in the manager, leaving
                    // only the new root to be pushed below.
                    mFragmentStack.clear();
                }

                Log.v("TEST", " tag:" + fragmentTagIn + ((curFragment != null) ? (" curFragment:" + curFragment) : "") + " UserHomeActivity.fragment:" + fragment + " fragment:" + fragmentIn + " addAsMain:" + reset);

                //для дочерних фрагментов сохраняем основной фрагмент
                if (!showDrawerIndicator && !reset) {
                    // Child fragments remember the previous fragment as parentFragment so they can
                    // return to it; on reset the parent link is left unchanged.
                    fragmentIn.parentFragment = fragment;
                }
                fragment = fragmentIn;
                fragmentTag = fragmentTagIn;
                // The static fragment and fragmentTag are switched before onInitEvent, so code run
                // from it already sees the new fragment as current.
                fragment.onInitEvent();

                FragmentTransaction ft;
                // The old fragment is hidden in its own committed transaction instead of being
                // removed, so it keeps its state and is visible again when the child is popped.
                if (!showDrawerIndicator && (curFragment != null)) {
                    ft = fm.beginTransaction();
                    // The four argument form also sets pop animations; older versions only have
                    // the two argument enter and exit form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
                    {
                        ft.setCustomAnimations(0, R.anim.fadein, 0, 0);
                    } else {
                        ft.setCustomAnimations(0, R.anim.fadein);
                    }
                    ft.hide(curFragment);//прячем текущий фрагмент
                    ft.commitAllowingStateLoss();
                }
                ft = fm.beginTransaction();
                //Используем другой "set анимаций":
                // для вновь заходиших фрагментов плавно проступает
                // для фрагментов более глубоких уровней - выкатывается справа
                if (!showDrawerIndicator && !reset) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
                    {
                        // When one tag is stacked, meaning a child is opened straight over a root,
                        // popping fades the root back in; from deeper levels the pop slides in
                        // from the right.
                        ft.setCustomAnimations(R.anim.slide_in_left, R.anim.fadein, R.anim.fadeout, (mFragmentStack.size() == 1) ? R.anim.fadein : R.anim.slide_in_right);
                    } else {
                        ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right);
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
                    {
                        ft.setCustomAnimations(R.anim.fadeout, R.anim.fadein, R.anim.fadeout, R.anim.fadein);
                    } else {
                        ft.setCustomAnimations(R.anim.fadeout, R.anim.fadein);
                    }
                }

                if (!showDrawerIndicator) {
                    Log.v("TEST", "about to add fragment " + fragmentTag);
                    ft.add(R.id.profile_root, fragment, fragmentTag);
                } else {
                    Log.v("TEST", "about to replace fragment " + fragmentTag);
                    // replace clears the container, and curFragment is also removed explicitly in
                    // case it was attached under a different container or tag.
                    ft.replace(R.id.profile_root, fragment, fragmentTag);
                    if (curFragment != null) {
                        ft.remove(curFragment);
                        Log.v("TEST", "REMOVE fragment in replace:" + curFragment);
                    }
                }

                // The tag is pushed even for root fragments, so after clearing, the stack holds
                // exactly the new root.
                mFragmentStack.add(fragmentTag);

                if (addToBackStack) {
                    ft.addToBackStack(null);
                }

                // commitAllowingStateLoss lets navigation proceed after onSaveInstanceState, at
                // the price that the change may be lost if the activity is recreated.
                ft.commitAllowingStateLoss();

                // The drawer highlights the entry matching the new tag; drawerAdapter must already
                // be set, or the exception is caught and logged after the transaction has been
                // committed.
                drawerAdapter.setItemCheckedByFragmentTag(fragmentTag);

                UserHomeActivity.processPageChangeEvent();
            }
            catch (Exception err) {
                Log.e(TAG, "", err);
            }
        }
    }

    /**
     * Sends unsent messages in the background, one at a time with a pause between requests.
     * sendType 0 sends chat and geo chat messages, 1 only chat, 2 only geo chat; 1 and 2 also
     * resend messages already marked as being sent. A call made while a run is in progress does
     * nothing.
     */
    public void sendPendingMessages(final int sendType)
    {
        // The flag is set only in onPreExecute, so two calls made before either task starts can
        // both get past this check; the database flags below still keep the same message from
        // being taken twice.
        if(sendPendingInProgress) return;
        //
        new LPAsyncTask<Void, Void, Void>(mContext)
        {
            @Override
            protected void onPreExecute() {
                showDialog = false;
                super.onPreExecute();
                sendPendingInProgress = true;
            }

            @Override
            protected Void doInBackground(Void... voids) {
                //ищем все не отправленные сообщения, помечаем их "в процессе отправки" и посылаем по очереди
                //
                List<ChatMessage> pendingMessages = new ArrayList<>();
                if(sendType == 0 || sendType == 1) { // 0 - get all pending messages/geoMessages
                    synchronized (sendMessageLock) {
                        // пропускаем сообщения с showRestrictions
                        List<ChatMessage> allMessages = new Select().from(ChatMessage.class).where("type = ? and sent = ? and otherUser != ? and showRestrictions = ?",
                        1, false, 0, false).orderBy("timestamp ASC").execute();

                        for(ChatMessage currentMessage: allMessages) {
                            Log.v("ActiveAndroid", "id:" + currentMessage.getId() + " muid:" + currentMessage.muid + " mid" + currentMessage.mid + " mess:" + currentMessage.message + " sendInProgress" + currentMessage.sendInProgress + " sent" + currentMessage.sent + " showRestrictions:" + currentMessage.showRestrictions);
                            // берем сообщение, если отправка принудительная, оно не в процессе отправки или прошлая попытка устарела
                            if((sendType == 1) || !currentMessage.sendInProgress || (currentMessage.sendInProgress && (System.currentTimeMillis() > currentMessage.lastSendingTryTime + 20*1000))) {
                                currentMessage.sendInProgress = true;
                                currentMessage.lastSendingTryTime = System.currentTimeMillis();
                                currentMessage.initORM();
                                // The flag is saved while sendMessageLock is held, so another run
                                // that scans under the same lock will see the message as taken.
                                currentMessage.save();//сразу же выставили флаг в базе - чтобы повторно при вызове этого же метода в другом потоке не посылать
                                // без транзакции
                                pendingMessages.add(currentMessage);
                            }
                        }
                    }
                }

                for(final ChatMessage currentMessage: pendingMessages)
                {
                    if (currentMessage.otherUser == null) {
                    } else {
                        OtherUser user = Model.load(OtherUser.class, currentMessage.otherUser.getId());
                        if (user == null) {
                        } else {
                            final LPResponse result= LPApplication.getInstance().getAccountService().sendMessage(user.login, currentMessage, "", "");

                            if (result.ok) {
                                long oldMUID = currentMessage.muid;
                                // Server values replace the local ones when present, otherwise the
                                // local values stay. The old muid is kept so the UI can swap the
                                // temporary item for the confirmed one.
                                currentMessage.timestamp = result.jsResponse.optLong("time", currentMessage.timestamp);
                                currentMessage.mid = result.jsResponse.optLong("mid", currentMessage.mid);
                                currentMessage.muid = result.jsResponse.optLong("muid", currentMessage.muid);
                                currentMessage.sent = true;
                                currentMessage.sendInProgress = false;
                                currentMessage.save();

                                runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // The chat list is updated only when the current
                                                // screen is a chat; otherwise the message exists
                                                // only in the database.
                                                if (fragment instanceof CurrentChatFragment) {
                                                    CurrentChatFragment currentChatFragment = (CurrentChatFragment) fragment;
                                                    if (currentChatFragment != null)
                                                    {
                                                        if(currentChatFragment.getCurrentChatAdapter() != null)
                                                        {
                                                            currentChatFragment.getCurrentChatAdapter().removeItem(oldMUID);
                                                            currentChatFragment.getCurrentChatAdapter().addMessage(currentMessage);
                                                            currentChatFragment.refresh();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                );
                            } else if(result.errno == 16) {
                                // попросили каптчу/капчу - снимаем флаг отправки со всех сообщений
                                for(ChatMessage chatMessage: pendingMessages) {
                                    chatMessage.sendInProgress = false;
                                    chatMessage.save();
                                }

                                //текущее сообщение оставляем помеченным как отправляемое
                                currentMessage.sendInProgress = true;
                                currentMessage.save();

                                runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                //мы получили ошибку - требуется ввод капчи/каптчи
                                                JSONObject detailOBJ = result.jsResponse.optJSONObject("detail");
                                                if (detailOBJ != null) {
                                                    String captchaURL = detailOBJ.optString("cappic");
                                                    String captchaTokenIn = detailOBJ.optString("capserv");

                                                    if (UserHomeActivity.getInstance() != null) {
                                                        UserHomeActivity.getInstance().showCaptchaPopup(null, captchaURL, captchaTokenIn, user.login, currentMessage, null);
                                                    }
                                                }
                                            }
                                        }
                                );
                                // если ошибка каптчи/капчи - выходим из цикла отсылки сообщений
                                return null;
                            } else {
                                // errno 2 deletes the message for good; any other error leaves it
                                // saved, still marked as being sent, so it is retried after the 20
                                // second timeout.
                                if(result.errno == 2) {// другой вариант ошибки - удаляем сообщение
                                    currentMessage.delete();
                                }
                                // This sendInProgress change is not saved, and the messages after
                                // this one in the run stay marked as being sent until their 20
                                // second timeout.
                                if (currentMessage.adSupported && adSupportedMessage != null) {
                                    currentMessage.sendInProgress = false;
                                    adSupportedMessage.showRestrictions = true;
                                    adSupportedMessage.save();
                                }
                                // при ошибке прекращаем отсылку сообщений
                                break;
                            }
                        }
                    }
                    try {
                        // The pause follows every message, including ones with no user to send to.
                        Thread.sleep(2000); /// для задержка между обменами с сервером
                    } catch (Exception e) {
                    }
                }

                // шлем geo сообщения
                List<GeoChatMessage> pendingGeoMessages = new ArrayList<>();
                if(sendType == 0 || sendType == 2) { // 0 - get all pending messages/geoMessages
                    synchronized (sendMessageLock) {
                        // Geo messages are not filtered by showRestrictions or recipient, only by
                        // type and the sent flag.
                        List<GeoChatMessage> allGeoMessages = new Select().from(GeoChatMessage.class).where("type = ? and sent = ?", 1, false).orderBy("timestamp ASC").execute();

                        for(GeoChatMessage currentGeoMessage: allGeoMessages) {
                            Log.v("ActiveAndroid", "GeoChat id:" + currentGeoMessage.getId() + " muid:" + currentGeoMessage.muid + " mess:" + currentGeoMessage.msg + " sendInProgress" + currentGeoMessage.sendInProgress + " sent" + currentGeoMessage.sent + " cts:" + System.currentTimeMillis() + " currentGeoMessage.lastSendingTryTime:" + currentGeoMessage.lastSendingTryTime);
                            if((sendType == 2) || !currentGeoMessage.sendInProgress || (currentGeoMessage.sendInProgress && (System.currentTimeMillis() > currentGeoMessage.lastSendingTryTime + 20*1000))) {
                                currentGeoMessage.sendInProgress = true;
                                currentGeoMessage.lastSendingTryTime = System.currentTimeMillis();
                                currentGeoMessage.initORM();
                                currentGeoMessage.save();//сразу же выставили флаг в базе - чтобы повторно при вызове этого же метода в другом потоке не посылать
                                // без транзакции
                                pendingGeoMessages.add(currentGeoMessage);
                            }
                        }
                    }
                }

                for(final GeoChatMessage currentGeoMessage: pendingGeoMessages) {
                    // A message whose geo chat no longer exists is left marked as being sent and
                    // will be picked up again after the timeout.
                    final GeoChat finalGeoChat = Model.load(GeoChat.class, currentGeoMessage.parentGeoChat.getId());
                    if(finalGeoChat != null) {
                        boolean needDeleteCurrentMessage = false;

                        final LPResponse result = LPApplication.getInstance().getAccountService().sendGeoChatMessage(finalGeoChat.chat_id, currentGeoMessage, 0);

                        // вариант 1: все ок, сохраняем сообщение и чат в БД
                        // вариант 2: ошибка сети - сообщение остается неотправленным
                        // вариант 3: ошибка - удаляем сообщение напрочь

                        long oldMUID = currentGeoMessage.muid;
                        boolean addMessage = true;
                        String strErr = null;
                        if (result.ok) { // вариант 1
                            // The message is accepted but the server reports that posting photos
                            // needs more karma; the threshold from the rulezconst dictionary
                            // overrides the default of 200.
                            if (result.jsResponse.optInt("needpay_karma", 0) == 1) {
                                int minKarmaLevel = 200;

                                if ((LPApplication.constantDictionary != null) && (LPApplication.constantDictionary.has("rulezconst"))) {
                                    JSONObject rulezconstJO = LPApplication.constantDictionary.optJSONObject("rulezconst");
                                    if (rulezconstJO != null) {
                                        minKarmaLevel = rulezconstJO.optInt("min_karma_pic_post", minKarmaLevel);
                                    }
                                }

                                // This is called from the background thread and through the static
                                // instance, which can be null.
                                UserHomeActivity.getInstance().showNeedMoreKarmaPopup(mContext.getString(R.string.str_neeed_more_karma_photo_title), minKarmaLevel);
                            }

                            JSONObject jsonObjectMess = result.jsResponse.optJSONObject("mess");
                            if (jsonObjectMess != null) {
                                // A returned "mess" object replaces the local text and drops the
                                // local attachments, so the server copy wins; without it the
                                // fields are read from the top level of the response.
                                currentGeoMessage.attachData = "";
                                currentGeoMessage.attachList.clear();
                                currentGeoMessage.msg = jsonObjectMess.optString("msg", currentGeoMessage.msg);
                            } else {
                                jsonObjectMess = result.jsResponse;
                            }

                            currentGeoMessage.timestamp = jsonObjectMess.optLong("time", currentGeoMessage.timestamp);
                            currentGeoMessage.muid = jsonObjectMess.optLong("muid", currentGeoMessage.muid);
                            currentGeoMessage.sent = true;
                            currentGeoMessage.sendInProgress = false;
                            currentGeoMessage.user_id = jsonObjectMess.optLong("user_id", -1);
                            currentGeoMessage.avaurl = result.jsResponse.optString("avaurl", finalGeoChat.avaurl);
                            currentGeoMessage.save();

                            // обновляем данные по чату
                            finalGeoChat.subscr = true;
                            finalGeoChat.user_id = currentGeoMessage.user_id;
                            finalGeoChat.avaurl = jsonObjectMess.optString("avaurl", finalGeoChat.avaurl);

                            finalGeoChat.save();

                            Log.v("TEST", "pending geo messages send DONE:" + currentGeoMessage.msg);
                        } else if (result.errno == -1) { // вариант 2
                            //если ошибка в сети, повторим потом
                            addMessage = false;
                        } else  { // вариант 3
                            // если ошибка - удаляем сообщение и показываем текст ошибки
                            strErr = result.strErr.toString();
                            needDeleteCurrentMessage = true;
                            addMessage = false;
                        }

                        if(needDeleteCurrentMessage) {
                            currentGeoMessage.delete();
                        }

                        if(needDeleteCurrentMessage || addMessage) {
                            final boolean addMessageF = addMessage;
                            final String strErrF = strErr;
                            runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (fragment instanceof CurrentGeoChatFragment) {
                                                CurrentGeoChatFragment currentGeoChatFragment = (CurrentGeoChatFragment) fragment;
                                                if (currentGeoChatFragment != null) {
                                                    if (currentGeoChatFragment.getGeoChatMessagesAdapter() != null) {
                                                        currentGeoChatFragment.getGeoChatMessagesAdapter().removeItem(oldMUID);
                                                        if(addMessageF) {
                                                            currentGeoChatFragment.getGeoChatMessagesAdapter().addMessage(currentGeoMessage);
                                                        }
                                                        currentGeoChatFragment.setGeoChat(finalGeoChat);
                                                        currentGeoChatFragment.refresh();

                                                        if(strErrF != null && !strErrF.isEmpty()) {
                                                            LPApplication.getInstance().showToast(strErrF, Toast.LENGTH_LONG);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                            );
                        }
                    }
                    try
                    {
                        Thread.sleep(1000); /// для задержка между обменами с сервером
                    }
                    catch(Exception e)
                    {
                    }
                }

                // Reached only when no captcha was requested; the geo loop never breaks on errors.
                sendPendingInProgress = false;
                return null;
            }
        }.executeInThreadPool();
    }

    /**
     * Saves the profile in the background once it has been changed and either 10 000 ms have
     * passed since the last change or now is true. executeSerial keeps saves from overlapping.
     */
    public void saveProfile(boolean now)
    {
        try {
            if (LPApplication.getInstance().isProfileChanged() && ((System.currentTimeMillis() > LPApplication.getInstance().profileLastChangedTimeStamp + 10 * 1000) || now))
            {
                new LPAsyncTask<Void, Void, Void>(mContext) {
                    @Override
                    protected void onPreExecute() {
                        showDialog = false;
                        super.onPreExecute();
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        saveProfileSync();
                        return null;
                    }
                }.executeSerial();
            }
        }
        catch(Exception err) {
            Log.e(TAG, "", err);
        }
    }

    /**
     * Sends the changed profile parts in a fixed order: the four named blocks, then main, then
     * settings, then status. The first failure stops the rest, and the profile stays marked as
     * changed so the next save sends everything still flagged. This blocks, so it must not run on
     * the UI thread.
     */
    public void saveProfileSync() {
        errorDuringProfileSaving = false;
        String[] profileBlocks = new String[]{"meet", "type", "me", "self"};
        User user = LPApplication.getInstance().getAccountService().getUser();
        try {
            // шлем помеченные блоки
            for (String blockName : profileBlocks) {
                // A block missing from the map throws here; the catch below only reports it to
                // Flurry and the profile stays marked as changed.
                UserBlock block = user.getBlocksMap().get(blockName);
                if(block.isChanged()) {
                    Log.v("TEST", "saving " + block + " block...");
                    LPResponse result = LPApplication.getInstance().getAccountService().editBlock(block);
                    if (result.ok) {
                        block.setChanged(false);
                        if ("self".equals(blockName)) {
                            LPApplication.sendFireBaseEvent("myprofile_form_change_about", null);
                        } else {
                            LPApplication.sendFireBaseEvent("myprofile_form_change", null);
                        }
                    } else {
                        errorDuringProfileSaving = true;
                        Log.v("TEST", "error during block saving...");
                        break;
                    }
                }
            }

            if(!errorDuringProfileSaving && user.mainBlockIsChanged) {
                // шлем MAIN блок
                Log.v("TEST", "saving MAIN block...");
                LPResponse result = LPApplication.getInstance().getAccountService().editMainBlock();
                if (result.ok) {
                    user.mainBlockIsChanged = false;
                } else {
                    errorDuringProfileSaving = true;
                }
            }

            if(!errorDuringProfileSaving && user.settingsBlockIsChanged) {
                // шлем SETTINGS блок
                Log.v("TEST", "saving SETTINGS block...");
                LPResponse result = LPApplication.getInstance().getAccountService().editSettingsBlock();
                if (result.ok) {
                    user.settingsBlockIsChanged = false;
                } else {
                    errorDuringProfileSaving = true;
                }
            }

            if(!errorDuringProfileSaving) {
                Log.v("TEST", "saving STATUS");
                // отсылаем статус, преобразованный в html
                LPResponse result = LPApplication.getInstance().getAccountService().updateStatus(TextUtils.htmlEncode(user.status));
                if (!result.ok) {
                    errorDuringProfileSaving = true;
                }
            }

            if(!errorDuringProfileSaving) {
                // The changed flag is cleared and the user stored locally only after every request
                // succeeded.
                LPApplication.getInstance().setProfileIsChanged(false);
                user.saveUser();
            }
        } catch(Exception err) {
            try {
                Map<String,String> params = new HashMap<String,String>();
                params.put("error", LPApplication.getStackTraceAsString(err));
                if(user != null) {
                    params.put("user", user.login);
                    params.put("user.mainBlockIsChanged", String.valueOf(user.mainBlockIsChanged));
                    params.put("user.settingsBlockIsChanged", String.valueOf(user.settingsBlockIsChanged));
                    if(user.getBlocksMap() != null) {
                        for (String blockName : profileBlocks) {
                            UserBlock block = user.getBlocksMap().get(blockName);
                            if(block != null) {
                                // Every block is logged under the same "block" key, so only the
                                // last of the four survives in the event.
                                params.put("block", block.name + " isChanged():" + block.isChanged());
                            } else {
                                params.put("block", blockName + " isNULL");
                            }
                        }
                    } else {
                        params.put("user.getBlocksMap()", "IS NULL");
                    }
                } else {
                    params.put("user", "IS NULL");
                }
                params.put("errorDuringProfileSaving", String.valueOf(errorDuringProfileSaving));
                FlurryAgent.logEvent("SAVE PROFILE", params);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Resets the static counters and root view, which would otherwise outlive this activity, and
     * stops the pending profile save timer.
     */
    public void cleanUp()
    {
        currentInflatedRoot = null;
        newmess = 0;
        newviews = 0;
        newsymp = 0;
        if(timerSaveProfile != null) {
            timerSaveProfile.cancel();
        }
        timerSaveProfile = null;
    }
}
