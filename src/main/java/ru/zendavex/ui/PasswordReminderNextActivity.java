/*
 * Lets a user who has asked for a password reminder enter the four-character check code for the
 * login passed in by the starting screen. Pressing OK checks connectivity, clears cookies and
 * validates the length, then sends the login and code through the account service on a background
 * task. On success it opens PasswordReminderNewActivity with the same login. On failure it shows
 * an error and goes back, and going back also clears cookies.
 */
package ru.zendavex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPCookieManager;

public class PasswordReminderNextActivity extends BaseActivity implements View.OnClickListener {

    private String login;
    private EditText checkCode;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
        setContentView(R.layout.activity_password_reminder_next);
        // The starting intent must carry extras with a "login" string; with no extras at all,
        // getExtras() returns null and this line throws.
        login = getIntent().getExtras().getString("login");
        findViewById(R.id.btn_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.reminder_next_login)).setText(login);
        checkCode = (EditText) findViewById(R.id.reminder_next_code);
        checkCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done key is routed to the OK button so both paths run the same
                // checks; returning false leaves the action unconsumed for default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    findViewById(R.id.reminder_next_btn_ok).performClick();
                }
                return false;
            }
        });
        findViewById(R.id.reminder_next_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Nothing happens if the account service reports no connection, so no cookies are
                // cleared and no request is sent.
                if (!LPApplication.getInstance().getAccountService().isOnline(true)) {
                    return;
                }
                // Cookies are cleared before each attempt, even one that then fails the length
                // check.
                LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
                String str = checkCode.getText().toString().trim();
                // Only leading and trailing spaces are trimmed: " 1234 " becomes "1234" and
                // passes, while "123" or "12 34" fails and shows the enter-code toast.
                if (str.length() != 4) {
                    Toast.makeText(PasswordReminderNextActivity.this, R.string.str_reminder_enter_code, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    LPApplication.hideSoftKeyboard(PasswordReminderNextActivity.this, 0);
                    // The trimmed code reaches doInBackground as params[0] through
                    // executeInThreadPool; the login comes from the activity field.
                    new LPAsyncTask<String, Void, LPResponse>(PasswordReminderNextActivity.this) {
                        @Override
                        protected LPResponse doInBackground(String... params) {
                            return LPApplication.getInstance().getAccountService().remindPassword(login, params[0]);
                        }

                        @Override
                        protected void onPostExecute(LPResponse result) {
                            super.onPostExecute(result);
                            if (result.ok) {
                                Intent intent = new Intent(PasswordReminderNextActivity.this, PasswordReminderNewActivity.class);
                                intent.putExtra("login", login);
                                startActivity(intent);
                                LPApplication.hideSoftKeyboard(PasswordReminderNextActivity.this, 0);
                            } else {
                                // Error number 1 gets a local wrong-code message; any other error
                                // shows the response's own error text.
                                if (result.errno == 1) {
                                    LPApplication.getInstance().showToast(R.string.str_reminder_wrong_code, Toast.LENGTH_SHORT);
                                } else {
                                    LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_SHORT);
                                }
                                // A failed attempt leaves this screen, so the user has to start
                                // the reminder again from the previous one.
                                onBackPressed();
                            }
                        }
                    }.executeInThreadPool(new String[]{str});
                }
            }
        });
        // Focus is requested 100 ms later through the view's message queue rather than directly
        // during onCreate.
        checkCode.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkCode.requestFocus();
            }
        }, 100);
        findViewById(R.id.mainLayout).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including a return from the next reminder screen.
        LPApplication.showSoftKeyboard(this, 2, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mainLayout:
                LPApplication.hideSoftKeyboard(this, 0);
                break;
            case R.id.btn_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Finishing first and then overriding the transition plays the slide-out in reverse of the
     * slide-in set in onCreate.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
        LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
        LPApplication.showSoftKeyboard(this, 2, 0);
    }

}
