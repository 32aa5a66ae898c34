/*
 * Last step of password recovery: the user sets a new password for the login passed in the
 * launching intent. The OK button checks that both fields are filled and equal after trimming,
 * then checks connectivity, then calls newPassword on a worker thread. On success it opens the
 * splash screen, records analytics data, returns RESULT_OK and finishes. The exit button and the
 * back key both run one shared logout task, which opens the login screen and finishes when the
 * request completes.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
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

public class PasswordReminderNewActivity extends BaseActivity {

	private String login;
	private EditText editTextPwd1;
	private EditText editTextPwd2;

	/**
	 * One task instance shared by the exit button and the back key, so both leave the screen the
	 * same way.
	 */
	private LPAsyncTask<Void, Void, LPResponse> logoutTask;
	private Activity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
		setContentView(R.layout.activity_password_reminder_new);

		// Requires the launching intent to carry extras with a "login" entry.
		this.login = getIntent().getExtras().getString("login");

		this.editTextPwd1 = (EditText) findViewById(R.id.reminder_new_pwd1);
		this.editTextPwd2 = (EditText) findViewById(R.id.reminder_new_pwd2);

		this.editTextPwd2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					findViewById(R.id.reminder_new_btn_ok).performClick();
				}
				return false;
			}
		});

		findViewById(R.id.mainLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				LPApplication.hideSoftKeyboard(mActivity, 0);
			}
		});

		findViewById(R.id.reminder_new_btn_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String pass1 = PasswordReminderNewActivity.this.editTextPwd1.getText().toString().trim();
				String pass2;

				if (0 == pass1.length()) {
					Toast.makeText(PasswordReminderNewActivity.this, R.string.err_registration_pass_not_specified, Toast.LENGTH_SHORT).show();
					return;
				}

				pass2 = PasswordReminderNewActivity.this.editTextPwd2.getText().toString().trim();
				if (0 == pass2.length()) {
					Toast.makeText(PasswordReminderNewActivity.this, R.string.err_registration_pass_verify_not_specified, Toast.LENGTH_SHORT).show();
					return;
				}

				// The fields are compared after trimming, so surrounding spaces do not cause a
				// mismatch.
				if (!pass1.equals(pass2))
				{
					Toast.makeText(PasswordReminderNewActivity.this, R.string.err_new_password, Toast.LENGTH_SHORT).show();
					return;
				}

				LPApplication.hideSoftKeyboard(PasswordReminderNewActivity.this, 0);

				// Connectivity is checked only after local validation, so input errors are
				// reported even when offline.
				if (!LPApplication.getInstance().getAccountService().isOnline(true)) {
					return;
				}

				new LPAsyncTask<String, Void, LPResponse>(PasswordReminderNewActivity.this) {
					@Override
					protected LPResponse doInBackground(String... params) {
						// The login comes from the intent; params carry the two trimmed entries in
						// the order given to executeInThreadPool.
						return LPApplication.getInstance().getAccountService().newPassword(login, params[0], params[1]);
					}

					@Override
					protected void onPostExecute(LPResponse result) {
						super.onPostExecute(result);
						if (result.ok) {
							Intent intent = LPApplication.getInstance().getSplashIntent();
							LPApplication.getInstance().setUserDataForAnalytics();
							startActivity(intent);
							PasswordReminderNewActivity.this.setResult(Activity.RESULT_OK);
							LPApplication.hideSoftKeyboard(PasswordReminderNewActivity.this, 0);
							mActivity.finish();
						} else
						{
							LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_SHORT);
							return;
						}
					}
				}.executeInThreadPool(pass1, pass2);
			}
		});

		this.logoutTask = new LPAsyncTask<Void, Void, LPResponse>(this) {
			@Override
			protected LPResponse doInBackground(Void... params) {
				return LPApplication.getInstance().getAccountService().logoutUser();
			}

			@Override
			protected void onPostExecute(LPResponse result) {
				super.onPostExecute(result);

				// Opens the login screen once the logout call returns, whatever its result, and
				// closes this screen.
				Intent intent = LPApplication.getInstance().getLoginIntent();
				startActivity(intent);
				LPApplication.hideSoftKeyboard(PasswordReminderNewActivity.this, 0);
				finish();
			}
		};

		this.logoutTask.setCancelable(false);

		findViewById(R.id.reminder_new_btn_exit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Skips the call while the logout is running, so repeated taps during the request
				// do not start it again.
				if (PasswordReminderNewActivity.this.logoutTask.getStatus() != AsyncTask.Status.RUNNING) {
					PasswordReminderNewActivity.this.logoutTask.executeInThreadPool();
				}
			}
		});

		// Show soft keyboard
		LPApplication.showSoftKeyboard(PasswordReminderNewActivity.this, 2, 0);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back never closes the screen directly; leaving happens only
		// through the logout task's onPostExecute.
		if (this.logoutTask.getStatus() != AsyncTask.Status.RUNNING) {
			this.logoutTask.executeInThreadPool();
		}
		LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
		// Show soft keyboard
		LPApplication.showSoftKeyboard(PasswordReminderNewActivity.this, 2, 0);
	}

}
