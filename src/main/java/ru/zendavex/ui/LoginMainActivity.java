/*
 * Serves as the entry screen for signing in or registering, either with the app's own account or
 * through VK, Facebook, Odnoklassniki or Mail.ru. Regular login and registration open their own
 * screens. Social buttons either start an SDK login or open the social authorization screen in web
 * mode, and are ignored when the account service reports no connection. Successful SDK logins pass
 * a numeric social id with a token, user id and expiry as extras to the social authorization
 * screen. That screen and the others are started with request code 1, and this activity finishes
 * when any of them returns something other than a cancel.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkTokenRequestListener;

public class LoginMainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code used for every child screen; the SDK callbacks also pass the literal 1, which
     * is the same value.
     */
    public static final int CHILD = 1;
    public static final String isQip = "isQIP";

    CallbackManager FBCallbackManager;
    private Activity mContext;

    /**
     * Created in onCreate and holding a token listener until onDestroy removes it, so onDestroy
     * depends on onCreate having completed.
     */
    public Odnoklassniki mOdnoklassniki;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialised before setContentView, because the layout contains a
        // Facebook LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_login);

        mContext = this;

        findViewById(R.id.login_btn_auth).setOnClickListener(this);
        findViewById(R.id.login_btn_create_new).setOnClickListener(this);

        findViewById(R.id.login_btn_login_vkontakte).setOnClickListener(this);
        findViewById(R.id.login_btn_login_ok).setOnClickListener(this);
        findViewById(R.id.login_btn_login_mailru).setOnClickListener(this);

        // Facebook login results arrive only through this manager, and onActivityResult forwards
        // activity results to it.
        FBCallbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(FBCallbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                Intent i = new Intent(mContext, LoginSocialAuthorizationActivity.class);
                // Social id 2 marks Facebook; 3 is used for Odnoklassniki, 0 for VK and 1 for
                // Mail.ru.
                i.putExtra("social", 2);
                i.putExtra("token", String.valueOf(loginResult.getAccessToken().getToken()));
                i.putExtra("user_id", "");
                // The expiry is sent as the milliseconds left, not as a date. For example, a token
                // expiring 3,600,000 ms from now is sent as "3600000".
                i.putExtra("expires_in", String.valueOf(
                        String.valueOf(loginResult.getAccessToken().getExpires().getTime() - System.currentTimeMillis())));
                startActivityForResult(i, 1);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
            }
        });

        findViewById(R.id.login_btn_login_facebook).setOnClickListener(this);
        LoginButton btn = (LoginButton) findViewById(R.id.login_btn_login_facebook);
        // Clicking the LoginButton starts the Facebook login with these permissions, so the
        // matching case in onClick only records an event.
        btn.setReadPermissions("public_profile", "user_friends", "email");
        // The widget's own icon, padding and caption are stripped, leaving its appearance to the
        // layout.
        btn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        btn.setCompoundDrawablePadding(0);
        btn.setPadding(0, 0, 0, 0);
        btn.setText("");

        // Создаем экземпляр
        mOdnoklassniki = Odnoklassniki.createInstance(LPApplication.getInstance(),
                getResources().getString(R.string.OK_APP_ID), getResources().getString(R.string.OK_PRIVATE_KEY), getResources().getString(R.string.OK_PUBLIC_KEY));
        // Устанавливаем listener, для обработки авторизации
        mOdnoklassniki.setTokenRequestListener(new OkTokenRequestListener() {
            @Override
            public void onSuccess(String token) {
                // Id 3 with an empty user id and expiry; the Odnoklassniki SDK supplies only the
                // token.
                Intent i = new Intent(getBaseContext(), LoginSocialAuthorizationActivity.class);
                i.putExtra("social", 3);
                i.putExtra("token", token);
                i.putExtra("user_id", "");
                i.putExtra("expires_in", "");
                startActivityForResult(i, 1);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError() {
            }
        });


        // Any social login data held from an earlier attempt is cleared each time this screen is
        // created.
        LPApplication.getInstance().clearSocialAuthData();

    }


    public void onClick(final View view) {
        final int viewId = view.getId();

        // Only the regular login and registration buttons work offline. Each social button
        // proceeds only when isOnline(true) returns true, and otherwise the click is ignored.
        if ((viewId == R.id.login_btn_auth) || (viewId == R.id.login_btn_create_new) || (LPApplication.getInstance().getAccountService().isOnline(true))) {
            Intent i = null;
            switch (viewId) {
                case (R.id.login_btn_auth):
                    i = new Intent(this, LoginAuthorizationActivity.class);
                    startActivityForResult(i, CHILD);
                    LPApplication.sendFireBaseEvent("start_login",null);
                    break;

                case (R.id.login_btn_create_new):
                    i = new Intent(this, LoginCreateUserActivity.class);
                    startActivityForResult(i, CHILD);
                    LPApplication.sendFireBaseEvent("start_registration",null);
                    break;

                case (R.id.login_btn_login_vkontakte): // менять и в layout
                    // VK login runs through the VK SDK, and its result comes back through
                    // onActivityResult.
                    VKSdk.login(this, LoginSocialAuthorizationActivity.VK_PERMISSIONS);
                    LPApplication.sendFireBaseEvent("start_social_vk",null);
                    break;

                case (R.id.login_btn_login_ok):
                    i = new Intent(this, LoginSocialAuthorizationActivity.class);
                    // Odnoklassniki and Mail.ru open the authorization screen with "usewebauth"
                    // set, so the SDK token listener above is not used by these buttons.
                    i.putExtra("usewebauth", true);
                    i.putExtra("social", 3);
                    startActivityForResult(i, CHILD);
                    LPApplication.sendFireBaseEvent("start_social_ok",null);
                    break;

                case (R.id.login_btn_login_facebook):
                    LPApplication.sendFireBaseEvent("start_social_facebook",null);
                    break;

                case (R.id.login_btn_login_mailru): // менять и в layout
                    i = new Intent(getBaseContext(), LoginSocialAuthorizationActivity.class);
                    i.putExtra("usewebauth", true);
                    i.putExtra("social", 1);
                    startActivityForResult(i, CHILD);
                    LPApplication.sendFireBaseEvent("start_social_mailru",null);
                    break;
            }


        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Built on every activity result; VKSdk.onActivityResult calls it only for a result
        // belonging to VK login.
        VKCallback<VKAccessToken> callback = new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                // Пользователь успешно авторизовался
                Log.v("TEST", "VK userID:" + res.userId + " " + res.email);
                Intent i = new Intent(mContext, LoginSocialAuthorizationActivity.class);
                i.putExtra("social", 0);
                i.putExtra("token", String.valueOf(res.accessToken));
                i.putExtra("user_id", String.valueOf(res.userId));
                i.putExtra("expires_in", String.valueOf(res.expiresIn));
                // The e-mail extra is added only when VK returned one.
                if (res.email != null) {
                    i.putExtra("email", res.email);
                }
                startActivityForResult(i, 1);

            }

            @Override
            public void onError(VKError error) {

            }
        };

        VKSdk.onActivityResult(requestCode, resultCode, data, callback);
        // Both SDKs see every result first, so a completed Facebook or VK login can start the
        // authorization screen before the check below runs.
        FBCallbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        // A child started with code 1 that returns anything other than RESULT_CANCELED (value 0),
        // such as 1, means login or registration finished, so this entry screen closes as well.
        if (requestCode == CHILD && resultCode != RESULT_CANCELED) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Удаляем listener
        mOdnoklassniki.removeTokenRequestListener();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

};
