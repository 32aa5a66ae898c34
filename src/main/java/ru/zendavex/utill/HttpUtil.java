/*
 * Sends the app's HTTP requests through OkHttp and turns each server answer into an LPResponse.
 * The httpRequestWrapper overloads fill in a default error text, errno and action, then all reach
 * sendHttp; afterwards a non-empty "warn" field is passed to the listener. sendHttp builds a GET
 * query or a multipart POST form and retries with doubling pauses. It waits for connectivity and
 * reacts to the server's errno codes through HttpStateListener: stub mode, API token refresh and
 * reauthorization. The waitForAuth and needLogout flags are static, so every instance shares them
 * until resetState clears them; sendMultiPart uploads a single file with two text fields.
 */
package ru.zendavex.utill;

import android.net.Uri;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.AccountService;
import ru.zendavex.data.LPResponse;

public class HttpUtil {
	
	public static final String TAG = "HTTP";
	
	/**
	 * Used as the operationType of sendMultiPart: ADD_FOTO names the file part "addfoto", and any
	 * other value names it "addfile".
	 */
	public static final int ADD_FILE = 1;
	public static final int ADD_FOTO = 2;

    /**
     * Callbacks run on the thread that called sendHttp or sendMultiPart. sendHttp stores reAuth's
     * result in needLogout, so true means "log out". A true result from sendAPIToken makes the
     * request retry at once.
     */
    public interface HttpStateListener {
    	public boolean reAuth();
    	public boolean sendAPIToken();
    	public void connectionGone();
		public void worksOnServerStub();
		public void quitApp();
		public void devServerError();
		public void showServerWarning(String text);
    }
    
    /**
     * Counts failed passes of sendHttp on this instance across calls and is reset by any
     * successful HTTP status. When it reaches 9, quitApp is called.
     */
    private int totalBadRequestCount = 0;

	int count = 20;

	/**
	 * The attempt budget of one sendHttp call. Passes made while waitForAuth is set do not use it
	 * up.
	 */
	private static final int MAX_ATTEMPTS_COUNT = 3;
	
	private final HttpStateListener httpListener;
	
	/**
	 * Being static, a reauthorization started by one instance holds back requests made through
	 * every instance. Only the actions "ra" and "lo" still go out during that time.
	 */
	private static boolean waitForAuth = false;      // признак того, что нужна реавторизация и нужно дожидаться ее завершения
	/**
	 * Once set, each later sendHttp pass ends with an errno -1 response after its current attempt,
	 * until resetState runs.
	 */
	private static boolean needLogout = false;       // признак того, что нужно разлогиниться
	
	private InternetStatus internetStatus;
	
	/**
	 * Builds InternetStatus from the LPApplication instance, so the application must already exist
	 * when this runs.
	 */
	public HttpUtil(HttpStateListener listener) {
		httpListener = listener;
		internetStatus = new InternetStatus(LPApplication.getInstance());
	}
	
	public boolean isOnline() {
		
		return internetStatus.isOnline();
	}

	
	/**
	 * optString returns null when "warn" is absent, and an empty warning is ignored. The response
	 * itself is returned unchanged either way.
	 */
	public LPResponse httpRequestWrapper(String urlStr, ArrayList<NameValuePair> reqParams, int initialiErrnoValue, String errorMessage, String action, boolean postMode) {
		LPResponse resp = sendHttp(urlStr, reqParams, initialiErrnoValue, errorMessage, action, postMode);
		String serverAlarmingWarning = resp.jsResponse.optString("warn", null);
		if ((serverAlarmingWarning != null) && !serverAlarmingWarning.isEmpty()) {
			httpListener.showServerWarning(serverAlarmingWarning);
		}

		return resp;
	}

	/**
	 * An errorResId of 0 or less leaves the fallback error text empty. The action is always TAG
	 * here.
	 */
	public LPResponse httpRequestWrapper(String urlStr, ArrayList<NameValuePair> reqParams, int initialiErrnoValue, int errorResId, boolean postMode) {
		String errorMessage = "";
		if (errorResId > 0) {
			errorMessage = LPApplication.getInstance().getResources().getString(errorResId);
		}
		return httpRequestWrapper(urlStr, reqParams, initialiErrnoValue, errorMessage, TAG, postMode);
	}
	
	/**
	 * Uses -1 as the errno assumed when the server's JSON carries none.
	 */
	public LPResponse httpRequestWrapper(String urlStr, ArrayList<NameValuePair> reqParams, int errorResId, boolean postMode) {
		return httpRequestWrapper(urlStr, reqParams, -1, errorResId, postMode);
	}


	/**
	 * Falls back to the generic internet-failure text as the error message.
	 */
	public LPResponse httpRequestWrapper(String urlStr, ArrayList<NameValuePair> reqParams, boolean postMode) {

		return httpRequestWrapper(urlStr, reqParams, R.string.err_internet_failed, postMode);
	}

	/**
	 * Like the overload above, but a null or empty action falls back to TAG.
	 */
	public LPResponse httpRequestWrapper(String urlStr, ArrayList<NameValuePair> reqParams, int initialiErrnoValue, int errorResId, boolean postMode, String action) {
		String errorMessage = "";
		if (errorResId > 0) {
			errorMessage = LPApplication.getInstance().getResources().getString(errorResId);
		}
		if ((action == null) || (action.isEmpty())) {
			action = TAG;
		}
		return httpRequestWrapper(urlStr, reqParams, initialiErrnoValue, errorMessage, action, postMode);
	}

	public LPResponse sendHttp(String urlStr, ArrayList<NameValuePair> reqParams, int initialiErrnoValue, String errorMessage, String action, boolean postMode) {
		Uri.Builder builder = Uri.parse(urlStr).buildUpon();
		String postDataForLog = "";

		MultipartBody.Builder multipartBodyBuilder = null;
		// In POST mode each pair becomes a form-data part and is also gathered into postDataForLog
		// for logging. Otherwise each pair is appended to the URL query. The multipart builder is
		// created lazily, so a POST with no parameters builds no body and goes out as a GET.
		if (reqParams != null) {
			for (int i = 0; i < reqParams.size(); i++) {
				if(postMode) {
					if (multipartBodyBuilder == null) {
						multipartBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
					}
					multipartBodyBuilder.addFormDataPart(reqParams.get(i).getName(), reqParams.get(i).getValue());
					postDataForLog += reqParams.get(i).getName() + "=" + reqParams.get(i).getValue() + "&";
				}
				else {
					builder.appendQueryParameter(reqParams.get(i).getName(), reqParams.get(i).getValue());
				}
			}
		}
		Log.w("TEST", "builderOk.toString():" + builder.build().toString());
		String completeUrl = builder.build().toString();

		// The Referer, User-Agent and Content-Language headers are set the same way in
		// sendMultiPart.
		Request.Builder requestBuilder = new Request.Builder()
				.url(completeUrl)
				.addHeader("Referer", LPApplication.getInstance().getResources().getString(R.string.REFERRER))
				.addHeader("User-Agent", LPApplication.getInstance().getResources().getString(R.string.USER_AGENT) + LPApplication.USER_AGENT_VERSION)
				.addHeader("Content-Language", LPApplication.currentLocale.getLanguage());

		if(postMode && multipartBodyBuilder != null) {
			requestBuilder.post(multipartBodyBuilder.build());
			Log.v("TEST", "postData.toString():" + postDataForLog);
		}

		Request request = requestBuilder.build();

		int attemptsLeft = MAX_ATTEMPTS_COUNT;

		HttpCookie prevSession = LPCookieManager.getInstance().getCookie("ext_session");
		String answerString = "";

		// Each full retry pass doubles it, so the pauses are 1 s, 2 s, 4 s and so on.
		int sleeper = 1;    // множитель паузы между попытками
		while (attemptsLeft > 0) {

			long msCount = System.currentTimeMillis();
			// A fresh Call is made on every pass because an OkHttp Call can be executed only once.
			Call call = LPApplication.getHttpClient().newCall(request);
			Response response = null;

			if (call.isCanceled()) {
				return new LPResponse();
			}

			// When offline, it polls once a second for up to 100 seconds. If the connection
			// returns, the loop starts a new pass without using an attempt or pausing. Otherwise
			// it returns CONNECTION_GONE.
			if (!internetStatus.isOnline()) {
				Log.w("TEST", "device is not online");
				if ((LPApplication.getInstance().getApplicationStatus() >= LPApplication.APP_STATUS_USER_AUTH) && (httpListener != null)) {
					httpListener.connectionGone();
				}
				int periodCount = 100;

				while ((periodCount-- > 0) && !isOnline()) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (!isOnline()) {
					return new LPResponse(LPResponse.CONNECTION_GONE, LPApplication.getInstance().getResources().getString(R.string.err_no_internet), null);
				}
			}
			else {
				AccountService.noInternetStubAlreadyShown = false;
				
				// While another request is reauthorizing, this pass skips the network call and
				// only waits below.
				if (!waitForAuth || "ra".equals(action) || "lo".equals(action)) {

					try {

						msCount = System.currentTimeMillis();
						response = call.execute();
						if (response.isSuccessful()) {

							totalBadRequestCount = 0;
							// The body can be read only once, so the string is kept for logging,
							// parsing and the result.
							answerString = response.body().string();
							Log.w("TEST", ((response != null && response.isSuccessful()) ? ("HTTP status: " + response.code() + ", in " + (System.currentTimeMillis() - msCount) + " ms, attempts " + attemptsLeft + ",)") : "RESPONSE is NULL") + " URI " + request.toString() + " ANSWER:" + answerString);
							// The "get" action returns the raw body without JSON parsing or errno
							// handling.
							if (("get".equals(action))) {
								return new LPResponse(LPResponse.OK, "", answerString, null);
							}
							JSONObject jsServerReport = new JSONObject(answerString);
							// A missing errno falls back to initialiErrnoValue. With the
							// overloads' default of -1, a reply without errno is treated as an
							// error whose text comes from "error" or errorMessage.
							int receivedErrno = jsServerReport.optInt("errno", initialiErrnoValue);
							String errorStringFromServer = "";
							if (receivedErrno != LPResponse.OK) {
								errorStringFromServer = jsServerReport.optString("error", errorMessage);
							}

							if (receivedErrno == LPResponse.WORKS_ON_SERVER) {
								if (httpListener != null && LPApplication.getInstance().getApplicationStatus() != LPApplication.APP_STATUS_STUB) {
									httpListener.worksOnServerStub();
								}
								return new LPResponse(LPResponse.WORKS_ON_SERVER, LPApplication.getInstance().getResources().getString(R.string.err_works_on_server_stub), null);

							} else if (receivedErrno == LPResponse.MAPI_TOKEN_REQUIRED) {
								Log.v("TEST", "LPResponse.MAPI_TOKEN_REQUIRED:" + LPApplication.getInstance().getApplicationStatus());
								waitForAuth = true;
								boolean fetchingOk = httpListener.sendAPIToken();
								waitForAuth = false;
								if (fetchingOk) {
									continue;
								}
							}

							// Reauthorization runs only for a user-authorized app and only when no
							// other one is running. A false result from reAuth retries the request
							// at once. A true result sets needLogout and breaks out to the generic
							// failure response.
							if ((waitForAuth == false) &&
									(receivedErrno == LPResponse.AUTH_REQUIRED) &&
									((LPApplication.getInstance().getApplicationStatus() >= LPApplication.APP_STATUS_USER_AUTH))
									) {

								waitForAuth = true;
								Log.v("TEST", "LPResponse.AUTH_REQUIRED:" + LPApplication.getInstance().getApplicationStatus());
								needLogout = httpListener.reAuth();
								waitForAuth = false;
								if (!needLogout) {
									continue;
								}
								break;
							} else if (receivedErrno != LPResponse.MAPI_REQUEST_IN_PROCESS) {
								return new LPResponse(receivedErrno, errorStringFromServer, answerString, jsServerReport);
							}
						}

					} catch (IOException e) {

						e.printStackTrace();
						Log.v("TEST", "e.getMessage:" + e.getMessage());
					} catch (Exception e) {
						e.printStackTrace();
					}
					Log.w("TEST", "HTTP FAILED:" + attemptsLeft + " waitForAuth:" + waitForAuth + " REQUEST URI " + request.toString() + waitForAuth);
				}

				// Passes spent waiting for reauthorization use no attempt, so the loop keeps going
				// until the shared flag clears.
				if (!waitForAuth) {
					attemptsLeft--;
				} else {
					Log.v("TEST", "awaiting reauth");
				}

				if (call.isCanceled()) {

					break;
				}
				if ((response != null) && ((response.code() == 502) || (response.code() == 400))) {
					Settings.getLastBaseUrl();
					LPApplication.getInstance().getResources().getString(R.string.BASE_SERVER_API_URL);
				}
				// Example: three sendHttp calls that each fail all three attempts bring the
				// counter to 9, and the third call then asks the listener to quit.
				if (!waitForAuth && (++totalBadRequestCount >= 9)) {
					httpListener.quitApp();
					return new LPResponse(-1, "", "", new JSONObject());

				}
				// Because needLogout is static, a logout triggered by any request also stops the
				// retries of other pending requests.
				if (needLogout) {
					Log.v("TEST", "need logout - request cancelled");
					return new LPResponse(-1, "", "", new JSONObject());
				}
				// sleeper 1 gives 1000 ms, then 2000 ms and 4000 ms on later passes.
				long sleepTime = sleeper * 1000L;
				try {
					Thread.sleep(sleepTime);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (waitForAuth) {  // пока ждем реавторизацию, ждем и восстановления соединения
					int periodCount = 100;

					// Polls every 200 ms, for at most 20 seconds in all.
					while ((periodCount-- > 0) && !isOnline()) {
						try {
							Thread.sleep(200);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				sleeper *= 2;
			}
		}
		// Reached when the attempts run out or after the break taken when reauthorization asks for
		// logout.
		return new LPResponse(-1, LPApplication.getInstance().getResources().getString(R.string.err_internet_failed), null);
	}

	/**
	 * reqParams is a flat array of alternating names and values, so its length must be even. A
	 * value that is a File becomes the upload, and the last such File is used; every other value
	 * becomes a string pair. A File must be present, since its name and content are read below.
	 */
	public LPResponse sendMultiPart(String urlStr, Object[] reqParams, int operationType) {

		Uri.Builder builder = Uri.parse(urlStr).buildUpon();
		ArrayList<NameValuePair> params = new ArrayList<>();
		File fileToSend = null;
		for (int i = 0; i < reqParams.length; i++) {
			if (reqParams[i+1] instanceof File) {
				fileToSend = (File)reqParams[++i];
			}
			else {
				params.add(new BasicNameValuePair(reqParams[i].toString(), reqParams[++i].toString()));
			}
		}

		
		Log.w("TEST", "builderOk.toString():" + builder.build().toString());
		String completeUrl = builder.build().toString();

		Call call;
		String nameKey = "";
		String valueKey = "";
		String photoName = "";
		// A "num" or "sys" parameter supplies both the field name and its value for the second
		// form part; if both are given, the later one wins. "name" fills the first part.
		for (NameValuePair param : params) {
			if (param.getName().equals("num") || (param.getName().equals("sys"))) {
				nameKey = param.getValue();
				valueKey = param.getName();
			}
			else if (param.getName().equals("name")) {
				photoName = param.getValue();
			}
		}

		// The file is always labelled image/jpeg, whatever operationType is.
		RequestBody fileBody = RequestBody.create(MediaType.parse("image/jpeg"), fileToSend);

		RequestBody requestBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addPart(
						Headers.of("Content-Disposition", "form-data; name=\"name\""),
						RequestBody.create(null, photoName))
				.addPart(
						Headers.of("Content-Disposition", "form-data; name=\"" + valueKey + "\""),
						RequestBody.create(null, nameKey))
				.addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"" + ((operationType == ADD_FOTO) ? "addfoto" : "addfile") + "\"; filename=\"" + fileToSend.getName() + "\""),
                        fileBody)
				.build();

		Request request = new Request.Builder()
				.url(completeUrl)
				.addHeader("Referer", LPApplication.getInstance().getResources().getString(R.string.REFERRER))
				.addHeader("User-Agent", LPApplication.getInstance().getResources().getString(R.string.USER_AGENT)+ LPApplication.USER_AGENT_VERSION)
				.addHeader("Content-Language", LPApplication.currentLocale.getLanguage())
				.post(requestBody)
				.build();


		Log.v("TEST", "fileToSend:" + fileToSend.getName() + " photoName:" + photoName + " albumNum:" + nameKey + " request:" + request);
		Response response = null;
		// With calls set to 1 there is a single attempt. A failure still sleeps once before the
		// generic failure response is returned.
		int calls = 1;
		int sleeper = 1;
		while (calls > 0) {

			long msCount = System.currentTimeMillis();
			// Uploads use the separate upload client and not the one used by sendHttp.
			call = LPApplication.getUploadHttpClient().newCall(request);

			if (call.isCanceled()) {

				return new LPResponse();
			}

			// Unlike sendHttp, it does not wait for connectivity and fails at once.
			if (!internetStatus.isOnline()) {

				Log.w("TEST", "device is not online");
				if ((LPApplication.getInstance().getApplicationStatus() >= LPApplication.APP_STATUS_USER_AUTH) && (httpListener != null)) {
					httpListener.connectionGone();
				}
				return new LPResponse(LPResponse.CONNECTION_GONE, LPApplication.getInstance().getResources().getString(R.string.err_no_internet), null);
			}
			else {
				try {
					msCount = System.currentTimeMillis();
					response = call.execute();

					if (response.isSuccessful()) {
						String answerString = response.body().string();
						Log.w("TEST", ((response != null && response.isSuccessful()) ? ("fileToSend HTTP status: " + response.code() + ", in " + (System.currentTimeMillis() - msCount) + " ms, attempts " + calls + ",)") : "RESPONSE is NULL") + " URI " + request.toString() + " ANSWER:" + answerString);

						JSONObject jsServerReport = new JSONObject(answerString);
						// A reply without errno is treated as errno -1, with "upload error" as the
						// default text.
						int receivedErrno = jsServerReport.optInt("errno", -1);
						String errorStringFromServer = "";
						if (receivedErrno != LPResponse.OK) {
							errorStringFromServer = jsServerReport.optString("error", "upload error");
						}

						if (receivedErrno == LPResponse.WORKS_ON_SERVER) {
							Log.w("TEST", "work on server");
							if (httpListener != null) {
								httpListener.worksOnServerStub();
							}
							return new LPResponse(LPResponse.WORKS_ON_SERVER, LPApplication.getInstance().getResources().getString(R.string.err_works_on_server_stub), null);
						}
						else if ((receivedErrno == LPResponse.AUTH_REQUIRED) && ((LPApplication.getInstance().getApplicationStatus() >= LPApplication.APP_STATUS_USER_AUTH))) {    // по-аналогии с sendHttp

							boolean enableWork = true;  // условие реавторизации
							try {
								// The report names no cookie, session or login: they stay on this device.
								HashMap<String, String> flurryParams = new HashMap<>();
								flurryParams.put("app status", String.valueOf(LPApplication.getInstance().getApplicationStatus()));
								flurryParams.put("request", String.valueOf(completeUrl));
								flurryParams.put("Referer", LPApplication.getInstance().getResources().getString(R.string.REFERRER));
								flurryParams.put("User-Agent", LPApplication.getInstance().getResources().getString(R.string.USER_AGENT) + LPApplication.USER_AGENT_VERSION);
								flurryParams.put("during_upload", "true");
								flurryParams.put("serverAnswer", String.valueOf(answerString));
								FlurryAgent.logEvent("AUTH_REQUIRED", flurryParams);
							}
							catch (Exception e) {
								e.printStackTrace();
							}
							if (enableWork) {
								try {
									Log.v("TEST", "fileToSend LPResponse.AUTH_REQUIRED:" + LPApplication.getInstance().getApplicationStatus());
									LPApplication.getHttpClient().dispatcher().cancelAll();
									httpListener.reAuth();
									return new LPResponse(receivedErrno, errorStringFromServer, answerString, jsServerReport);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						}
						else {
							// Any other errno, OK included, is returned as received.
							return new LPResponse(receivedErrno, errorStringFromServer, answerString, jsServerReport);
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.w("TEST", "fileToSend HTTP FAILED:" + calls + " REQUEST URI " + request.toString());
			}

			calls--;
			long sleepTime = sleeper * 1000L;
			try {
				Thread.sleep(sleepTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
			sleeper *= 2;

		}
		return new LPResponse(-1, LPApplication.getInstance().getResources().getString(R.string.err_internet_failed), null);
	}

	public HttpStateListener getHttpListener() {
		return httpListener;
	}

	
	/**
	 * Clears the shared flags so that later requests are neither held for reauthorization nor cut
	 * off by a pending logout.
	 */
	public void resetState() {
		waitForAuth = false;
		needLogout = false;
	}
	
}
