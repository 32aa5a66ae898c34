/*
 * onCreate initialises the application, raises its status to at least INIT and starts one
 * background task. The task loads the questionnaire structure and, unless the status is already
 * authorised, has AccountService check the session. onPostExecute, on the main thread, picks the
 * home or login screen and always finishes. onNewIntent swaps in the latest intent, so the extras
 * copied in onPostExecute come from the newest push.
 */
package ru.zendavex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.Settings;

/**
 * The launcher. Every start and restart comes here: it initialises the application, checks the
 * session with the server and opens the home screen for an authorised user, else the login
 * screen. Push extras it was started with are handed on to the home screen.
 */
public class SplashActivity extends BaseActivity {
    private static final String TAG = "SplashActivity";

    private LPAsyncTask<Void, Void, LPResponse> checkSessionTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        final LPApplication app = LPApplication.getInstance();
        app.init();
        // The status is only raised: a higher status kept from an earlier run is left as is, and
        // the background task uses it to skip the server check.
        if (app.getApplicationStatus() < LPApplication.APP_STATUS_INIT) {
            app.setApplicationStatus(LPApplication.APP_STATUS_INIT);
        }

        checkSessionTask = new LPAsyncTask<Void, Void, LPResponse>(null) {
            @Override
            protected LPResponse doInBackground(Void... params) {
                // The questionnaire template must be there before the own profile is parsed: only
                // blocks it names are kept.
                ProfileManager.initProfileStructure();

                // The login screens set the status themselves once the user is authorised.
                if (app.getApplicationStatus() >= LPApplication.APP_STATUS_USER_AUTH) {
                    return new LPResponse();
                }
                return app.getAccountService().initUser();
            }

            @Override
            protected void onPostExecute(LPResponse response) {
                super.onPostExecute(response);
                Log.i(TAG, "session check: errno " + response.errno);

                // An ok response is not enough: without a user object the login screen opens.
                if (response.ok && app.getAccountService().getUser() != null) {
                    app.setApplicationStatus(LPApplication.APP_STATUS_USER_AUTH);
                    Settings.setLoggedIn(true);

                    Intent home = app.getUserHomeIntent();
                    // isStartedFromNotification, deeplink, type, sender... of a cold-start push
                    if (getIntent().getExtras() != null) {
                        // Extras are copied only when present; a plain launch opens home with
                        // none.
                        home.putExtras(getIntent().getExtras());
                    }
                    startActivity(home);
                } else if (response.errno != LPResponse.WORKS_ON_SERVER) {
                    // on errno 1000 the server-maintenance screen is already open
                    startActivity(app.getLoginIntent());
                }
                // Runs in every branch, maintenance included, so back never returns to this
                // screen.
                finish();
            }
        };
        checkSessionTask.executeInThreadPool();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A push tapped while this screen is still up comes with SINGLE_TOP: its extras replace
        // the old ones and go on to the home screen.
        setIntent(intent);
    }
}
