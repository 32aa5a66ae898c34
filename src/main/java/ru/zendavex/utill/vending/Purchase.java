/*
 * Parses one purchase record's JSON once, in the constructor, keeping the SKU and token for
 * lookups and the raw JSON for toString; malformed JSON makes the constructor throw JSONException.
 */
package ru.zendavex.utill.vending;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it ("INAPP_PURCHASE_DATA").
 */
public class Purchase {
    private final String mItemType;
    private final String mSku;
    private final String mToken;
    private final String mOriginalJson;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString turns a missing productId into an empty string, not null.
        mSku = o.optString("productId");
        // The token comes from "token", else from "purchaseToken", else it is an empty string.
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    public String getSku() {
        return mSku;
    }

    /** the purchase token the server confirms */
    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + mItemType + "):" + mOriginalJson;
    }
}
