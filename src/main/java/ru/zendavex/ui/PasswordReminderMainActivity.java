/*
 * First step of password recovery: the user confirms a login, email or phone, and the server is
 * asked to start a reset. The reminder button checks connectivity, clears stored cookies, rejects
 * an empty entry and calls remindPassword on a worker thread. On success the "login" value from
 * the JSON reply is passed to PasswordReminderNextActivity; on failure the server's error text is
 * shown. Back and taps on the background are handled by onClick.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPCookieManager;
import ru.zendavex.utill.Settings;

public class PasswordReminderMainActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = PasswordReminderMainActivity.class.getSimpleName();

	private EditText reminderLogin;

	private final Activity activity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);

		setContentView(R.layout.activity_password_reminder_main);

		reminderLogin = (EditText) findViewById(R.id.reminder_login);
		String login = Settings.getLastUserLogin();
		reminderLogin.setText(login);
		// Puts the caret after the prefilled login so typing continues at its end.
		reminderLogin.setSelection(login.length());
		findViewById(R.id.btn_back).setOnClickListener(this);
		reminderLogin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// The keyboard's Done action goes through the same button handler, so the
					// checks are the same for both.
					findViewById(R.id.reminderBtn).performClick();
				}
				return false;
			}
		});

		findViewById(R.id.reminderBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				if (!LPApplication.getInstance().getAccountService().isOnline(true)) {
					return;
				}

				// Cookies are cleared on every attempt, before the empty check, so each request
				// starts without a prior session.
				LPCookieManager.getInstance().clearCookiesFromClientsAndPref();

				final String login = reminderLogin.getText().toString().trim();
				if (0 == login.length()) {
					LPApplication.getInstance().showToast(R.string.str_enter_login_email_or_phone, Toast.LENGTH_SHORT);
					return;
				}

				LPApplication.hideSoftKeyboard(PasswordReminderMainActivity.this, 0);

				new LPAsyncTask<String, Void, LPResponse>(activity) {
					@Override
					protected LPResponse doInBackground(String... params) {
						return LPApplication.getInstance().getAccountService().remindPassword(params[0]);
					}

					@Override
					protected void onPostExecute(LPResponse result) {
						super.onPostExecute(result);
						if (result.ok) {
							// ulogin stays null when the reply has no "login" key, and the next
							// screen then gets a null extra.
							String ulogin = null;
							try {
								JSONObject json = new JSONObject(result.strServerResponse);
								if (json.has("login")) {
									ulogin = json.getString("login");
								}
							} catch (JSONException je) {
								Log.v(TAG, je.toString());
								LPApplication.getInstance().showToast(R.string.err_internet_failed, Toast.LENGTH_SHORT);
								LPApplication.hideSoftKeyboard(PasswordReminderMainActivity.this, 0);
								return;
							}

							Intent thisIntent = new Intent(activity, PasswordReminderNextActivity.class);
							thisIntent.putExtra("login", ulogin);
							startActivity(thisIntent);
							LPApplication.hideSoftKeyboard(PasswordReminderMainActivity.this, 0);
						} else
						{
							LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
						}
						return;
					}
				}.executeInThreadPool(login);
			}
		});

		findViewById(R.id.mainLayout).setOnClickListener(this);

		// Show soft keyboard
		LPApplication.showSoftKeyboard(this, 2, 0);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.mainLayout:
			LPApplication.hideSoftKeyboard(this, 0);
			break;
		case R.id.btn_back:
			onBackPressed();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the reverse slide after leaving, and clears cookies so nothing from the recovery
		// flow remains.
		overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
		LPCookieManager.getInstance().clearCookiesFromClientsAndPref();

		LPApplication.showSoftKeyboard(this, 2, 0);
	}
}
