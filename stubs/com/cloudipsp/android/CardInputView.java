// Stand-in for the Cloudipsp (Fondy) SDK's CardInputView: four fields (card number, expiry month,
// expiry year, CVV; their hints name them). confirm() checks them and returns the Card, or tells
// the handler which field is wrong and returns null.
package com.cloudipsp.android;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Calendar;

public class CardInputView extends LinearLayout {

    public interface ConfirmationErrorHandler {
        void onCardInputErrorCatched(CardInputView view, EditText field, String error);

        void onCardInputErrorClear(CardInputView view, EditText field);
    }

    private final EditText number;
    private final EditText expiryMonth;
    private final EditText expiryYear;
    private final EditText cvv;

    public CardInputView(Context context) {
        this(context, null);
    }

    public CardInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        number = addField("Card number");
        expiryMonth = addField("MM");
        expiryYear = addField("YY");
        cvv = addField("CVV");
    }

    private EditText addField(String hint) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return field;
    }

    public void setHelpedNeeded(boolean helpNeeded) {
    }

    public Card confirm(ConfirmationErrorHandler handler) {
        String cardNumber = digits(number);
        if (cardNumber.length() < 12 || cardNumber.length() > 19 || !luhn(cardNumber)) {
            return fail(handler, number, "Invalid card number");
        }
        handler.onCardInputErrorClear(this, number);

        int month = toInt(digits(expiryMonth));
        if (month < 1 || month > 12) {
            return fail(handler, expiryMonth, "Invalid expiry month");
        }
        handler.onCardInputErrorClear(this, expiryMonth);

        String yearText = digits(expiryYear);
        int year = toInt(yearText);
        if (yearText.length() == 2) {
            year += 2000;
        }
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        if (year < thisYear || year > thisYear + 50) {
            return fail(handler, expiryYear, "Invalid expiry year");
        }
        if (year == thisYear && month < now.get(Calendar.MONTH) + 1) {
            return fail(handler, expiryMonth, "The card has expired");
        }
        handler.onCardInputErrorClear(this, expiryYear);

        String code = digits(cvv);
        if (code.length() < 3 || code.length() > 4) {
            return fail(handler, cvv, "Invalid CVV");
        }
        handler.onCardInputErrorClear(this, cvv);

        return new Card(cardNumber, month, year, code);
    }

    private Card fail(ConfirmationErrorHandler handler, EditText field, String error) {
        handler.onCardInputErrorCatched(this, field, error);
        return null;
    }

    private static String digits(EditText field) {
        return field.getText().toString().replaceAll("[\\s-]", "");
    }

    private static int toInt(String text) {
        return text.matches("\\d{1,4}") ? Integer.parseInt(text) : -1;
    }

    private static boolean luhn(String cardNumber) {
        if (!cardNumber.matches("\\d+")) {
            return false;
        }
        int sum = 0;
        boolean second = false;
        for (int i = cardNumber.length() - 1; i >= 0; i--) {
            int d = cardNumber.charAt(i) - '0';
            if (second) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            second = !second;
        }
        return sum % 10 == 0;
    }
}
