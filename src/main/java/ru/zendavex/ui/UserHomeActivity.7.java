package ru.zendavex.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import java.util.ArrayList;
import java.util.Observer;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.adapter.DrawerLayoutAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.attach.AbstractAttach;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPPopupWindow;
import ru.zendavex.utill.Settings;
import ru.zendavex.utill.StateHandler;

public class UserHomeActivity extends AppCompatActivity implements Observer
{
    private static final String TAG;
    public static BaseFragment fragment = null;

    public static final String GEO_CHAT_NEAR_TAG;
    public static final String MY_PROFILE_TAG;

    public StateHandler stateHandler = new StateHandler();

    private static UserHomeActivity instance = null;


    public LPDrawer drawerLayout;
    public static volatile DrawerLayoutAdapter drawerAdapter;


    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        Log.e(TAG, "UserHomeActivity.onDestroy:"+this);

        // Shared application state is released only when this activity is the one the application
        // has registered. A stale instance that is destroyed later must not clear the state of a
        // newer one.
        if(LPApplication.getInstance().getUserHomeActivity() == this)
        {
            LPApplication.hideSoftKeyboard(UserHomeActivity.this, 0);

            if (LPApplication.mHelper != null) LPApplication.mHelper.dispose();
            // The helper is set to null after dispose, so later null checks elsewhere skip it
            // instead of using a disposed helper.
            LPApplication.mHelper = null;

            if(LPApplication.getInstance().getGeoLocation() != null)
                LPApplication.getInstance().getGeoLocation().stopLocationUpdates();

            cleanUp();

            LPApplication.getInstance().setUserHomeActivity(null);
            instance = null;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // For request code 100, only a successful result is logged. Nothing else is done for it
        // here.
        if (requestCode == 100)
        {
            if (resultCode == RESULT_OK)
            {
                Log.i(TAG, "LIVE status is set");
            }
        }

        // Request codes 900 to 910 are forwarded to the fragment tagged as EditMyProfileFragment.
        // That fragment must be in the manager, or the call fails on null.
        if(requestCode >= 900 && requestCode <= 910)
        {
            getSupportFragmentManager().findFragmentByTag("ru.zendavex.ui.EditMyProfileFragment").onActivityResult(requestCode, resultCode, data);
        }

        Log.d("TEST", "onActivityResult("+requestCode+","+resultCode+","+data);

        // The result is also passed to the billing helper, which gets every request code,
        // including the ones handled above.
        if(LPApplication.mHelper != null) LPApplication.mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void showCaptchaPopup(final CurrentChatFragment cf, String captchaURL, String captchaToken,
                                 final String login,
                                 final ChatMessage msg, ArrayList<AbstractAttach> uploadedAttaches)
    {
        final String captchaURLIn = captchaURL;
        final String captchaTokenIn = captchaToken;

        // The work goes through stateHandler, so the popup is built only when the handler runs it,
        // not directly from the caller's thread or state.
        stateHandler.run(new Runnable()
        {
            public View.OnClickListener updateCaptcha;
            String captchaToken = captchaTokenIn;
            String captchaURL = captchaURLIn;


            public void run()
            {
                // The flag is cleared only in the dismiss listener. A second captcha request while
                // one popup is showing is dropped, not queued.
                if(!isCaptchaIsShowingNow())
                {
                    PopupWindow.OnDismissListener onCaptchaPopupDismiss = new PopupWindow.OnDismissListener()
                    {
                        @Override
                        public void onDismiss()
                        {
                            // The shared popup state is reset here so that other popups, which
                            // return early while currentPopupWindow is non-null, can show again.
                            setCaptchaIsShowingNow(false);
                            LPApplication.popupWindowInProgress = false;
                            LPApplication.currentPopupWindow = null;
                        }
                    };

                    final LPPopupWindow captchaPopup = LPApplication.getInstance().showFullScreenPopup(getInstance(), R.id.captcha_layout, R.layout.popup_captcha, null, onCaptchaPopupDismiss);

                    captchaPopup.setAnimStyle(android.R.style.Animation);

                    captchaPopup.addOnConfigurationChangedListener(new LPPopupWindow.onConfigurationChanged()
                    {
                        public void onConfigurationChanged()
                        {
                            captchaPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

                            View v = captchaPopup.getContentView();

                            final EditText captchaCode = (EditText) v.findViewById(R.id.activity_captcha_code);
                            final Button btnSendCaptchaCode = (Button) v.findViewById(R.id.activity_captcha_btn_ok);
                            final ImageView captchaContainer = (ImageView) v.findViewById(R.id.activity_captcha_picture);

                            btnSendCaptchaCode.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    final String captchaCodeStr = captchaCode.getText().toString().trim();

                                    if (captchaCodeStr.length() == 0)
                                    {
                                        LPApplication.getInstance().showToast(R.string.err_missed_code, 1);
                                        return;
                                    }


                                    LPAsyncTask dataLoader = new LPAsyncTask<Object, Void, LPResponse>(null)
                                    {
                                        @Override
                                        protected LPResponse doInBackground(Object... params)
                                        {
                                            return LPApplication.getInstance().getAccountService().sendMessage(login, msg, captchaToken, captchaCodeStr);

                                        }


                                        @Override
                                        protected void onPostExecute(LPResponse result)
                                        {
                                            super.onPostExecute(result);

                                            // An errno of 16 is handled as a fresh captcha
                                            // challenge: the popup stays open and the next picture
                                            // and token come from "detail". Any other result is
                                            // taken as the end of the captcha flow and the message
                                            // is marked as sent.
                                            if (result.errno == 16)
                                            {
                                                JSONObject detail = result.jsResponse.optJSONObject("detail");


                                                if (detail != null)
                                                {
                                                    // These assignments update the Runnable's own
                                                    // fields, so later submits and refreshes in this
                                                    // popup use the newest token. The method arguments
                                                    // are not changed. If "detail" is missing, the
                                                    // previous URL and token are kept and the same
                                                    // picture is loaded again.
                                                    captchaURL = detail.optString("cappic");
                                                    captchaToken = detail.optString("capserv");
                                                }

                                                loadCaptcha(captchaPopup, captchaContainer, captchaURL, updateCaptcha);
                                            } else
                                            {

                                                captchaPopup.dismiss();

                                                // The old muid is kept before the server values
                                                // overwrite it, so the adapter can remove the local
                                                // entry it was stored under. The new entry is then
                                                // added.
                                                long prevMuid = msg.muid;

                                                LPApplication.hideSoftKeyboard(getInstance(), 0);

                                                // optLong falls back to the message's current value,
                                                // so any field the response leaves out stays as it
                                                // was instead of becoming zero.
                                                msg.timestamp = result.jsResponse.optLong("time", msg.timestamp);
                                                msg.mid = result.jsResponse.optLong("mid", msg.mid);
                                                msg.muid = result.jsResponse.optLong("muid", msg.muid);
                                                msg.sent = true;
                                                msg.sendInProgress = false;
                                                msg.save();

                                                // If no chat screen with an adapter is open, nothing
                                                // shows the message now. Pending messages are sent
                                                // again after a 2000 ms delay instead.
                                                if(cf != null && cf.getCurrentChatAdapter() != null)
                                                {
                                                    cf.getCurrentChatAdapter().removeItem(prevMuid);
                                                    cf.getCurrentChatAdapter().addMessage(msg);
                                                    cf.refresh();
                                                }
                                                else
                                                {
                                                    Handler delayedSend = new Handler();
                                                    delayedSend.postDelayed(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            sendPendingMessages(0);
                                                        }
                                                    }, 2000);
                                                }
                                            }
                                        }
                                    };

                                    dataLoader.executeInThreadPool();
                                }

                            });

                            captchaCode.addTextChangedListener(new TextWatcher()
                            {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count)
                                {
                                    // The submit button is enabled only when exactly 4 characters
                                    // are typed. loadCaptcha enables the button again once a
                                    // picture arrives, even while the field is empty. The empty
                                    // check in the click handler covers that case.
                                    if (s.length() == 4)
                                    {
                                        btnSendCaptchaCode.setEnabled(true);
                                        btnSendCaptchaCode.setAlpha(1.0f);
                                    } else
                                    {
                                        btnSendCaptchaCode.setEnabled(false);
                                        btnSendCaptchaCode.setAlpha(0.5f);
                                    }
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                                {

                                }

                                @Override
                                public void afterTextChanged(Editable s)
                                {

                                }
                            });

                            // This listener is assigned after the submit handler is built, but
                            // that handler reads the field only when its response arrives. By then
                            // the listener is set, so the refresh click and the retry both use
                            // this same object.
                            updateCaptcha = new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {

                                    LPAsyncTask dataLoader = new LPAsyncTask<Object, Void, LPResponse>(null)
                                    {
                                        @Override
                                        protected LPResponse doInBackground(Object... params)
                                        {
                                            // Empty token and code ask the server for a new
                                            // challenge. An errno of 16 brings a new picture. Any
                                            // other answer closes the popup without updating the
                                            // message.
                                            return LPApplication.getInstance().getAccountService().sendMessage(login, msg, "", "");

                                        }


                                        @Override
                                        protected void onPostExecute(LPResponse result)
                                        {
                                            super.onPostExecute(result);

                                            if (result.errno == 16)
                                            {
                                                JSONObject detail = result.jsResponse.optJSONObject("detail");

                                                if (detail != null)
                                                {
                                                    captchaURL = detail.optString("cappic");
                                                    captchaToken = detail.optString("capserv");
                                                }

                                                loadCaptcha(captchaPopup, captchaContainer, captchaURL, updateCaptcha);

                                            } else
                                            {

                                                captchaPopup.dismiss();
                                            }
                                        }
                                    };

                                    dataLoader.executeInThreadPool();
                                }

                            };

                            // All wiring and the first picture load happen in the
                            // configuration-changed callback. A rebuilt content view therefore
                            // gets fresh listeners and a freshly loaded picture.
                            loadCaptcha(captchaPopup, captchaContainer, captchaURL, updateCaptcha);



                        }
                    });

                    captchaPopup.show();
                }
            }


            // Puts the popup into its loading state and fetches the picture. Input stays disabled
            // until the bitmap arrives. The work is posted to the main looper because callers may
            // run on other threads.
            private void loadCaptcha(final LPPopupWindow captchaPopup, final ImageView captchaContainer, final String captchaURL, final View.OnClickListener updateCaptcha)
            {
                final ProgressBar pbCaptchaLoader = (ProgressBar) captchaPopup.getContentView().findViewById(R.id.captcha_image_loader_progress);
                final EditText et = (EditText) captchaPopup.getContentView().findViewById(R.id.activity_captcha_code);
                final Button btnSendCaptchaCode = (Button) captchaPopup.getContentView().findViewById(R.id.activity_captcha_btn_ok);

                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        pbCaptchaLoader.setVisibility(View.VISIBLE);
                        captchaContainer.setVisibility(View.INVISIBLE);

                        et.setEnabled(false);
                        btnSendCaptchaCode.setEnabled(false);
                        btnSendCaptchaCode.setAlpha(0.5f);
                        // The old code is cleared, because it belonged to the previous picture and
                        // would not match the new token.
                        et.setText("");

                        LPApplication.showSoftKeyboard(getInstance(), 2, 2);



                        Glide.with(getBaseContext() /* context */).load(captchaURL)
                                .asBitmap()
                                .listener(new RequestListener<String, Bitmap>()
                                {
                                    @Override
                                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource)
                                    {
                                        // A failed load closes the whole popup. Returning true
                                        // tells Glide the failure was handled, so the target gets
                                        // no error callback.
                                        captchaPopup.dismiss();

                                        return true;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource)
                                    {
                                        // Returning false lets Glide pass the bitmap on to the
                                        // SimpleTarget below, which shows it.
                                        return false;
                                    }
                                }).into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation)
                            {
                                captchaContainer.setImageBitmap(resource);
                                // The tap-to-refresh listener is attached only after a picture has
                                // loaded. Before that, a tap cannot start a refresh.
                                captchaContainer.setOnClickListener(updateCaptcha);

                                pbCaptchaLoader.setVisibility(View.INVISIBLE);
                                captchaContainer.setVisibility(View.VISIBLE);

                                et.setEnabled(true);
                                btnSendCaptchaCode.setEnabled(true);

                                LPApplication.showSoftKeyboard(getInstance(), 2, 2);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Shows a promo popup with two choices. Each choice opens MyProfileFragment in a different
     * start mode: 1 for the camera, 2 for the gallery.
     */
    public void showUploadPhoto()
    {
        stateHandler.run(new Runnable()
        {
            public void run()
            {
                final LPPopupWindow upScreenPopup = LPApplication.getInstance().showFullScreenPopup(getInstance(), R.id.screen_upload_photo_popup, R.layout.popup_upload_promo, null, null);
                LPApplication.currentPopupWindow = upScreenPopup;

                upScreenPopup.addViewListener(R.id.take_camera_shot, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        upScreenPopup.dismiss();
                        MyProfileFragment cameraMyProfile = new MyProfileFragment();
                        cameraMyProfile.setStartMode(1);
                        addFragment(cameraMyProfile, MY_PROFILE_TAG, false);
                    }
                });

                upScreenPopup.addViewListener(R.id.select_from_gallery, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        upScreenPopup.dismiss();
                        MyProfileFragment cameraMyProfile = new MyProfileFragment();
                        cameraMyProfile.setStartMode(2);
                        addFragment(cameraMyProfile, MY_PROFILE_TAG, false);
                    }
                });

                upScreenPopup.show();
            }
        });
    }

    /**
     * The method returns early while any shared popup is open, so this popup never stacks on
     * another one.
     */
    public void showGeoChatAgreementPopup()
    {
        if(LPApplication.currentPopupWindow != null) {
            return;
        }

        stateHandler.run(new Runnable()
        {
            public void run()
            {
                final LPPopupWindow geoChatAgreementPopup = LPApplication.getInstance().showFullScreenPopup(getInstance(), R.id.geo_chat_agreement_root, R.layout.popup_geo_chat_agreement, null, new PopupWindow.OnDismissListener()
                {
                    @Override
                    public void onDismiss()
                    {
                        LPApplication.popupWindowInProgress = false;
                        LPApplication.currentPopupWindow = null;
                        // Dismissing by any means records agreement and opens the geo chat, not
                        // only tapping the agree button.
                        Settings.setAnonymousChatAgreement(true);
                        drawerAdapter.switchToFragment(new GeoChatFragment(), UserHomeActivity.GEO_CHAT_NEAR_TAG, false);
                    }
                });
                LPApplication.currentPopupWindow = geoChatAgreementPopup;

                LPApplication.currentPopupWindow.addOnConfigurationChangedListener(
                        new LPPopupWindow.onConfigurationChanged()
                        {
                            public void onConfigurationChanged()
                            {
                                LPApplication.currentPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                            }
                        });

                geoChatAgreementPopup.addViewListener(R.id.btn_geo_chat_rules_agree, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        geoChatAgreementPopup.dismiss();
                    }
                });
                geoChatAgreementPopup.show();
            }
        });

    }


    /**
     * The karma value is read when the method is called, not when the popup is built, so the popup
     * shows the value from call time.
     */
    public void showNeedMoreKarmaPopup(final String needKarmaDescr, final int carmaThreshold)
    {
        if(LPApplication.currentPopupWindow != null) {
            return;
        }

        final int currentKarma = LPApplication.getInstance().getAccountService().getUser().karma;

        stateHandler.run(new Runnable()
        {
            public void run()
            {
                final LPPopupWindow needMoreKarmaPopup = LPApplication.getInstance().showFullScreenPopup(getInstance(), R.id.need_more_karma_popup, R.layout.popup_need_more_karma, null, new PopupWindow.OnDismissListener()
                {
                    @Override
                    public void onDismiss()
                    {
                        LPApplication.popupWindowInProgress = false;
                        LPApplication.currentPopupWindow = null;

                        LPApplication.sendFireBaseEvent("buy_karma_popup", null);

                        // After dismissal on phones the drawer is locked closed. Tablets keep
                        // their drawer mode.
                        if(!LPApplication.isTablet)
                        {
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        }

                    }
                });

                needMoreKarmaPopup.addOnConfigurationChangedListener(new LPPopupWindow.onConfigurationChanged()
                {
                    @Override
                    public void onConfigurationChanged()
                    {
                        ((TextView)needMoreKarmaPopup.getContentView().findViewById(R.id.need_karma_desc)).setText(needKarmaDescr);
                        ((TextView)needMoreKarmaPopup.getContentView().findViewById(R.id.karma_amount)).setText(String.valueOf(currentKarma));
                        ((TextView)needMoreKarmaPopup.getContentView().findViewById(R.id.karma_threshold)).setText(getString(R.string.str_neeed_more_karma_treshold, carmaThreshold));

                        ((Button)needMoreKarmaPopup.getContentView().findViewById(R.id.btn_need_karma_back)).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                needMoreKarmaPopup.dismiss();
                            }
                        });

                        ((Button) needMoreKarmaPopup.getContentView().findViewById(R.id.btn_show_karma_laws)).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                addFragment(new KarmaRulezFragment(), "ru.zendavex.ui.KarmaRulezFragment", false);

                                needMoreKarmaPopup.dismiss();
                            }
                        });

                        needMoreKarmaPopup.getContentView().findViewById(R.id.btn_buy_karma).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Purchase goes ahead only when billing is ready, the helper
                                // exists and SKU details have loaded. Otherwise vending setup is
                                // started and the popup stays open.
                                if (LPApplication.isGoogleVendingReady && LPApplication.mHelper != null && LPApplication.isSKUDetailsReady)
                                {
                                    needMoreKarmaPopup.dismiss();
                                    // The purchase popup opens after a 100 ms delay, which gives
                                    // this popup time to dismiss and clear the shared popup state
                                    // first.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            getInstance().showBuyAngelGuardianPopup();
                                        }
                                    }, 100);
                                }
                                else
                                {
                                    LPApplication.getInstance().setupGoogleVending();
                                }
                            }
                        });
                    }
                });


                // The shared slot is set here, which makes the early return at the top of this
                // method block any further karma or agreement popups until this one is dismissed.
                LPApplication.currentPopupWindow = needMoreKarmaPopup;
                needMoreKarmaPopup.addViewListener(R.id.btn_geo_chat_rules_agree, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        needMoreKarmaPopup.dismiss();
                    }
                });
                needMoreKarmaPopup.show();
            }
        });
    }


}
