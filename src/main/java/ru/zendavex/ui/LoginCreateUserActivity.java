/*
 * Collects the data for a new account, either typed in or prefilled from a social sign-in, and
 * checks it on the UI thread. A background task then creates the account and logs in. The
 * create-button listener copies the form into shared String fields, which the background task
 * reads, then onPostExecute, then the intent that forwards them to the location screen when the
 * server rejects the region. A spinner date dialog keeps the birthday at least 18 years back from
 * today. Success opens the user home screen and finishes with result 1, and a result 1 from the
 * child location screen does the same. showCaptchaPopup stores the typed code in enteredCode,
 * which every later create request sends.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.flurry.android.FlurryAgent;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.AccountService;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.profile.ProfileAttrOptionFields;
import ru.zendavex.data.profile.ProfileAttrOptionsMulti;
import ru.zendavex.data.profile.ProfileBlock;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPCookieManager;
import ru.zendavex.utill.LPPopupWindow;
import ru.zendavex.utill.Settings;
import ru.zendavex.view.SpinnerDatePickerDialog;

/**
 * The caller sees result 0 unless registration succeeds here or in the child location screen, in
 * which case the result is 1.
 */
public class LoginCreateUserActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "LoginCreateUserActivity";
	/**
	 * Intent extra keys read from the starting intent in the social flow and written again when
	 * the fields are forwarded to LoginCreateUserLocationActivity.
	 */
	public static final String EXP_LOGIN = "login";
	public static final String EXP_NICK = "nick";
	public static final String EXP_PASSWORD = "pwd";
	public static final String EXP_SEX = "sex";
	public static final String EXP_LOOK_FOR = "lookfor";
	public static final String EXP_M_PURP = "m_purp";
	public static final String EXP_BIRTHDAY = "birthday";
	public static final String EXP_SOCIAL_ID = "social_id";
	public static final String EXP_PHOTO_URL = "photourl";
	public static final String EXP_EMAIL = "email";
	public static final String SOCIAL_AUTH = "social_auth";
	public static final String SOCIAL_NAME = "social_name";
	/**
	 * Numeric values of the EXP_LOOK_FOR extra. The prefill code maps 1 to male, 2 to female and 3
	 * to both checkboxes, the same numbering the create listener sends as lookfor.
	 */
	public static final int SEARCH_SEX_IGNORE = 0;
	public static final int SEARCH_SEX_MALE = 1;
	public static final int SEARCH_SEX_FEMALE = 2;
	public static final int SEARCH_SEX_BOTH = 3;
	/**
	 * Request code for the location screen; onActivityResult only reacts to this code.
	 */
	private static final int CHILD = 1;
	/**
	 * Lets anonymous listeners and the async task refer to the activity, where a plain this would
	 * mean the inner object.
	 */
	private final Activity mContext = this;
	private Activity mActivity;
	private View.OnClickListener createListener;
	// Диалоговое окно
	static final int DATE_DIALOG_ID = 0;
	// сохраним текущие Год, Месяц и Число
	private int mYear;
	/**
	 * Set in onCreate to the date 18 years before now, with a 0-based month. It is the picker's
	 * start value and the fallback when a too-recent date is picked.
	 */
	private int mMonth;
	private int mDay;
	/** Элементы */
	EditText datePicker;
	private EditText userCreateLogin, userCreateNickname, userCreatePassword;
	/**
	 * Read from the SOCIAL_AUTH extra. When true, the login and password rows are hidden and both
	 * are sent as null.
	 */
	private boolean createUserFromSocialData;
	private Button createButton;
	private View datepickerTitle;
	/**
	 * Stays empty outside the social flow. It is used in the analytics event names and forwarded
	 * to the location screen.
	 */
	private String socialNetworkName = "";
	private String enteredCode;
	/**
	 * enteredCode and captchaToken are passed to every createNewUser call. The captcha popup sets
	 * enteredCode before it re-runs the create listener.
	 */
	private String captchaToken;

	/**
	 * Option keys in the same order as the meeting-purpose spinner items. It stays null if that
	 * block could not be built, and then meetPurpose is not set.
	 */
	private int[] lookForTargetValues;
	/**
	 * Filled by the create listener on each tap, then read by the background task, onPostExecute
	 * and the forwarded intent.
	 */
	private String

	/** Поля */
	userLogin, userPassword, userNickname, userBirthday, sex, lookfor, email, meetPurpose;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reports this screen under the name "signup".
		LPApplication.sendGoogleAnalyticsScreenView("signup");

		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
		setContentView(R.layout.activity_create_account);
		mActivity = this;

		findViewById(R.id.btn_back).setOnClickListener(this);
		// Sets a default result of 0 so a back press reports no registration; only the success
		// paths change it to 1.
		setResult(0); // return code

		// Resets the HTTP helper's state before a new sign-up attempt starts.
		LPApplication.getInstance().getAccountService().getHttpUtil().resetState();

		// получаем параметры
		Bundle params = getIntent().getExtras();
		// params is null when the intent has no extras. The later params reads all sit inside
		// createUserFromSocialData branches, which can only be true when params exists.
		createUserFromSocialData = params != null ? params.getBoolean(SOCIAL_AUTH) : false;


		userCreateLogin = (EditText) findViewById(R.id.userCreateLogin);
		// Location permission is asked up front. A grant starts location updates, so createNewUser
		// can send the last known coordinates.
		checkPermission();
		if (createUserFromSocialData) {
			// In the social flow the login comes from the provider and is shown disabled in a
			// hidden row; the request sends null instead of it.
			userCreateLogin.setText(params.getString(EXP_LOGIN));
			userCreateLogin.setEnabled(false);

			findViewById(R.id.userCreateLoginRow).setVisibility(View.GONE);
		}
		userCreatePassword = (EditText) findViewById(R.id.userCreatePassword);

		if (createUserFromSocialData) {
			userCreatePassword.setEnabled(false);
			findViewById(R.id.userCreatePasswordRow).setVisibility(View.GONE);

			// The photo header appears only for a non-empty photo URL, so social sign-ins without
			// a picture keep it hidden.
			if ((params.getString(EXP_PHOTO_URL) != null) && (params.getString(EXP_PHOTO_URL).length() > 0)) {
				ImageLoaderHelper.getInstance().loadAndDisplayImage(params.getString(EXP_PHOTO_URL), (ImageView) findViewById(R.id.profile_header_photo), R.drawable.stub_default_photo, false, 300, null, null, 5);

				findViewById(R.id.profile_header).setVisibility(View.VISIBLE);
			}

			((TextView) findViewById(R.id.actionbar_title)).setText(R.string.str_create_account_from_social);

			int social_id = params.getInt(EXP_SOCIAL_ID);
			// The social id gives a name only if it falls within SOCIAL_LIST; otherwise the name
			// is "not detected".
			socialNetworkName = social_id >= 0 && social_id < LoginSocialAuthorizationActivity.SOCIAL_LIST.length ? LoginSocialAuthorizationActivity.SOCIAL_LIST[social_id] : "not detected";
			((ImageView) findViewById(R.id.social_icon)).setImageResource(LoginSocialAuthorizationActivity.RES_SOCIAL_ICONS[social_id]);
			findViewById(R.id.social_icon).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.profile_header).setVisibility(View.GONE);
		}
		userCreateNickname = (EditText) findViewById(R.id.userCreateNickname);
		if (createUserFromSocialData) {
			String userNick = params.getString(EXP_NICK);
			if (userNick != null) {
				userCreateNickname.setText(userNick);
			}
			// email is set only here. In the normal flow it stays null and is sent as null.
			email = params.containsKey(EXP_EMAIL) ? params.getString(EXP_EMAIL) : null;
		}

		// нажатие кнопки "Создать"
		createListener = new View.OnClickListener() {

			public void onClick(View v) {
				// With no connection the tap is ignored and the button stays enabled.
				if (!LPApplication.getInstance().getAccountService().isOnline(true)) {
					return;
				}
				// The button is disabled so repeated taps cannot start parallel requests. Every
				// failing branch below re-enables it, and so does onPostExecute on error.
				createButton.setEnabled(false);

				userLogin = userCreateLogin.getText().toString().trim();
				userNickname = userCreateNickname.getText().toString().trim();
				userPassword = userCreatePassword.getText().toString().trim();
				userBirthday = ((EditText) findViewById(R.id.userBirthday)).getText().toString().trim();
				// Dots become slashes so typed dates match the picker's d/m/yyyy text, e.g.
				// "5.1.2000" becomes "5/1/2000".
				userBirthday = userBirthday.replace('.', '/');

				// Checks run in order, and the first failure shows its toast: email (normal flow
				// only), password, nickname, birthday. An empty login gets the "not specified"
				// message; text that is not an email gets "not valid".
				if (!createUserFromSocialData && (userLogin == null || userLogin.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(userLogin).matches())) {
					if (userLogin == null || userLogin.length() == 0) {
						LPApplication.getInstance().showToast(R.string.err_registration_email_not_specified, Toast.LENGTH_SHORT);
					} else {
						LPApplication.getInstance().showToast(R.string.err_registration_email_not_valid, Toast.LENGTH_SHORT);
					}
					createButton.setEnabled(true);
				}

				else if (!createUserFromSocialData && (userPassword == null || userPassword.length() == 0 || userPassword.length() < 8 || userPassword.length() > 16)) {
					LPApplication.getInstance().showToast(getString(R.string.err_registration_pass_not_specified), Toast.LENGTH_SHORT);
					createButton.setEnabled(true);
				}

				else if (userNickname == null || userNickname.length() == 0) {
					LPApplication.getInstance().showToast(getString(R.string.err_registration_name_not_specified), Toast.LENGTH_SHORT);
					createButton.setEnabled(true);
				}

				else if (userBirthday == null || userBirthday.length() == 0) {
					LPApplication.getInstance().showToast(getString(R.string.err_registration_date_not_specified), Toast.LENGTH_SHORT);
					createButton.setEnabled(true);
				}

				else {
					RadioGroup sexRadioGrp = (RadioGroup) findViewById(R.id.radiogrp_gender);
					CheckBox lookformale = (CheckBox) findViewById(R.id.radio_lookformale);
					CheckBox lookforfemale = (CheckBox) findViewById(R.id.radio_lookforfemale);

					// sex is the 1-based position of the checked radio button among the group's
					// children. For example, the second child gives "2".
					int radioGroupID = sexRadioGrp.getCheckedRadioButtonId();
					View radioButton = sexRadioGrp.findViewById(radioGroupID);
					int idx = sexRadioGrp.indexOfChild(radioButton);
					sex = String.valueOf(idx + 1);

					// ищем пол
					lookfor = (lookformale.isChecked() && lookforfemale.isChecked()) ? "3" : lookformale.isChecked() ? "1" : "2";

					// The spinner position selects an option key k, which is sent as the single
					// bit 1 << (k - 1). For example, key 3 is sent as "4".
					if (lookForTargetValues != null) {
						final Spinner locationP = (Spinner) findViewById(R.id.look_for_target);
						final java.lang.Integer paramId = java.lang.Integer.parseInt(
								String.valueOf(lookForTargetValues[(int) locationP.getSelectedItemId()]));
						// the purpose is sent as a bit flag
						meetPurpose = String.valueOf((1 << (paramId - 1)));
					}

					// The keyboard is hidden before the request so it does not stay over the
					// screen during the network call.
					LPApplication.hideSoftKeyboard(mActivity, 0);
					new LPAsyncTask<String, Void, LPResponse>(mContext) {
						@Override
						protected LPResponse doInBackground(String... params) {
							// Local data and the cookie session fields are cleared before creating
							// the account, so the new user does not inherit an earlier session.
							LPApplication.clearDBandMaps();
							LPCookieManager.getInstance().prevSession = null;
							LPCookieManager.getInstance().currSession = null;
							LPCookieManager.getInstance().lastSessionUpdate = 0;

							// In the social flow login and password go as null. Coordinates come
							// from the last geo fix, and the captcha token and entered code go
							// with every attempt.
							LPResponse res = LPApplication.getInstance().getAccountService().createNewUser(createUserFromSocialData ? null : userLogin,
									!createUserFromSocialData ? userPassword : null, userNickname, userBirthday, sex, lookfor,
									null, null, null, createUserFromSocialData, meetPurpose, LPApplication.getInstance().getGeoLocation().getLastX(),
									LPApplication.getInstance().getGeoLocation().getLastY(), captchaToken, enteredCode, email);
							// Location updates stop once the request has returned.
							LPApplication.getInstance().getGeoLocation().stopLocationUpdates();

							// After creation the user is logged in: by login and password in the
							// normal flow, through initUser in the social flow. res is replaced,
							// so onPostExecute judges the login result and not the creation
							// result.
							if (res.ok) { // успешное создание нового пользователя
								final LPResponse authResponse = !createUserFromSocialData ?
										LPApplication.getInstance().getAccountService().authUser(userLogin, userPassword, true, false, false, false, null, null) :
										LPApplication.getInstance().getAccountService().initUser();
								res = authResponse;

								// Captured as final values for the UI-thread runnable below.
								final String serverAnswer = authResponse.jsResponse.toString();
								final boolean isOk = authResponse.ok;

								runOnUiThread(new Runnable() {
									public void run() {
										if (isOk) {
											try {
												// Registration analytics go out only for a non-zero
												// uid. A zero uid is logged to Flurry as "ZERO UID"
												// along with the server's answer. Either way the
												// steps after this block still run.
												if (LPApplication.getInstance().getAccountService().getUser().uid != 0) {

													LPApplication.getInstance().setUserDataForAnalytics();
													Map<String, Object> eventValue = new HashMap();
													eventValue.put("af_registration_method", createUserFromSocialData ? socialNetworkName : "LP");
													eventValue.put("af_param_1", LPApplication.currentLocale.toString());
													// Only sex "1" counts as male; any other value is
													// reported as female.
													eventValue.put("af_param_2", java.lang.Integer.valueOf(sex) == 1 ? "male" : "female");
													eventValue.put("af_param_3", Build.BRAND);
													eventValue.put("af_param_4", Build.DEVICE);
													eventValue.put("af_param_5", Build.VERSION.RELEASE);
													eventValue.put("af_param_6", Build.FINGERPRINT);
													if (AccountService.REFERRER != null && !AccountService.REFERRER.isEmpty()) {
														eventValue.put("af_param_7", AccountService.REFERRER);
													}
													AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "Registration_" + (createUserFromSocialData ? socialNetworkName : "LP"), eventValue);
													AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "registration_all", null);
													AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "registration_" + (java.lang.Integer.valueOf(sex) == 1 ? "male" : "female"), null);

													Bundle eventValues = new Bundle();
													if (AccountService.REFERRER != null && !AccountService.REFERRER.isEmpty()) {
														eventValues.putString("referrer", AccountService.REFERRER);
													}
													LPApplication.sendFireBaseEvent("registration_send", eventValues);

												} else {
													try {
														HashMap<String, String> params = new HashMap();
														params.put("login", String.valueOf(LPApplication.getInstance().getAccountService().getUser().login));
														params.put("server answer", String.valueOf(serverAnswer));
														FlurryAgent.logEvent("ZERO UID", params);
													} catch (Exception ignore) {
														ignore.printStackTrace();
													}
												}
											} catch (Exception ignore) {}

											// The login and password are stored as they were
											// typed, the app is marked as authorized, and the home
											// screen opens. Result 1 tells the caller that
											// registration finished.
											LPApplication.justRegistered = true;
											Settings.setLastUserLogin(userLogin);
											Settings.setLastUserPassword(userPassword);
											LPApplication.getInstance().setApplicationStatus(LPApplication.APP_STATUS_USER_AUTH);
											Intent intent = LPApplication.getInstance().getUserHomeIntent();
											startActivity(intent);
											setResult(1);
											finish();
										} else {
											LPApplication.getInstance().showToast(getString(R.string.err_registration_auth_failed), Toast.LENGTH_SHORT);
										}
									}
								});
							}

							// onPostExecute receives the creation response, or the login response
							// if creation succeeded.
							return res;
						}

						@Override
						protected void onPostExecute(LPResponse response) {
							super.onPostExecute(response);
							// Errors are matched by errno plus a substring of the server text, and
							// the first match wins. For example, an errno 3 text containing both
							// "city" and "login" opens the location screen instead of showing the
							// login toast.
							if (!response.ok) {
								LPApplication.sendFireBaseEvent("registration_try", null);
								createButton.setEnabled(true);
								// A region, city or country complaint sends every collected field
								// to the location screen, so it can retry with a chosen place.
								if (response.errno == 3 && (response.strServerResponse.indexOf("region") != -1 || response.strServerResponse.indexOf("city") != -1 || response.strServerResponse.indexOf("country") != -1)) {
									Intent intent = new Intent(mContext,
											LoginCreateUserLocationActivity.class);
									intent.putExtra(EXP_LOGIN, userLogin);
									intent.putExtra(EXP_PASSWORD, userPassword);
									intent.putExtra(EXP_NICK, userNickname);
									intent.putExtra(EXP_BIRTHDAY, userBirthday);
									intent.putExtra(EXP_SEX, sex);
									intent.putExtra(EXP_LOOK_FOR, lookfor);
									intent.putExtra(EXP_EMAIL, email);
									intent.putExtra(EXP_M_PURP, meetPurpose);
									intent.putExtra(SOCIAL_AUTH, createUserFromSocialData);
									intent.putExtra(SOCIAL_NAME, socialNetworkName);
									// A result of 1 from this child finishes this screen too,
									// through onActivityResult.
									startActivityForResult(intent, CHILD);
								} else if (response.errno == 3 && response.strServerResponse.indexOf("byear") != -1) {
									LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_year), Toast.LENGTH_SHORT);
								} else if (response.errno == 3 && response.strServerResponse.indexOf("iphonecrc") != -1) {
									LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_iphonerc), Toast.LENGTH_SHORT);
								} else if (response.errno == 3 && response.strServerResponse.indexOf("login") != -1) {
									LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_login), Toast.LENGTH_SHORT);
								} else if (response.errno == 5 && response.strServerResponse.indexOf("name") != -1) {
									LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_name), Toast.LENGTH_SHORT);
								} else if (response.errno == 5 && response.strServerResponse.indexOf("password") != -1) {
									LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_pass), Toast.LENGTH_SHORT);
								} else if (response.errno == 4) {
									LPApplication.getInstance().showToast(getString(R.string.err_registration_user_exists), Toast.LENGTH_SHORT);
								} else {
									LPApplication.getInstance().showToast(response.strServerResponse, Toast.LENGTH_SHORT);
									try {
										HashMap<String, String> params = new HashMap();
										params.put("createUserFromSocialData", String.valueOf(createUserFromSocialData));
										params.put("mLogin", String.valueOf(userLogin));
										params.put("userNickname", String.valueOf(userNickname));
										params.put("userBirthday", String.valueOf(userBirthday));
										params.put("sex", String.valueOf(sex));
										params.put("lookfor", String.valueOf(lookfor));
										params.put("serverAnswer", String.valueOf(response.strServerResponse));
										FlurryAgent.logEvent("IPHONEREG", params);
									} catch (Exception ignore) {
										ignore.printStackTrace();
									}
								}
							}
						}
					}.executeInThreadPool();
				}
			}
		};

		createButton = (Button) findViewById(R.id.login_create_new_btn_ok);
		createButton.setOnClickListener(createListener);
		// Получаем текущую дату
		Calendar c = Calendar.getInstance();
		// The picker starts at the same day and month 18 years back. If today is day D of month M
		// in year Y, it starts at D, M, Y-18.
		c.add(Calendar.YEAR, -18);

		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		datepickerTitle = getLayoutInflater().inflate(R.layout.view_custom_datepicker_title,null);

		datePicker = ((EditText) findViewById(R.id.userBirthday));
		// The dialog gets a null listener; date changes are handled through the picker's
		// OnDateChangedListener below.
		SpinnerDatePickerDialog dialog = new SpinnerDatePickerDialog(
				new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog),
				null, mYear, mMonth, mDay);
		dialog.setCustomTitle(datepickerTitle);
		DatePicker picker = dialog.getDatePicker();
		picker.setSpinnersShown(true);
		picker.setCalendarViewShown(false);
		picker.setMinDate(-2145916800000L);
		picker.setCalendarViewShown(false);
		picker.setVisibility(View.VISIBLE);
		picker.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(final DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// datePicker is set to null in onDestroy, which turns late callbacks into no-ops.
				if (datePicker == null) return;

				Log.v("TEST", "1 mYear:" + mYear + " mMonth:" + mMonth + " mDay:" + mDay + " c:" + c);
				// Nothing is done when the new date equals the stored fields.
				if (!(mYear == year && mMonth == (monthOfYear + 1) && mDay == dayOfMonth)) {
					Calendar c = Calendar.getInstance();
					c.add(Calendar.YEAR, -18);
					long today = c.getTimeInMillis();

					// The candidate date takes the hour and minute of the cutoff, so the
					// comparison comes down to the day.
					Calendar c2 = new GregorianCalendar(year, monthOfYear, dayOfMonth, c.get(Calendar.HOUR), c.get(Calendar.MINUTE));
					long compare = c2.getTimeInMillis();
					// A date later than the cutoff is too recent. Each changed part is reset to
					// the stored value, e.g. picking year Y-17 resets the year to Y-18. The text
					// shows the reset date at once, and the spinners snap back after 1.5 seconds.
					if (compare > today) { //Нельзя!
						final int setYear = mYear != year ? mYear : year;
						final int setMonth = mMonth != (monthOfYear + 1) ? mMonth : monthOfYear;
						final int setDay = mDay != dayOfMonth ? mDay : dayOfMonth;
						year = setYear;
						monthOfYear = setMonth;
						dayOfMonth = setDay;

						new Handler().postDelayed(new Runnable() {
							public void run() {
								if (datePicker != null) {
									view.updateDate(setYear, setMonth, setDay);
									datePicker.setText(new StringBuilder().append(setDay).append("/")
											.append((setMonth + 1)).append("/").append(setYear));
								}
							}
						}, 1500);
					}
					// The text uses day/month/year with a 1-based month; day 5 of month index 0 in
					// 2000 becomes "5/1/2000".
					if (datePicker != null) {
						datePicker.setText(new StringBuilder().append(dayOfMonth).append("/")
								.append((monthOfYear + 1)).append("/").append(year));
					}
				}

			}
		});
		// Shows the default date so the field is never empty before the user picks one.
		datePicker.setText(new StringBuilder().append((mDay)).append("/")
				.append((mMonth + 1)).append("/").append(mYear));

		// Move events are passed to the picker's own handling and consumed. Hover and outside
		// events are consumed. All other events fall through to default handling.
		picker.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == android.view.MotionEvent.ACTION_MOVE) {
					v.onTouchEvent(event);
					return true;
				} else if (event.getAction() == android.view.MotionEvent.ACTION_HOVER_EXIT || event.getAction() == android.view.MotionEvent.ACTION_OUTSIDE || event.getAction() == android.view.MotionEvent.ACTION_HOVER_ENTER ||
						event.getAction() == android.view.MotionEvent.ACTION_HOVER_MOVE) {
					return true;
				}
				return false;
			}
		});
		// Touching the birthday field opens the date dialog instead of the keyboard, filling in
		// the default date if the field is empty. Returning false keeps normal touch handling.
		datePicker.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				LPApplication.hideSoftKeyboard(LoginCreateUserActivity.this, 0);
				if (!dialog.isShowing()) {
					if (datePicker.getText().length() == 0) {
						datePicker.setText(new StringBuilder().append((mDay)).append("/")
								.append((mMonth + 1)).append("/").append(mYear));
					}
					dialog.show();
				}
				return false;
			}
		});

		// The social flow prefills birthday, sex and wanted gender. Sex "1" checks male and any
		// other number checks female; lookfor "3" checks both boxes and "0" checks neither.
		if (createUserFromSocialData) {
			String userBirthdate = params.getString(EXP_BIRTHDAY);
			if (userBirthdate != null) {
				datePicker.setText(userBirthdate);
			}
			// Set user's sex
			String userSex = params.getString(EXP_SEX);
			if (userSex != null) {
				RadioGroup sexRadioGrp = (RadioGroup) findViewById(R.id.radiogrp_gender);
				sexRadioGrp.check(Integer.parseInt(userSex) == 1 ? R.id.radio_user_sex_male : R.id.radio_user_sex_female);
			}

			// Set user's looking for
			String userLookForSex = params.getString(EXP_LOOK_FOR);
			if (userLookForSex != null) {
				CheckBox lookformale = (CheckBox) findViewById(R.id.radio_lookformale);
				CheckBox lookforfemale = (CheckBox) findViewById(R.id.radio_lookforfemale);

				lookformale.setChecked(Integer.parseInt(userLookForSex) == SEARCH_SEX_MALE || Integer.parseInt(userLookForSex) == SEARCH_SEX_BOTH);
				lookforfemale.setChecked(Integer.parseInt(userLookForSex) == SEARCH_SEX_FEMALE || Integer.parseInt(userLookForSex) == SEARCH_SEX_BOTH);
			}
		}
		TextView termsView = (TextView) findViewById(R.id.terms_and_conditions);
		// The terms text is HTML; tapping it opens RulesActivity.
		termsView.setText(Html.fromHtml(getString(R.string.terms_and_conditions)), TextView.BufferType.SPANNABLE);
		termsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, RulesActivity.class);
				startActivity(intent);
			}
		});

		// A tap on the background reaches onClick, which hides the keyboard.
		findViewById(R.id.mainLayout).setOnClickListener(this);

		LPApplication.showSoftKeyboard(this, 2, 0);

		// The meeting-purpose spinner is built from the "m_purp" options of the "meet" profile
		// block. Labels come from each value, keys from each parsed key. Any exception here hides
		// the spinner's container instead.
		try {
			final Spinner locationP = (Spinner) findViewById(R.id.look_for_target);
			ProfileBlock block = (ProfileBlock) ProfileManager.getBlocks().get("meet");
			ProfileAttrOptionsMulti itemsM = (ProfileAttrOptionsMulti) block.getElements().get("m_purp");
			String[] items2 = new String[itemsM.getFieldsAttr().length];
			lookForTargetValues = new int[items2.length];
			int i = 0;
			for (ProfileAttrOptionFields item : itemsM.getFieldsAttr()) {
				items2[i] = item.value;
				lookForTargetValues[i] = java.lang.Integer.valueOf(item.key);
				++i;
			}
			ArrayAdapter<String> locPAdapter = new ArrayAdapter(this,
					R.layout.spinner_location, items2);
			locationP.setAdapter(locPAdapter);
		} catch (Exception e) {
			findViewById(R.id.look_for_target_container).setVisibility(View.GONE);
			try {
				// Diagnostics for the failure above: block count and whether "meet", "m_purp" and
				// "m_purp_new" are present, logged to Flurry as "BLOCKS_PROBLEM".
				HashMap<String, String> params2 = new HashMap();
				params2.put("blocks_size:", String.valueOf(ProfileManager.getBlocks() != null ? ProfileManager.getBlocks().size() : 0));
				params2.put("has_blocks_meet:", String.valueOf((ProfileManager.getBlocks().containsKey("meet") ? 1 : 0 )));
				if (ProfileManager.getBlocks().get("meet") != null) {
					params2.put("meet_size:", String.valueOf(((ProfileBlock) ProfileManager.getBlocks().get("meet")).getElements().size()));
					params2.put("has_meet_purp:", String.valueOf((((ProfileBlock) ProfileManager.getBlocks().get("meet")).getElements().containsKey("m_purp") ? 1 : 0)));
					params2.put("has_meet_purp_new:", String.valueOf((((ProfileBlock) ProfileManager.getBlocks().get("meet")).getElements().containsKey("m_purp_new") ? 1 : 0)));
				}
				FlurryAgent.logEvent("BLOCKS_PROBLEM", params2);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// After a configuration change, the side margins are read again from the login offset
		// dimension, so they follow the new configuration's resources.
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) findViewById(R.id.activity_container).getLayoutParams();
		mlp.rightMargin = getResources().getDimensionPixelOffset(R.dimen.login_screen_offset);
		mlp.leftMargin = getResources().getDimensionPixelOffset(R.dimen.login_screen_offset);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Success in the location screen counts as success here too, so this screen also reports 1
		// and closes.
		if (requestCode == CHILD && resultCode == 1) {
			setResult(1);
			finish();
		}
	}

	/**
	 * Handles the background tap (hide keyboard) and the back button (the same as system back).
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.mainLayout:
				LPApplication.hideSoftKeyboard(this, 0);
				break;
			case R.id.btn_back:
				onBackPressed();
				break;

		}
	}

	@Override public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Set to null so the delayed date correction and the picker listener do nothing once the
		// activity is gone.
		datePicker = null;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the reverse slide after closing. Leaving the social flow discards the stored
		// social sign-in data.
		overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
		if (createUserFromSocialData) {
			LPApplication.getInstance().clearSocialAuthData();
		}
	}

	/**
	 * The popup is built on the UI thread. Its views are wired inside the popup's
	 * configuration-changed callback. A code of exactly 4 characters enables Send, which stores
	 * the code in enteredCode, re-runs retryListener with a null view and dismisses. Tapping the
	 * picture re-runs retryListener with no new code.
	 */
	public void showCaptchaPopup(final String captchaUrl, final View.OnClickListener retryListener) {
		runOnUiThread(new Runnable() {
			String captchaURL = captchaUrl;
			View.OnClickListener updateCaptcha;

			public void run() {
				PopupWindow.OnDismissListener onDismiss = new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
					}
				};

				final LPPopupWindow captchaPopup = LPApplication.getInstance().showFullScreenPopup(LoginCreateUserActivity.this,
						R.id.captcha_layout, R.layout.popup_captcha, null, onDismiss);
				captchaPopup.setAnimStyle(android.R.style.Animation);
				captchaPopup.addOnConfigurationChangedListener(new LPPopupWindow.onConfigurationChanged() {
					@Override
					public void onConfigurationChanged() {
						final View view = captchaPopup.getContentView();
						final EditText captchaCode = (EditText) view.findViewById(R.id.activity_captcha_code);
						final Button btnSendCaptchaCode = (Button) view.findViewById(R.id.activity_captcha_btn_ok);
						final ImageView captchaPicture = (ImageView) view.findViewById(R.id.activity_captcha_picture);
						btnSendCaptchaCode.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String code = captchaCode.getText().toString().trim();
								if (code.length() == 0) {
									LPApplication.getInstance().showToast(R.string.err_missed_code, Toast.LENGTH_LONG);
								} else {
									enteredCode = code;
									retryListener.onClick(null);
									captchaPopup.dismiss();
								}
							}
						});

						captchaCode.addTextChangedListener(new TextWatcher() {
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							}

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
								// Only a length of exactly 4 enables the button. Any other length,
								// including 5, disables it and dims it to half opacity.
								if (s.length() == 4) {
									btnSendCaptchaCode.setEnabled(true);
									btnSendCaptchaCode.setAlpha(1.0f);
								} else {
									btnSendCaptchaCode.setEnabled(false);
									btnSendCaptchaCode.setAlpha(0.5f);
								}
							}

							@Override
							public void afterTextChanged(Editable s) {
							}
						});

						View.OnClickListener updateCaptchaListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								retryListener.onClick(null);
								captchaPopup.dismiss();
							}
						};

						updateCaptcha = updateCaptchaListener;
						loadCaptcha(captchaPopup, captchaPicture, captchaURL, updateCaptcha);
					}

					private void loadCaptcha(LPPopupWindow captchaPopup, ImageView image, String captchaURL, View.OnClickListener updateCaptcha) {
						final ProgressBar captchaLoader = (ProgressBar) captchaPopup.getContentView().findViewById(R.id.captcha_image_loader_progress);
						final EditText captchaCode = (EditText) captchaPopup.getContentView().findViewById(R.id.activity_captcha_code);
						final Button btnSendCaptchaCode = (Button) captchaPopup.getContentView().findViewById(R.id.activity_captcha_btn_ok);

						// While the image loads, the field is cleared and disabled, and the button
						// is disabled and dimmed, so an old code cannot be sent against a new
						// picture.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								captchaLoader.setVisibility(View.VISIBLE);
								image.setVisibility(View.INVISIBLE);
								captchaCode.setEnabled(false);
								btnSendCaptchaCode.setEnabled(false);
								btnSendCaptchaCode.setAlpha(0.5f);
								captchaCode.setText("");
								LPApplication.showSoftKeyboard(UserHomeActivity.getInstance(), 2, 2);
								// The image is loaded as a bitmap at its original size. A load
								// error dismisses the popup and returns true, so the target below
								// never runs.
								Glide.with(getBaseContext())
										.load(captchaURL)
										.asBitmap()
										.listener(new RequestListener<String, Bitmap>() {
											@Override
											public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
												captchaPopup.dismiss();
												return true;
											}

											@Override
											public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target,
																		   boolean isFromMemoryCache, boolean isFirstResource) {
												return false;
											}
										})
										.into(new SimpleTarget<Bitmap>(SimpleTarget.SIZE_ORIGINAL, SimpleTarget.SIZE_ORIGINAL) {
											// Once the bitmap arrives, the picture becomes
											// tappable for a refresh and the input is enabled
											// again.
											@Override
											public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
												image.setImageBitmap(resource);
												image.setOnClickListener(updateCaptcha);
												captchaLoader.setVisibility(View.INVISIBLE);
												image.setVisibility(View.VISIBLE);
												captchaCode.setEnabled(true);
												btnSendCaptchaCode.setEnabled(true);
												LPApplication.showSoftKeyboard(UserHomeActivity.getInstance(), 2, 2);
											}
										});
							}
						});
					}
				});
				captchaPopup.show();
			}
		});
	}

	public void checkPermission() {
		// Fine and coarse location are requested separately, with request codes 8001 and 8002.
		checkSelfPermission("android.permission.ACCESS_FINE_LOCATION", 8001);
		checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION", 8002);
	}

	/**
	 * Returns true if the permission is already granted. Otherwise it starts the system request
	 * and returns false; the answer arrives later in onRequestPermissionsResult.
	 */
	public boolean checkSelfPermission(String permission, int REQUEST_CODE) {
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{permission},REQUEST_CODE);
			return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		Log.v("TEST", "onRequestPermissionsResult " + requestCode  + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
		switch (requestCode) {
			case 8001:
			case 8002: {
				// A grant for either code starts location updates. Only the first entry of
				// grantResults is checked, since each request asks for a single permission.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					LPApplication.getInstance().getGeoLocation().startLocationUpdates();
				}
			}
		}
	}
}
