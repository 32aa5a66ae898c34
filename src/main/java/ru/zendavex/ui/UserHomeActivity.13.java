package ru.zendavex.ui;
import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Arrays;
import java.util.Observer;
import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPPopupWindow;
import ru.zendavex.utill.StateHandler;

public class UserHomeActivity extends AppCompatActivity implements Observer {
    public static BaseFragment fragment;
    PopupWindow eventWindow;
    private final Activity mContext = this;
    public StateHandler stateHandler = new StateHandler();
    public GeoChat inviteGeochat = null;

    boolean eventInProgress = false;

    /**
     * Shows the geo-chat invite popup for the given chat. Both the back and open-chat buttons just
     * dismiss it, and the dismiss listener then does the follow-up work.
     */
    public void showYouInvitedToGeoChatPopup(final GeoChat chat){
        final LPPopupWindow inviteGeoChatRequestPopup = LPApplication.getInstance().showFullScreenPopup(UserHomeActivity.getInstance(),
                R.id.alert_popup,
                R.layout.popup_geo_chat_invite_friend_alert, null,
                new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Clears the activity and application popup state first, so the phone
                        // prompt shown next is not blocked by this popup still being marked in
                        // progress.
                        eventWindow = null;
                        eventInProgress = false;
                        LPApplication.popupWindowInProgress = false;
                        LPApplication.currentPopupWindow = null;

                        // Users without a phone number on their account are asked for one before
                        // continuing.
                        if(!LPApplication.getInstance().getAccountService().getUser().hasPhoneNumber){
                            showAskPhonePopup(chat.chat_id);
                        }

                        // The chat is opened only while inviteGeochat is still set, and it is
                        // cleared right after, so a second dismiss does not open the chat again.
                        if (inviteGeochat != null){
                            GeoChatFragment fragment = new GeoChatFragment();
                            // Mode 2 with chatIdToOpen makes the fragment open this chat directly.
                            fragment.setMode(2);
                            fragment.chatIdToOpen = chat.chat_id;
                            addFragment(fragment, "ru.zendavex.ui.GeoChatFragment.my", false);
                            inviteGeochat = null;
                        }
                    }
        });

        eventWindow = inviteGeoChatRequestPopup;
        // The content views are filled in on each configuration change, because the popup layout
        // can be inflated again.
        inviteGeoChatRequestPopup.addOnConfigurationChangedListener(new LPPopupWindow.onConfigurationChanged() {
            @Override
            public void onConfigurationChanged() {
                ((TextView)inviteGeoChatRequestPopup.getContentView().findViewById(R.id.alert_chat_name)).setText(chat.title);

                ImageView view = (ImageView) inviteGeoChatRequestPopup.getContentView().findViewById(R.id.geoChatAlert);
                ((GradientDrawable) view.getBackground()).setColor(GeoChatMessage.getIconColor(chat.user_id));

                // With no avatar URL, a bundled drawable named "geo_chat_<id>" is looked up from
                // the user id. Otherwise the "m_" variant of the avatar URL is loaded as a circle
                // at the profile avatar size.
                if (chat.avaurl.isEmpty()) {
                    view.setImageResource(mContext.getResources().getIdentifier("geo_chat_" +
                                    GeoChatMessage.getIconResourceId(chat.user_id), "drawable",
                            mContext.getResources().getString(R.string.package_name_for_resources)));
                } else {
                    ImageLoaderHelper.getInstance().loadCircleImage(LPApplication.replaceFromEnd(chat.avaurl,"@","m_"), view,
                            0, null,  true,
                            LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.my_profile_avatar_size),
                            LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.my_profile_avatar_size),
                            null, 300, null);
                }
            }
        });

        View.OnClickListener closeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteGeoChatRequestPopup.dismiss();
            }
        };

        inviteGeoChatRequestPopup.addViewListener(R.id.btn_back, closeClickListener);
        inviteGeoChatRequestPopup.addViewListener(R.id.open_chat_button, closeClickListener);

        inviteGeoChatRequestPopup.show();
    }
    /**
     * Asks for the user's phone number so contacts can be imported for the given chat. The popup
     * is built inside stateHandler.run rather than directly, so its display goes through that
     * handler.
     */
    public void showAskPhonePopup(final long chatId){
        stateHandler.run(new Runnable() {
            @Override
            public void run() {
                final LPPopupWindow inviteFriendsPopup = LPApplication.getInstance().showFullScreenPopup(UserHomeActivity.this,
                        R.id.ask_phone_invite_chat_popup, R.layout.popup_geo_chat_invite_ask_phone, null, new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                // Closing the popup sets the requested orientation back to 10, the
                                // same value used when system auto-rotate is on.
                                setRequestedOrientation(10, false);
                                LPApplication.popupWindowInProgress = false;
                                LPApplication.currentPopupWindow = null;
                            }
                        });

                inviteFriendsPopup.addOnConfigurationChangedListener(new LPPopupWindow.onConfigurationChanged() {
                    @Override
                    public void onConfigurationChanged() {
                        boolean isTablet = LPApplication.isTablet;
                        View enterPhonePage = inviteFriendsPopup.getContentView().findViewById(R.id.invite_friends_enter_phone_number_page);
                        ImageView backButton = (ImageView) inviteFriendsPopup.getContentView().findViewById(R.id.btn_back);

                        final EditText ownPhoneNumber = (EditText) enterPhonePage.findViewById(R.id.user_phone_number);
                        // The saved number is kept per login under "<login>_phoneNumber" in the
                        // "phoneNumber" preferences, so each account on the device sees only its
                        // own number.
                        String savedPhoneNumber = LPApplication.getInstance().getSharedPreferences("phoneNumber", 0).getString(LPApplication.getInstance().getAccountService().getUser().login + "_phoneNumber", "");
                        String stateNumber = inviteFriendsPopup.stateKeeper.getString("invite_friends_phone_number");
                        // Text kept in the popup's stateKeeper wins over the saved preference, so
                        // an edit in progress survives a configuration change. With neither
                        // present the field starts empty.
                        ownPhoneNumber.setText(stateNumber != null ? stateNumber : savedPhoneNumber);
                        // Puts the cursor after the restored text so typing continues at the end.
                        ownPhoneNumber.setSelection(ownPhoneNumber.getText().length());
                        View setFriendsButton = enterPhonePage.findViewById(R.id.invite_friends_set_friends);

                        View.OnClickListener setFriendsClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new LPAsyncTask<Void,Void,LPResponse>(UserHomeActivity.getInstance()){
                                    private String status;

                                    @Override
                                    protected void onPreExecute() {
                                        showDialog = false;
                                        // The upload cannot be cancelled, so the popup is only
                                        // dismissed from onPostExecute once the request has
                                        // finished.
                                        setCancelable(false);

                                        super.onPreExecute();
                                    }

                                    @Override
                                    protected LPResponse doInBackground(Void... params) {
                                        // The phone field is read on the background thread at send
                                        // time, so the number sent is whatever is in the field
                                        // when the task runs, not when the button was tapped.
                                        return LPApplication.getInstance().getAccountService().phonesListImport(null,
                                                ownPhoneNumber.getText().toString(), chatId);
                                    }

                                    @Override
                                    protected void onPostExecute(LPResponse result) {
                                        super.onPostExecute(result);

                                        // On failure the server error is shown as a long toast.
                                        // The popup is dismissed whether or not the request
                                        // succeeded.
                                        if(!result.ok){
                                            LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
                                        }

                                        inviteFriendsPopup.dismiss();
                                    }
                                }.executeInThreadPool();
                            }
                        };

                        ownPhoneNumber.requestFocus();
                        setFriendsButton.setOnClickListener(setFriendsClickListener);

                        ownPhoneNumber.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                SharedPreferences sharedPreferences = LPApplication.getInstance().getSharedPreferences("phoneNumber", 0);
                                // Every keystroke is written synchronously with commit(), so the
                                // preference always matches the field even if the popup closes
                                // mid-edit.
                                sharedPreferences.edit().putString(LPApplication.getInstance().getAccountService().getUser().login + "_phoneNumber", s.toString()).commit();
                                String  savedPhoneNumber = sharedPreferences.getString(LPApplication.getInstance().getAccountService().getUser().login + "_phoneNumber", "");
                                // Mirrors the text into stateKeeper, which takes precedence over
                                // the preference when the content is rebuilt.
                                inviteFriendsPopup.stateKeeper.putString("invite_friends_phone_number", s.toString());
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        });

                        backButton.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                inviteFriendsPopup.dismiss();
                            }
                        });
                    }
                });

                LPApplication.sendGoogleAnalyticsEvent("event", "promo", "accept invite friends", null);

                inviteFriendsPopup.show();
            }
        });
    }

    /**
     * Reacts to changes in the system auto-rotate setting by reapplying the requested orientation
     * and re-running configuration handling.
     */
    public class SettingsContentObserver extends ContentObserver {

        public SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            // Routes the old single-argument callback into the Uri variant, so both API paths
            // share one handler.
            this.onChange(selfChange, null);

        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Any failure reading the setting is silently ignored, leaving the orientation
            // unchanged.
            try {

                // follow the system auto-rotate setting
                int rotState = android.provider.Settings.System.getInt(
                        getContentResolver(),
                        android.provider.Settings.System.ACCELEROMETER_ROTATION, 1);

                boolean accelerometerRotation = rotState == 1;

                if(accelerometerRotation){
                    UserHomeActivity.this.setRequestedOrientation(10, false);
                }else{
                    // With auto-rotate off, the activity is locked to the last recorded
                    // orientation.
                    UserHomeActivity.this.setRequestedOrientation( LPApplication.currentOrientation, true);
                }
                // Forces the layout to refresh for the orientation that has just been applied.
                UserHomeActivity.this.onConfigurationChanged( getResources().getConfiguration());

            } catch (Exception e) {
            }


        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.v("TEST",
                "onRequestPermissionsResult Activity:" + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));


        // перезапускаем геолокацию,
        // если пермишны на нее получены приложением
        switch (requestCode) {
            // Request codes 8001 and 8002 match the fine and coarse location requests in
            // checkPermission. Location updates restart only when the single requested permission
            // was granted.
            case 8001:
            case 8002:
                // An empty grantResults means the request was interrupted, so nothing is started.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LPApplication.getInstance().getGeoLocation().startLocationUpdates();
                }
                break;
        }
    }

    /**
     * Requests fine and coarse location separately, each with its own code, so either grant on its
     * own restarts location updates.
     */
    public void checkPermission() {
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION, 8001);
        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 8002);
    }

    /**
     * Returns true when the permission is already held. Otherwise it starts an asynchronous
     * request and returns false, and the outcome arrives later in onRequestPermissionsResult.
     */
    public boolean checkSelfPermission(String permission, int requestCode) {
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            return false;
        }
        return true;
    }

    public void recreateMenuIndicator() {

    }
}
