/*
 * startSetup connects and records whether in-app items and subscriptions are supported; every
 * later operation needs it to have succeeded. queryInventoryAsync and launchPurchaseFlow each
 * claim the one busy flag through checkReady. flagEndAsync frees it when the worker thread ends,
 * on each early exit, or when handleActivityResult takes the pending purchase. The
 * pending-purchase fields link launchPurchaseFlow to handleActivityResult by request code. Set-up
 * and inventory results are posted to the main thread, but failures of launchPurchaseFlow reach
 * the listener directly on the calling thread.
 */
package ru.zendavex.utill.vending;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's client of Google Play in-app billing (API version 3): set-up, inventory query,
 * purchase flow and consumption. One asynchronous operation runs at a time; listeners are called
 * on the main thread.
 * <p>
 * Purchases are not checked against the store's public key here: the app sends every purchase
 * token to its server for confirmation (AccountService.makePaymentConfirmation), and the server
 * decides.
 */
public class IabHelper {

    // Google Play's response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    // this helper's own codes
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    /**
     * Negative, so they never clash with the store's response codes, which start at 0.
     */
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final int API_VERSION = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private final Context mContext;
    /**
     * Bound to the main looper, so posted listeners run on the UI thread whichever thread finishes
     * the work.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private IInAppBillingService mService;
    private boolean mSetupDone = false;
    private boolean mSubscriptionsSupported = false;
    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";

    /**
     * Read and written under this object's lock through the synchronized methods, since the
     * inventory worker thread clears it.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";

    // the purchase waiting for its activity result
    private boolean mPurchasePending = false;
    /**
     * handleActivityResult ignores results whose request code differs from this one.
     */
    private int mRequestCode;
    /**
     * Remembered so the parsed purchase gets the type its flow was started with.
     */
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param base64PublicKey the store's public key of the app; not used here (see the class
     *                        comment)
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context keeps no activity alive; base64PublicKey is ignored.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    /**
     * Connects to the billing service and checks that in-app items are supported; the listener
     * hears the outcome.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // Set-up runs synchronously on the calling thread; only the listener call is posted.
        mService = IInAppBillingService.getService(mContext);
        String packageName = mContext.getPackageName();

        // Only the in-app check decides success; a failed subscription check just leaves
        // mSubscriptionsSupported false.
        int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
        final IabResult result;
        if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Error checking for billing v3 support.");
        } else {
            mSubscriptionsSupported =
                    mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
            // Set only on success, so after a failed set-up checkReady rejects every operation.
            mSetupDone = true;
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        }
        logDebug("Setup finished: " + result);

        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIabSetupFinished(result);
                }
            });
        }
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public synchronized boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * Drops the connection; the helper is not to be used afterwards.
     */
    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        // Afterwards checkReady fails, since mSetupDone is false. A running inventory thread keeps
        // the service it captured, and the busy flag is left as it is.
        mService = null;
        mPurchasePending = false;
        mPurchaseListener = null;
    }

    /**
     * Reads owned purchases and, when asked, the details of the given SKUs. The SKU list may mix
     * in-app items and subscriptions: the store is asked for each type and lists the SKUs of
     * that type.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // checkReady both tests and claims the flag; on failure the flag stays with whichever
        // operation already holds it.
        if (!checkReady("queryInventory")) {
            postResult(listener, new IabResult(IABHELPER_UNKNOWN_ERROR, notReadyMessage("queryInventory")), null);
            return;
        }
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = new Inventory();
                try {
                    // Each step runs only when the one before returned OK. The first error code is
                    // reported and the whole inventory dropped, so a failed subscription query
                    // after good in-app data still yields a null inventory.
                    int response = queryPurchases(service, inventory, ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
                        response = queryPurchases(service, inventory, ITEM_TYPE_SUBS);
                    }
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(service, inventory, ITEM_TYPE_INAPP, moreSkus);
                        if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
                            response = querySkuDetails(service, inventory, ITEM_TYPE_SUBS, moreSkus);
                        }
                    }
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Error refreshing inventory.");
                        inventory = null;
                    }
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                    inventory = null;
                }
                // The flag is freed before the result is posted, so the listener can start the
                // next operation at once.
                flagEndAsync();
                postResult(listener, result, inventory);
            }
        }).start();
    }

    /**
     * Buys an in-app item.
     *
     * @param requestCode the activity result of the purchase comes back with this code; the
     *                    activity hands it to handleActivityResult
     * @param extraData   developer payload stored with the purchase
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, final int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        if (!checkReady("launchPurchaseFlow")) {
            if (listener != null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, notReadyMessage("launchPurchaseFlow")), null);
            }
            return;
        }
        // checkReady has already claimed the busy flag, so every exit from here on frees it with
        // flagEndAsync.
        if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
            flagEndAsync();
            if (listener != null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            }
            return;
        }

        logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
        Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
        // A missing code counts as OK (see getResponseCode).
        int response = getResponseCode(buyIntentBundle.get("RESPONSE_CODE"));
        if (response != BILLING_RESPONSE_RESULT_OK) {
            flagEndAsync();
            if (listener != null) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
            }
            return;
        }

        // The pending fields are set before the post below, so handleActivityResult finds them
        // when the runnable runs.
        mPurchasePending = true;
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        mPurchasingItemType = itemType;

        // The purchase screen's answer arrives later, on the main thread, as an activity result.
        final int resultCode = buyIntentBundle.getInt(IInAppBillingService.BUY_RESULT_CODE, Activity.RESULT_CANCELED);
        final Intent data = buyIntentBundle.getParcelable(IInAppBillingService.BUY_RESULT_DATA);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * Finishes the purchase flow waiting for this request code.
     *
     * @return whether the result belonged to the purchase flow
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request code, or one arriving when nothing is pending, leaves all
        // state untouched.
        if (!mPurchasePending || requestCode != mRequestCode) {
            return false;
        }
        mPurchasePending = false;
        // The flag is freed before any listener call, so the listener may start a new operation.
        flagEndAsync();
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (listener == null) {
            return true;
        }

        // Checks run in order: cancellation, missing data, any other non-OK result code, the
        // store's response code in the extras, then the purchase JSON.
        if (resultCode == Activity.RESULT_CANCELED) {
            logDebug("Purchase canceled.");
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
            return true;
        }
        // Missing extras or a missing code counts as OK, as in getResponseCode.
        int response = getResponseCode(data.getExtras() != null ? data.getExtras().get("RESPONSE_CODE") : null);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
            return true;
        }

        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        if (purchaseData == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData"), null);
            return true;
        }
        Purchase purchase;
        try {
            purchase = new Purchase(mPurchasingItemType, purchaseData);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        logDebug("Purchase successful: " + purchase.getSku());
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    private int queryPurchases(IInAppBillingService service, Inventory inventory, String itemType) throws JSONException {
        // One call per item type; every JSON string in the returned list becomes a Purchase of
        // that type in the inventory.
        Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), itemType, null);
        int response = getResponseCode(owned.get("RESPONSE_CODE"));
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        if (dataList == null) {
            // An OK code without the list still counts as a bad response.
            return IABHELPER_BAD_RESPONSE;
        }
        for (int i = 0; i < dataList.size(); i++) {
            inventory.addPurchase(new Purchase(itemType, dataList.get(i)));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(IInAppBillingService service, Inventory inventory, String itemType, List<String> skus) throws JSONException {
        // With no SKUs the store is not asked and the inventory simply has no details.
        if (skus == null || skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        // Bundle stores string lists only as ArrayList; the same list is sent for both item types,
        // and the store returns only the SKUs of the type asked.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
        int response = getResponseCode(details.get("RESPONSE_CODE"));
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
        if (detailsList == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        for (String json : detailsList) {
            inventory.addSkuDetails(new SkuDetails(itemType, json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * The store leaves out RESPONSE_CODE on success and may send it as an Integer or a Long.
     */
    private int getResponseCode(Object code) {
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (code instanceof Integer) {
            return (Integer) code;
        } else if (code instanceof Long) {
            // A Long is narrowed to int.
            return (int) ((Long) code).longValue();
        }
        // Any other type, such as a String, is reported as an unknown error.
        return IABHELPER_UNKNOWN_ERROR;
    }

    /**
     * Set-up done and no other operation running; marks the operation as running.
     */
    private synchronized boolean checkReady(String operation) {
        // Test and claim happen under one lock, so two threads cannot both start an operation.
        if (!mSetupDone || mAsyncInProgress) {
            return false;
        }
        mAsyncInProgress = true;
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
        return true;
    }

    private synchronized String notReadyMessage(String operation) {
        // The message names whichever condition failed, read under the same lock as the flags.
        return !mSetupDone
                ? "IAB helper is not set up. Can't perform operation: " + operation
                : "Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.";
    }

    private synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    private void postResult(final QueryInventoryFinishedListener listener, final IabResult result, final Inventory inventory) {
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onQueryInventoryFinished(result, inventory);
                }
            });
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(mDebugTag, msg);
        }
    }
}
