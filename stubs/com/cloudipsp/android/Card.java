// Stand-in for the Cloudipsp (Fondy) SDK's Card: the card details confirmed in a CardInputView.
package com.cloudipsp.android;

public final class Card {

    final String number;
    final int expiryMonth;
    final int expiryYear;
    final String cvv;

    Card(String number, int expiryMonth, int expiryYear, String cvv) {
        this.number = number;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvv = cvv;
    }
}
