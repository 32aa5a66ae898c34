/*
 * Drives sign-in with a login and password, either directly or to link an account already found
 * through a social network. onCreate fills the fields from stored settings and wires the buttons,
 * and both the OK button and the keyboard Done action lead to send(). send() validates the input
 * and runs authUser on a background task. On success it moves to the splash intent and returns
 * RESULT_OK. showCaptchaPopup opens a full-screen captcha dialog whose submit and refresh actions
 * call authUser again with the userLogin and userPassword fields that send() saved, so send() must
 * run before the popup is useful. loadCaptcha puts the current image into that dialog.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPPopupWindow;
import ru.zendavex.utill.Settings;
import ru.zendavex.utill.SoftKeyboardUtil;

/**
 * Handles clicks on its own views and is notified by SoftKeyboardUtil when the keyboard height
 * changes, once onCreate registers it.
 */
public class LoginAuthorizationActivity extends BaseActivity implements
		View.OnClickListener,
		SoftKeyboardUtil.OnSoftKeyBoardHideListener {
	private static final String TAG = "LoginAuthorizationActivity";
	/**
	 * Set only from the "isQIP" intent extra. When true, send() may append a fixed domain suffix
	 * to the login, and every authUser call passes it through.
	 */
	private boolean isQIPAuth = false;
	private Activity mActivity;
	private boolean isFromSocial; // параметр для связывания или авторизации с соц. сетью

	private EditText userLoginView = null;
	private EditText userPasswordView = null;

	/**
	 * Captcha state shared between showCaptchaPopup, its submit and refresh listeners, and the
	 * dismiss listener. The flag keeps a second popup from opening while one is visible. The URL
	 * and token are overwritten whenever the server answers CAPTCHA_REQUIRED with a "detail"
	 * object.
	 */
	boolean isCaptchaIsShowingNow = false;
	String captchaToken = "";
	String captchaURL = "";
	String userLogin, userPassword;
	/**
	 * Assigned inside the popup's configuration listener and passed to loadCaptcha, which sets it
	 * as the click handler of the captcha image.
	 */
	View.OnClickListener updateCaptcha;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mActivity = this;

		LPApplication.sendGoogleAnalyticsScreenView("login");

		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
		setContentView(R.layout.activity_login_auth_user);
		// RESULT_CANCELED is the default, so leaving by back or by the password-reminder paths
		// reports cancellation. Only a successful send() replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);

		Bundle extras = getIntent().getExtras();
		// Resets the shared HTTP helper's state before any request from this screen is made.
		LPApplication.getInstance().getAccountService().getHttpUtil().resetState();

		if(getIntent().hasExtra("social")) {
			isFromSocial = extras.getBoolean("social");
		}
		SoftKeyboardUtil.observeSoftKeyBoard(this, this);

		userLoginView = (EditText) findViewById(R.id.user_login);
		String lastUserLogin = Settings.getLastUserLogin();
		userLoginView.setText(lastUserLogin);
		// Places the cursor after the restored login so typing continues at its end.
		userLoginView.setSelection(lastUserLogin.length());

		userPasswordView = (EditText) findViewById(R.id.user_password);
		String lastUserPassword = Settings.getLastUserPassword();
		userPasswordView.setText(lastUserPassword);

		// The Done action runs the same path as the OK button but skips the isOnline check.
		// Returning false lets the editor keep its default Done handling as well.
		userPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					send();
				}
				return false;
			}
		});

		// In the social-linking case, the login comes from the "login" extra and its row is
		// hidden, so the user enters only a password. This is why send() then shows
		// err_password_null instead of the combined error.
		if(isFromSocial) {
			TextView socialAuthLogin;
			socialAuthLogin = (TextView) findViewById(R.id.user_login_social_row);
			socialAuthLogin.setText(String.format(getResources().getString(R.string.str_social_mount_to_zendavex), extras.getString("login")));
			socialAuthLogin.setVisibility(View.VISIBLE);
			TextView actionBarText = (TextView) findViewById(R.id.actionbar_title);
			// Uses non-breaking spaces so the "+" before the social icon cannot wrap away from the
			// title.
			actionBarText.setText(actionBarText.getText() + "\u00A0+\u00A0");
			int social_id = extras.getInt("social_id");
			((ImageView) findViewById(R.id.social_icon)).setImageResource(LoginSocialAuthorizationActivity.RES_SOCIAL_ICONS[social_id]);
			findViewById(R.id.social_icon).setVisibility(View.VISIBLE);
			userLoginView.setText(extras.getString("login"));
			findViewById(R.id.user_login_row).setVisibility(View.GONE);
			findViewById(R.id.user_login_social_OR_row).setVisibility(View.VISIBLE);
		}

		findViewById(R.id.login_auth_btn_ok).setOnClickListener(this);
		findViewById(R.id.login_auth_btn_pwd_remind).setOnClickListener(this);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.mainLayout).setOnClickListener(this);

		// если авторизация через qip
		if(getIntent().hasExtra("isQIP")) {
			isQIPAuth = getIntent().getExtras().getBoolean("isQIP");
		}
		LPApplication.showSoftKeyboard(this, 2, 0);

	} // onCreate()


	/**
	 * Dispatches by view id. Tapping the background only hides the keyboard.
	 */
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.mainLayout:
				LPApplication.hideSoftKeyboard(this, 0);
				break;
			case R.id.btn_back:
				onBackPressed();
				break;
			case R.id.login_auth_btn_ok:
				// isOnline(true) is checked before sending. When offline it returns false and the
				// click does nothing more here.
				if(!LPApplication.getInstance().getAccountService().isOnline(true)) {
					break;
				}
				send();
				break;
			case R.id.login_auth_btn_pwd_remind:
				// In the social case, a reminder is requested directly for the preset login.
				// Otherwise the user is sent to the reminder screen to enter one.
				if(isFromSocial) {
					if(!LPApplication.getInstance().getAccountService().isOnline(true)) {
						break;
					}
					String login = userLoginView.getText().toString();

					new LPAsyncTask<String, Void, LPResponse>(mActivity) {
						@Override
						protected LPResponse doInBackground(String... params) {
							return LPApplication.getInstance().getAccountService().remindPassword(params[0]);
						}

						@Override
						protected void onPostExecute(LPResponse lpResponse) {
							super.onPostExecute(lpResponse);

							// On success, "login" is read from the response body. If the key is
							// absent, login stays null and is still passed to the next screen.
							// Social data is cleared only when the key is present.
							if(lpResponse.ok) {
								String login = null;
								try {
									JSONObject jso = new JSONObject(lpResponse.strServerResponse);

									if(jso.has("login")) {
										login = jso.getString("login");
										LPApplication.getInstance().clearSocialAuthData();
									}
								} catch(JSONException e) {
									Log.v(TAG, e.toString());
									LPApplication.getInstance().showToast(R.string.err_pass_remind_error, 0);
									LPApplication.hideSoftKeyboard(mActivity, 0);
									return;
								}
								Intent newIntent = new Intent(mActivity, PasswordReminderNextActivity.class);
								newIntent.putExtra("login", login);
								startActivity(newIntent);
								LPApplication.hideSoftKeyboard(mActivity, 0);
								// Finishes this screen so that going back from the reminder does
								// not return to it.
								mActivity.finish();
							}
							else {
								LPApplication.getInstance().showToast(lpResponse.strErr.toString(), 1);
							}
						}
					}.executeInThreadPool(login);
				}
				else { // если восстановление пароля не из соц. сети
					final Intent intent = new Intent(mActivity, PasswordReminderMainActivity.class);
					startActivity(intent);
					LPApplication.hideSoftKeyboard(this, 0);
			}
			// Fires for both reminder branches. It is skipped only when the offline check breaks
			// out first.
			LPApplication.sendFireBaseEvent("start_password_recovery", null);
			break;
		}
	} // onClick()

	/**
	 * Обработка авторизации пользователя, проверка условий и т.п. (выносится в отдельный метод, т.к. вызывается из двух мест)
	 */
	private void send() {
		userLogin = userLoginView.getText().toString().trim();
		userPassword = ((EditText) findViewById(R.id.user_password)).getText().toString().trim();
		userLoginView.setText(userLogin);

		// The values are stored before validation, so even empty input replaces the saved login
		// and password.
		Settings.setLastUserLogin(userLogin);
		Settings.setLastUserPassword(userPassword);
		if(userLogin == null || userLogin.length() == 0 || userPassword == null
				|| userPassword.length() == 0) {
			Toast.makeText(
					LPApplication.getInstance(),
					isFromSocial ? R.string.err_password_null : R.string.err_username_password_null,
					Toast.LENGTH_LONG).show();
			return;
		}

		// если авторизация при помощи qip и в логине не указан qip.ru
		if(isQIPAuth && !userLogin.contains("@qip.ru")) {
			if(Patterns.EMAIL_ADDRESS.matcher(userLogin).matches()) { // проверяем регуляркой correct mail
				Toast.makeText(LPApplication.getInstance(),
						R.string.err_wrong_email, Toast.LENGTH_LONG).show();
				return;
			}
			userLogin = userLogin.concat("@qip.ru");
		}

		LPApplication.hideSoftKeyboard(this, 0);

		new LPAsyncTask<String, Void, LPResponse>(mActivity) {
			@Override
			protected LPResponse doInBackground(String... params) {
				// Local database and cached maps are cleared before every attempt, on the
				// background thread.
				LPApplication.clearDBandMaps();
				if(params[0] == null || params[1] == null) { // исключительная ситуация, когда юзернейм или пароль не введен,
					return new LPResponse(-1,  // возвращаем ошибку
							getString(isFromSocial ? R.string.err_password_null : R.string.err_username_password_null), null);
				}
				try {
					return LPApplication.getInstance().getAccountService().authUser(
							params[0], params[1], false, isQIPAuth, isFromSocial, false, null, null);
				} catch(Exception e) {
					Log.e(TAG, "", e);
					// возвращаем ошибку
					return new LPResponse(-1, getString(
							isFromSocial ? R.string.err_password_null : R.string.err_username_password_null), null);
				}
			}
			
			@Override
			protected void onPostExecute(LPResponse lpResponse) {
				super.onPostExecute(lpResponse);

				// Besides ok, errno 4 is also accepted as a signed-in state. The app status and
				// analytics user data are set before the splash intent starts.
				if(lpResponse.ok || lpResponse.errno == 4) {
					LPApplication.getInstance().setApplicationStatus(LPApplication.APP_STATUS_USER_AUTH);
					LPApplication.getInstance().setUserDataForAnalytics();
					Intent newIntent = LPApplication.getInstance().getSplashIntent();
					mActivity.startActivity(newIntent);
					setResult(RESULT_OK);
					finish();
				}
				else {
					// Any other result, including a captcha demand, leaves the screen open and
					// only shows strErr.
					LPApplication.getInstance().showToast(lpResponse.strErr.toString(), 1);

				}
			}
		}.executeInThreadPool(userLogin, userPassword);
	}

	public void showCaptchaPopup(String captchaURL_, String captchaToken_) {
		// The URL and token are stored even when the popup is already showing, so a later reload
		// uses the newest values.
		captchaToken = captchaToken_;
		captchaURL = captchaURL_;
		Log.v("TEST", "showCaptchaPopup:" + captchaURL_ + " captchaTokenIn:" + captchaToken_);

		if(isCaptchaIsShowingNow) {
			return;// если уже открыто - повторно не открываем
		}

		// Orientation is locked to portrait while the popup is open. The dismiss listener restores
		// the full sensor and clears the showing flag.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				isCaptchaIsShowingNow = false;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			}
		};
		final LPPopupWindow captchaPopup = LPApplication.getInstance().showFullScreenPopup(this, R.id.captcha_layout, R.layout.popup_captcha, null, dismissListener);
		captchaPopup.setAnimStyle(android.R.style.Animation);

		// The popup's views are found, and their listeners attached, each time this callback runs.
		// The content view is therefore read here, not when the popup is created.
		captchaPopup.addOnConfigurationChangedListener(new LPPopupWindow.onConfigurationChanged() {
			@Override
			public void onConfigurationChanged() {

				captchaPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

				View content = captchaPopup.getContentView();
				final EditText captchaCode = (EditText) content.findViewById(R.id.activity_captcha_code);
				final Button btnSendCaptchaCode = (Button) content.findViewById(R.id.activity_captcha_btn_ok);
				final ImageView captchaContainer = (ImageView) content.findViewById(R.id.activity_captcha_picture);

				btnSendCaptchaCode.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						final String code = captchaCode.getText().toString().trim();
						// An empty code is refused locally. The button is also disabled unless the
						// field holds exactly four characters.
						if(code.length() == 0) {
							LPApplication.getInstance().showToast(R.string.err_missed_code, 1);
							return;
						}

						// Built with a null activity, unlike the tasks in send().
						new LPAsyncTask<Object, Void, LPResponse>(null) {
							@Override
							protected LPResponse doInBackground(Object... params) {
								return LPApplication.getInstance().getAccountService().authUser(
										userLogin, userPassword, false, isQIPAuth, isFromSocial, false, captchaToken, code);
							}

							@Override
							protected void onPostExecute(LPResponse lpResponse) {
								super.onPostExecute(lpResponse);
								// If the server asks for another captcha, the new picture URL
								// ("cappic") and token ("capserv") replace the stored ones and the
								// image is reloaded. Any other answer, success or error alike,
								// closes the popup without finishing this activity.
								if(lpResponse.errno == LPResponse.CAPTCHA_REQUIRED) {
									JSONObject jsonObject = lpResponse.jsResponse.optJSONObject("detail");
									if(jsonObject != null) {
										captchaURL = jsonObject.optString("cappic");
										captchaToken = jsonObject.optString("capserv");
									}
									loadCaptcha(captchaPopup, captchaContainer, captchaURL, updateCaptcha);
								}
								else {
									captchaPopup.dismiss();
								}
							}
						}.executeInThreadPool();
					}
				});

				captchaCode.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Example: typing "ab3" keeps the button disabled at half opacity, the
						// fourth character enables it, and a fifth disables it again.
						if(s.length() == 4) {
							btnSendCaptchaCode.setEnabled(true);
							btnSendCaptchaCode.setAlpha(1f);
						}
						else {
							btnSendCaptchaCode.setEnabled(false);
							btnSendCaptchaCode.setAlpha(.5f);
						}
					}
					@Override
					public void afterTextChanged(Editable s) {
					}
				});

				// Refreshing repeats the plain attempt without a code, so it receives a new
				// captcha only if the server still demands one. Otherwise the popup closes.
				updateCaptcha = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						new LPAsyncTask<Object, Void, LPResponse>(null) {
							@Override
							protected LPResponse doInBackground(Object... params) {
								return LPApplication.getInstance().getAccountService().authUser(
										userLogin, userPassword, false, isQIPAuth, isFromSocial, false, null, null);
							}

							@Override
							protected void onPostExecute(LPResponse lpResponse) {
								super.onPostExecute(lpResponse);
								if(lpResponse.errno == LPResponse.CAPTCHA_REQUIRED) {
									JSONObject jsonObject = lpResponse.jsResponse.optJSONObject("detail");
									if(jsonObject != null) {
										captchaURL = jsonObject.optString("cappic");
										captchaToken = jsonObject.optString("capserv");
									}
									loadCaptcha(captchaPopup, captchaContainer, captchaURL, updateCaptcha);
								}
								else {
									captchaPopup.dismiss();
								}
							}
						}.executeInThreadPool();
					}
				};

				loadCaptcha(captchaPopup, captchaContainer, captchaURL, updateCaptcha);
			}
		});
		isCaptchaIsShowingNow = true;
		captchaPopup.show();
	}

	/**
	 * Posts its work to the main looper so it can be called from background-task callbacks. It
	 * disables and clears the input until Glide has delivered the bitmap.
	 */
	private void loadCaptcha(final LPPopupWindow captchaPopup, final ImageView captchaContainer, final String captchaURL, final View.OnClickListener updateCaptcha) {
		final ProgressBar captchaloader = (ProgressBar) captchaPopup.getContentView().findViewById(R.id.captcha_image_loader_progress);
		final EditText captchaCode = (EditText) captchaPopup.getContentView().findViewById(R.id.activity_captcha_code);
		final Button btnSendCaptchaCode = (Button) captchaPopup.getContentView().findViewById(R.id.activity_captcha_btn_ok);

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				captchaloader.setVisibility(View.VISIBLE);
				captchaContainer.setVisibility(View.INVISIBLE);

				captchaCode.setEnabled(false);
				btnSendCaptchaCode.setEnabled(false);
				btnSendCaptchaCode.setAlpha(.5f);
				captchaCode.setText("");
				LPApplication.showSoftKeyboard(UserHomeActivity.getInstance(), 2, 2);

				Glide.with(getBaseContext())
						.load(captchaURL)
						.asBitmap()
						.listener(new RequestListener<String, Bitmap>() {
							@Override
							public boolean onException(Exception e, String model, Target<Bitmap> target,
													   boolean isFirstResource) {
								// A failed image load closes the whole popup. Returning true tells
								// Glide the failure was handled, so the target gets no failure
								// callback.
								captchaPopup.dismiss();
								return true;
							}

							@Override
							public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target,
														   boolean isFromMemoryCache, boolean isFirstResource) {
								// Returning false lets Glide pass the bitmap on to the
								// SimpleTarget below.
								return false;
							}
						})
						.into(new SimpleTarget<Bitmap>(SimpleTarget.SIZE_ORIGINAL, SimpleTarget.SIZE_ORIGINAL) {
							@Override
							public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
								captchaContainer.setImageBitmap(bitmap);
								// The image becomes clickable only after it has loaded, so a tap
								// on it requests a fresh captcha.
								captchaContainer.setOnClickListener(updateCaptcha);
								captchaloader.setVisibility(View.INVISIBLE);
								captchaContainer.setVisibility(View.VISIBLE);
								captchaCode.setEnabled(true);
								// Re-enables the button although the code field was just cleared.
								// The TextWatcher disables it again on the first keystroke until
								// four characters are typed.
								btnSendCaptchaCode.setEnabled(true);
								LPApplication.showSoftKeyboard(UserHomeActivity.getInstance(), 2, 2);
							}
						});
			}
		});
	}

	@Override
	public void onSoftKeyBoardVisibilityChanged(boolean visible, int keyboardHeight) {
		// The new keyboard height is stored only if it differs from the stored one and exceeds a
		// fifth of the screen height. Example: with 1920 pixels the threshold is 384, so 300 is
		// ignored and 800 is stored.
		if(LPApplication.getInstance().getCurrentKeyboardHeight() != keyboardHeight &&
				keyboardHeight > (mActivity.getResources().getDisplayMetrics().heightPixels / 5)) {
			LPApplication.getInstance().setCurrentKeyboardHeight(keyboardHeight);
		}
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed runs first, and the reverse slide animation is applied right after.
		// Social-auth data is discarded only when this screen was opened for linking.
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
		if(isFromSocial) {
			LPApplication.getInstance().clearSocialAuthData();
		}
	}

} // LoginAuthorizationActivity
