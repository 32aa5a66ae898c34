// Stand-in for the Cloudipsp (Fondy) SDK's Currency.
package com.cloudipsp.android;

public enum Currency {
    /**
     * Only RUB in this stub; the SDK's enum also has other currencies, such as UAH, USD and EUR.
     */
    RUB
}
