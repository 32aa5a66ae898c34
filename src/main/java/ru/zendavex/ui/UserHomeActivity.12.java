package ru.zendavex.ui;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import com.readystatesoftware.viewbadger.BadgeView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.adapter.DrawerLayoutAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Event;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPPopupWindow;

public class UserHomeActivity extends AppCompatActivity implements Observer {

    public static final String MESSAGES_TAG;
    public static final String GEO_CHAT_NEAR_TAG;
    public static final String MY_PROFILE_TAG;
    PopupWindow eventWindow;
    private static final String TAG;
    public ArrayList<OtherUser> galleryPeopleList = new ArrayList<>();

    private CountDownTimer loadGalleryTimer;
    private LPAsyncTask<Void, Void, Void> loadGalleryTask;
    // поля с кол-вом новышек
    public static int newmess;
    public static int newgeochatmess;
    public BadgeView msgBadge, msgMyGeoBadge, msgNearGeoBadge;
    private boolean captchaIsShowingNow = false;
    public FrameLayout loadingMask;

    public static BaseFragment fragment;

    // Обработка событий
    boolean eventInProgress = false;
    public BottomNavigationView bottomMenuView;
    BottomNavigationView.OnNavigationItemSelectedListener bottomMenuListener;
    private int lastSeletedItem = R.id.action_near_chats;

    /**
     * Определяет фиксированный размер плашки, который будет использоваться для рекламы, чтобы
     * полностью использовать пространство экрана.
     */
    private int[] detectBannerSize() {
        int screenWidth = LPApplication.displayMetrics.widthPixels;
        // Start index: phones begin at the second-to-last width in Event.BASE_BANNER_WIDTH_LIST,
        // tablets at the last. The loop walks down toward narrower widths; phones stop at index 0,
        // tablets at index 2.
        int bannerSizeIndexTmp = Event.BASE_BANNER_WIDTH_LIST.length - (LPApplication.isTablet ? 1 : 2);
        int currentBannerWidth = 0;
        int bannerSizeIndex = 0;
        int multiplicity = 1;

        for (int i = bannerSizeIndexTmp; i >= (LPApplication.isTablet ? 2 : 0); i--) {
            currentBannerWidth = Event.BASE_BANNER_WIDTH_LIST[i];
            // Widths wider than the screen are skipped, so the first width that fits is the one
            // kept. If none fits, the result stays {0, 1}.
            if (screenWidth < currentBannerWidth) {
                continue;
            } else {
                bannerSizeIndex = i;
                Log.v("TEST", "screenWidth currentBannerWidth * 100 /  LPApplication.displayMetrics.widthPixels:" + (currentBannerWidth * 1f / (screenWidth * 1f)));
                // A banner wider than half the screen is used at multiplicity 1. For example, a
                // width of 320 on a 480 px screen gives 0.67, so it is not scaled.
                if ((currentBannerWidth * 1f / (screenWidth * 1f)) > 0.5)
                    break;
                /**
                 * если текущий размер в Х раз меньше чем ширина экрана,
                 * то используем увеличенный баннер в Х раз
                 */
                multiplicity = 0;
                // Both bounds are strict, so a scaled banner that exactly equals the screen width
                // or height is not allowed. The height comes from BASE_BANNER_SIZE_LIST at the
                // same index.
                while (((currentBannerWidth * (multiplicity + 1)) < screenWidth)
                    // проверяем, чтобы не увеличелось высоткам больше чем высота экрана
                    && ((Event.BASE_BANNER_SIZE_LIST[bannerSizeIndex][1]*(multiplicity+1)) < LPApplication.displayMetrics.heightPixels)) {
                    multiplicity++;
                }

                break;
            }
        }

        Log.v("TEST", "screenWidth:" + screenWidth + " banner width:" + (Event.BASE_BANNER_WIDTH_LIST[bannerSizeIndex] * multiplicity) + " bannerSizeIndex:" + bannerSizeIndex + " multiplicity:" + multiplicity);


        // The returned array is {index into the banner lists, scale factor}. The factor is at
        // least 1 for any width narrower than twice the screen, and at least 1 whenever no width
        // fits.
        int[] retVal = {bannerSizeIndex, multiplicity};
        return retVal;
    }

    /**
     * Handles the user's answer to the top pending event. An "info" answer is removed locally
     * without a server call. Any other action is sent to the account service first, and the event
     * is removed once the reply arrives.
     */
    private void confirmEvent(final User user, final int type, final String action, JSONObject eventParams) {
        if ("info".equals(action)) {
            user.removeTopEvent();
            user.saveUser();
            // The popup state is cleared only when eventParams is present. With null params,
            // eventInProgress is not reset here before processEvents runs again.
            if (eventParams != null) {
                eventWindow = null;
                eventInProgress = false;
                LPApplication.popupWindowInProgress = false;
                LPApplication.currentPopupWindow = null;
            }
            // processEvents is posted rather than called directly, so the next event starts after
            // the current call stack unwinds, on the main thread.
            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    processEvents();
                }
            });
        } else {
            try {
                new LPAsyncTask<Object, Void, LPResponse>(null) {
                    @Override
                    protected LPResponse doInBackground(Object... params) {
                        LPResponse res = LPApplication.getInstance().getAccountService().onEventAction(action, type);
                        return res;
                    }

                    @Override
                    protected void onPostExecute(final LPResponse response) {
                        super.onPostExecute(response);
                        // The top event is removed and saved whatever the server replied. Only ok
                        // or errno 2 clears the popup state and moves on to the next event; other
                        // errors leave eventInProgress set.
                        user.removeTopEvent();
                        user.saveUser();
                        if (response.ok || response.errno == 2) {
                            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    eventWindow = null;
                                    eventInProgress = false;
                                    LPApplication.popupWindowInProgress = false;
                                    LPApplication.currentPopupWindow = null;
                                    processEvents();
                                }
                            });
                        }
                    }
                }.executeInThreadPool();
            } catch (Exception e) {

                // ошибка - отодвигаем процесс на полминуты
                new android.os.Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        eventWindow = null;
                        eventInProgress = false;
                        LPApplication.popupWindowInProgress = false;
                        LPApplication.currentPopupWindow = null;
                        processEvents();
                    }
                }, 30000);
            }
        }
    }

    /**
     * Builds a new one-shot task each call, because an AsyncTask can only be executed once. The
     * caller stores it in loadGalleryTask so only one runs at a time.
     */
    public LPAsyncTask<Void, Void, Void> getLoadGalleryTask() {
        return new LPAsyncTask<Void, Void, Void>(null){

            List<OtherUser> data;

            @Override
            protected Void doInBackground(Void... params) {
                // When the application is not resumed, galleryPeopleList is left unchanged and the
                // network call is skipped.
                if(LPApplication.getInstance().isResumed()) {
                    Log.e(TAG, "about to update gallery");
                    galleryPeopleList = loadGallery();
                }else{
                    Log.v("TEST", "getLoadGalleryTask skipped.");
                }

                return null;
            }

            protected void onPostExecute(Void aResult) {
                super.onPostExecute(aResult);
                if(LPApplication.getInstance().isResumed()) {
                    // TrendsFragment gets the list only when getApplicationStatus() is at least 2,
                    // the same threshold the timer uses for SearchFragment.
                    if (fragment != null && (fragment instanceof SearchFragment || (fragment instanceof TrendsFragment && LPApplication.getInstance().getApplicationStatus() >= 2))){
                        if(fragment instanceof SearchFragment)
                            ( (SearchFragment)fragment).updateGallery(galleryPeopleList);
                        else
                            ( (TrendsFragment)fragment).updateGallery(galleryPeopleList, false);
                    }
                }
                // Clearing the field here lets the next timer tick start a new load. Without it,
                // the gallery would never refresh again.
                loadGalleryTask = null;
                // Does nothing if the timer already exists; it only recreates the timer after
                // onCancelled has nulled it.
                startUpdateGalleryTimer();
                drawerAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onCancelled(Void result) {
                Log.e(TAG, "gallery updating cancelled...");
                // Cancellation also stops the timer, so no further loads happen until
                // startUpdateGalleryTimer is called again.
                loadGalleryTask = null;
                if (loadGalleryTimer != null) {
                    loadGalleryTimer.cancel();
                    loadGalleryTimer = null;
                }
            }
        };
    }


    /**
     * Idempotent: at most one timer exists at a time.
     */
    private void startUpdateGalleryTimer() {
        if (loadGalleryTimer != null) {
            return;
        }
        // A total just over one interval gives one onTick at start and one near 20 s before
        // onFinish. onFinish restarts the timer, so it repeats roughly every 20 s until cancelled.
        loadGalleryTimer = new CountDownTimer(20128, 20000) {

            public void onTick(long millisUntilFinished) {
                try {
                    if(LPApplication.getInstance().isResumed()) {
                        // показываем галерею только на поисковике
                        if (fragment != null && fragment instanceof SearchFragment && fragment.isVisible() &&
                                (LPApplication.getInstance().getApplicationStatus() >= 2)) {
                            // A tick is skipped while a previous load is still running.
                            if (loadGalleryTask == null) {
                                loadGalleryTask = getLoadGalleryTask();
                                loadGalleryTask.executeInThreadPool();
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Exceptions are only logged, so one failed tick does not stop the repeating
                    // timer.
                    Log.e(TAG, "", ex);
                }
            }

            public void onFinish() {
                loadGalleryTimer.start();
            }
        };
        loadGalleryTimer.start();
        Log.e(TAG, "countDownTimer started");
    }


    /**
     * Never returns null. On a server error, a parse error or an exception it returns whatever was
     * collected so far, possibly an empty list.
     */
    private ArrayList<OtherUser> loadGallery() {
        ArrayList<OtherUser> list = new ArrayList<>();

        try {
            LPResponse response = LPApplication.getInstance().getAccountService().loadGalleryNew();
            if (!response.ok) {
                Log.e(TAG, "loadGallery error: " + response.strErr);
                return list;
            }

            if (response.jsResponse.has("gallery")) {
                // The "gallery" key is checked on jsResponse, but the array is parsed again from
                // strServerResponse.
                JSONArray arr = new JSONObject(response.strServerResponse).getJSONArray("gallery");
                for (int indx = 0; indx < arr.length(); indx++) {
                    JSONObject profile = arr.getJSONObject(indx);

                    if (profile.optInt("deleted", 0) == 1)    // пропускаем анкеты удаленных юзеров
                        continue;

                    OtherUser user = new OtherUser();
                    // response is reused for the per-profile result. A profile that fails to parse
                    // is skipped and the rest are still loaded.
                    response = user.updateUserData(profile);
                    if (response.ok) {
                        list.add(user);
                    } else {
                        Log.e(TAG, "loadGallery parse user error: " + response.strErr);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "", ex);
        }
        Log.d(TAG, "loadGallery: " + list.size() + " persons");
        return list;
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The application-wide orientation and tablet flag are refreshed before the rest of this
        // method reads LPApplication.isTablet.
        LPApplication.getInstance().currentOrientation = newConfig.orientation;
        LPApplication.getInstance().currentConfig = newConfig;
        LPApplication.getInstance().detectTabletDevice();
        super.onConfigurationChanged(newConfig);

        Log.e("TEST", "---------conf changed, newConfig.screenLayout " + newConfig.screenLayout + " width:" + LPApplication.displayMetrics.widthPixels + " height:" + LPApplication.displayMetrics.heightPixels  + " LPApplication.currentPopupWindow:" + LPApplication.currentPopupWindow + " LPApplication.popupWindowInProgress:" + LPApplication.popupWindowInProgress);

        if (LPApplication.currentPopupWindow != null) {
            // The open popup is re-laid out for the new screen size.
            LPApplication.currentPopupWindow.reInit();
        }
        if (LPApplication.isTablet && drawerAdapter != null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) drawerAdapter.drawerList.getLayoutParams();
            // On tablets the drawer is full width in landscape and narrowed to the icon row width
            // in portrait.
            lp.width = getResources().getDimensionPixelSize(LPApplication.getInstance().currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? R.dimen.nav_drawer_width : R.dimen.nav_driver_icon_row_width);
            drawerAdapter.drawerList.setLayoutParams(lp);
        }
        // Pass any configuration change to the drawer toggles
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }

        LPPopupWindow pw = LPApplication.currentPopupWindow;

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!LPApplication.isTablet) {
                // Phones in landscape lock the drawer closed. Portrait unlocks it only while the
                // status bar is not hidden.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        } else {
            if (!LPApplication.isTablet && !LPApplication.isStatusBarInHiddenState) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
        if (!LPApplication.isTablet) {
            // The delay lets the layout settle after rotation before the phone drawer is closed.
            drawerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawerAdapter.closeDrawer();
                }
            }, 100);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // 82 - key menu
        if (keyCode == 82) {
            drawerAdapter.toggleDrawer();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    public boolean isDrawerIsOpened() {
        return drawerIsOpened;
    }

    private boolean drawerIsOpened = false;

    public static volatile DrawerLayoutAdapter drawerAdapter;
    private ActionBarDrawerToggle drawerToggle;

    public LPDrawer drawerLayout;


    /**
     * Only orientation requests from the button are stored as the user's choice in
     * currentRequestedOrientation.
     */
    public void setRequestedOrientation(int requestedOrientation, boolean fromButton) {
        Log.v("TEST", "requestedOrientation:" + requestedOrientation + " updateCurrent:" + fromButton);
        setRequestedOrientation(requestedOrientation);

        if (fromButton)
            LPApplication.getInstance().currentRequestedOrientation = requestedOrientation;
    }

    private boolean fragmentIsLoading;

    public void setFragmentIsLoading(final boolean state){
        fragmentIsLoading = state;
        // Posted to the UI thread so this can be called from background threads. The flag itself
        // is set immediately on the caller's thread.
        runOnUiThread(new Runnable() {
            public void run() {
                if(state){
                    loadingMask.setVisibility(View.VISIBLE);
                    // While the mask is visible it consumes all touches, blocking the screen
                    // underneath.
                    loadingMask.setOnTouchListener( new View.OnTouchListener(){

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                }else{
                    loadingMask.setVisibility(View.GONE);
                    loadingMask.setOnTouchListener( null);
                }
            }
        });
    }

    public  void setCaptchaIsShowingNow(boolean  showingNow){
        captchaIsShowingNow = showingNow;
    }
    public  boolean  isCaptchaIsShowingNow(){
        return  captchaIsShowingNow;
    }


    @SuppressLint("RestrictedApi")
    private void setupBottomMenu(){
        final BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottomMenuView.getChildAt(0);

        try {
            // Reflection on the support library's private mShiftingMode field turns off shifting
            // mode for the whole menu. If the field is renamed, the exception skips all badge
            // setup, and the badge fields stay null.
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                final BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                item.setShiftingMode(false);
                // set once again checked value, so view will be updated
                item.setChecked(item.getItemData().isChecked());

                // Only the first three items get badges. Their order must match the switch below:
                // near chats, messages, my chats.
                if(i <= 2) {
                    // add badge
                    BadgeView badge = new BadgeView(this);
                    badge.setTextColor(0xFFFFFFFF);
                    badge.setTag("indicator");
                    badge.setTextSize(11);
                    badge.setLines(1);
                    badge.setEllipsize(TextUtils.TruncateAt.END);
                    badge.setMaxWidth(LPApplication.getInstance().convertDPtoPX(40));
                    badge.updateBackGroundColor();
                    badge.setCustomBackground(LPApplication.getInstance().getResources().getDrawable(R.drawable.badge_stroked_background));
                    badge.setVisibility(View.INVISIBLE);
                    item.addView(badge);

                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) badge.getLayoutParams();
                    lp.gravity = Gravity.CENTER_HORIZONTAL;
                    lp.topMargin = LPApplication.getInstance().convertDPtoPX(5);
                    lp.leftMargin = LPApplication.getInstance().convertDPtoPX(20);
                    badge.setLayoutParams(lp);

                    // запоминаем имеющиеся badge для изменения при обновлении счетчиков
                    switch (i) {
                        case 0:
                            msgNearGeoBadge = badge;
                            break;
                        case 1:
                            msgBadge = badge;
                            break;
                        case 2:
                            msgMyGeoBadge = badge;
                            break;

                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        bottomMenuListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem newItem) {
                // Reselecting the current item returns false and does not recreate its fragment.
                if (newItem.getItemId() == lastSeletedItem) {
                    return false;
                }
                bottomMenuView.getMenu().findItem(lastSeletedItem).setChecked(false);
                lastSeletedItem = newItem.getItemId();
                bottomMenuView.getMenu().findItem(lastSeletedItem).setChecked(true);
                switch (lastSeletedItem) {
                    case R.id.action_near_chats:
                        GeoChatFragment geoChat = new GeoChatFragment();
                        LPApplication.getInstance().getUserHomeActivity().drawerAdapter.switchToFragment(geoChat, GEO_CHAT_NEAR_TAG, false);
                        break;
                    case R.id.action_messages:
                        MessagesFragment messages = new MessagesFragment();
                        LPApplication.getInstance().getUserHomeActivity().drawerAdapter.switchToFragment(messages, MESSAGES_TAG, false);
                        break;
                    case R.id.action_my_chats:
                        GeoChatFragment myChats = new GeoChatFragment();
                        myChats.setMode(1);
                        LPApplication.getInstance().getUserHomeActivity().drawerAdapter.switchToFragment(myChats, "ru.zendavex.ui.GeoChatFragment.my", false);
                        break;

                    case R.id.action_my_profile:
                        MyProfileFragment profile = new MyProfileFragment();
                        LPApplication.getInstance().getUserHomeActivity().drawerAdapter.switchToFragment(profile, MY_PROFILE_TAG, false);
                        break;

                }
                return true;
            }
        };

        bottomMenuView.setOnNavigationItemSelectedListener(bottomMenuListener);
    }


    public void updateBottomMenuEventsIndicators(){
        // This returns early until setupBottomMenu has created all three badges. msgNearGeoBadge
        // is required here but never updated below.
        if(msgBadge == null || msgMyGeoBadge == null || msgNearGeoBadge == null)
            return;

        // A counter of zero or less hides the badge and clears its text.
        if(newmess > 0){
            msgBadge.setText(String.valueOf(newmess));
            msgBadge.setVisibility(View.VISIBLE);
        }else{
            msgBadge.setText("");
            msgBadge.setVisibility(View.INVISIBLE);
        }
        if(newgeochatmess > 0){
            msgMyGeoBadge.setText(String.valueOf(newgeochatmess));
            msgMyGeoBadge.setVisibility(View.VISIBLE);
        }else{
            msgMyGeoBadge.setText("");
            msgMyGeoBadge.setVisibility(View.INVISIBLE);
        }
   }

   public void setCheckedButtomMenuItem(int menuId){
       if(bottomMenuView != null) {
           Menu menu = bottomMenuView.getMenu();

           if (menu != null) {

               // The old item is unchecked and lastSeletedItem is updated only when menuId exists
               // in the menu. An unknown id leaves the previous selection recorded.
               MenuItem old = menu.findItem(lastSeletedItem);
               if(old != null)
                   old.setChecked(false);

               MenuItem current = menu.findItem(menuId);

               if(current != null) {
                   current.setChecked(true);;

                   lastSeletedItem = menuId;
               }

               Log.v("TEST", "menu.findItem(menuId)" + menu.findItem(menuId) + " menuId:" + menuId);
           }
       }
   }

}
