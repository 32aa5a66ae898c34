/*
 * Stand-in for Google Play's in-app billing service (the AIDL interface
 * com.android.vending.billing.IInAppBillingService that the Play Store app serves, version 3),
 * together with the Play Store's purchase screen. No Play Store exists here, so:
 * - getService(Context) replaces binding to the service;
 * - getBuyIntent hands back, in place of a PendingIntent to the purchase screen, the answer that
 *   screen gives: an activity result code (BUY_RESULT_CODE) and its data (BUY_RESULT_DATA).
 * It answers unpaid: nothing is owned and a purchase is cancelled, unless a test says otherwise
 * with setPaid / addOwned. SKU details are given for every SKU asked for, each with a placeholder
 * price of its own (99.00 RUB for the first SKU asked for, 100 more for each next one); a SKU is a
 * subscription only when named in setSubscriptionSkus, otherwise an in-app item.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class IInAppBillingService {

    public static final String BUY_RESULT_CODE = "BUY_RESULT_CODE";
    public static final String BUY_RESULT_DATA = "BUY_RESULT_DATA";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;

    private static final IInAppBillingService INSTANCE = new IInAppBillingService();

    private static boolean paid = false;
    private static final Set<String> subscriptionSkus = new HashSet<String>();
    /** owned purchases by token: {sku, type, purchase JSON} */
    private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private static int purchaseCounter = 0;

    public static IInAppBillingService getService(Context context) {
        return INSTANCE;
    }

    // --- a test's own calls ---

    /** When true, a purchase goes through and stays owned until consumed. */
    public static synchronized void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** The SKUs the store knows as subscriptions ("subs"); all others are in-app items. */
    public static synchronized void setSubscriptionSkus(String... skus) {
        subscriptionSkus.clear();
        subscriptionSkus.addAll(Arrays.asList(skus));
    }

    /** Makes a SKU owned, as if bought earlier; returns its purchase token. */
    public static synchronized String addOwned(String packageName, String sku, String developerPayload) {
        return recordPurchase(packageName, sku, typeOf(sku), developerPayload);
    }

    /** Back to unpaid: nothing owned, purchases cancelled, no subscriptions known. */
    public static synchronized void reset() {
        paid = false;
        subscriptionSkus.clear();
        owned.clear();
    }

    // --- the service ---

    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    /**
     * skusBundle holds "ITEM_ID_LIST"; the answer holds "DETAILS_LIST", one JSON per SKU of the
     * asked type.
     */
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null) {
            for (int i = 0; i < skus.size(); i++) {
                String sku = skus.get(i);
                if (!typeOf(sku).equals(type)) {
                    continue;
                }
                try {
                    JSONObject o = new JSONObject();
                    o.put("productId", sku);
                    o.put("type", type);
                    o.put("price", (99 + 100 * i) + ".00 RUB");
                    o.put("price_amount_micros", (99 + 100 * i) * 1000000L);
                    o.put("price_currency_code", "RUB");
                    o.put("title", sku + " (stand-in store)");
                    o.put("description", sku);
                    details.add(o.toString());
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    /**
     * The purchase screen's answer: unpaid, the user closes it (RESULT_CANCELED, response 1);
     * paid, the item is bought (RESULT_OK with "INAPP_PURCHASE_DATA" and "INAPP_DATA_SIGNATURE").
     */
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent data = new Intent();
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        if (paid) {
            String token = recordPurchase(packageName, sku, type, developerPayload);
            data.putExtra("RESPONSE_CODE", RESULT_OK);
            data.putExtra("INAPP_PURCHASE_DATA", owned.get(token)[2]);
            data.putExtra("INAPP_DATA_SIGNATURE", "");
            answer.putInt(BUY_RESULT_CODE, Activity.RESULT_OK);
        } else {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            answer.putInt(BUY_RESULT_CODE, Activity.RESULT_CANCELED);
        }
        answer.putParcelable(BUY_RESULT_DATA, data);
        return answer;
    }

    /**
     * Owned items of one type: "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST",
     */
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            if (purchase[1].equals(type)) {
                items.add(purchase[0]);
                data.add(purchase[2]);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return answer;
    }

    private static String typeOf(String sku) {
        return subscriptionSkus.contains(sku) ? "subs" : "inapp";
    }

    private static String recordPurchase(String packageName, String sku, String type, String developerPayload) {
        purchaseCounter++;
        String token = "standin-token-" + purchaseCounter + "-" + sku;
        try {
            JSONObject o = new JSONObject();
            o.put("orderId", "standin-order-" + purchaseCounter);
            o.put("packageName", packageName);
            o.put("productId", sku);
            o.put("purchaseTime", System.currentTimeMillis());
            o.put("purchaseState", 0);
            o.put("developerPayload", developerPayload != null ? developerPayload : "");
            o.put("purchaseToken", token);
            owned.put(token, new String[]{sku, type, o.toString()});
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return token;
    }
}
