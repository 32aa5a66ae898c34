/*
 * Runs the wallet screen. The screen is a set of page views under one root, shown one at a time,
 * where the user tops up a balance or pays for a service through Google Play billing, a
 * mobile-phone payment request, or a card payment via Cloudipsp. switchWalletPage hides every
 * page, shows one and calls updateUI. updateUI rebuilds the title and, on list pages, creates or
 * refreshes one tagged button and price line per catalogue entry, taken from
 * LPApplication.constantDictionary or a bundled JSON string. Each row's click handler runs its own
 * payment flow, does network calls on LPAsyncTask, and reports results to Flurry, AppsFlyer and
 * Firebase. Callers set the mode with setWalletMode, and the Google Play catalogue map is static,
 * so every instance shares it.
 */
package ru.zendavex.utill;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.User;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.vending.IabHelper;
import ru.zendavex.utill.vending.IabResult;
import ru.zendavex.utill.vending.Inventory;
import ru.zendavex.utill.vending.Purchase;
import ru.zendavex.utill.vending.SkuDetails;

/**
 * Holds per-screen state: the views under root, the mode and service being paid for, the Cloudipsp
 * bill details of the current card attempt, and the card-row listener that is replayed when the
 * card page is redrawn.
 */
public class WalletHelper {

    /**
     * The walletMode values. Normal mode shows the user's balance in the title and confirms Google
     * Play purchases as "wallet". The after-payment mode shows the service label and price
     * instead, and confirms purchases against serviceName.
     */
    public static final int WALLET_MODE_NORMAL = 0;
    public static final int WALLET_MODE_BUY_SERVICE_AFTER_PAYMENT = 1;

    /**
     * View ids of the wallet pages, which double as the values of currentPageId. switchWalletPage
     * hides all of them and shows one, and updateUI switches on them, so each id must resolve to a
     * view under root or findViewById returns null and the call fails.
     */
    public static final int SELECT_PAYMENT_METHOD = R.id.wallet_page_select_payment_method;
    public static final int PAYMENT_METHOD_PLAY_GOOGLE = R.id.wallet_page_payment_method_google_play;
    public static final int PAYMENT_METHOD_PAY_FROM_PHONE = R.id.wallet_page_payment_method_pay_from_phone;
    public static final int PAYMENT_ENTER_PHONE_NUMBER = R.id.wallet_page_enter_phone_number;
    public static final int PAYMENT_CONFIRM_PAYMENT = R.id.wallet_page_confirm_payment;
    public static final int PAYMENT_METHOD_PAY_CREDIT_CARD = R.id.wallet_page_payment_method_pay_credit_card;
    /**
     * The card form page. It is private because only the card row button opens it; updateUI treats
     * it like the phone-entry page and replays lastClickedListener to rebuild it.
     */
    private static final int PAYMENT_PAY_CREDIT_CARD_PROCESS = R.id.wallet_credit_card_payment_page;

    /**
     * Keys into the "service" object of the constant dictionary (or its bundled fallback), each
     * naming a JSON array of price entries. The card list uses the "up" key only when serviceName
     * is "up".
     */
    private static final String BUY_FROM_PHONE_SERVICE_NAME = "purse_mcp";
    private static final String BUY_CREDIT_CARD_SERVICE_NAME = "purse_card";
    private static final String UP_BY_CREDIT_CARD_SERVICE_NAME = "purse_up_card";

    /**
     * Used for strings, resources and new row views. When there is no popup, it is cast to
     * UserHomeActivity to go back after a successful card payment.
     */
    private Activity mActivity;
    /**
     * Container of all wallet pages. When it is null, switchWalletPage, updateUI and the row
     * builders return at once, so a helper built with the no-arg constructor draws nothing.
     */
    public View root;
    public int walletMode;
    /**
     * Service code used for the title label in getServiceName and as the confirmation target of
     * Google Play purchases in service mode. It is also compared with "up" to pick the card price
     * list.
     */
    public String serviceName = null;
    /**
     * Starts on the method chooser and is changed only by switchWalletPage; updateUI reads it to
     * decide which page content to rebuild.
     */
    public int currentPageId = SELECT_PAYMENT_METHOD;
    /**
     * Price text shown in the title in service mode. When it is null or empty, a placeholder
     * string is shown instead.
     */
    public String servicePrice = null;
    private User user;
    /**
     * Dismissed after a successful card payment; it is also passed to the Google Play payment
     * confirmation.
     */
    private PopupWindow currentPopup;
    /**
     * Index-to-row map for Google Play items, each value being {sku, title, description, price}.
     * It is static, so it is shared by every WalletHelper, and once non-null it is not rebuilt by
     * initItems.
     */
    private static Map<Integer, String[]> buyWalletGooglePlayArrayString;

    /**
     * Bill details returned by the server for a card attempt. They are filled only while billId is
     * empty, so a later attempt on the same helper reuses them and skips the server request.
     */
    private String billId;
    private String merchantId, callBackURL;
    private CloudipspWebView fondy3DSecureWebView;
    private CardInputView fondyCardInput;
    private Cloudipsp fondyCloudPsp;
    /**
     * The card row listener last opened. updateUI calls it with a null view when the phone-entry
     * or card-process page is redrawn; only the card flow sets it.
     */
    private View.OnClickListener lastClickedListener;

    /**
     * Passed to LPApplication.getFireBaseEventName with an event code (1, 2 or 3) and to the
     * Google Play payment confirmation. It is also handed to UserHomeActivity after a phone or
     * card payment succeeds.
     */
    public ArrayList<NameValuePair> initParams;

    /**
     * Leaves root and every other field null, so the UI methods return early on their root checks.
     */
    WalletHelper() {
    }

    /**
     * Stores the views and user, then builds the shared Google Play catalogue if no instance has
     * built it yet. updateUI is not called here, so the caller must switch or refresh a page to
     * draw anything.
     */
    public WalletHelper(Activity activity, View root, User user, PopupWindow currentPopup) {
        mActivity = activity;
        this.root = root;
        this.user = user;
        this.currentPopup = currentPopup;
        initItems();
    }

    /**
     * Fills the static catalogue map from the "purse" array of the constant dictionary, taking
     * each price from the Google Play inventory.
     */
    private void initItems() {
        // Only the first call in the process reaches the body; later calls and every updateUI see
        // a non-null map and return.
        if (buyWalletGooglePlayArrayString == null) {
            if (LPApplication.getInstance().googleInventory != null || buyWalletGooglePlayArrayString == null || buyWalletGooglePlayArrayString.size() == 0) {
                // The map is assigned before the loop. If the loop throws (no dictionary, no
                // inventory, or an unknown SKU), the entries added so far stay, and later calls do
                // not retry.
                buyWalletGooglePlayArrayString = new HashMap<>();
                try {
                    JSONArray itemsList = LPApplication.constantDictionary.getJSONArray("purse");
                    for (int i = 0; i < itemsList.length(); i++) {
                        JSONObject item = itemsList.getJSONObject(i);
                        // An entry without "prod" falls back to the SKU at the same position in
                        // GOOGLE_SKU_LIST, so the JSON order must match that array.
                        String sku = item.optString("prod", LPApplication.GOOGLE_SKU_LIST[i]);
                        String price = LPApplication.getInstance().googleInventory.getSkuDetails(sku).getPrice();
                        // The title falls back to the store title cut at its first "(". For
                        // example, "100 coins (Shop)" becomes "100 coins ". The description falls
                        // back to the empty string, which setPriceRowGooglePlayText treats as no
                        // description.
                        String[] priceDescArray = new String[]{
                                sku,
                                item.optString("title", LPApplication.getInstance().googleInventory.getSkuDetails(sku).getTitle().split("\\(")[0]),
                                item.optString("desc", ""),
                                price
                        };
                        // Keyed by array position, which is also the index updateUI passes and the
                        // request code used when launching the purchase.
                        buyWalletGooglePlayArrayString.put(i, priceDescArray);
                    }
                } catch (Exception ed) {
                    ed.printStackTrace();
                }
            } else {
                getSKUPrices();
            }
        }
    }

    /**
     * Shows one wallet page and redraws it. Click handlers use this for every page transition, and
     * it is also how the card flow re-enters itself through updateUI.
     */
    public void switchWalletPage(int pageId) {
        if (root == null)
            return;

        // All seven pages are hidden first, so exactly one is visible afterwards whatever page was
        // shown before.
        root.findViewById(SELECT_PAYMENT_METHOD).setVisibility(View.GONE);
        root.findViewById(PAYMENT_METHOD_PLAY_GOOGLE).setVisibility(View.GONE);
        root.findViewById(PAYMENT_METHOD_PAY_FROM_PHONE).setVisibility(View.GONE);
        root.findViewById(PAYMENT_ENTER_PHONE_NUMBER).setVisibility(View.GONE);
        root.findViewById(PAYMENT_CONFIRM_PAYMENT).setVisibility(View.GONE);
        root.findViewById(PAYMENT_METHOD_PAY_CREDIT_CARD).setVisibility(View.GONE);
        root.findViewById(R.id.wallet_credit_card_payment_page).setVisibility(View.GONE);

        // pageId must be one of the page ids above; any other id either shows an unrelated view or
        // fails on a null lookup.
        root.findViewById(pageId).setVisibility(View.VISIBLE);
        currentPageId = pageId;
        // currentPageId is set before updateUI because updateUI chooses the page content from it.
        updateUI();
    }

    /**
     * Rebuilds the current page and the title. It is synchronized because the billing retry in
     * getSKUPrices also calls it from a posted runnable.
     */
    public synchronized void updateUI() {
        if (root == null)
            return;

        // This only builds the catalogue if no instance has built it yet; it does not refresh
        // prices.
        initItems();

        // Requests the dictionary in the background when it is missing. The rest of this pass
        // still runs without it and uses the bundled JSON fallbacks where they exist.
        if (LPApplication.constantDictionary == null) {
            LPApplication.getInstance().getAccountService().getConstantDictionaryAsync();
        }

        switch (currentPageId) {
            // The three method buttons get fresh listeners on every pass, so redrawing this page
            // never stacks handlers.
            case SELECT_PAYMENT_METHOD:
                //set on click listener for google play button
                root.findViewById(R.id.method_google_play_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switchWalletPage(PAYMENT_METHOD_PLAY_GOOGLE);
                    }
                });
                //set on click listener for pay from phone button
                root.findViewById(R.id.method_pay_from_phone_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switchWalletPage(PAYMENT_METHOD_PAY_FROM_PHONE);
                    }
                });
                //set on click listener for pay from credit card
                root.findViewById(R.id.method_pay_credit_card_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switchWalletPage(PAYMENT_METHOD_PAY_CREDIT_CARD);
                    }
                });
                break;
            case PAYMENT_METHOD_PLAY_GOOGLE:
                // One row per SKU in GOOGLE_SKU_LIST. An index missing from the catalogue map
                // makes setPriceRowGooglePlayText catch the failure and return false, so that row
                // is skipped.
                for (int i = 0; i < LPApplication.GOOGLE_SKU_LIST.length; i++) {
                    setPriceRowGooglePlayText(i);
                }
                break;
            case PAYMENT_METHOD_PAY_FROM_PHONE:
                try {
                    // If constantDictionary is still null, this call throws. The exception is
                    // printed and the page keeps whatever rows it already had.
                    JSONObject consts = LPApplication.constantDictionary.optJSONObject("service");
                    if (consts == null) {
                        // Without a "service" object, the price list comes from the string
                        // resource, which must hold JSON with a "purse_mcp" array.
                        consts = new JSONObject(LPApplication.getInstance().getString(R.string.str_pay_from_phone_data));
                    }
                    JSONArray itemsList = consts.getJSONArray(BUY_FROM_PHONE_SERVICE_NAME);
                    for (int i = 0; i < itemsList.length(); i++) {
                        JSONObject item = itemsList.getJSONObject(i);
                        // Each entry needs "label", "amount" and "currency"; "desc" and "service"
                        // are optional.
                        setPriceRowFromPhoneText(i, item);
                    }
                } catch (Exception ed) {
                    ed.printStackTrace();
                }
                break;
            case PAYMENT_ENTER_PHONE_NUMBER:
            // Redrawing the phone-entry or card-process page replays the last card row listener,
            // which reloads saved values and rebinds the form. The phone flow never sets the
            // listener, so the phone page is left as is.
            case PAYMENT_PAY_CREDIT_CARD_PROCESS:
                if (lastClickedListener != null)
                    lastClickedListener.onClick(null);
                break;
            case PAYMENT_METHOD_PAY_CREDIT_CARD:
                try {
                    JSONObject consts = LPApplication.constantDictionary.optJSONObject("service");
                    if (consts == null) {
                        consts = new JSONObject(LPApplication.getInstance().getString(R.string.str_buy_premium_credit_card_data));
                    }
                    // The "up" service reads its own card price list; every other service, and
                    // normal mode, reads "purse_card".
                    JSONArray itemsList = consts.getJSONArray("up".equals(serviceName) ? UP_BY_CREDIT_CARD_SERVICE_NAME : BUY_CREDIT_CARD_SERVICE_NAME);
                    for (int i = 0; i < itemsList.length(); i++) {
                        JSONObject item = itemsList.getJSONObject(i);
                        setPriceRowCreditCardText(i, item);
                    }
                } catch (Exception ed) {
                    ed.printStackTrace();
                }
                break;
            default:
                break;
        }

        // Requests a redraw of the page after its rows were added or changed.
        root.invalidate();

        // The title has three spans: a grey caption, a bold black amount line, and a grey units
        // caption.
        SpannableStringBuilder text = new SpannableStringBuilder();
        // In service mode the caption embeds the label from getServiceName, so serviceName must be
        // one of the codes it knows.
        text.append(walletMode == WALLET_MODE_NORMAL ? mActivity.getString(R.string.str_units_in_wallet) : mActivity.getString(R.string.str_units_for_service, getServiceName(serviceName)));
        text.setSpan(new ForegroundColorSpan(0xFF777777), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int pos = text.length();
        // In normal mode with a balance of 120, the middle span reads "\n120\n". In service mode
        // it shows servicePrice, or the placeholder string when that is null or empty.
        text.append("\n" + (walletMode == WALLET_MODE_NORMAL ? String.valueOf(user.balance) : (servicePrice != null && !servicePrice.isEmpty() ? servicePrice : mActivity.getString(R.string.str_units_for_service_price))) + "\n");
        text.setSpan(new ForegroundColorSpan(0xFF000000), pos, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(Typeface.BOLD), pos, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        pos = text.length();
        text.append(mActivity.getString(R.string.str_wallet_units));
        text.setSpan(new ForegroundColorSpan(0xFF777777), pos, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView userBalance = ((TextView) root.findViewById(R.id.wallet_title));
        userBalance.setText(text);

        // The action bar title exists only in some layouts, so it is null-checked. It is changed
        // only in service mode.
        TextView actionBarTitle = (TextView) root.findViewById(R.id.actionbar_title);
        if (walletMode == WALLET_MODE_BUY_SERVICE_AFTER_PAYMENT && actionBarTitle != null)
            actionBarTitle.setText(mActivity.getString(R.string.str_wallet_adding_funds));
    }

    /**
     * Maps a service code to its label string. "gift" and "donate" share a label. Any other code,
     * including null, leaves resId at 0, which getString cannot resolve, so service mode needs one
     * of these six codes.
     */
    private String getServiceName(String service) {
        int resId = 0;
        if ("up".equals(service))
            resId = R.string.str_units_for_service_up;
        else if ("gift".equals(service))
            resId = R.string.str_units_for_service_gift;
        else if ("crgchat".equals(service))
            resId = R.string.str_units_for_service_geo_chat;
        else if ("sticks".equals(service))
            resId = R.string.str_units_for_service_stickers;
        else if ("karma".equals(service))
            resId = R.string.str_units_for_service_karma;
        else if ("donate".equals(service))
            resId = R.string.str_units_for_service_gift;
        return mActivity.getString(resId);
    }

    /**
     * Creates, or finds by tag, the button and price line for one Google Play catalogue entry
     * under wallet_items, and binds the purchase flow. It returns false when root is null or
     * anything fails, including an index missing from the map.
     */
    private boolean setPriceRowGooglePlayText(int item) {
        if (root == null)
            return false;
        try {
            // The button is tagged with its SKU. Later passes find it again and only refresh its
            // text and listener instead of adding a duplicate.
            Button existingButton = (Button) root.findViewWithTag(buyWalletGooglePlayArrayString.get(item)[0]);
            Button payButton = existingButton == null ? new Button(mActivity) : existingButton;
            if (existingButton == null) {
                payButton.setTag(buyWalletGooglePlayArrayString.get(item)[0]);
                payButton.setLayoutParams(
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mActivity.getResources().getDimensionPixelSize(R.dimen.default_elements_height)));
                ((LinearLayout.LayoutParams) payButton.getLayoutParams()).leftMargin =
                        mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams) payButton.getLayoutParams()).rightMargin =
                        mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                // Only the first row (index 0) gets the green background; all others are blue.
                payButton.setBackgroundDrawable(
                        mActivity.getResources().getDrawable(item == 0 ? R.drawable.rounded_green_button : R.drawable.rounded_blue_button));
                payButton.setTextColor(mActivity.getResources().getColor(R.color.white));
                payButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                ((LinearLayout) root.findViewById(R.id.wallet_items)).addView(payButton);
            }
            payButton.setText(buyWalletGooglePlayArrayString.get(item)[1]);
            // Captured once for the click handler, so the handler uses the popup and SKU as they
            // were when the row was drawn.
            final PopupWindow popup = currentPopup;
            final String sku = buyWalletGooglePlayArrayString.get(item)[0];
            // The price line is tagged with the price string plus "_tv", not with the SKU.
            final String tag = buyWalletGooglePlayArrayString.get(item)[3];
            final int itemF = item;
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If billing or SKU details are not ready, the tap only starts setup and
                    // returns; the user has to tap again once setup finishes.
                    if (!LPApplication.isGoogleVendingReady || LPApplication.mHelper == null || !LPApplication.isSKUDetailsReady) {
                        LPApplication.getInstance().setupGoogleVending();
                        return;
                    }

                    // A second purchase or inventory query cannot start while one is in progress,
                    // so the tap is ignored.
                    if (LPApplication.mHelper.isAsyncInProgress())
                        return;

                    // The row index is used as the request code, and the developer payload is the
                    // empty string.
                    LPApplication.mHelper.launchPurchaseFlow(mActivity, sku, itemF, new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            Log.v("TEST", "launchPurchaseFlow answer:" + result.getMessage());
                            // On failure no progress is shown and nothing is confirmed. Response
                            // -1005 only sends the Firebase event with code 3. Any other response
                            // shows the market error with its message, logs to Flurry and sends
                            // code 2.
                            if (result.isFailure()) {
                                if (result.getResponse() != -1005) {
                                    LPApplication.getInstance().showToast(mActivity.getString(R.string.err_market_error) + "\n(" + result.getMessage() + ")", Toast.LENGTH_LONG);
                                    try {
                                        Map<String, String> map = new HashMap<>();
                                        // The purchase may be null on failure, so SKU and token
                                        // are put as null in that case.
                                        map.put("SKU", purchase != null ?
                                                purchase.getSku() : null);
                                        map.put("user", LPApplication.getInstance().getAccountService().getUser().login);
                                        map.put("token", purchase != null ?
                                                purchase.getToken() : null);
                                        map.put("result", result.toString());
                                        map.put("wallet mode", String.valueOf(walletMode));
                                        FlurryAgent.logEvent("onIabPurchaseFinished ERR", map);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    LPApplication.sendFireBaseEvent(LPApplication.getFireBaseEventName(initParams, 2), null);
                                } else {
                                    LPApplication.sendFireBaseEvent(LPApplication.getFireBaseEventName(initParams, 3), null);
                                }
                                Log.v("TEST", "launchPurchaseFlow error:" + result.getMessage());
                                return;
                            }
                            // Buttons are disabled and the progress view shown before the server
                            // confirmation. The confirmation call receives root and is passed the
                            // work of finishing the purchase.
                            if (root != null) {
                                LPApplication.getInstance().setEnabledButtonsState(root, false, false);
                                View progressView = root.findViewById(R.id.payment_process_progress);
                                if (progressView != null) {
                                    progressView.setVisibility(View.VISIBLE);
                                }
                            }
                            try {
                                Map<String, String> map = new HashMap<>();
                                map.put("SKU", purchase != null ?
                                        purchase.getSku() : null);
                                map.put("user", LPApplication.getInstance().getAccountService().getUser().login);
                                map.put("token", purchase != null ?
                                        purchase.getToken() : null);
                                map.put("result", result.toString());
                                map.put("wallet mode", String.valueOf(walletMode));
                                FlurryAgent.logEvent("onIabPurchaseFinished OK", map);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // AppsFlyer reporting failures are swallowed so they cannot stop the
                            // confirmation below.
                            try {
                                SkuDetails skuDetails = LPApplication.getInstance().googleInventory.getSkuDetails(purchase.getSku());
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put(AFInAppEventParameterName.CURRENCY, skuDetails.getCurrencyCode());
                                // Reported revenue is the price in micros divided by 1,000,000,
                                // then multiplied by 0.7.
                                eventValue.put(AFInAppEventParameterName.REVENUE, (float) (skuDetails.getPriceMicros() / 1000000) * (float) 0.7);
                                eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, skuDetails.getType());
                                eventValue.put(AFInAppEventParameterName.CONTENT_ID, skuDetails.getSku());
                                AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), AFInAppEventType.PURCHASE, eventValue);
                            } catch (Exception e) {
                            }

                            // Confirms the purchase with the server. The target is serviceName in
                            // service mode and "wallet" otherwise, and the SKU, token, popup,
                            // root, purchase, the value 5 and initParams are passed through.
                            LPApplication.getInstance().getAccountService().makePaymentConfirmation(walletMode == WALLET_MODE_BUY_SERVICE_AFTER_PAYMENT ? serviceName : "wallet",
                                    purchase.getSku(), purchase.getToken(), popup, root, purchase, 5, initParams);
                        }
                    }, "");
                }
            });
            // The description span is black and is added only when it is non-empty. The grey
            // total-price span always follows, with a leading space.
            SpannableStringBuilder text = new SpannableStringBuilder();
            if (!buyWalletGooglePlayArrayString.get(item)[2].isEmpty()) {
                text.append(buyWalletGooglePlayArrayString.get(item)[2]);
                text.setSpan(new ForegroundColorSpan(0xFF000000), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            int pos = text.length();
            text.append(" " + mActivity.getString(R.string.str_wallet_total_price) + " " + buyWalletGooglePlayArrayString.get(item)[3]);
            text.setSpan(new ForegroundColorSpan(0xFF777777), pos, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Like the button, the price line is reused by its tag, so repeated passes only
            // replace its text.
            TextView existingPriceView = (TextView) root.findViewWithTag(tag + "_tv");
            TextView priceView = existingPriceView == null ? new TextView(mActivity) : existingPriceView;

            if (existingPriceView == null) {
                priceView.setTag(tag + "_tv");
                priceView.setLayoutParams(
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                ((LinearLayout.LayoutParams) priceView.getLayoutParams()).leftMargin =
                        mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams) priceView.getLayoutParams()).rightMargin =
                        mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams) priceView.getLayoutParams()).bottomMargin =
                        mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin_large);
                priceView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                ((LinearLayout) root.findViewById(R.id.wallet_items)).addView(priceView);
            }
            priceView.setText(text);
            return true;
        } catch (Exception ed) {
            ed.printStackTrace();
        }
        return false;
    }

    /**
     * Creates, or finds, the button and price line for one phone-payment entry under
     * wallet_items_phone. Its click leads the user to the phone-entry page and then to the server
     * payment request. It returns false on a missing field or a non-integer amount.
     */
    private boolean setPriceRowFromPhoneText(int item, JSONObject priceText) {
        if (root == null)
            return false;
        try {
            // The button tag is the entry's "label" text, so two entries with the same label share
            // one button.
            Button existingButton = (Button) root.findViewWithTag(priceText.getString("label"));
            Button payButton = existingButton == null ? new Button(mActivity) : existingButton;
            if (existingButton == null) {
                payButton.setTag(priceText.getString("label"));
                payButton.setLayoutParams(
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mActivity.getResources().getDimensionPixelSize(R.dimen.default_elements_height)));
                ((LinearLayout.LayoutParams) payButton.getLayoutParams()).leftMargin =
                        mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams) payButton.getLayoutParams()).rightMargin =
                        mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                payButton.setBackgroundDrawable(
                        mActivity.getResources().getDrawable(item == 0 ? R.drawable.rounded_green_button : R.drawable.rounded_blue_button));
                payButton.setTextColor(mActivity.getResources().getColor(R.color.white));
                payButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                ((LinearLayout) root.findViewById(R.id.wallet_items_phone)).addView(payButton);
            }
            payButton.setText(priceText.getString("label"));
            final PopupWindow popup = currentPopup;
            final String sku = priceText.optString("prod");
            // "amount" must be an integer string. A value such as "99.5" throws, and the row is
            // not finished.
            final int price = Integer.parseInt(priceText.getString("amount"));
            // This local shadows the serviceName field: the phone request sends the entry's own
            // "service", which may be null, not the helper's current service.
            final String serviceName = priceText.optString("service", null);
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The last number entered is stored per user login, so each account gets its
                    // own pre-filled number.
                    String phoneNumber = LPApplication.getInstance().getSharedPreferences("phoneNumber", Context.MODE_PRIVATE).getString(user.login + "_phoneNumber", "");
                    // Opening the entry page runs updateUI, which does not touch the phone fields;
                    // the code below then fills and binds them.
                    switchWalletPage(PAYMENT_ENTER_PHONE_NUMBER);

                    LPApplication.showSoftKeyboard(UserHomeActivity.getInstance(), 2, 0);
                    // Tapping the wallet background hides the keyboard, then hides it again 300 ms
                    // later.
                    root.findViewById(R.id.wallet_root).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
                                }
                            }, 300);
                        }
                    });
                    final EditText phone_number = (EditText) root.findViewById(R.id.user_phone_number);
                    phone_number.setText(phoneNumber);
                    phone_number.requestFocus();
                    // The send button is enabled only when the field holds exactly 10 characters;
                    // 9 or 11 characters disable it and dim it to half alpha. A watcher is added
                    // on each visit to this page.
                    phone_number.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            View button = root.findViewById(R.id.wallet_send_payment_request);
                            button.setEnabled(charSequence.length() == 10);
                            button.setAlpha(charSequence.length() == 10 ? 1.0f : 0.5f);
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                        }
                    });
                    // A saved number of any length enables the button at once. The watcher only
                    // takes over after the next edit.
                    Button button = (Button) root.findViewById(R.id.wallet_send_payment_request);
                    if (phoneNumber.length() > 0) {
                        button.setEnabled(true);
                        button.setAlpha(1.0f);
                    }
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final String requestPhoneNumber = phone_number.getText().toString();
                            LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
                                }
                            }, 300);
                            // The number is saved before the request, so it is pre-filled next
                            // time even if the request fails.
                            LPApplication.getInstance().getSharedPreferences("phoneNumber", Context.MODE_PRIVATE).edit().putString(user.login + "_phoneNumber", requestPhoneNumber).commit();
                            // Buttons are disabled with a progress view during the request; both
                            // are restored in onPostExecute whatever the outcome.
                            LPApplication.getInstance().setEnabledButtonsState(root, false, false);
                            View progressView = root.findViewById(R.id.payment_process_progress_request_number);
                            if (progressView != null) {
                                progressView.setVisibility(View.VISIBLE);
                            }
                            new LPAsyncTask<String, Void, LPResponse>(null) {
                                @Override
                                protected LPResponse doInBackground(String... strings) {
                                    // Runs off the main thread. It sends the number, the integer
                                    // amount as text and the entry's service code to the account
                                    // service.
                                    return LPApplication.getInstance().getAccountService().requestPaymentWithPhoneNumber(requestPhoneNumber, String.valueOf(price), serviceName, null);
                                }

                                @Override
                                protected void onPostExecute(LPResponse response) {
                                    super.onPostExecute(response);
                                    LPApplication.getInstance().setEnabledButtonsState(root, true, false);
                                    View progressView = root.findViewById(R.id.payment_process_progress_request_number);
                                    if (progressView != null) {
                                        progressView.setVisibility(View.INVISIBLE);
                                    }
                                    // On success, the service code and initParams are handed to
                                    // UserHomeActivity, and the confirmation page is shown.
                                    if (response.ok) {
                                        try {
                                            Map<String, String> map = new HashMap<>();
                                            map.put("n", requestPhoneNumber);
                                            map.put("price", String.valueOf(price));
                                            map.put("user", user.login);
                                            map.put("timestamp", String.valueOf(System.currentTimeMillis()));
                                            FlurryAgent.logEvent("BUY_FROM_PHONE_REQUEST", map);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (UserHomeActivity.getInstance() != null) {
                                            // These are stored only when the activity instance
                                            // exists; otherwise the service is not handed over.
                                            UserHomeActivity.getInstance().unfinishedServiceName = serviceName;
                                            UserHomeActivity.getInstance().unfinishedInitParams = initParams;
                                        }
                                        switchWalletPage(PAYMENT_CONFIRM_PAYMENT);
                                        LPApplication.sendFireBaseEvent(LPApplication.getFireBaseEventName(initParams, 1), null);
                                        try {
                                            Map<String, Object> eventValue = new HashMap<String, Object>();
                                            eventValue.put(AFInAppEventParameterName.CURRENCY, "RUB");
                                            // Reported revenue is the amount times 0.75; for
                                            // example, an amount of 300 reports 225.0 RUB.
                                            eventValue.put(AFInAppEventParameterName.REVENUE, (float) price * (float) 0.75);
                                            AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), AFInAppEventType.PURCHASE, eventValue);
                                        } catch (Exception e) {
                                        }
                                    } else {
                                        try {
                                            // The server's "error" field is shown as a toast with
                                            // its HTML markup stripped. A response body that is
                                            // not JSON skips the toast and is only logged.
                                            String text = new JSONObject(response.strServerResponse).optString("error");
                                            if (text == null)
                                                text = response.strErr.toString();
                                            Log.e("TEST", "service payment error: " + text);
                                            Map<String, String> map = new HashMap<>();
                                            map.put("request number", requestPhoneNumber);
                                            map.put("request amount", String.valueOf(price));
                                            map.put("server answer", response.strServerResponse);
                                            FlurryAgent.logEvent("request payment ERROR", map);
                                            LPApplication.getInstance().showToast(Html.fromHtml(text).toString(), Toast.LENGTH_LONG);
                                        } catch (JSONException e) {
                                            Log.e("TEST", "", e);
                                        }
                                        // Any failure returns the user to the method chooser and
                                        // sends the Firebase event with code 2.
                                        switchWalletPage(SELECT_PAYMENT_METHOD);
                                        LPApplication.sendFireBaseEvent(LPApplication.getFireBaseEventName(initParams, 2), null);
                                    }
                                }
                            }.executeInThreadPool();
                        }
                    });
                }
            });
            // The price line shows the optional description in black, followed by the grey total.
            // For example, amount "300" with currency "RUB" ends in " <total label> 300 RUB".
            SpannableStringBuilder text = new SpannableStringBuilder();
            if (priceText.has("desc")) {
                text.append(priceText.getString("desc"));
                text.setSpan(new ForegroundColorSpan(0xFF000000), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            int pos = text.length();
            text.append(" " + mActivity.getString(R.string.str_wallet_total_price) + " " + priceText.getString("amount") + " " + priceText.getString("currency"));
            text.setSpan(new ForegroundColorSpan(0xFF777777), pos, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Tagged with the label plus "_tv", matching the button tag, so redraws reuse the same
            // line.
            TextView existingPriceView = (TextView) root.findViewWithTag(priceText.optString("label") + "_tv");
            TextView priceView = existingPriceView == null ? new TextView(mActivity) : existingPriceView;

            if (existingPriceView == null) {
                priceView.setTag(priceText.optString("label") + "_tv");
                priceView.setLayoutParams(
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                ((LinearLayout.LayoutParams) priceView.getLayoutParams()).leftMargin =
                        mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams) priceView.getLayoutParams()).rightMargin =
                        mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams) priceView.getLayoutParams()).bottomMargin =
                        mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin_large);
                priceView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                ((LinearLayout) root.findViewById(R.id.wallet_items_phone)).addView(priceView);
            }
            priceView.setText(text);
            return true;
        } catch (Exception ed) {
            ed.printStackTrace();
        }
        return false;
    }

    /**
     * Creates, or finds, the button and price line for one card-payment entry under
     * premium_items_credit_card. Its click builds the card form, and its send button runs either a
     * recurrent charge on the saved card or a new Cloudipsp card payment.
     */
    private boolean setPriceRowCreditCardText(int item, final JSONObject priceText) {
        if (root == null)
            return false;
        try {
            // Card rows are tagged by amount, for example "cc500" for the button and "cc500_tv"
            // for its price line.
            Button existingButton = (Button) root.findViewWithTag("cc" + priceText.getString("amount"));
            Button payButton = existingButton == null ? new Button(mActivity) : existingButton;
            if (existingButton == null) {
                payButton.setTag("cc" + priceText.getString("amount"));
                payButton.setLayoutParams(
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mActivity.getResources().getDimensionPixelSize(R.dimen.default_elements_height)));
                ((LinearLayout.LayoutParams) payButton.getLayoutParams()).leftMargin =
                        mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams) payButton.getLayoutParams()).rightMargin =
                        mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                payButton.setBackgroundDrawable(
                        mActivity.getResources().getDrawable(item == 0 ? R.drawable.rounded_green_button : R.drawable.rounded_blue_button));
                payButton.setTextColor(mActivity.getResources().getColor(R.color.white));
                payButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                ((LinearLayout) root.findViewById(R.id.premium_items_credit_card)).addView(payButton);
            }
            // A non-integer "amount" throws here, after the button may already have been added,
            // and the row returns false without a listener or price line.
            final int price = Integer.parseInt(priceText.getString("amount"));
            payButton.setText(priceText.getString("label"));
            // Captures the helper's service at draw time. Only this value is handed to
            // UserHomeActivity after an approved card payment.
            final String unfinishedServiceName = serviceName;
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On phones the activity is locked to portrait before the card form opens.
                    if (!LPApplication.isTablet) {
                        UserHomeActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, false);
                    }

                    // Cleared before switching because switchWalletPage runs updateUI, which would
                    // call this listener again on the card-process page. Setting it afterwards
                    // makes later redraws rebuild the form.
                    lastClickedListener = null;
                    switchWalletPage(PAYMENT_PAY_CREDIT_CARD_PROCESS);
                    lastClickedListener = this;
                    // The notification email is stored per user login and pre-fills the field.
                    String email = LPApplication.getInstance().getSharedPreferences("creditCardNotificationEmail", Context.MODE_PRIVATE).getString(user.login + "_creditCardNotificationEmail", "");

                    // The keyboard is shown after 300 ms rather than at once.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            LPApplication.showSoftKeyboard(UserHomeActivity.getInstance(), 1, 0);
                        }
                    }, 300);

                    fondyCardInput = (CardInputView) root.findViewById(R.id.card_input);
                    fondyCardInput.setHelpedNeeded(false);
                    fondy3DSecureWebView = (CloudipspWebView) root.findViewById(R.id.web_view);

                    final Button send_request = (Button) root.findViewById(R.id.btn_pay_credit_card);
                    // Holds the email validity so the watcher and the saved-card listener, both
                    // anonymous classes, can share and change one flag.
                    final AtomicBoolean emailValid = new AtomicBoolean(false);
                    // The send button starts enabled only when the saved email matches
                    // Patterns.EMAIL_ADDRESS; an empty saved email disables it.
                    emailValid.set(Patterns.EMAIL_ADDRESS.matcher(email).matches());
                    send_request.setEnabled(emailValid.get());
                    send_request.setAlpha(emailValid.get() ? 1.0f : 0.5f);

                    final View cc_email_text = root.findViewById(R.id.cc_email_text);
                    final EditText cc_email = (EditText) root.findViewById(R.id.cc_email);
                    cc_email.setText(email);
                    cc_email.requestFocus();
                    cc_email.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            emailValid.set(Patterns.EMAIL_ADDRESS.matcher(charSequence).matches());
                            send_request.setEnabled(emailValid.get());
                            send_request.setAlpha(emailValid.get() ? 1.0f : 0.5f);
                            // Every edit is written to preferences, valid or not, so the saved
                            // email is whatever was last typed.
                            LPApplication.getInstance().getSharedPreferences("creditCardNotificationEmail", Context.MODE_PRIVATE).edit().putString(user.login + "_creditCardNotificationEmail", charSequence.toString()).commit();
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                        }
                    });

                    final CheckBox payPrevCard = (CheckBox) root.findViewById(R.id.user_prev_cc);
                    // Checking "use previous card" hides the email and card fields and enables
                    // sending. Unchecking shows them again and enables sending only with a valid
                    // email.
                    final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            cc_email_text.setVisibility(!isChecked ? View.VISIBLE : View.GONE);
                            cc_email.setVisibility(!isChecked ? View.VISIBLE : View.GONE);
                            fondyCardInput.setVisibility(!isChecked ? View.VISIBLE : View.GONE);
                            send_request.setEnabled(isChecked || (!isChecked && emailValid.get()));
                            send_request.setAlpha(isChecked || (!isChecked && emailValid.get()) ? 1.0f : 0.5f);
                        }
                    };
                    // The saved-card option appears only when the user has a masked card number.
                    // It starts checked, and the listener is run once so the fields match that
                    // state.
                    if (user.cardMasked != null && !user.cardMasked.isEmpty()) {
                        root.findViewById(R.id.user_prev_container).setVisibility(View.VISIBLE);
                        payPrevCard.setChecked(true);
                        ((TextView) root.findViewById(R.id.prev_cc_number)).setText(LPApplication.getInstance().getString(R.string.str_wallet_user_previous_credit_card, user.cardMasked));
                        checkedChangeListener.onCheckedChanged(payPrevCard, true);
                        payPrevCard.setOnCheckedChangeListener(checkedChangeListener);
                    }

                    // currencyVal only feeds the text shown to the user; the Cloudipsp order below
                    // always uses Currency.RUB.
                    final String currencyVal = priceText.optString("currency", "RUB");
                    final Currency currency = Currency.RUB;

                    // Shadows the serviceName field: the card request uses the entry's "service",
                    // defaulting to "purse_card".
                    final String serviceName = priceText.optString("service", BUY_CREDIT_CARD_SERVICE_NAME);
                    send_request.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final String creditCardEmailValue = cc_email.getText().toString();
                            LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
                                }
                            }, 300);
                            LPApplication.getInstance().setEnabledButtonsState(root, false, false);
                            View progressView = root.findViewById(R.id.creditcard_payment_process_progress);
                            if (progressView != null) {
                                progressView.setVisibility(View.VISIBLE);
                            }
                            // Read once at submit, so toggling the checkbox while the request runs
                            // does not change this attempt.
                            final boolean useReccurent = payPrevCard.isChecked();
                            new LPAsyncTask<String, Void, LPResponse>(null) {
                                @Override
                                protected LPResponse doInBackground(String... strings) {
                                    // A server bill is requested only while no bill id is held. A
                                    // recurrent request is charged to the saved card by the
                                    // server, and a new-card request returns bill details for
                                    // Cloudipsp.
                                    if (billId == null || billId.isEmpty()) {
                                        return LPApplication.getInstance().getAccountService().requestPaymentWithCreditCard(String.valueOf(price), serviceName, null, useReccurent);
                                    }
                                    // When a bill is already held, a locally built response is
                                    // returned instead of calling the server.
                                    return new LPResponse(0, "", "");
                                }

                                @Override
                                protected void onPostExecute(LPResponse response) {
                                    super.onPostExecute(response);
                                    if (response.ok) {
                                        // Only the new-card path goes through Cloudipsp; a
                                        // recurrent success is finished entirely by the server
                                        // response.
                                        if (!useReccurent) {
                                            // a bill already created by an earlier attempt is reused
                                            if (billId == null || billId.isEmpty()) {
                                                billId = response.jsResponse.optString("bill_id");
                                                merchantId = response.jsResponse.optString("merchant_id");
                                                callBackURL = response.jsResponse.optString("callback_url");
                                            }
                                            // The order email is read again from the field here,
                                            // not from the value captured at submit.
                                            String orderEmail = cc_email.getText().toString();
                                            // Formats the order description from the integer price
                                            // and the entry's currency text.
                                            final String userText = LPApplication.getInstance().getResources().getString(R.string.str_credit_card_payment, price, currencyVal);
                                            try {
                                                // merchantId must be an integer string; an empty or
                                                // non-numeric id throws and lands in the failure
                                                // toast below.
                                                fondyCloudPsp = new Cloudipsp(Integer.parseInt(merchantId), fondy3DSecureWebView);
                                                // When the card fields are invalid, the handler
                                                // shows the card error and re-enables the buttons;
                                                // the order is placed only when confirm returns a
                                                // card.
                                                final Card card = fondyCardInput.confirm(new CardInputView.ConfirmationErrorHandler() {
                                                    @Override
                                                    public void onCardInputErrorCatched(CardInputView cardInputView, EditText editText, String s) {
                                                        LPApplication.getInstance().showToast(s, Toast.LENGTH_LONG);
                                                        LPApplication.getInstance().setEnabledButtonsState(root, true, false);
                                                        View progressView = root.findViewById(R.id.creditcard_payment_process_progress);
                                                        if (progressView != null) {
                                                            progressView.setVisibility(View.INVISIBLE);
                                                        }
                                                    }

                                                    @Override
                                                    public void onCardInputErrorClear(CardInputView cardInputView, EditText editText) {

                                                    }
                                                });
                                                if (card != null) {
                                                    // The amount is the price times 100, so a price of
                                                    // 150 is sent as 15000. The server bill id is used
                                                    // as the order id.
                                                    final Order order = new Order(price * 100, currency, billId, userText, orderEmail);
                                                    order.setServerCallbackUrl(callBackURL);
                                                    // The order asks Cloudipsp for a recurring-payment
                                                    // token and sends the server callback URL from the
                                                    // bill.
                                                    order.setRequiredRecToken(true);
                                                    Log.v("TEST", "card:order start");
                                                    fondyCloudPsp.pay(card, order, new Cloudipsp.PayCallback() {
                                                        @Override
                                                        public void onPaidProcessed(final Receipt receipt) {
                                                            Log.v("TEST", "card:onPaidProcessed:status:" + receipt.status);
                                                            // Only an approved receipt counts as paid; any other
                                                            // status shows the failure toast and sends Firebase
                                                            // code 2. billId is kept either way, so a retry
                                                            // reuses the same bill.
                                                            if (receipt.status == Receipt.Status.approved) {
                                                                try {
                                                                    Map map = new HashMap<>();
                                                                    map.put("email", creditCardEmailValue);
                                                                    map.put("servicename", serviceName);
                                                                    map.put("price", String.valueOf(price) + " " + String.valueOf(currency));
                                                                    map.put("user", user.login);
                                                                    map.put("timestamp", String.valueOf(System.currentTimeMillis()));
                                                                    FlurryAgent.logEvent("WALLET_FROM_CREDIT_CARD", map);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                                LPApplication.getInstance().showToast(LPApplication.getInstance().getResources().getString(R.string.str_credit_card_payment_success, price, currency));
                                                                // The service captured when the row was drawn and
                                                                // initParams are handed to UserHomeActivity only
                                                                // when the activity instance exists.
                                                                if (UserHomeActivity.getInstance() != null) {
                                                                    UserHomeActivity.getInstance().unfinishedServiceName = unfinishedServiceName;
                                                                    UserHomeActivity.getInstance().unfinishedInitParams = initParams;
                                                                }

                                                                // The wallet closes by dismissing the popup when
                                                                // there is one; otherwise mActivity must be a
                                                                // UserHomeActivity so its back press can run.
                                                                if (currentPopup != null) {
                                                                    currentPopup.dismiss();
                                                                } else if (mActivity != null) {
                                                                    ((UserHomeActivity) mActivity).backButtonPress(null);
                                                                }
                                                                LPApplication.sendFireBaseEvent(LPApplication.getFireBaseEventName(initParams, 1), null);
                                                                try {
                                                                    Map<String, Object> eventValue = new HashMap<String, Object>();
                                                                    eventValue.put(AFInAppEventParameterName.CURRENCY, "RUB");
                                                                    // Reported revenue is the price times 0.97; for
                                                                    // example, 100 reports 97.0 RUB.
                                                                    eventValue.put(AFInAppEventParameterName.REVENUE, (float) price * (float) 0.97);
                                                                    AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), AFInAppEventType.PURCHASE, eventValue);
                                                                } catch (Exception e) {
                                                                }

                                                                Log.v("TEST", "Paid " + receipt.status.name() +
                                                                        "\nPaymentId:" + receipt.paymentId +
                                                                        "\n Signature:" + receipt.signature +
                                                                        "\n paymentSystem:" + receipt.paymentSystem +
                                                                        "\n cardType:" + receipt.cardType +
                                                                        "\n maskedCard:" + receipt.maskedCard +
                                                                        "\n status:" + receipt.status);
                                                            } else {
                                                                LPApplication.getInstance().showToast(LPApplication.getInstance().getResources().getString(R.string.str_credit_card_payment_failed, price, currency));
                                                                LPApplication.sendFireBaseEvent(LPApplication.getFireBaseEventName(initParams, 2), null);
                                                            }
                                                            // Buttons and progress are restored after every
                                                            // processed receipt, approved or not.
                                                            LPApplication.getInstance().setEnabledButtonsState(root, true, false);
                                                            View progressView = root.findViewById(R.id.creditcard_payment_process_progress);
                                                            if (progressView != null) {
                                                                progressView.setVisibility(View.INVISIBLE);
                                                            }
                                                        }

                                                        @Override
                                                        public void onPaidFailure(final Cloudipsp.Exception e) {
                                                            Log.v("TEST", "card:onPaidFailure");
                                                            // Cloudipsp failures are told apart by exception
                                                            // type: a Failure shows its error code, message and
                                                            // request id, and network, security and server
                                                            // errors get their own short messages.
                                                            if (e instanceof Cloudipsp.Exception.Failure) {
                                                                final Cloudipsp.Exception.Failure f = (Cloudipsp.Exception.Failure) e;
                                                                LPApplication.getInstance().showToast(
                                                                        "Failure" +
                                                                                "\nErrorCode: " + f.errorCode +
                                                                                "\nMessage: " + f.getMessage() +
                                                                                "\nRequestId: " + f.requestId, Toast.LENGTH_LONG);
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

                                                            // Failure restores the buttons, hides the progress
                                                            // view and sends the Firebase event with code 2.
                                                            LPApplication.getInstance().setEnabledButtonsState(root, true, false);
                                                            View progressView = root.findViewById(R.id.creditcard_payment_process_progress);
                                                            if (progressView != null) {
                                                                progressView.setVisibility(View.INVISIBLE);
                                                            }
                                                            LPApplication.sendFireBaseEvent(LPApplication.getFireBaseEventName(initParams, 2), null);
                                                        }
                                                    });
                                                }
                                            } catch (Exception e) {
                                                // Any exception while setting up Cloudipsp, such as
                                                // a bad merchant id, only shows the failure toast.
                                                // The buttons stay disabled and the progress view
                                                // stays visible.
                                                LPApplication.getInstance().showToast(LPApplication.getInstance().getResources().getString(R.string.str_credit_card_payment_failed, price, currency));
                                            }
                                        } else {
                                            // A recurrent charge counts as paid on the server's
                                            // success alone: the wallet shows the success toast,
                                            // sends Firebase code 1 and closes.
                                            LPApplication.getInstance().showToast(LPApplication.getInstance().getResources().getString(R.string.str_credit_card_payment_success, price, currency));
                                            LPApplication.sendFireBaseEvent(LPApplication.getFireBaseEventName(initParams, 1), null);
                                            if (currentPopup != null) {
                                                currentPopup.dismiss();
                                            } else if (mActivity != null) {
                                                ((UserHomeActivity) mActivity).backButtonPress(null);
                                            }
                                        }
                                    } else {
                                        try {
                                            // Server failure re-enables the buttons and hides the
                                            // progress view before the error is shown.
                                            LPApplication.getInstance().setEnabledButtonsState(root, true, false);
                                            View progressView = root.findViewById(R.id.creditcard_payment_process_progress);
                                            if (progressView != null) {
                                                progressView.setVisibility(View.INVISIBLE);
                                            }

                                            // A failed recurrent charge unchecks the saved card
                                            // and runs the listener, so the email and card fields
                                            // appear for a new-card attempt.
                                            if (useReccurent) {
                                                payPrevCard.setChecked(false);
                                                checkedChangeListener.onCheckedChanged(payPrevCard, false);
                                            }

                                            // The server's "error" text is shown with HTML
                                            // stripped; a body that is not JSON is only logged,
                                            // with no toast.
                                            String text = new JSONObject(response.strServerResponse).optString("error");
                                            if (text == null)
                                                text = response.strErr.toString();
                                            Log.e("TEST", "service payment error: " + text);
                                            Map<String, String> map = new HashMap<>();
                                            map.put("email", creditCardEmailValue);
                                            map.put("servicename", serviceName);
                                            map.put("request amount", String.valueOf(price));
                                            map.put("server answer", response.strServerResponse);
                                            FlurryAgent.logEvent("request premium payment ERROR", map);
                                            LPApplication.getInstance().showToast(Html.fromHtml(text).toString(), Toast.LENGTH_LONG);
                                        } catch (JSONException e) {
                                            Log.e("TEST", "", e);
                                        }
                                        LPApplication.sendFireBaseEvent(LPApplication.getFireBaseEventName(initParams, 2), null);
                                    }
                                }
                            }.executeInThreadPool();
                        }
                    });
                }
            });
            // The price line shares the "cc"+amount tag scheme with its button, so redraws reuse
            // it.
            TextView existingPriceView = (TextView) root.findViewWithTag("cc" + price + "_tv");
            TextView priceView = existingPriceView == null ? new TextView(mActivity) : existingPriceView;
            if (existingPriceView == null) {
                priceView.setTag("cc" + price + "_tv");
                priceView.setLayoutParams(
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                ((LinearLayout.LayoutParams) priceView.getLayoutParams()).leftMargin =
                        mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams) priceView.getLayoutParams()).rightMargin =
                        mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams) priceView.getLayoutParams()).bottomMargin =
                        mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin_large);
                priceView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                priceView.setTextColor(0xFF777777);
                priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                ((LinearLayout) root.findViewById(R.id.premium_items_credit_card)).addView(priceView);
            }
            // The default line is "<total label> amount currency"; a "notify" field in the entry
            // replaces it entirely.
            String text = mActivity.getString(R.string.str_wallet_total_price) + " " + priceText.getString("amount") + " " + priceText.getString("currency");
            if (priceText.has("notify")) {
                text = priceText.optString("notify", text);
            }
            priceView.setText(text);
            return true;
        } catch (Exception ed) {
            ed.printStackTrace();
        }
        return false;
    }

    /**
     * Asks Google Play for details of every SKU in LPApplication.SKUList and then redraws the
     * page. It is synchronized with updateUI.
     */
    public synchronized void getSKUPrices() {
        // Nothing is queried while billing is not set up or another billing call is running; the
        // method then returns without scheduling a retry.
        if (LPApplication.mHelper != null && LPApplication.isGoogleVendingReady && !LPApplication.mHelper.isAsyncInProgress()) {
            ArrayList<String> skuListWithSubs = new ArrayList<String>();
            skuListWithSubs.addAll(LPApplication.getInstance().SKUList.keySet());
            // The key list is copied, so the loops below can write prices back into SKUList while
            // the query runs.
            LPApplication.mHelper.queryInventoryAsync(true, skuListWithSubs, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    if (result.isFailure()) {
                        // retry later
                        LPApplication.isSKUDetailsReady = false;
                        // A failed query redraws the page after 2 seconds. root must be non-null
                        // here, or the retry cannot be posted.
                        root.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateUI();
                            }
                        }, 2000);
                        return;
                    }
                    // The whole inventory is stored in the application; later catalogue builds and
                    // purchase reports read SKU details from it.
                    LPApplication.getInstance().googleInventory = inventory;
                    try {
                        for (int i = 0; i < LPApplication.GOOGLE_SKU_LIST.length; i++) {
                            // A price is stored only when the SKU's store type matches its list:
                            // "inapp" for GOOGLE_SKU_LIST and "subs" for GOOGLE_SKU_SUBS_LIST. A
                            // SKU missing from the inventory throws and stops the loop before the
                            // ready flag is set.
                            if (inventory.getSkuDetails(LPApplication.GOOGLE_SKU_LIST[i]).getType().equals("inapp")) {
                                LPApplication.getInstance().SKUList.put(LPApplication.GOOGLE_SKU_LIST[i], inventory.getSkuDetails(LPApplication.GOOGLE_SKU_LIST[i]).getPrice());
                            }
                        }
                        for (int i = 0; i < LPApplication.GOOGLE_SKU_SUBS_LIST.length; i++) {
                            if (inventory.getSkuDetails(LPApplication.GOOGLE_SKU_SUBS_LIST[i]).getType().equals("subs")) {
                                LPApplication.getInstance().SKUList.put(LPApplication.GOOGLE_SKU_SUBS_LIST[i], inventory.getSkuDetails(LPApplication.GOOGLE_SKU_SUBS_LIST[i]).getPrice());
                            }
                        }
                        // Set only after every price was stored; the purchase buttons check this
                        // flag before launching a purchase.
                        LPApplication.isSKUDetailsReady = true;
                    } catch (Exception ed) {
                        ed.printStackTrace();
                    }
                    // Runs even when storing prices failed, so the page is always redrawn after a
                    // successful query.
                    updateUI();
                }
            });
        }
    }

    /**
     * Stores the mode, service and analytics parameters without redrawing, so the title and lists
     * change only on the next switchWalletPage or updateUI.
     */
    public void setWalletMode(int walletMode, String serviceName, ArrayList<NameValuePair> initParams) {
        this.walletMode = walletMode;
        this.serviceName = serviceName;
        this.initParams = initParams;
    }

}
