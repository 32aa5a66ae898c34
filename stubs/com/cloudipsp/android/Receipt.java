// Stand-in for the Cloudipsp (Fondy) SDK's Receipt: the outcome of a processed payment.
package com.cloudipsp.android;

public final class Receipt {

    public enum Status {
        created,
        processing,
        declined,
        approved,
        expired,
        reversed
    }

    public final Status status;
    public final int paymentId;
    public final String signature;
    public final String paymentSystem;
    public final String cardType;
    public final String maskedCard;

    Receipt(Status status, int paymentId, String maskedCard) {
        this.status = status;
        this.paymentId = paymentId;
        // Fixed values in this stub; the SDK fills these fields from the gateway's answer.
        this.signature = "";
        this.paymentSystem = "card";
        this.cardType = "";
        this.maskedCard = maskedCard;
    }
}
