/*
 * Collects the last registration step, a country, region and city picked from autocomplete
 * suggestions, then creates the account in the background. The launching screen supplies the
 * earlier registration answers as intent extras. Confirming checks that a full location was chosen
 * and creates the user on a worker thread. A regular account is then logged in with its new login
 * and password, while a social account has its profile data initialised instead. On success it
 * reports analytics, saves the credentials, opens the user's home screen and finishes with result
 * 1; on failure it shows a message mapped from the server's error and logs the attempt.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import ru.dom2.app.R;
import ru.zendavex.adapter.LocationAutoCompleteAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.location.City;
import ru.zendavex.data.location.Country;
import ru.zendavex.data.location.Location;
import ru.zendavex.data.location.Region;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPCookieManager;
import ru.zendavex.utill.Settings;
import ru.zendavex.view.DelayAutoCompleteTextView;

public class LoginCreateUserLocationActivity extends BaseActivity {

    @SuppressWarnings("unused")
    private final static String TAG = "LoginCreateUserLocationActivity";

    /**
     * Kept so anonymous listeners and the background task can pass this activity where a context
     * or activity is required.
     */
    private Activity context;
    /**
     * Only socialNetworkName has an initial value here, but onCreate overwrites all of these
     * fields from the extras, so any key that is missing ends up as null.
     */
    private String login, password, nick, birthday, sex, lookfor , meetPurpose,email,socialNetworkName = "";
    private DelayAutoCompleteTextView locationView;
    /**
     * Filled by a chosen suggestion, and read by the confirm handler, the focus listener and the
     * failure log.
     */
    private Country country = null;
    private Region region = null;
    private City city = null;
    private boolean isSocialAuth = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_enter_location);
        context = this;
        // The result stays RESULT_CANCELED unless registration succeeds and sets it to 1, so
        // leaving by Back or through the missing-extras exit reports a cancel.
        setResult(RESULT_CANCELED);
        final Bundle bundle = getIntent().getExtras();
        // Without extras there is nothing to register with, so the screen closes at once.
        if (bundle == null) {
            finish();
            return;
        } else {
            login = bundle.getString("login");
            password = bundle.getString("pwd");
            nick = bundle.getString("nick");
            birthday = bundle.getString("birthday");
            sex = bundle.getString("sex");
            lookfor = bundle.getString("lookfor");
            email =bundle.getString("email") ;
            // A missing "social_auth" key reads as false, which means a regular login/password
            // registration.
            isSocialAuth = bundle.getBoolean("social_auth");
            meetPurpose = bundle.getString("m_purp");
            socialNetworkName =bundle.getString("social_name");

        }
        // Id 0 marks "nothing chosen". The confirm handler rejects any part with id 0, so text
        // typed without picking a suggestion never reaches the server.
        city = new City(0,"");
        region = new Region(0,"");
        country = new Country(0,"");

        locationView = (DelayAutoCompleteTextView) findViewById(R.id.location);
        // The second argument 5 is passed to the suggestion adapter as the adapter defines it.
        locationView.setAdapter(new LocationAutoCompleteAdapter(context,5));
        // The progress bar is given to the delayed text view, which shows it while suggestions
        // load.
        locationView.setLoadingIndicator(
                (android.widget.ProgressBar) findViewById(R.id.progress_bar));

        locationView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Each suggestion carries all three levels, so one tap sets city, region and
                // country together.
                Location location = (Location) adapterView.getItemAtPosition(i);
                city = location.getCity();
                region = location.getRegion();
                country = location.getCountry();
                locationView.performCompletion();
                LPApplication.getInstance().hideSoftKeyboard(context,0);
                // Moving focus to the root layout fires the focus listener below with false, which
                // rewrites the field from the chosen location.
                findViewById(R.id.mainLayout).requestFocus();
            }
        });

        locationView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // When the field loses focus it always shows the stored selection, discarding any
                // partial typing. When it gains focus it is cleared so a fresh search can start.
                if(!b){
                    Location location = new Location(country,region,city);
                    locationView.setText(location.toString());
                }else{
                    locationView.setText("");
                }
            }
        });

        locationView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });


        findViewById(R.id.login_enter_location_btn_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // The button stays disabled while a request runs, so repeated taps cannot start a
                // second registration.
                v.setEnabled(false);
                // The null checks and id checks together require a complete selection. For
                // example, a country and region with city id 0 still fail here and re-enable the
                // button.
                if (country == null || region == null || city == null || city.id == 0 || region.id == 0 || country.id == 0) {
                    LPApplication.getInstance().showToast(getString(R.string.err_registration_location_not_specified), Toast.LENGTH_SHORT);
                    v.setEnabled(true);
                    return;
                }
                Location location = new Location(country,region,city);
                // The field is set to the canonical text of the validated selection before the
                // request is sent.
                locationView.setText(location.toString());

                new LPAsyncTask<Void, Void, LPResponse>(context) {

                    @Override
                    protected LPResponse doInBackground(final Void... params) {
                        // This default is replaced by the createNewUser result on the next
                        // statement.
                        LPResponse res = new LPResponse(-1, getResources().getString(R.string.err_unknown), "");
                        // The stored session state is cleared so the new account does not start
                        // from a previous user's session.
                        LPCookieManager.getInstance().prevSession = null;
                        LPCookieManager.getInstance().currSession = null;
                        LPCookieManager.getInstance().lastSessionUpdate = 0;


                        // Social registrations send null login and password, because those
                        // accounts are created without credentials of their own.
                        res = LPApplication.getInstance().getAccountService()
                                .createNewUser(isSocialAuth ? null : login, isSocialAuth ? null : password, nick,
                                        birthday, sex, lookfor, country, region, city,
                                        isSocialAuth, meetPurpose, 0, 0, null, null, email);
                        // A non-social account is logged in with the credentials it just
                        // registered, and that login result becomes the task's result. The else
                        // branch runs for social accounts and also for a failed creation, and the
                        // creation result is returned unchanged.
                        if (res.ok && !isSocialAuth) {
                            res =  LPApplication.getInstance().getAccountService().authUser(
                                login, password, true, false, false, false, null, null);
                        } else {
                            //initialise profile structure
                            ProfileManager.initProfileStructure();
                            LPApplication.getInstance().getAccountService().initUser();
                        }
                        return res;
                    }

                    @Override
                    protected void onPostExecute(final LPResponse result) {
                        super.onPostExecute(result);
                        // Success is judged by the final result, which for a regular account is
                        // the login response, not the creation response.
                        if (result.ok) {
                            // Any exception in the analytics block is swallowed, including one
                            // from Integer.valueOf(sex) when sex is null or not a number.
                            // Reporting therefore cannot stop the navigation that follows.
                            try {
                                // Events are sent only when the account service holds a user with
                                // a positive uid.
                                if (LPApplication.getInstance().getAccountService().getUser().uid > 0) {
                                    LPApplication.getInstance().setUserDataForAnalytics();
                                    Map<String, Object> eventValue = new HashMap<String, Object>();
                                    eventValue.put("af_registration_method", isSocialAuth ? socialNetworkName : "LP");
                                    eventValue.put("af_param_1", LPApplication.currentLocale.toString());
                                    // A sex value of "1" is reported as male; every other numeric
                                    // value is reported as female.
                                    eventValue.put("af_param_2", (Integer.valueOf(sex) == 1) ? "male" :"female");
                                    eventValue.put("af_param_3", Build.BRAND);
                                    eventValue.put("af_param_4", Build.DEVICE);
                                    eventValue.put("af_param_5", Build.VERSION.RELEASE);
                                    eventValue.put("af_param_6", Build.FINGERPRINT);

                                    AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "Registration_" + (isSocialAuth ? socialNetworkName : "LP"), eventValue);
                                    AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "registration_all", null);
                                    AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "registration_"+((Integer.valueOf(sex) == 1) ? "male" :"female"), null);
                                    LPApplication.sendFireBaseEvent("registration_send", null);
                                }
                            } catch (Exception ignore) {
                            }
                            // The login and password are stored even for social accounts, where
                            // the extras may have left them null.
                            LPApplication.justRegistered = true;
                            Settings.setLastUserLogin(login);
                            Settings.setLastUserPassword(password);
                            LPApplication.getInstance().setApplicationStatus(LPApplication.APP_STATUS_USER_AUTH);
                            final Intent intent = LPApplication.getInstance().getUserHomeIntent();
                            startActivity(intent);
                            setResult(1);
                            finish();
                        } else {
                            v.setEnabled(true);
                            // The checks run in order and the first match wins. Error 3 is told
                            // apart by the field named in the raw server response: for example,
                            // errno 3 with "byear" in the response shows the wrong-year message.
                            // Anything unmatched shows the server's own error text.
                            if(result.errno == 3 && result.strServerResponse.indexOf("byear")!=-1){
                                LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_year), Toast.LENGTH_SHORT);
                            }else if(result.errno == 3 && result.strServerResponse.indexOf("iphonecrc")!=-1){
                                LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_iphonerc), Toast.LENGTH_SHORT);
                            }else if(result.errno == 5 && result.strServerResponse.indexOf("name")!=-1){
                                LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_name), Toast.LENGTH_SHORT);
                            }else if(result.errno == 5 && result.strServerResponse.indexOf("password")!=-1){
                                LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_pass), Toast.LENGTH_SHORT);
                            }else{
                                LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_SHORT);
                            }

                            // Уведомляем Flurry, что клиент попытался зарегистрироваться
                            try {
                                HashMap parameters = new HashMap();
                                parameters.put("isSocialAuth", String.valueOf(isSocialAuth));
                                parameters.put("mLogin", String.valueOf(login));
                                parameters.put("mNick", String.valueOf(nick));
                                parameters.put("mBirthday", String.valueOf(birthday));
                                parameters.put("mSex", String.valueOf(sex));
                                parameters.put("lookFor", String.valueOf(lookfor));
                                parameters.put("mCountry", String.valueOf(country));
                                parameters.put("mRegion", String.valueOf(region));
                                parameters.put("mCity", String.valueOf(city));
                                // The CRC32 parameter is added only when both a login and a
                                // password exist. CRC32.getValue returns the 32-bit checksum as a
                                // non-negative long.
                                if (login != null && password != null) {
                                    final CRC32 calculation = new CRC32();
                                    calculation.update((login + ".reg-mediaphone").getBytes());
                                    final long crc = calculation.getValue();
                                    parameters.put("iphone", String.valueOf(crc));
                                }
                                parameters.put("serverAnswer",String.valueOf(result.strServerResponse));
                                // A failure while building or sending this event is printed and
                                // does not affect the error handling above.
                                FlurryAgent.logEvent("IPHONEREG LOCATION", parameters);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            LPApplication.sendFireBaseEvent("registration_try", null);
                        }
                        // This runs after both branches, so on success it re-enables the button of
                        // an activity that is already finishing.
                        v.setEnabled(true);
                    }
                }.executeInThreadPool();
            }
        });

        // Posted from onCreate on the main thread, the delay of 100 ms makes focus and the soft
        // keyboard request happen after the layout has been set up, not during creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                locationView.requestFocus();
                LPApplication.getInstance().showSoftKeyboard(context,InputMethodManager.SHOW_IMPLICIT,0);
            }
        }, 100);
        final TextView termsAndConditions = (TextView) findViewById(R.id.terms_and_conditions);
        // The string resource holds HTML, and it is rendered as styled spannable text.
        termsAndConditions.setText(Html.fromHtml(getString(R.string.terms_and_conditions)), TextView.BufferType.SPANNABLE);
        termsAndConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(context, RulesActivity.class);
                startActivity(intent);
            }
        });
    }
}
