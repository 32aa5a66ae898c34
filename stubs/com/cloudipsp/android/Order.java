// Stand-in for the Cloudipsp (Fondy) SDK's Order: what is to be paid (amount in minor units).
package com.cloudipsp.android;

public final class Order {

    final int amount;
    final Currency currency;
    final String id;
    final String description;
    final String email;
    String serverCallbackUrl;
    boolean requiredRecToken;

    public Order(int amount, Currency currency, String id, String description, String email) {
        this.amount = amount;
        this.currency = currency;
        this.id = id;
        this.description = description;
        this.email = email;
    }

    public void setServerCallbackUrl(String serverCallbackUrl) {
        this.serverCallbackUrl = serverCallbackUrl;
    }

    public void setRequiredRecToken(boolean requiredRecToken) {
        this.requiredRecToken = requiredRecToken;
    }
}
