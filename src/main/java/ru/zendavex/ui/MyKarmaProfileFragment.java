/*
 * Shows and edits the signed-in user's profile: nickname, gender, birthday, a karma ring and a
 * chat avatar. Edits are written straight into the shared User object, and the profile is flagged
 * as changed. onCreateView wires each widget to a listener that changes that User. onResume, back
 * navigation and finished uploads call refreshAndUpdateUi, which saves pending edits or reloads
 * the user on a background task and then repaints through setUserInfo. A new avatar goes through
 * the inherited upload flow, and then updateChatAvatar asks the server to apply it; if the server
 * asks for karma, the photo is parked until setPendingAvatar retries it.
 */
package ru.zendavex.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.Album;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.DateParser;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.view.KarmaRoundView;

public class MyKarmaProfileFragment extends BaseUploadPhotoFragment {

    /**
     * Caps for the karma ring: positive karma is measured against 15000 and negative against 1000,
     * so the ring fills much faster on the negative side.
     */
    public static final float MAX_POSITIVE_KARMA = 15000;
    public static final float MAX_NEGATIVE_KARMA = 1000;
    private ImageView topBack;
    private ImageView leftBack;
    private ImageView rightBack;
    private KarmaRoundView karmometr;
    private ImageView userAvatar;
    private RadioGroup genderRadioGroup;
    private TextView karmaValue;
    private EditText userName;
    private String baseNickName;
    private String baseNickNameHint;
    private User user;
    private int mYear;
    private int mMonth;
    private int mDay;
    private DatePicker datepicker;
    private TextView birthDayValue;
    private Button goToChatsButton;
    private View uploadButton;
    private View uploadButtonArea;
    private boolean avatarInUpdatingState = false;
    /**
     * The photo waiting for a retry after the server asked for karma; an empty URL together with
     * id -1 means nothing is pending, which setPendingAvatar checks.
     */
    private String pendingAvaURL = "";
    private int pendingAvaPhotoId = -1;
    private SwitchCompat notifyToggle;
    /**
     * Read in onCreateView, so setMode has to be called before the view is created to take effect.
     */
    private int mode = VIEW_MODE_MY_PROFILE;
    public static final int VIEW_MODE_MY_PROFILE = 0;
    public static final int VIEW_MODE_SETUP_MASTER = 1;
    /**
     * Hidden developer menu: more than this many quick touches opens it, and a touch-free gap of
     * devMenuResetTimeOut milliseconds resets the count.
     */
    private int devMenuLaunchCountTreshold = 10;
    private int devMenuLaunchCount = 0;
    private int devMenuResetTimeOut = 1000;
    private long devMenuLastClickTime = 0;
    /**
     * Fallback karma cost for setting an avatar; onCreateView overrides it from the "pen_ava_set"
     * constant, and updateChatAvatar uses it when the server omits "karmacost".
     */
    private int minKarmaToUploadAva = 20;
    public static final int MENU_ID_USER_PROFILE_HEADER = 1;
    private WeakReference<Fragment> currentFragment = new WeakReference<Fragment>(this);
    /**
     * Read from application resources when the field is initialised, so it does not depend on the
     * fragment being attached.
     */
    private int avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.my_profile_avatar_size);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LPApplication.sendGoogleAnalyticsScreenView(mode == VIEW_MODE_SETUP_MASTER ? "My_profile" : "My_profile_first_launch");
        // The fragment's own layout becomes root; the view built by super.onCreateView is not
        // returned.
        root = inflater.inflate(R.layout.fragment_my_karma_profile, null);
        if (LPApplication.constantDictionary != null) {
            if (LPApplication.constantDictionary.has("rulezconst")) {
                JSONObject jo = LPApplication.constantDictionary.optJSONObject("rulezconst");
                if (jo != null) {
                    // optInt keeps the current value when the key is missing or not numeric, and
                    // Math.abs turns a negative configured value into a positive cost, e.g. -25
                    // becomes 25.
                    minKarmaToUploadAva = Math.abs(jo.optInt("pen_ava_set", minKarmaToUploadAva));
                }
            }
        }
        context = getActivity();
        UserHomeActivity.currentInflatedRoot = root;
        UserHomeActivity.getInstance().recreateMenuIndicator();
        // The shared account user; the listeners below write edits into this object directly, so
        // other holders see them before any save.
        user = LPApplication.getInstance().getAccountService().getUser();
        karmaValue = (TextView) root.findViewById(R.id.carma_value);
        topBack = (ImageView) root.findViewById(R.id.top_background);
        leftBack = (ImageView) root.findViewById(R.id.left_background);
        rightBack = (ImageView) root.findViewById(R.id.right_background);
        karmometr = (KarmaRoundView) root.findViewById(R.id.karmometr);
        karmometr.setBackColor(getResources().getColor(R.color.karma_ring_base_color));
        karmometr.setStartAngle(-270);
        karmometr.setOffsetAngle(30);
        karmometr.setRowWidth(3);

        uploadButton = root.findViewById(R.id.upload_button);
        uploadButtonArea = root.findViewById(R.id.profile_header_photo);
        uploadButtonArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // While an album is set for upload, a tap does not open the menu; it cancels the
                // upload if the task allows it and does nothing otherwise.
                if (albumToUpload != null) {
                    if (currentUploadingTask != null && currentUploadingTask.isCancelable()){
                        // Posted to a handler so the cancellation and UI reset run after the click
                        // has returned.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                currentUploadingTask.lpCancel();
                                albumToUpload = null;
                                setAllowItemClick(false);
                                LPApplication.getInstance().showToast(R.string.err_photo_canceled, Toast.LENGTH_LONG);
                                uploadButton.setAlpha(0.5f);
                                root.findViewById(R.id.photo_loader_progress).setVisibility(View.GONE);
                                // Restores the moderation badge from the user flag, since
                                // onPhotoUploadStarted hid it.
                                root.findViewById(R.id.avatar_on_moderation).setVisibility(user.avaOnModeration ? View.VISIBLE : View.GONE);
                            }
                        });

                    }
                    return;
                }
                // shows the drop down dialog
                PopupMenu menu = new PopupMenu(context, view);
                menu.getMenuInflater().inflate(R.menu.add_photo_popup_menu, menu.getMenu());
                // The remove item is added in code with order 2, after the inflated camera and
                // gallery items.
                menu.getMenu().add(Menu.NONE, R.id.geo_chat_remove_avatar, 2, R.string.str_geo_chat_remove_avatar);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // sets the album for your photo
                        preSelectedAlbumToUpload = user.mainAlbum;
                        switch (item.getItemId()) {
                            case R.id.take_camera_shot:
                                preSelectedAlbumToUpload = new Album(true, 6);
                                openCamera();
                                break;
                            case R.id.select_from_gallery:
                                preSelectedAlbumToUpload = new Album(true, 6);
                                openGallery();
                                break;
                            case R.id.geo_chat_remove_avatar:
                                // Removal sends photo id 0 with an empty URL; on success
                                // geoChatAvatarURL becomes empty, so setUserInfo shows the upload
                                // button again.
                                updateChatAvatar("", 0);
                                break;
                        }
                        return true;
                    }
                });
                menu.show();
            }
        });
        userAvatar = (ImageView) root.findViewById(R.id.user_avatar);
        genderRadioGroup = (RadioGroup) root.findViewById(R.id.radiogrp_gender);
        genderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                View checkedRadioButton = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                // sexId comes from the button's position: the first child gives 1 and the second
                // gives 2. setUserInfo maps 1 to male and anything else to female. This also fires
                // when setUserInfo checks a button in code and the selection changes.
                int checkedIndex = radioGroup.indexOfChild(checkedRadioButton) + 1;
                String strId = String.valueOf(checkedIndex);
                int id = Integer.parseInt(strId);
                user.sexId = id;
                LPApplication.getInstance().setProfileIsChanged(true);
                user.mainBlockIsChanged = true;
            }
        });
        userName = (EditText) root.findViewById(R.id.profile_header_name);
        // Copy of the nickname at view creation, used to restore the nick when the field is
        // cleared.
        baseNickName = new String(user.nick);
        baseNickNameHint = getString(R.string.str_my_profile_enter_name_hint);
        userName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newNickName = s.toString();
                // Only text that differs from the stored nick marks a change, so setUserInfo
                // writing the same nick back leaves the flags alone.
                if (!user.nick.equals(newNickName)) {
                    user.mainBlockIsChanged = true;
                    user.nick = s.toString();
                    LPApplication.getInstance().setProfileIsChanged(true);
                    userName.setHint(baseNickNameHint);
                }

                // Clearing the field reverts the nick to baseNickName, clears both the user and
                // application-wide change flags, and shows the old nick as the hint.
                if (newNickName.isEmpty()) {
                    user.mainBlockIsChanged = false;
                    user.nick = baseNickName;
                    LPApplication.getInstance().setProfileIsChanged(false);
                    userName.setHint(baseNickName);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        View profile_contaner = root.findViewById(R.id.profile_contaner);
        profile_contaner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userName.clearFocus();
                v.requestFocus();
            }
        });
        Date date = DateParser.stringToDate(user.birth, DateParser.SDF_BIRTHDAY);
        if (date != null) {
            // Date.getYear counts from 1900 and getMonth is zero-based, so mYear holds the full
            // year and mMonth runs 1 to 12, e.g. month index 2 becomes mMonth 3.
            mYear = date.getYear() + 1900;
            mMonth = date.getMonth() + 1;
            mDay = date.getDate();
        } else {
            // With no parsable birthday, the default is today minus 18 years, the latest date the
            // picker listener accepts.
            Calendar today = Calendar.getInstance();
            mYear = today.get(Calendar.YEAR) - 18;
            mMonth = today.get(Calendar.MONTH) + 1;
            mDay = today.get(Calendar.DAY_OF_MONTH);
        }

        // expand/collapse listener
        final ImageView arrow = (ImageView) root.findViewById(R.id.arrow);
        root.findViewById(R.id.date_picker_header_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow's tag holds the state; any tag other than "collapsed", including none,
                // counts as expanded, so that click collapses.
                if ("collapsed".equals(arrow.getTag())) {
                    // expand
                    datepicker.setVisibility(View.VISIBLE);
                    arrow.setTag("expanded");
                    arrow.setRotation(180);
                } else {
                    datepicker.setVisibility(View.GONE);
                    arrow.setTag("collapsed");
                    arrow.setRotation(0);

                }
            }


        });

        // Assigned before the header row can be clicked, so the expand listener above finds it
        // set.
        datepicker = (DatePicker) root.findViewById(R.id.date_picker);
        setDatePickerTextColor(datepicker, Color.BLACK);
        birthDayValue = (TextView) root.findViewById(R.id.birthday_value);

        // init takes a zero-based month, hence mMonth - 1; changes are only written to the user
        // after the checks below.
        datepicker.init(mYear, mMonth - 1, mDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                // Ignores callbacks that report the date already stored.
                if ((mYear != year)
                        || (mMonth != (monthOfYear + 1)) || (mDay != dayOfMonth)) {
                    Calendar today = Calendar.getInstance();
                    today.add(Calendar.YEAR, -18);
                    long timeInMillis = new GregorianCalendar(year, monthOfYear, dayOfMonth, 0, 0).getTimeInMillis();

                    // Dates later than 18 years before now are not stored; the picker still shows
                    // them, but the user fields and label keep the last accepted date.
                    if (timeInMillis <= today.getTimeInMillis()) {
                        mYear = year;
                        mMonth = monthOfYear + 1;
                        mDay = dayOfMonth;
                        // Stored as day.month.year without zero padding, e.g. day 7 and month 3
                        // give "7.3." followed by the year.
                        user.birth = mDay + "." + mMonth + "." + mYear;
                        LPApplication.getInstance().setProfileIsChanged(true);
                        user.mainBlockIsChanged = true;

                        GregorianCalendar g = new GregorianCalendar(mYear, mMonth - 1, mDay, 0, 0);
                        Calendar age = Calendar.getInstance();
                        // The millisecond gap between now and the birth date is read as a time
                        // after 1970, so its year minus 1970 gives completed years; e.g. a birth
                        // about 20.5 years ago lands in 1990 and yields 20.
                        age.setTimeInMillis(age.getTimeInMillis() - g.getTimeInMillis());
                        int ageYears = age.get(Calendar.YEAR) - 1970;
                        user.age = ageYears;

                        // The label is updated 500 ms later, and only if the date is still the
                        // same, so fast spinning through several dates shows only the final one.
                        datepicker.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if ((year == mYear) && (monthOfYear + 1 == mMonth)
                                        && (dayOfMonth == mDay)) {
                                    birthDayValue.setText(mDay + "." + mMonth + "." + mYear);
                                    birthDayValue.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 500);
                    }
                }
            }
        });

        datepicker.setCalendarViewShown(false);

        datepicker.setSpinnersShown(true);

        goToChatsButton = (Button) root.findViewById(R.id.go_to_chat_button);
        goToChatsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the bottom menu again, which setup mode hides below.
                if (UserHomeActivity.getInstance().bottomMenuView != null) {
                    UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.VISIBLE);
                }
                // A pending geo-chat invite is shown instead of switching to the nearby-chat
                // screen.
                if (UserHomeActivity.getInstance().inviteGeochat != null) {
                    UserHomeActivity.getInstance().showYouInvitedToGeoChatPopup(UserHomeActivity.getInstance().inviteGeochat);
                } else {
                    LPApplication.getInstance().getUserHomeActivity();
                    UserHomeActivity.drawerAdapter.switchToFragment(new GeoChatFragment(), UserHomeActivity.GEO_CHAT_NEAR_TAG, true);
                }
            }
        });

        // Setup mode hides the karma text and description and offers the button into chats
        // instead.
        if (mode == VIEW_MODE_SETUP_MASTER) {
            root.findViewById(R.id.carma_descr).setVisibility(View.GONE);
            karmaValue.setVisibility(View.GONE);
            goToChatsButton.setVisibility(View.VISIBLE);
            if (UserHomeActivity.getInstance().bottomMenuView != null) {
                UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
            }
        }

        root.findViewById(R.id.dm).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (devMenuLastClickTime < System.currentTimeMillis() + devMenuResetTimeOut) {
                        // Each touch-down raises the counter; the delayed runnable posted below
                        // resets it when no new touch arrives within the timeout.
                        devMenuLaunchCount++;
                        // The eleventh quick touch opens the developer menu and restarts the
                        // count.
                        if (devMenuLaunchCount > devMenuLaunchCountTreshold) {
                            DevMenuFragment fragment = new DevMenuFragment();
                            fragment.setAllowItemClick(false);
                            UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.DevMenuFragment", false);
                            devMenuLaunchCount = 0;
                        }
                        Log.v("TEST", "karmaValue.getTextSize():" + karmaValue.getTextSize() + " devMenuLaunchCount:" + devMenuLaunchCount + " (devMenuLaunchCountTreshold / 2):" + devMenuLaunchCountTreshold / 2);
                        // With a threshold of 10, 10 / 3 is 3, so from the fourth touch the karma
                        // text grows: 4 touches give 26 sp, 10 give 32 sp.
                        if (devMenuLaunchCount > (devMenuLaunchCountTreshold / 3)) {
                            karmaValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22 + devMenuLaunchCount);
                        }
                    } else {
                        devMenuLaunchCount = 0;
                        // The one-argument setTextSize uses sp, so this matches the 30 sp restored
                        // by the runnable below.
                        karmaValue.setTextSize(30);
                    }
                }
                devMenuLastClickTime = System.currentTimeMillis();
                new Handler().postDelayed(new Runnable() {
                    // Snapshot of the count at this event; if nothing has raised the count when
                    // the runnable runs, the count and the text size are reset.
                    final int devMenuLaunchCountSave = devMenuLaunchCount;

                    @Override
                    public void run() {
                        if (devMenuLaunchCountSave >= devMenuLaunchCount) {
                            devMenuLaunchCount = 0;
                            karmaValue.setTextSize(30);
                        }
                    }
                }, devMenuResetTimeOut);
                Log.v("TEST", "hiddenMenuLaunchCount:" + devMenuLaunchCount);
                // Returning false leaves the event unconsumed.
                return false;
            }
        });

        root.findViewById(R.id.btn_show_karma_laws).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while item clicks are disallowed; opening the rules clears the
                // flag, so a second tap does nothing until it is allowed again.
                if (isAllowItemClick()) {
                    UserHomeActivity.addFragment(new KarmaRulezFragment(), "ru.zendavex.ui.KarmaRulezFragment", false);
                    setAllowItemClick(false);
                }
            }
        });

        root.findViewById(R.id.btn_buy_karma).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAllowItemClick()) {
                    // When billing is not ready, setup is started and the tap ends here; the user
                    // has to tap again once it is ready.
                    if (!LPApplication.isGoogleVendingReady || LPApplication.mHelper == null || !LPApplication.isSKUDetailsReady) {
                        LPApplication.getInstance().setupGoogleVending();
                        return;
                    }
                    LPApplication.getInstance().getAccountService().sendServerNotify("paysource", "23");
                    // Star users get the buy-karma popup and all others the angel guardian popup.
                    if (user.isStar) {
                        UserHomeActivity.getInstance().showBuyKarmaPopup();
                    } else {
                        UserHomeActivity.getInstance().showBuyAngelGuardianPopup();
                    }
                    setAllowItemClick(false);
                }
            }
        });

        return root;
    }

    @Override
    public void cleanUp() {
    }


    /**
     * updateUserData runs in the background, and setUserInfo first paints the local data; the
     * task's onPostExecute paints again after the save or reload.
     */
    public void refreshAndUpdateUi() {
        updateUserData();
        setUserInfo();
    }

    private void setUserInfo() {
        // Guards against a missing account user; every view update below relies on it.
        if (user == null) {
            return;
        }
        // An empty nick leaves the field untouched, so the hint stays visible.
        if (!user.nick.isEmpty()) {
            userName.setText(user.nick);
            userName.setSelection(userName.getText().length());
        }
        // set gender
        genderRadioGroup.check((user.sexId == 1) ? R.id.radio_sex_male
                : R.id.radio_sex_female);

        // set karma
        karmaValue.setText(String.valueOf(user.karma));
        karmaValue.setTextColor(LPApplication.getInstance().getResources()
                .getColor(
                        (user.karma >= 0) ? R.color.karma_ring_heaven_color
                                : R.color.karma_ring_hell_color));
        // set data
        if (user.birth != null && (!user.birth.isEmpty())) {
            // The label is built from mDay, mMonth and mYear, not from the birth string, so it
            // shows the last accepted picker date.
            birthDayValue.setText(mDay + "." + mMonth + "." + mYear);
            birthDayValue.setVisibility(View.VISIBLE);
        } else {
            birthDayValue.setVisibility(View.INVISIBLE);
        }


        // Set image
        topBack.setImageResource((user.karma >= 0) ? R.drawable.my_profile_nimbus:R.drawable.my_profile_horns);
        leftBack.setImageResource((user.karma>= 0) ? R.drawable.my_profile_cloud:R.drawable.my_profile_flame);
        rightBack.setImageResource((user.karma>= 0) ? R.drawable.my_profile_cloud:R.drawable.my_profile_flame);

        // Set angle and colour
        karmometr = (KarmaRoundView) root.findViewById(R.id.karmometr);

        karmometr.setDirection((user.karma>= 0) ? 1 : -1);
        if (user.karma>=0){
            karmometr.setMainColor(LPApplication.getInstance().getResources().getColor(R.color.karma_ring_heaven_color));
        } else {
            karmometr.setMainColor(LPApplication.getInstance().getResources().getColor(R.color.karma_ring_hell_color));
        }

        // Clamps the magnitude: karma above 15000 becomes 15000, and karma below -1000 becomes
        // 1000.
        float k;
        if (user.karma > MAX_POSITIVE_KARMA) {
            k = MAX_POSITIVE_KARMA;
        } else {
            if (user.karma < -MAX_NEGATIVE_KARMA) {
                k = MAX_NEGATIVE_KARMA;
            } else {
                k = Math.abs(user.karma);
            }
        }
        // Scales by the cap for the sign: karma 3000 gives 3000*100/15000 = 20 and then 0.2; karma
        // -2500 is clamped to 1000 and gives 1.0; karma 0 gives 0.
        k=k*100 / ((user.karma>0) ? MAX_POSITIVE_KARMA : MAX_NEGATIVE_KARMA);
        k= k/100;

        karmometr.setProgress(k);

        karmometr.invalidate();

        // With a chat avatar URL, the circular avatar is loaded and the upload button is hidden;
        // without one, the upload button is shown instead.
        if (user.geoChatAvatarURL != null && (!user.geoChatAvatarURL.isEmpty())) {
            ImageLoaderHelper.getInstance().setCircleAvatar(user, userAvatar, true, avatarSize, avatarSize, null, false, 300, user.geoChatAvatarURL, null);
            userAvatar.setVisibility(View.VISIBLE);
            uploadButton.setVisibility(View.INVISIBLE);
        } else {
            userAvatar.setVisibility(View.INVISIBLE);
            uploadButton.setVisibility(View.VISIBLE);
        }


        topBack = (ImageView) root.findViewById(R.id.top_background);
        leftBack = (ImageView) root.findViewById(R.id.left_background);
        rightBack = (ImageView) root.findViewById(R.id.right_background);
        karmometr = (KarmaRoundView) root.findViewById(R.id.karmometr);
        // The moderation badge follows the user flag set when a new avatar is accepted.
        root.findViewById(R.id.avatar_on_moderation).setVisibility(user.avaOnModeration ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (getActivity() == null) {
            return;
        }

        if (newConfig == null) {
            return;
        }
    }


    @Override
    public String getActionBarTitle() {
        // getString needs an attached activity, so a detached fragment reports no title.
        if (getActivity() != null) {
            return getString(R.string.str_user_profile);
        }
        return null;
    }

    public View getRoot() {
        return root;
    }

    @Override
    public void onBackEvent() {
        refreshAndUpdateUi();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAndUpdateUi();
    }


    @Override
    public void onPhotoUploadFinished(Photo photo) {
        // Repaints first, then asks the server to apply the uploaded photo as chat avatar, and
        // saves the account user locally.
        refreshAndUpdateUi();
        updateChatAvatar(photo.mUrl, photo.id);
        LPApplication.getInstance().getAccountService().getUser().saveUser();

    }

    private void updateChatAvatar(final String avaURL, final int photoId) {
        new LPAsyncTask<Void, Void, LPResponse>(null) {
            @Override
            protected LPResponse doInBackground(Void... params) {
                // Only the photo id goes to the server; the URL is kept for the local user once
                // the server accepts.
                LPResponse response = LPApplication.getInstance().getAccountService().geoChatSetAvatar(0L, photoId);
                return response;
            }

            @Override
            protected void onPostExecute(LPResponse lpResponse) {
                super.onPostExecute(lpResponse);
                if (lpResponse.ok) {
                    // The server can accept the request but ask for karma; the photo is then
                    // parked for setPendingAvatar and the popup shows the cost, or
                    // minKarmaToUploadAva when "karmacost" is absent.
                    if (lpResponse.jsResponse.optInt("needpay_karma", 0) == 1) {
                        pendingAvaPhotoId = photoId;
                        pendingAvaURL = avaURL;
                        int minKamaToPost = lpResponse.jsResponse.optInt("karmacost", minKarmaToUploadAva);
                        UserHomeActivity.getInstance().showNeedMoreKarmaPopup(getString(R.string.str_neeed_more_karma_set_avatar_title), minKamaToPost);
                    } else {
                        // On acceptance the karma is taken from the response when present, and the
                        // avatar is recorded as on moderation before the user is saved.
                        user.karma = lpResponse.jsResponse.optInt("karma", user.karma);
                        user.geoChatAvatarURL = avaURL;
                        user.avaOnModeration = true;
                        user.save();
                    }
                } else {
                    // A failed request drops any parked photo and shows the server's error text.
                    pendingAvaURL = "";
                    pendingAvaPhotoId = -1;
                    LPApplication.getInstance().showToast(lpResponse.strErr.toString(), Toast.LENGTH_LONG);
                }

                // View updates run only while the fragment is attached.
                if (getActivity() != null) {
                    root.findViewById(R.id.photo_loader_progress).setVisibility(View.GONE);
                    uploadButton.setAlpha(0.5f);
                    avatarInUpdatingState = false;
                    refreshAndUpdateUi();
                }
            }
        }.executeInThreadPool();
    }

    public void setPendingAvatar() {
        Log.v("TEST", "setPendingAvatar:" + pendingAvaPhotoId + " pendingAvaURL:" + pendingAvaURL);
        // Retries only with a parked photo whose id is above zero and whose URL is not empty. The
        // parked values are cleared right away; if the server again asks for karma, onPostExecute
        // parks the photo again.
        if (pendingAvaPhotoId > 0 && (!pendingAvaURL.isEmpty())) {
            updateChatAvatar(new String(pendingAvaURL), pendingAvaPhotoId);
            pendingAvaURL = "";
            pendingAvaPhotoId = -1;
        }
    }

    @Override
    public void onPhotoUploadFailed() {
        // Undoes the dimming and progress indicator of onPhotoUploadStarted and restores the
        // moderation badge.
        uploadButton.setAlpha(0.5f);
        root.findViewById(R.id.photo_loader_progress).setVisibility(View.GONE);
        root.findViewById(R.id.avatar_on_moderation).setVisibility(user.avaOnModeration ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPhotoUploadStarted() {
        // Dims the upload button further and hides the moderation badge while the upload runs.
        uploadButton.setAlpha(0.3f);
        root.findViewById(R.id.photo_loader_progress).setVisibility(View.VISIBLE);
        root.findViewById(R.id.avatar_on_moderation).setVisibility(View.GONE);
    }


    /**
     * Walks the picker's view tree four levels deep, casting each child to ViewGroup. In each
     * inner container that holds an EditText, it recolours both the text and the private
     * "mSelectorWheelPaint" paint reached through reflection. Any exception, such as a failed cast
     * or a missing field, silently stops the walk. The method returns false whether or not
     * recolouring happened.
     */
    public static boolean setDatePickerTextColor(DatePicker datePicker, int color)
    {
            try
            {
                for (int i = 0; i < datePicker.getChildCount(); i++) {
                    ViewGroup layout = (ViewGroup) datePicker.getChildAt(i);
                    for (int j = 0; j < layout.getChildCount(); j++) {
                        ViewGroup spinners = (ViewGroup) layout.getChildAt(j);
                        for (int k = 0; k < spinners.getChildCount(); k++) {
                            // the next number picker object
                            ViewGroup picker = (ViewGroup) spinners.getChildAt(k);
                            for (int m = 0; m < picker.getChildCount(); m++) {
                                View view = picker.getChildAt(m);
                                if (view instanceof EditText) {
                                    // the selector wheel is drawn with a private paint
                                    Field selectorwheelpaintField = picker.getClass().getDeclaredField("mSelectorWheelPaint");
                                    selectorwheelpaintField.setAccessible(true);
                                    ((Paint) selectorwheelpaintField.get(picker)).setColor(color);
                                    ((EditText) view).setTextColor(color);
                                    picker.invalidate();
                                    // One EditText per container is enough; the rest of its
                                    // children are skipped.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception ex)
            {
            }
        return false;
    }

    public void updateUserData() {
        LPAsyncTask<Void, Void, LPResponse> async = new LPAsyncTask<Void, Void, LPResponse>(LPApplication.getInstance()) {


            @Override
            protected void onPreExecute() {
                // Set before the base pre-execute step so that this refresh runs without a
                // progress dialog.
                this.showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected LPResponse doInBackground(Void... params) {
                // Default result, an internet-failure error, returned when the profile is still
                // marked changed after the save attempt.
                LPResponse resp = new LPResponse(-1,
                        LPApplication.getInstance().getString(R.string.err_internet_failed), "");
                // Pending edits are saved synchronously first; only when the changed flag is then
                // clear is the user reloaded from the server, so unsaved edits are not
                // overwritten.
                if (LPApplication.getInstance().isProfileChanged()) {
                    UserHomeActivity.getInstance().saveProfileSync();
                }
                Log.v("TEST", "LPApplication.getInstance().isProfileChanged():" + LPApplication.getInstance().isProfileChanged());
                if (!LPApplication.getInstance().isProfileChanged()) {
                    resp = LPApplication.getInstance().getAccountService().initUser();
                } else {
                    return  resp;
                }
                return resp;
            }

            @Override
            protected void onPostExecute(LPResponse r) {
                super.onPostExecute(r);
                // Repaints whatever the outcome, so even a failed save or reload shows the current
                // local user data.
                setUserInfo();
            }
        };
        async.executeInThreadPool();
    }

    public void setMode(int view_mode) {
        // Has to be called before the view is created, because onCreateView reads mode only then.
        this.mode = view_mode;
    }
}
