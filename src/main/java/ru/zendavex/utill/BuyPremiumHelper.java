/*
 * Runs a premium-purchase panel inside a given root view by showing one page view at a time:
 * choose a payment method, a Google Play price list, a pay-from-phone price list, phone-number
 * entry, a confirmation page, and a credit-card form. switchBuyPremiumPage hides every page, shows
 * the requested one, records it in currentPageId and calls updateUI, which fills that page with
 * buttons or with price rows built from cached Play SKU details or from JSON price lists. Clicking
 * a phone or card price row wires its input page; submitting starts a background request whose
 * result switches pages, shows toasts and reports to Flurry, AppsFlyer and the app's statistic and
 * Firebase helpers. Card payments go through Cloudipsp, and the bill, merchant and callback values
 * are kept in fields between attempts; statParams is the caller's list and every purchase path
 * appends to it.
 */
package ru.zendavex.utill;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.cloudipsp.android.Card;
import com.cloudipsp.android.CardInputView;
import com.cloudipsp.android.Cloudipsp;
import com.cloudipsp.android.CloudipspWebView;
import com.cloudipsp.android.Currency;
import com.cloudipsp.android.Order;
import com.cloudipsp.android.Receipt;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.User;
import ru.zendavex.ui.UserHomeActivity;

public class BuyPremiumHelper {

    /**
     * Page identifiers are the view ids of the page containers inside root, so the same constant
     * is passed to findViewById to show a page and used as a case label in updateUI.
     */
    public final static int BUY_PREMIUM_METHOD_GOOGLE_PLAY = R.id.buy_premium_page_payment_method_google_play;
    public final static int BUY_PREMIUM_METHOD_PAY_FROM_PHONE = R.id.buy_premium_page_payment_method_pay_from_phone;
    public final static int BUY_PREMIUM_METHOD_PAY_CREDIT_CARD = R.id.buy_premium_page_payment_method_pay_credit_card;
    private final static int BUY_PREMIUM_ENTER_PHONE_NUMBER = R.id.buy_premium_page_enter_phone_number;
    private final static int BUY_PREMIUM_CONFIRM_PAYMENT = R.id.buy_premium_page_confirm_payment;
    private final static int BUY_PREMIUM_PAY_CREDIT_CARD_PROCESS = R.id.wallet_credit_card_payment_page;
    public static final int SELECT_BUY_PREMIUM_METHOD = R.id.buy_premium_page_select_payment_method;
    /**
     * Keys of the price arrays inside the JSON "service" object, and the default service name sent
     * with a request when a price item has no "service" field of its own.
     */
    private static final String BUY_PREMIUM_FROM_PHONE_SERVICE_NAME = "elite_mcp";
    private static final String BUY_PREMIUM_CREDIT_CARD_SERVICE_NAME = "elite_card";

    /**
     * Static, so it is shared by every instance. It maps row index 0..2 to {display price, SKU
     * title cut at the first "(", SKU list index as a string}, and it is built only once, when it
     * is null or empty and the Play inventory is available.
     */
    private static Map<Integer, String[]> buyPremiumGooglePlayArrayString;

    /**
     * updateUI branches on this value, so it must always hold one of the page ids listed above; it
     * starts on the payment-method selection page.
     */
    public int currentPageId = R.id.buy_premium_page_select_payment_method;

    public View root;
    private Activity mActivity;
    private User user;
    private PopupWindow currentPopup;
    private String billId;
    private String callBackURL;
    private String merchantId;
    private Cloudipsp fondyCloudPsp;
    private CardInputView fondyCardInput;
    private CloudipspWebView fondy3DSecureWebView;
    /**
     * The click listener of the last phone or card price row. updateUI replays it on the
     * phone-entry and card-process pages so their inputs are wired again after a refresh. Each row
     * click sets it to null before switching pages, so the replay cannot call itself again.
     */
    private View.OnClickListener lastClickedListener;
    /**
     * The constructor replaces this list with the caller's list, so the pairs appended here (such
     * as "value" and "type") are seen by the caller and are never removed in this class.
     */
    private ArrayList<NameValuePair> statParams = new ArrayList<>();

    /**
     * With this constructor root stays null, so switchBuyPremiumPage, updateUI and the row
     * builders all return at once.
     */
    BuyPremiumHelper() {}

    /**
     * initItems runs here so that the Play price cache can be ready before the first page is
     * shown; the popup is later dismissed when a card payment succeeds.
     */
    public BuyPremiumHelper(Activity activity, View rootElement, User u, PopupWindow wp, ArrayList<NameValuePair> statParams) {
        this.mActivity = activity;
        this.root = rootElement;
        this.user = u;
        this.currentPopup = wp;
        this.statParams = statParams;
        initItems();
    }

    private void initItems() {
        // The map is rebuilt only while it is missing or empty. If the inventory has not loaded
        // yet, nothing is cached, and updateUI calls this method again on each refresh until it
        // succeeds.
        if ((buyPremiumGooglePlayArrayString == null ||
                buyPremiumGooglePlayArrayString.size() == 0) && LPApplication.getInstance().googleInventory != null) {
            buyPremiumGooglePlayArrayString = new HashMap<>();
            // Row i reads the SKU at position i + 5 of GOOGLE_SKU_SUBS_LIST, so rows 0, 1 and 2
            // use positions 5, 6 and 7. The position is stored as a string so the click handler
            // can parse it back.
            for (int i = 0; i < 3; i++) {
                // The title is split at the first "(" and only the part before it is kept: for
                // example "Premium (App)" becomes "Premium ", including the trailing space.
                String[] strArray = new String[] {
                        LPApplication.getInstance().googleInventory.getSkuDetails(LPApplication.GOOGLE_SKU_SUBS_LIST[i + 5]).getPrice(),
                        LPApplication.getInstance().googleInventory.getSkuDetails(LPApplication.GOOGLE_SKU_SUBS_LIST[i + 5]).getTitle().split("\\(")[0],
                        String.valueOf(i + 5)};
                buyPremiumGooglePlayArrayString.put(i, strArray);
            }
        }
    }

    /**
     * The new page must be a view inside root. All seven page containers are hidden first, so
     * exactly one is visible afterwards.
     */
    public void switchBuyPremiumPage(int newPage) {
        if (root == null)
            return;

        root.findViewById(BUY_PREMIUM_METHOD_GOOGLE_PLAY).setVisibility(View.GONE);
        root.findViewById(BUY_PREMIUM_METHOD_PAY_FROM_PHONE).setVisibility(View.GONE);
        root.findViewById(BUY_PREMIUM_METHOD_PAY_CREDIT_CARD).setVisibility(View.GONE);
        root.findViewById(BUY_PREMIUM_ENTER_PHONE_NUMBER).setVisibility(View.GONE);
        root.findViewById(BUY_PREMIUM_CONFIRM_PAYMENT).setVisibility(View.GONE);
        root.findViewById(BUY_PREMIUM_PAY_CREDIT_CARD_PROCESS).setVisibility(View.GONE);
        root.findViewById(SELECT_BUY_PREMIUM_METHOD).setVisibility(View.GONE);
        root.findViewById(newPage).setVisibility(View.VISIBLE);

        // The page id has to be stored before updateUI runs, because updateUI chooses what to fill
        // by reading this field.
        currentPageId = newPage;

        updateUI();
    }

    /**
     * Synchronized on this helper, so two refreshes on the same instance do not interleave.
     */
    public synchronized void updateUI() {
        if (root == null)
            return;

        // Called again here so that Play prices loaded after construction appear on the next
        // refresh.
        initItems();

        // The dictionary is only requested here, not awaited. If it is still null when the phone
        // or card page is filled below, the exception is caught and printed and no rows are built
        // on this pass.
        if (LPApplication.constantDictionary == null)
            LPApplication.getInstance().getAccountService().getConstantDictionaryAsync();

        switch (currentPageId) {
            case SELECT_BUY_PREMIUM_METHOD: {
                // The three method buttons are rewired each time the selection page is shown. Each
                // one calls switchBuyPremiumPage, which calls back into this method for the chosen
                // page.
                root.findViewById(R.id.method_google_play_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchBuyPremiumPage(BUY_PREMIUM_METHOD_GOOGLE_PLAY);
                    }
                });

                root.findViewById(R.id.method_pay_from_phone_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchBuyPremiumPage(BUY_PREMIUM_METHOD_PAY_FROM_PHONE);
                    }
                });

                root.findViewById(R.id.method_pay_credit_card_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchBuyPremiumPage(BUY_PREMIUM_METHOD_PAY_CREDIT_CARD);
                    }
                });

                break;
            }
            case BUY_PREMIUM_METHOD_GOOGLE_PLAY: {
                // Three rows, matching map keys 0..2. A missing map entry throws inside the row
                // builder, which catches it and returns false for that row.
                for (int i = 0; i < 3; i++) {
                    setPriceRowGooglePlayText(i);
                }

                break;
            }
            case BUY_PREMIUM_METHOD_PAY_FROM_PHONE: {
                try {
                    // Prices come from the server dictionary's "service" object; when that object
                    // is absent, the bundled JSON string resource is parsed instead. Each array
                    // element is expected to have "amount", "label" and "notify", and may have
                    // "service".
                    JSONObject jsPhonePrices = LPApplication.constantDictionary.optJSONObject("service");
                    if (jsPhonePrices == null)
                        jsPhonePrices = new JSONObject(LPApplication.getInstance().getString(R.string.str_buy_premium_from_phone_data));
                    // A missing array or a bad element throws, and the catch stops the loop, so
                    // rows after the failing one are not built on this pass.
                    JSONArray jsArrayPrices = jsPhonePrices.getJSONArray(BUY_PREMIUM_FROM_PHONE_SERVICE_NAME);
                    for (int i = 0; i < jsArrayPrices.length(); i++) {
                        setPriceRowFromPhoneText(i, jsArrayPrices.getJSONObject(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            }
            case BUY_PREMIUM_METHOD_PAY_CREDIT_CARD: {
                try {
                    // Same lookup order as the phone branch, but it reads the card service array.
                    JSONObject jsCreditCardPrices = LPApplication.constantDictionary.optJSONObject("service");
                    if (jsCreditCardPrices == null)
                        jsCreditCardPrices = new JSONObject(LPApplication.getInstance().getString(R.string.str_buy_premium_credit_card_data));
                    JSONArray jsArrayPrices = jsCreditCardPrices.getJSONArray(BUY_PREMIUM_CREDIT_CARD_SERVICE_NAME);
                    for (int i = 0; i < jsArrayPrices.length(); i++) {
                        setPriceRowCreditCardText(i, jsArrayPrices.getJSONObject(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            }
            case BUY_PREMIUM_PAY_CREDIT_CARD_PROCESS:
            case BUY_PREMIUM_ENTER_PHONE_NUMBER: {
                // Replays the last price-row click with a null view. This re-reads the saved
                // input, re-attaches handlers and re-checks the send button for the page that is
                // already open.
                if (lastClickedListener != null)
                    lastClickedListener.onClick(null);

                break;
            }
            default:
                break;
        }

        // Asks root to redraw after its children may have been added, hidden or changed.
        root.invalidate();
    }

    /**
     * Builds or refreshes one Play price row, made of a button and a price text below it, inside
     * premium_items_google. Views are found by tag, so repeated refreshes reuse them instead of
     * adding duplicates. Returns false when root is null or any step throws, and true otherwise.
     */
    private boolean setPriceRowGooglePlayText(final int itemIndex) {
        if (root == null)
            return false;

        try {
            Button mBtn;
            // The button's tag is the price string. A newly created button has no tag, which is
            // what the next check uses to decide whether to style it and add it.
            mBtn = (Button) root.findViewWithTag(buyPremiumGooglePlayArrayString.get(itemIndex)[0]);
            if (mBtn == null)
                mBtn = new Button(mActivity);
            if (mBtn != null) {
                if (mBtn.getTag() == null) {
                    mBtn.setTag(buyPremiumGooglePlayArrayString.get(itemIndex)[0]);
                    // Styling and adding to the container happen only once, when the button is
                    // first created; a button found by tag keeps its layout.
                    mBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, mActivity.getResources().getDimensionPixelSize(R.dimen.default_elements_height)));
                    ((LinearLayout.LayoutParams)mBtn.getLayoutParams()).leftMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                    ((LinearLayout.LayoutParams)mBtn.getLayoutParams()).rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                    // The first row gets the green background and all later rows get the blue one.
                    mBtn.setBackgroundDrawable(mActivity.getResources().getDrawable(itemIndex == 0 ? R.drawable.rounded_green_button : R.drawable.rounded_blue_button));
                    mBtn.setTextColor(mActivity.getResources().getColor(R.color.white));
                    mBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    LinearLayout prices = (LinearLayout) root.findViewById(R.id.premium_items_google);
                    prices.addView(mBtn);
                }

                String googlePrice = buyPremiumGooglePlayArrayString.get(itemIndex)[0];

                // The button shows the shortened SKU title, while the price is shown in the text
                // view below it.
                mBtn.setText(buyPremiumGooglePlayArrayString.get(itemIndex)[1]);
                mBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Recovers the SKU list position stored by initItems: for example, row 1
                        // stores "6", so skuIndex is 6.
                        int skuIndex = Integer.parseInt(buyPremiumGooglePlayArrayString.get(itemIndex)[2]);
                        // The SKU id and type "gp" are appended to the shared list before the
                        // purchase sequence is started with the popup, the SKU position and that
                        // list.
                        statParams.add(new BasicNameValuePair("value", LPApplication.GOOGLE_SKU_SUBS_LIST[skuIndex]));
                        statParams.add(new BasicNameValuePair("type", "gp"));
                        LPApplication.getInstance().getAccountService().runBuyPremiumPlayGoogleSequence(currentPopup, skuIndex, false, statParams);
                    }
                });

                SpannableStringBuilder sb = new SpannableStringBuilder();
                int start = sb.length();
                sb.append(googlePrice);
                // The price text is coloured grey by a span over its whole length, which is why it
                // is built with a SpannableStringBuilder.
                sb.setSpan(new ForegroundColorSpan(0xff777777), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The text view's tag is the price plus "_tv", so it does not collide with the
                // button's tag, which is the bare price.
                TextView mTV = (TextView) root.findViewWithTag(googlePrice + "_tv");
                if (mTV == null)
                    mTV = new TextView(mActivity);
                if (mTV != null) {
                    if (mTV.getTag() == null) {
                        mTV.setTag(googlePrice + "_tv");
                        mTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        ((LinearLayout.LayoutParams)mTV.getLayoutParams()).leftMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                        ((LinearLayout.LayoutParams)mTV.getLayoutParams()).rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                        ((LinearLayout.LayoutParams)mTV.getLayoutParams()).bottomMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin_large);
                        mTV.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        mTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        LinearLayout prices = (LinearLayout) root.findViewById(R.id.premium_items_google);
                        prices.addView(mTV);
                    }
                    mTV.setText(sb);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Builds or refreshes one pay-from-phone row inside premium_items_phone, with the button
     * tagged by the "amount" string. Clicking it opens the phone-entry page and wires a send
     * button that requests payment for that amount. Returns false on null root or any thrown
     * exception.
     */
    private boolean setPriceRowFromPhoneText(final int itemIndex, final JSONObject jsItem) {
        if (root == null)
            return false;

        try {
            Button mBtn;
            mBtn = (Button) root.findViewWithTag(jsItem.getString("amount"));
            if (mBtn == null)
                mBtn = new Button(mActivity);

            if (mBtn != null) {
                if (mBtn.getTag() == null) {
                    mBtn.setTag(jsItem.getString("amount"));
                    mBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, mActivity.getResources().getDimensionPixelSize(R.dimen.default_elements_height)));
                    ((LinearLayout.LayoutParams)mBtn.getLayoutParams()).leftMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                    ((LinearLayout.LayoutParams)mBtn.getLayoutParams()).rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                    mBtn.setBackgroundDrawable(mActivity.getResources().getDrawable(itemIndex == 0 ? R.drawable.rounded_green_button : R.drawable.rounded_blue_button));
                    mBtn.setTextColor(mActivity.getResources().getColor(R.color.white));
                    mBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    LinearLayout prices = (LinearLayout) root.findViewById(R.id.premium_items_phone);
                    prices.addView(mBtn);
                }

                // If "amount" is not an integer, this throws after a new button has already been
                // added, so the row stays without a listener and the method returns false.
                final int price = Integer.parseInt(jsItem.getString("amount"));

                mBtn.setText(jsItem.getString("label"));
                mBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is cleared before switching pages because
                        // switchBuyPremiumPage runs updateUI, which would otherwise replay this
                        // same listener and loop. It is set again afterwards so later refreshes
                        // can replay it.
                        lastClickedListener = null;
                        switchBuyPremiumPage(BUY_PREMIUM_ENTER_PHONE_NUMBER);
                        lastClickedListener = this;

                        // The number is stored per user under the key login + "_phoneNumber". The
                        // empty default leaves the send button disabled.
                        final SharedPreferences pref = LPApplication.getInstance().getSharedPreferences("phoneNumber", 0);
                        String savedPhoneNumber = pref.getString(user.login + "_phoneNumber", "");

                        LPApplication.showSoftKeyboard(UserHomeActivity.getInstance(), 2 ,0);

                        // Tapping the panel background hides the keyboard, and hides it again 300
                        // ms later.
                        root.findViewById(R.id.buy_premium_root).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
                                    }
                                }, 300);

                            }
                        });

                        final View btn = root.findViewById(R.id.buy_premium_send_payment_request);
                        // The send button is enabled only when the text has exactly 10 characters:
                        // "9161234567" enables it, while 9 or 11 characters disable it and dim it
                        // to half opacity.
                        btn.setEnabled(savedPhoneNumber.length() == 10);
                        btn.setAlpha(savedPhoneNumber.length() == 10 ? 1 : 0.5f);

                        final EditText phone_number = (EditText) root.findViewById(R.id.user_phone_number);
                        phone_number.setText(savedPhoneNumber);
                        phone_number.requestFocus();

                        phone_number.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Applies the same 10-character rule on every edit and saves the
                                // current text at once with commit, so a partial number is stored
                                // as well.
                                btn.setEnabled(s.length() == 10);
                                btn.setAlpha(s.length() == 10 ? 1 : 0.5f);
                                pref.edit().putString(user.login + "_phoneNumber", s.toString()).commit();
                            }

                            @Override
                            public void afterTextChanged(Editable s) {}
                        });

                        Button sendRequest = (Button) root.findViewById(R.id.buy_premium_send_payment_request);
                        // The service name comes from the price item when present, otherwise
                        // "elite_mcp".
                        final String serviceName = jsItem.optString("service", BUY_PREMIUM_FROM_PHONE_SERVICE_NAME);
                        sendRequest.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The number is read when send is pressed and captured, so later
                                // edits do not change the request or the analytics values.
                                final String requestPhoneNumber = phone_number.getText().toString();
                                LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
                                    }
                                }, 300);

                                // Buttons in root are disabled and the progress view is shown
                                // while the request runs; onPostExecute reverses both before it
                                // looks at the result.
                                LPApplication.getInstance().setEnabledButtonsState(root, false, false);
                                View mProgress = root.findViewById(R.id.payment_process_progress_request_number);
                                if (mProgress != null)
                                    mProgress.setVisibility(View.VISIBLE);

                                new LPAsyncTask<String, Void, LPResponse>(null) {
                                    @Override protected LPResponse doInBackground(String... strings) {
                                        // The "track" value is taken from the shared statistic
                                        // pairs and sent with the phone number, the amount and the
                                        // service name.
                                        String track = LPApplication.getValueFromNVP(statParams, "track");
                                        return LPApplication.getInstance().getAccountService().requestPaymentWithPhoneNumber(requestPhoneNumber, String.valueOf(price), serviceName, track);
                                    }

                                    @Override
                                    protected void onPostExecute(LPResponse result) {
                                        super.onPostExecute(result);

                                        LPApplication.getInstance().setEnabledButtonsState(root, true, false);
                                        View mProgress = root.findViewById(R.id.payment_process_progress_request_number);
                                        if (mProgress != null)
                                            mProgress.setVisibility(View.INVISIBLE);

                                        // On success: log a Flurry event, move to the confirmation
                                        // page, append value and type "mk", send the premium
                                        // statistic, and send the Firebase event built with code
                                        // 1.
                                        if (result.ok) {
                                            try {
                                                HashMap<String, String> params = new HashMap<>();
                                                params.put("n", requestPhoneNumber);
                                                params.put("price", String.valueOf(price));
                                                params.put("user", user.login);
                                                params.put("timestamp", String.valueOf(System.currentTimeMillis()));
                                                FlurryAgent.logEvent("BUY_PREMIUM_FROM_PHONE_REQUEST", params);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            switchBuyPremiumPage(BUY_PREMIUM_CONFIRM_PAYMENT);

                                            statParams.add(new BasicNameValuePair("value", String.valueOf(price)));
                                            statParams.add(new BasicNameValuePair("type", "mk"));
                                            LPApplication.getInstance().getAccountService().addPremiumStatistic(statParams);
                                            LPApplication.sendFireBaseEvent(LPApplication.getFireBaseEventName(statParams, 1), null);

                                            try  {
                                                Map<String, Object> eventValue = new HashMap<>();
                                                eventValue.put(AFInAppEventParameterName.CURRENCY,  "RUB");
                                                // Reported revenue is the price times 0.75: for
                                                // example, 300 gives 225.0.
                                                eventValue.put(AFInAppEventParameterName.REVENUE, price * 0.75f);
                                                AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), AFInAppEventType.PURCHASE, eventValue);
                                            } catch (Exception e) {}
                                            AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), "subscription_mk_ok", null);
                                        } else {
                                            try {
                                                // On failure, the server response is parsed as JSON
                                                // and its "error" field, or an empty string if it is
                                                // missing, is logged, sent to Flurry and shown as a
                                                // toast after HTML is stripped. A non-JSON response
                                                // only reaches the log.
                                                JSONObject jsResponse = new JSONObject(result.strServerResponse);
                                                String errorMessage = jsResponse.optString("error");
                                                if (errorMessage == null)
                                                    errorMessage = result.strErr.toString();

                                                Log.e("TEST", "service payment error: " + errorMessage);

                                                HashMap<String, String> params = new HashMap<>();
                                                params.put("request number", requestPhoneNumber);
                                                params.put("request amount", String.valueOf(price));
                                                params.put("server answer", result.strServerResponse);
                                                FlurryAgent.logEvent("request premium payment ERROR", params);

                                                LPApplication.getInstance().showToast(Html.fromHtml(errorMessage).toString(), Toast.LENGTH_LONG);
                                            } catch (JSONException e) {
                                                Log.e("TEST", "", e);
                                            }

                                            // Whatever the error, the panel returns to method
                                            // selection and the Firebase event is sent with code
                                            // 2.
                                            switchBuyPremiumPage(BuyPremiumHelper.SELECT_BUY_PREMIUM_METHOD);
                                            LPApplication.sendFireBaseEvent(LPApplication.getFireBaseEventName(statParams, 2), null);
                                        }
                                    }
                                }.executeInThreadPool();
                            }
                        });
                    }
                });

                // The explanatory "notify" text below the button is tagged with the parsed price
                // plus "_tv", for example "300_tv".
                TextView mTV = (TextView) root.findViewWithTag(price + "_tv");
                if (mTV == null)
                    mTV = new TextView(mActivity);
                if (mTV != null) {
                    if (mTV.getTag() == null) {
                        mTV.setTag(price + "_tv");
                        mTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        ((LinearLayout.LayoutParams)mTV.getLayoutParams()).leftMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                        ((LinearLayout.LayoutParams)mTV.getLayoutParams()).rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                        ((LinearLayout.LayoutParams)mTV.getLayoutParams()).bottomMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin_large);
                        mTV.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        mTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        LinearLayout prices = (LinearLayout) root.findViewById(R.id.premium_items_phone);
                        prices.addView(mTV);
                    }
                    mTV.setText(jsItem.getString("notify"));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Builds or refreshes one credit-card row inside premium_items_credit_card. Tags carry a "cc"
     * prefix, so for amount "300" the tags are "cc300" and "cc300_tv" and do not collide with the
     * phone rows' "300" and "300_tv". Clicking the row opens the card form; submitting it pays
     * either through a saved card on the server or through Cloudipsp.
     */
    private boolean setPriceRowCreditCardText(final int itemIndex, final JSONObject jsItem) {
        if (root == null)
            return false;

        try {
            Button mBtn;
            mBtn = (Button) root.findViewWithTag("cc" + jsItem.getString("amount"));
            if (mBtn == null)
                mBtn = new Button(mActivity);
            if (mBtn != null) {
                if (mBtn.getTag() == null) {
                    mBtn.setTag("cc" + jsItem.getString("amount"));
                    mBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, mActivity.getResources().getDimensionPixelSize(R.dimen.default_elements_height)));
                    ((LinearLayout.LayoutParams)mBtn.getLayoutParams()).leftMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                    ((LinearLayout.LayoutParams)mBtn.getLayoutParams()).rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                    mBtn.setBackgroundDrawable(mActivity.getResources().getDrawable(itemIndex == 0 ? R.drawable.rounded_green_button : R.drawable.rounded_blue_button));
                    mBtn.setTextColor(mActivity.getResources().getColor(R.color.white));
                    mBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    LinearLayout prices = (LinearLayout) root.findViewById(R.id.premium_items_credit_card);
                    prices.addView(mBtn);
                }

                final int price = Integer.parseInt(jsItem.getString("amount"));

                mBtn.setText(jsItem.getString("label"));
                mBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On devices not flagged as tablets, the activity is asked for portrait
                        // orientation before the card form is shown.
                        if (!LPApplication.isTablet)
                            UserHomeActivity.getInstance().setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT, false);

                        // The same guard as in the phone rows: the listener is cleared while
                        // updateUI runs so the replay does not recurse, and is restored
                        // afterwards.
                        lastClickedListener = null;
                        switchBuyPremiumPage(BUY_PREMIUM_PAY_CREDIT_CARD_PROCESS);
                        lastClickedListener = this;

                        // The notification email is stored per user under the key login +
                        // "_creditCardNotificationEmail".
                        final SharedPreferences pref = LPApplication.getInstance().getSharedPreferences("creditCardNotificationEmail", 0);
                        String savedNotificationEmail = pref.getString(user.login + "_creditCardNotificationEmail", "");

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LPApplication.showSoftKeyboard(UserHomeActivity.getInstance(), 1 ,0);
                            }
                        }, 300);

                        // The card input and the 3-D Secure web view are kept in fields, because
                        // the payment callback later builds the Cloudipsp client with the web view
                        // and reads the card from the input.
                        fondyCardInput = (CardInputView) root.findViewById(R.id.card_input);
                        fondyCardInput.setHelpedNeeded(false);
                        fondy3DSecureWebView = (CloudipspWebView) root.findViewById(R.id.web_view);

                        final Button send_request = (Button) root.findViewById(R.id.btn_pay_credit_card);

                        // The email validity is held in an AtomicBoolean so that the text watcher
                        // and the saved-card listener, both anonymous classes, can share and
                        // update one value.
                        final AtomicBoolean emailValid = new AtomicBoolean(Patterns.EMAIL_ADDRESS.matcher(savedNotificationEmail).matches());
                        send_request.setEnabled(emailValid.get());
                        send_request.setAlpha(emailValid.get() ? 1 : 0.5f);

                        final View cc_email_text = root.findViewById(R.id.cc_email_text);

                        final EditText cc_email = (EditText) root.findViewById(R.id.cc_email);
                        cc_email.setText(savedNotificationEmail);
                        cc_email.requestFocus();
                        cc_email.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // The send button follows the platform email pattern on every
                                // edit, and the text is saved at once even while it is invalid.
                                boolean emailValidValue = Patterns.EMAIL_ADDRESS.matcher(s).matches();
                                emailValid.set(emailValidValue);
                                send_request.setEnabled(emailValidValue);
                                send_request.setAlpha(emailValidValue ? 1 : 0.5f);
                                pref.edit().putString(user.login + "_creditCardNotificationEmail", s.toString()).commit();
                            }

                            @Override
                            public void afterTextChanged(Editable s) {}
                        });

                        final CheckBox payPrevCard = (CheckBox) root.findViewById(R.id.user_prev_cc);
                        final CompoundButton.OnCheckedChangeListener prevCardListener = new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // A checked saved-card box hides the email and card inputs and
                                // always enables sending. An unchecked box shows them and enables
                                // sending only while the email is valid.
                                cc_email_text.setVisibility(!isChecked ? View.VISIBLE : View.GONE);
                                cc_email.setVisibility(!isChecked ? View.VISIBLE : View.GONE);
                                fondyCardInput.setVisibility(!isChecked ? View.VISIBLE : View.GONE);
                                send_request.setEnabled(isChecked || (!isChecked && emailValid.get()));
                                send_request.setAlpha((isChecked || (!isChecked && emailValid.get())) ? 1 : 0.5f);
                            }
                        };

                        // The saved-card option is offered only when the user has a non-empty
                        // masked card. The box is checked before the listener is attached, so the
                        // listener is called by hand once to apply the checked layout.
                        if (user.cardMasked != null && !user.cardMasked.isEmpty()) {
                            root.findViewById(R.id.user_prev_container).setVisibility(View.VISIBLE);
                            payPrevCard.setChecked(true);
                            ((TextView)root.findViewById(R.id.prev_cc_number)).setText(LPApplication.getInstance().getString(R.string.str_wallet_user_previous_credit_card, user.cardMasked));
                            prevCardListener.onCheckedChanged(payPrevCard, true);
                            payPrevCard.setOnCheckedChangeListener(prevCardListener);
                        }

                        final String currencyVal = jsItem.optString("currency", "RUB");
                        final Currency currency = "RUB".equals(currencyVal) ? Currency.RUB : Currency.RUB;

                        // Defaults to "elite_card" when the price item does not name a service.
                        final String serviceName = jsItem.optString("service", BUY_PREMIUM_CREDIT_CARD_SERVICE_NAME);

                        send_request.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The email is captured at click time for the Flurry parameters.
                                final String creditCardEmailValue = cc_email.getText().toString();

                                LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
                                    }
                                }, 300);

                                // Buttons are disabled and the progress view is shown. The
                                // approved and failure callbacks, the card error handler and the
                                // server-error branch each re-enable them.
                                LPApplication.getInstance().setEnabledButtonsState(root, false, false);
                                View mProgress = root.findViewById(R.id.creditcard_payment_process_progress);
                                if (mProgress != null)
                                    mProgress.setVisibility(View.VISIBLE);

                                // The checkbox state is read once at click time. When true, the
                                // server request asks for a recurring charge of the saved card,
                                // and success is handled without Cloudipsp.
                                final boolean useReccurent = payPrevCard.isChecked();
                                new LPAsyncTask<String, Void, LPResponse>(null) {
                                    @Override
                                    protected LPResponse doInBackground(String... strings) {
                                        // A server bill is requested only while billId is empty.
                                        // Once it is set, later attempts build a local LPResponse
                                        // and reuse the stored bill, merchant and callback values.
                                        if (billId == null || billId.isEmpty()) {
                                            String track = LPApplication.getValueFromNVP(statParams, "track");
                                            return LPApplication.getInstance().getAccountService().requestPaymentWithCreditCard(String.valueOf(price), serviceName, track, useReccurent);
                                        } else {
                                            return new LPResponse(0, "", "");
                                        }
                                    }

                                    @Override
                                    protected void onPostExecute(LPResponse lpResponse) {
                                        super.onPostExecute(lpResponse);
                                        if (lpResponse.ok) {
                                            if (!useReccurent) {
                                                if (billId == null || billId.isEmpty()) {
                                                    // The bill data is stored only on the first
                                                    // successful request, so retries after a card error
                                                    // pay against the same bill.
                                                    billId = lpResponse.jsResponse.optString("bill_id");
                                                    merchantId = lpResponse.jsResponse.optString("merchant_id");
                                                    callBackURL = lpResponse.jsResponse.optString("callback_url");
                                                }
                                                final String email = cc_email.getText().toString();
                                                // The order description is formatted from the string
                                                // resource with the integer price and the currency
                                                // code from the item.
                                                final String desc = LPApplication.getInstance().getResources().getString(R.string.str_credit_card_payment, price, currencyVal);

                                                try {
                                                    // merchantId is parsed as an integer. An empty or
                                                    // non-numeric value throws, and the catch below
                                                    // shows the payment-failed toast.
                                                    fondyCloudPsp = new Cloudipsp(Integer.parseInt(merchantId), fondy3DSecureWebView);

                                                    // confirm checks the card fields. On an invalid
                                                    // field the handler shows the error and restores the
                                                    // buttons and progress, and the null card skips
                                                    // payment below.
                                                    Card card = fondyCardInput.confirm(new CardInputView.ConfirmationErrorHandler() {
                                                        @Override
                                                        public void onCardInputErrorCatched(CardInputView source, EditText field, String error) {
                                                            LPApplication.getInstance().showToast(error, Toast.LENGTH_LONG);
                                                            LPApplication.getInstance().setEnabledButtonsState(root, true, false);
                                                            View mProgress = root.findViewById(R.id.creditcard_payment_process_progress);
                                                            if (mProgress != null)
                                                                mProgress.setVisibility(View.INVISIBLE);
                                                        }

                                                        @Override
                                                        public void onCardInputErrorClear(CardInputView source, EditText field) {

                                                        }
                                                    });

                                                    if (card != null) {
                                                        // The order amount is the price times 100: for
                                                        // example, 300 becomes 30000. It also carries the
                                                        // currency, the bill id as order id, the description
                                                        // and the email.
                                                        Order order = new Order(price * 100, currency, billId, desc, email);
                                                        order.setServerCallbackUrl(callBackURL);
                                                        order.setRequiredRecToken(true);
                                                        Log.v("TEST", "card:order start");
                                                        fondyCloudPsp.pay(card, order, new Cloudipsp.PayCallback() {
                                                            @Override
                                                            public void onPaidProcessed(Receipt receipt) {
                                                                Log.v("TEST", "card:onPaidProcessed:status:" + receipt.status);
                                                                // Only an approved receipt counts as paid. Any other
                                                                // status shows the failed toast and sends Firebase
                                                                // code 2; both paths then restore the buttons.
                                                                if (receipt.status == Receipt.Status.approved) {
                                                                    try {
                                                                        HashMap<String, String> params = new HashMap<>();
                                                                        params.put("email", creditCardEmailValue);
                                                                        params.put("servicename", serviceName);
                                                                        params.put("price", String.valueOf(price) + " " + String.valueOf(currency));
                                                                        params.put("user", user.login);
                                                                        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
                                                                        FlurryAgent.logEvent("BUY_PREMIUM_FROM_CREDIT_CARD", params);
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }

                                                                    // Appends value and type "cc" to the shared list and
                                                                    // sends the premium statistic before the Firebase
                                                                    // event, which is built from the same list.
                                                                    statParams.add(new BasicNameValuePair("value", String.valueOf(price)));
                                                                    statParams.add(new BasicNameValuePair("type", "cc"));
                                                                    LPApplication.getInstance().getAccountService().addPremiumStatistic(statParams);

                                                                    LPApplication.getInstance().showToast(LPApplication.getInstance().getResources().getString(R.string.str_credit_card_payment_success, price, currency));

                                                                    // Closes the popup after a successful payment when
                                                                    // the helper was given one.
                                                                    if (currentPopup != null)
                                                                        currentPopup.dismiss();

                                                                    LPApplication.sendFireBaseEvent(LPApplication.getFireBaseEventName(statParams, 1), null);

                                                                    Log.v("TEST", "Paid " + receipt.status.name() + "\n" +
                                                                            "PaymentId:" + receipt.paymentId + "\n" +
                                                                            " Signature:" + receipt.signature + "\n" +
                                                                            " paymentSystem:" + receipt.paymentSystem + "\n" +
                                                                            " cardType:" + receipt.cardType + "\n" +
                                                                            " maskedCard:" + receipt.maskedCard + "\n" +
                                                                            " status:" + receipt.status);

                                                                    AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), "subscription_card_ok", null);
                                                                    try {
                                                                        Map<String, Object> eventValue = new HashMap<>();
                                                                        eventValue.put(AFInAppEventParameterName.CURRENCY,  "RUB");
                                                                        // Reported revenue is the price times 0.98: for
                                                                        // example, 300 gives 294.0.
                                                                        eventValue.put(AFInAppEventParameterName.REVENUE, price * 0.98f);
                                                                        AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), AFInAppEventType.PURCHASE, eventValue);
                                                                    } catch (Exception e) {}
                                                                } else {
                                                                    LPApplication.getInstance().showToast(LPApplication.getInstance().getResources().getString(R.string.str_credit_card_payment_failed, price, currency));
                                                                    LPApplication.sendFireBaseEvent(LPApplication.getFireBaseEventName(statParams, 2), null);
                                                                }

                                                                LPApplication.getInstance().setEnabledButtonsState(root, true, false);
                                                                View mProgress = root.findViewById(R.id.creditcard_payment_process_progress);
                                                                if (mProgress != null)
                                                                    mProgress.setVisibility(View.INVISIBLE);
                                                            }

                                                            @Override
                                                            public void onPaidFailure(Cloudipsp.Exception e) {
                                                                Log.v("TEST", "card:onPaidFailure");
                                                                // Each failure subtype gets its own toast text, with
                                                                // the error code, message and request id for a
                                                                // Failure. Any other subtype gets a generic "Payment
                                                                // Failed".
                                                                if (e instanceof Cloudipsp.Exception.Failure) {
                                                                    Cloudipsp.Exception.Failure f = (Cloudipsp.Exception.Failure) e;
                                                                    LPApplication.getInstance().showToast("Failure" + "\n" +
                                                                            "ErrorCode: " + f.errorCode + "\n" +
                                                                            "Message: " + f.getMessage() + "\n" +
                                                                            "RequestId: " + f.requestId, Toast.LENGTH_LONG);
                                                                } else if (e instanceof Cloudipsp.Exception.NetworkSecurity) {
                                                                    LPApplication.getInstance().showToast("Network security error: " + e.getMessage(), Toast.LENGTH_LONG);
                                                                } else if (e instanceof Cloudipsp.Exception.ServerInternalError) {
                                                                    LPApplication.getInstance().showToast("Internal server error: " + e.getMessage(), Toast.LENGTH_LONG);
                                                                } else if (e instanceof Cloudipsp.Exception.NetworkAccess) {
                                                                    LPApplication.getInstance().showToast("Network error", Toast.LENGTH_LONG);
                                                                } else {
                                                                    LPApplication.getInstance().showToast("Payment Failed", Toast.LENGTH_LONG);
                                                                }

                                                                e.printStackTrace();

                                                                LPApplication.getInstance().setEnabledButtonsState(root, true, false);
                                                                View mProgress = root.findViewById(R.id.creditcard_payment_process_progress);
                                                                if (mProgress != null)
                                                                    mProgress.setVisibility(View.INVISIBLE);

                                                                LPApplication.sendFireBaseEvent(LPApplication.getFireBaseEventName(statParams, 2), null);
                                                            }
                                                        });
                                                    }
                                                } catch (Exception e) {
                                                    LPApplication.getInstance().showToast(LPApplication.getInstance().getResources().getString(R.string.str_credit_card_payment_failed, price, currency));
                                                }
                                            } else {
                                                // Recurring success: the server reported success for
                                                // the saved card, so the success toast, Firebase
                                                // code 1 and AppsFlyer events are sent here.
                                                // Reported revenue is the price times 0.97, so 300
                                                // gives 291.0.
                                                LPApplication.getInstance().showToast(LPApplication.getInstance().getResources().getString(R.string.str_credit_card_payment_success, price, currency));
                                                LPApplication.sendFireBaseEvent(LPApplication.getFireBaseEventName(statParams, 1), null);
                                                AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), "subscription_card_ok", null);
                                                try {
                                                    Map<String, Object> eventValue = new HashMap<>();
                                                    eventValue.put(AFInAppEventParameterName.CURRENCY,  "RUB");
                                                    eventValue.put(AFInAppEventParameterName.REVENUE, price * 0.97f);
                                                    AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), AFInAppEventType.PURCHASE, eventValue);
                                                } catch (Exception e) {}

                                                // Without a popup the activity's back handling
                                                // closes the page instead. This branch casts
                                                // mActivity to UserHomeActivity.
                                                if (currentPopup != null)
                                                    currentPopup.dismiss();
                                                else if (mActivity != null)
                                                    ((UserHomeActivity) mActivity).backButtonPress(null);
                                            }
                                        } else {
                                            try {
                                                LPApplication.getInstance().setEnabledButtonsState(root, true, false);
                                                View mProgress = root.findViewById(R.id.creditcard_payment_process_progress);
                                                if (mProgress != null)
                                                    mProgress.setVisibility(View.INVISIBLE);

                                                // After a failed saved-card charge the box is
                                                // unchecked and the listener is replayed, so the
                                                // email and card inputs reappear for another try.
                                                if (useReccurent) {
                                                    payPrevCard.setChecked(false);
                                                    prevCardListener.onCheckedChanged(payPrevCard, false);
                                                }

                                                // The "error" field of the parsed response is
                                                // logged, sent to Flurry and shown as a toast. Any
                                                // exception here is only logged, and the Firebase
                                                // failure event below is still sent.
                                                String errorMessage = lpResponse.jsResponse.optString("error");
                                                if (errorMessage == null)
                                                    errorMessage = lpResponse.strErr.toString();

                                                Log.e("TEST", "service payment error: " + errorMessage);

                                                HashMap<String, String> params = new HashMap<>();
                                                params.put("email", creditCardEmailValue);
                                                params.put("servicename", serviceName);
                                                params.put("request amount", String.valueOf(price));
                                                params.put("server answer", lpResponse.strServerResponse);
                                                FlurryAgent.logEvent("request premium payment ERROR", params);

                                                LPApplication.getInstance().showToast(Html.fromHtml(errorMessage).toString(), Toast.LENGTH_LONG);
                                            } catch (Exception e) {
                                                Log.e("TEST", "", e);
                                            }

                                            LPApplication.sendFireBaseEvent(LPApplication.getFireBaseEventName(statParams, 2), null);
                                        }
                                    }
                                }.executeInThreadPool();
                            }
                        });
                    }
                });

                // The card row's explanatory text is tagged "cc" plus the price plus "_tv" and is
                // filled from the item's "notify" field on every refresh.
                TextView mTV = (TextView) root.findViewWithTag("cc" + price + "_tv");
                if (mTV == null)
                    mTV = new TextView(mActivity);
                if (mTV != null) {
                    if (mTV.getTag() == null) {
                        mTV.setTag("cc" + price + "_tv");
                        mTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        ((LinearLayout.LayoutParams)mTV.getLayoutParams()).leftMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                        ((LinearLayout.LayoutParams)mTV.getLayoutParams()).rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                        ((LinearLayout.LayoutParams)mTV.getLayoutParams()).bottomMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin_large);
                        mTV.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        mTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        LinearLayout prices = (LinearLayout) root.findViewById(R.id.premium_items_credit_card);
                        prices.addView(mTV);
                    }
                    mTV.setText(jsItem.getString("notify"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


}
