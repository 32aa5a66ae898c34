/*
 * Parses one product listing's JSON in the constructor into final fields, keeping the raw JSON for
 * toString; invalid JSON throws JSONException, while absent fields only get defaults.
 */
package ru.zendavex.utill.vending;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it (one entry of getSkuDetails' "DETAILS_LIST").
 */
public class SkuDetails {
    private final String mType;
    private final String mSku;
    private final String mPrice;
    private final long mPriceMicros;
    private final String mCurrencyCode;
    private final String mTitle;
    private final String mJson;

    public SkuDetails(String itemType, String json) throws JSONException {
        mJson = json;
        JSONObject o = new JSONObject(json);
        // The JSON's own "type" wins; the caller's itemType is used only when that field is
        // absent.
        mType = o.optString("type", itemType);
        mSku = o.optString("productId");
        // Missing text fields become empty strings rather than null.
        mPrice = o.optString("price");
        // A missing price_amount_micros gives 0; for example 1990000 micros is 1.99 in the
        // currency.
        mPriceMicros = o.optLong("price_amount_micros");
        mCurrencyCode = o.optString("price_currency_code");
        mTitle = o.optString("title");
    }

    /** "inapp" or "subs" */
    public String getType() {
        return mType;
    }

    public String getSku() {
        return mSku;
    }

    /** formatted price with its currency */
    public String getPrice() {
        return mPrice;
    }

    /** price in millionths of the currency unit */
    public long getPriceMicros() {
        return mPriceMicros;
    }

    /** ISO 4217 code of the price's currency */
    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    /** "Title (App name)" */
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
