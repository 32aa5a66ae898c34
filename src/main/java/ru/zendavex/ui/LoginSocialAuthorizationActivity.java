/*
 * Signs a user in through a social network in one of two ways. By default it sends the access
 * token passed in the extras to the server. When EXP_USE_OLD_WEB_AUTH is set, it instead loads a
 * server-supplied social login page in a WebView and reads the outcome from the redirect fragment.
 * Both paths store the returned session as an ext_session cookie in the shared LPCookieManager
 * store, then pick the next screen by errno: splash on 0, registration data on 2, the login screen
 * otherwise. The token path relaunches this activity in web mode on errno 12, or when errno 2
 * yields no registration intent.
 */
package ru.zendavex.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;

import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.AccountService;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPCookieManager;

/**
 * Needed because the web path enables JavaScript on the WebView.
 */
@SuppressLint("SetJavaScriptEnabled")
public class LoginSocialAuthorizationActivity extends BaseActivity
{
	private static final String TAG = LoginSocialAuthorizationActivity.class.getSimpleName();

	/**
	 * Both keys are "social", so the relaunch that writes PARAM_SOCIAL is read back through
	 * EXP_SOCIAL in onCreate.
	 */
	public static final String		PARAM_SOCIAL			= "social";
	public static final String		EXP_SOCIAL				= "social";

	public static final String		EXP_TOKEN				= "token";
	public static final String		EXP_USER_ID				= "user_id";
	public static final String		EXP_EXPIRES_IN			= "expires_in";
	public static final String		EXP_USER_EMAIL			= "email";

	public static final String		EXP_USE_OLD_WEB_AUTH	= "usewebauth";

	/**
	 * These ids index SOCIAL_LIST, OSYS_SERVER_IDS, RES_SOCIAL_ICONS and socName, so a new network
	 * must sit at the same position in all four arrays; for example, FACEBOOK_SOCIAL (2) maps to
	 * server id "4" and name "Facebook".
	 */
	public static final int			VK_SOCIAL				= 0;
	public static final int			MAILRU_SOCIAL			= 1;
	public static final int			FACEBOOK_SOCIAL			= 2;
	public static final int			ODNOCLASSNIKI_SOCIAL	= 3;

	public static final String []	VK_PERMISSIONS			= new String [] {"notify", "friends", "wall", "email"};


	public static final String []	SOCIAL_LIST				= new String [] {"VK", "Mail.ru", "FB", "OK"};

	public static final String []	OSYS_SERVER_IDS			= new String [] {"3", "5", "4", "6"};

	public static final int []		RES_SOCIAL_ICONS		= new int [] {R.drawable.img_vk_btn, R.drawable.img_mail_btn, R.drawable.img_fb_btn, R.drawable.img_ok_btn};

	private static final String[]	socName = new String[] { "ВКонтакте", "Mail.ru", "Facebook", "Одноклассники" };

	private static final String		REQUEST_SOCIAL_ID		= "osys";
	private static final String		REQUEST_PARAM_EXPIRES	= "expires_in";
	private static final String		REQUEST_PARAM_USER_ID	= "user_id";
	private static final String		REQUEST_PARAM_EMAIL		= "email";
	private static final String		REQUEST_PARAM_TOKEN		= "access_token";
	private static final String		SERVER_REQUEST_URL		= "a-oauth_token/";

	private int			socialNetworkId;
	/**
	 * Endpoint requested by the web path; its detail object holds a login URL per network.
	 */
	private String		url					= "a-myprofile";
	/**
	 * Captured so the worker threads below can build intents from this activity.
	 */
	private Context		mContext			= this;
	private WebView		mWebView;
	/**
	 * Carries the login URL from onPostExecute into the Runnable that loads it.
	 */
	private String		tmpResult;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LPApplication.sendGoogleAnalyticsScreenView("login_social");

		final Bundle extras = getIntent().getExtras();

		// finish() does not end onCreate, so the return is needed to stop before reading a missing
		// network id.
		if ((extras == null) || !extras.containsKey(EXP_SOCIAL))
		{
			finish();
			return;
		}

		final int social = extras.getInt(EXP_SOCIAL);
		// Kept for the social_id extra added in getIntentWithParamsForRegister.
		socialNetworkId = social;
		final boolean useOldWebAuth = extras.getBoolean(EXP_USE_OLD_WEB_AUTH, false);

		// Any exit other than errno 0 therefore reports a cancel to the caller.
		setResult(RESULT_CANCELED);

		Log.v("TEST", "useOldWebAuth:"+useOldWebAuth);

		if (!useOldWebAuth) // choose how to authorize in the social network
		{
			switch(social)
			{
				case VK_SOCIAL:
				{
					//new social request
					requestSocialAuthServer(social,
											extras.getString(EXP_TOKEN),
											extras.getString(EXP_USER_ID),
											extras.getString(EXP_EXPIRES_IN),
											null);

					break;
				}
				// On the token path MAILRU_SOCIAL sends no request and sets no content view.
				case MAILRU_SOCIAL:
				{
					break;
				}
				case FACEBOOK_SOCIAL:
				{
					//new social request
					requestSocialAuthServer(social,
											extras.getString(EXP_TOKEN),
											extras.getString(EXP_USER_ID),
											extras.getString(EXP_EXPIRES_IN),
											null);
					break;
				}
				case ODNOCLASSNIKI_SOCIAL:
				{
					//new social request
					requestSocialAuthServer(social,
						extras.getString(EXP_TOKEN),
						extras.getString(EXP_USER_ID),
						extras.getString(EXP_EXPIRES_IN),
						null);
					break;
				}
			}
		}
		else
		{
			setContentView(R.layout.activity_login_social_auth);

			// The sync manager instance is created before CookieManager is used; the WebView's
			// cookies are cleared so only the copied ones remain.
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			mWebView = (WebView) findViewById(R.id.login_social_auth_webview);

			// Only cookies whose name contains "session" are copied, so pages load under the app's
			// current server session.
			for (HttpCookie cook : LPCookieManager.getInstance().getCookieStore().getCookies())
			{
				if ( cook.getName().contains("session"))
				{
					String cookString = cook.getName() + "=" + cook.getValue() + "; " + "Domain=" + cook.getDomain();
					cookieManager.setCookie(cook.getDomain(), cookString);
					Log.d("CookieUrl", cook.getName() + "; Domain=" + cook.getDomain() + " ");
				}
			}

			// Placeholder shown until onPostExecute supplies the real login URL.
			mWebView.loadData("loading please wait", "html/text", "utf-8");
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setBuiltInZoomControls(true);

			// Exposes processHTML to page scripts as window.HTMLOUT, used by onPageFinished.
			mWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

			mWebView.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					// finish() does not return here, so the URL is still parsed and loaded below.
					if ( url.contains("user_denied") && ( social == VK_SOCIAL ) )
					{
						finish();
					}

					Log.v("TEST", "Social URL:"+url);

					int index = url.indexOf("#");

					// Only fragment URLs on zendavex.ru or its subdomains carry the login
					// outcome. Index 0 is excluded, so a URL that is only a fragment is not
					// parsed.
					if( index > 0 && isSessionDomainUrl(url) )
					{
						// goodUrl keeps the leading '#', so in "#errno=0&sess=abc" errno is found
						// at 1 and sess at 9.
						String goodUrl = url.substring(index);
						String errnoCode;
						String sesCode;

						int indexErrorNo = goodUrl.indexOf("errno");
						int indexSecCode = goodUrl.indexOf("sess");
						// indexSecCode must be above 0 because the errno value ends one character
						// before it.
						if ( (indexErrorNo >= 0) && (indexSecCode > 0) )
						{
							// Each value is assumed to follow one separator character: for
							// "#errno=0&sess=abc", errno is taken from 1+1+5=7 up to 8, giving
							// "0", and sess from 9+4+1=14, giving "abc".
							errnoCode = goodUrl.substring(indexErrorNo + 1 + "errno".length(), indexSecCode - 1);
							sesCode = goodUrl.substring(indexSecCode + "sess".length() + 1);

							try
							{
								// The cookie gets a leading-dot domain and path "/" so it matches
								// the whole domain, and is then written to persistent storage.
								URI uri = new URI(LPApplication.BASE_SERVER_API_URL);
								HttpCookie ses = new HttpCookie("ext_session", sesCode);
								ses.setVersion(0);
								ses.setDomain(".zendavex.ru");
								ses.setPath("/");
								LPCookieManager.getInstance().getCookieStore().add(uri, ses);
								LPCookieManager.getInstance().saveCookieToPersistStorage(true);
							}
							catch ( Exception e)
							{
								// A failure to store the session sends the user to the login
								// screen through the default branch.
								errnoCode = String.valueOf(-1);
							}

							Log.v("TEST", "Social URL: errnoCode "+errnoCode);
							final String errNoCode = errnoCode;

							// Runs off the UI thread because the errno 2 branch calls
							// getIntentWithParamsForRegister, which calls getUserInfo; errNoCode
							// must be a plain decimal integer for parseInt.
							new Thread()
							{
								@Override
								public void run()
								{
									Intent intent;
									int errno = Integer.parseInt(errNoCode);

									switch ( errno )
									{
										case 0:
										{
											intent = LPApplication.getInstance().getSplashIntent();
											LPApplication.getInstance().setUserDataForAnalytics();
											setResult(RESULT_OK);
											break;
										}
										// Falls back to the login screen when user info can't be
										// turned into a registration intent.
										case 2:
										{
											intent = getIntentWithParamsForRegister();
											if ( intent == null )
											{
												intent = LPApplication.getInstance().getLoginIntent();
											}
											break;
										}
										default:
										{
											intent = LPApplication.getInstance().getLoginIntent();
										}
									}

									startActivity(intent);
									finish();
								}
							}.start();
						}
					}
					// Every intercepted URL is loaded in this same WebView and true is returned,
					// so navigation never leaves it, even after an outcome was parsed.
					view.loadUrl(url);
					Log.v(TAG, url);
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String urlCur)
				{
					// After each page load the page markup is passed to processHTML, which only
					// logs it.
					mWebView.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
				}
			});


			// Looks up the login URL for the chosen network; FACEBOOK_SOCIAL has no case below, so
			// its result stays null and the activity finishes.
			new LPAsyncTask<Integer, Void, String>(this, "connect to "+socName[social])
			{
				@Override
				protected String doInBackground(Integer... params)
				{
					AccountService accountService = LPApplication.getInstance().getAccountService();
					final LPResponse response = accountService.httpRequestWrapper(url, null, false);

					String result = null;

					// errno 1 is accepted alongside success as long as a detail object is present.
					final JSONObject jData = response.ok || (response.errno == 1) ? response.jsResponse.optJSONObject("detail") : null;

					if (jData != null)
					{
						switch ( social )
						{
							case VK_SOCIAL:
							{
								result = jData.optString("vk", null);
								break;
							}
							case MAILRU_SOCIAL:
							{
								result = jData.optString("mr", null);
								break;
							}
							case ODNOCLASSNIKI_SOCIAL:
							{
								result = jData.optString("od", null);
								break;
							}
						}
					}

					return result;
				}

				@Override
				protected void onPostExecute(String result)
				{
					super.onPostExecute(result);

					if ( result == null )
					{
						finish();
					}
					else
					{
						// onPostExecute already runs on the UI thread, so runOnUiThread executes
						// the load at once.
						tmpResult = result;

						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								mWebView.loadUrl(tmpResult);
							}
						});
					}
				}
			}.executeInThreadPool(social);
		}
	}

	/**
	 * Posts the token to SERVER_REQUEST_URL on a pool thread, then on a new thread stores the
	 * returned sess cookie and routes by errno. The callers in onCreate always pass email as null,
	 * so the email parameter is never added.
	 */
	private void requestSocialAuthServer(final int social_id,
										 final String token,
										 final String user_id,
										 final String expires_in,
										 final String email)
	{
		new LPAsyncTask<Integer, Void, LPResponse>(this, "connect to "+socName[social_id])
		{
			@Override
			protected LPResponse doInBackground(Integer... params)
			{
				ProfileManager.initProfileStructure();

				final Integer social_id = params[0];
				final AccountService accountService = LPApplication.getInstance().getAccountService();
				final List<NameValuePair> nvps = new ArrayList<NameValuePair>();

				// The network id becomes the server's osys value, e.g. VK_SOCIAL (0) is sent as
				// "3".
				nvps.add(new BasicNameValuePair(REQUEST_SOCIAL_ID, OSYS_SERVER_IDS[social_id]));
				nvps.add(new BasicNameValuePair(REQUEST_PARAM_TOKEN, token));

				// Null or empty optional values are left out instead of being sent blank.
				if ( (user_id != null) && !user_id.isEmpty() ){ nvps.add(new BasicNameValuePair(REQUEST_PARAM_USER_ID, user_id)); }
				if ( (expires_in != null) && !expires_in.isEmpty() ){ nvps.add(new BasicNameValuePair(REQUEST_PARAM_EXPIRES, expires_in));	}

				if ( social_id == VK_SOCIAL )
				{
					if ( (email != null) && !email.isEmpty() ) { nvps.add(new BasicNameValuePair(REQUEST_PARAM_EMAIL, email)); }
				}

				final LPResponse response = accountService.httpRequestWrapper(SERVER_REQUEST_URL, nvps, false);

				Log.v("TEST", "response:"+response.errno);

				return response;
			}

			@Override
			protected void onPostExecute(final LPResponse response)
			{
				super.onPostExecute(response);

				new Thread ()
				{
					@Override
					public void run()
					{
						// Overwritten with -1 if the body isn't JSON, has no sess, or the cookie
						// can't be stored, so branches 2 and 12 run only after a session was
						// saved.
						int errno = response.errno;

						try
						{
							JSONObject result = new JSONObject(response.strServerResponse);

							// sess may sit at the top level or inside detail.
							if ( result.has("detail") )
							{
								result = result.getJSONObject("detail");
							}

							String sesCode = result.getString("sess");
							URI uri = new URI(LPApplication.BASE_SERVER_API_URL);
							HttpCookie ses = new HttpCookie("ext_session", sesCode);
							ses.setVersion(0);
							ses.setDomain(".zendavex.ru");
							ses.setPath("/");
							LPCookieManager.getInstance().getCookieStore().add(uri, ses);
							LPCookieManager.getInstance().saveCookieToPersistStorage(true);
						}
						catch ( Exception e)
						{
							e.printStackTrace();
							errno = -1;
						}

						Intent intent;

						switch ( errno )
						{
							case 0:
							{
								intent = LPApplication.getInstance().getSplashIntent();
								LPApplication.getInstance().setUserDataForAnalytics();
								setResult(RESULT_OK);

								startActivity(intent);
								finish();

								break;
							}
							case 2:
							case 12:
							{
								// only errno 2 can continue to registration; otherwise fall back to web auth
								intent = ( errno == 2 ) ? getIntentWithParamsForRegister() : null;
								if ( intent != null )
								{
									startActivity(intent);
									finish();
								}
								else
								{
									LPApplication.getInstance().clearSocialAuthData();

									// The token extras are not passed on, so the new instance
									// takes the web path; PARAM_SOCIAL is read back as EXP_SOCIAL.
									intent = new Intent(mContext, LoginSocialAuthorizationActivity.class);
									intent.putExtra(EXP_USE_OLD_WEB_AUTH, true);
									intent.putExtra(PARAM_SOCIAL, social_id);
									startActivity(intent);
									finish();

									// The thread keeps running after finish(), so this analytics
									// event is still sent; user_id, expires_in and email may be
									// null values in the map.
									HashMap<String, String> visitParameters = new HashMap<String, String>();
									visitParameters.put("serverResponse", response.strServerResponse);
									visitParameters.put("social_id", String.valueOf(social_id));
									visitParameters.put("user_id", user_id);
									visitParameters.put("expires_in", expires_in);
									visitParameters.put("email", email);
									visitParameters.put("response.errno", String.valueOf(response.errno));
									FlurryAgent.logEvent("requestSocialAuthServer", visitParameters);
								}

								break;
							}
							default:
							{
								// Clears the stored social data before going back to the login
								// screen.
								LPApplication.getInstance().clearSocialAuthData();
								intent = LPApplication.getInstance().getLoginIntent();

								startActivity(intent);
								finish();
							}
						}
					}
				}.start();
			}
		}.executeInThreadPool(social_id);
	}

	/**
	 * Accepts the session domain or any of its subdomains, ignoring case; a null host, as in a
	 * relative URL, is rejected, and a host that only ends with the same letters without the dot
	 * does not match.
	 */
	private static boolean isSessionDomainUrl(String url)
	{
		String host = Uri.parse(url).getHost();
		if ( host == null )
		{
			return false;
		}
		// Locale.US keeps lowercasing independent of the device language.
		host = host.toLowerCase(Locale.US);
		return host.equals("zendavex.ru") || host.endsWith(".zendavex.ru");
	}

	/**
	 * Its only method is called from page JavaScript through the HTMLOUT name.
	 */
	class MyJavaScriptInterface
	{
		@JavascriptInterface
		public void processHTML(String html)
		{
			Log.v("TEST", "HTML:"+html);
		}
	}

	/**
	 * Builds the next-step intent from the server's user info, or returns null so the caller can
	 * fall back. errno 4 with a login goes to LoginAuthorizationActivity flagged as social; any
	 * other accepted case goes to LoginCreateUserActivity.
	 */
	private Intent getIntentWithParamsForRegister()
	{
		Intent intent = null;

		final LPResponse response = LPApplication.getInstance().getAccountService().getUserInfo();

		// Only errno 0 and 4 carry usable user data; for any other value an analytics event is
		// logged and null is returned.
		if ( (response.errno != 0) && (response.errno != 4) )
		{
			try
			{
				HashMap<String, String> visitParameters = new HashMap<String, String>();
				visitParameters.put("serverResponse", response.strServerResponse);
				visitParameters.put("response.errno", String.valueOf(response.errno));
				FlurryAgent.logEvent("requestSocialAuthServer 2", visitParameters);
			}
			catch ( Exception e) { }

			return null;
		}

		//got user data
		String login = null;
		String nick = null;
		String birthday = null;
		String sex = null;
		String lookForSex = null;
		String email = null;
		// Starts as "" rather than null so the photourl extra is always present.
		String photoUrl = "";


		try
		{
			JSONObject userJData = new JSONObject(response.strServerResponse);

			if ( userJData.has("detail") ) {userJData = userJData.getJSONObject("detail");}

			// The email comes from this activity's launch extras, not from the server response.
			Bundle bundle = getIntent().getExtras();
			if ( bundle != null ) { email = bundle.getString("email"); }

			if ( userJData.has("login") ) {login = userJData.getString("login");}
			if ( userJData.has("name") ) {nick = userJData.getString("name");}
			if ( userJData.has("pol") ) {sex = userJData.getString("pol");}
			if ( userJData.has("looksex") ) {lookForSex = userJData.getString("looksex");}
			if ( userJData.has("bday") && userJData.has("bmonth") && userJData.has("byear"))
			{
				// Parts are joined as the server sends them, e.g. "5", "3", "1990" gives
				// "5.3.1990", with no padding.
				birthday = String.format("%s.%s.%s",userJData.getString("bday"), userJData.getString("bmonth"), userJData.getString("byear"));
			}

			if ( userJData.has("foto") ) {photoUrl = userJData.getString("foto"); }
		}
		catch (JSONException e)
		{
			Log.v(TAG, e.toString());
			// Malformed user info makes the caller fall back, as if the request had failed.
			return null;
		}

		// errno 4 without a login falls through to account creation.
		if ( response.errno == 4 && login != null )
		{
			intent = new Intent(mContext, LoginAuthorizationActivity.class);
			intent.putExtra("social", true);
		}
		else
		{
			intent = new Intent(mContext, LoginCreateUserActivity.class);
		}

		intent.putExtra("social_auth", true);
		if( login != null ) {intent.putExtra("login", login);}
		if( nick != null ) {intent.putExtra("nick", nick);}
		if( birthday != null ) {intent.putExtra("birthday", birthday);}
		if( sex != null ) {intent.putExtra("sex", sex);}
		if( lookForSex != null ) {intent.putExtra("lookfor", lookForSex);}
		if( email != null ) {intent.putExtra("email", email);}
		intent.putExtra("photourl", photoUrl);
		// socialNetworkId was set in onCreate from the launching extras.
		intent.putExtra("social_id", socialNetworkId);

		return intent;
	}

}
