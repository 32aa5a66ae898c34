// Stand-in for the Cloudipsp (Fondy) SDK's Cloudipsp. There is no payment gateway here: a payment
// is not made and onPaidFailure gets a Failure, unless a test has chosen the receipt status of the
// next payment with setNextReceiptStatus (for example Receipt.Status.approved), in which case
// onPaidProcessed gets a receipt with that status. The callback runs on the main thread.
package com.cloudipsp.android;

import android.os.Handler;
import android.os.Looper;

public final class Cloudipsp {

    private static Receipt.Status nextReceiptStatus;
    private static int lastPaymentId;

    public interface PayCallback {
        void onPaidProcessed(Receipt receipt);

        void onPaidFailure(Exception e);
    }

    public static class Exception extends java.lang.Exception {

        Exception(String message) {
            super(message);
        }

        public static final class Failure extends Exception {
            public final int errorCode;
            public final String requestId;

            Failure(String message, int errorCode, String requestId) {
                super(message);
                this.errorCode = errorCode;
                this.requestId = requestId;
            }
        }

        public static final class NetworkSecurity extends Exception {
            NetworkSecurity(String message) {
                super(message);
            }
        }

        public static final class ServerInternalError extends Exception {
            ServerInternalError(String message) {
                super(message);
            }
        }

        public static final class NetworkAccess extends Exception {
            NetworkAccess(String message) {
                super(message);
            }
        }
    }

    /**
     * Both arguments are ignored in this stub; the SDK's Cloudipsp sends payments for this
     * merchant and shows 3-D Secure pages in the given web view.
     */
    public Cloudipsp(int merchantId, CloudipspWebView webView) {
    }

    /** Test hook: the receipt status of the next payment (null: the payment fails, unpaid). */
    public static synchronized void setNextReceiptStatus(Receipt.Status status) {
        nextReceiptStatus = status;
    }

    public void pay(final Card card, final Order order, final PayCallback callback) {
        final Receipt.Status status;
        final int paymentId;
        synchronized (Cloudipsp.class) {
            status = nextReceiptStatus;
            nextReceiptStatus = null;
            paymentId = ++lastPaymentId;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (status == null) {
                    callback.onPaidFailure(new Exception.Failure("Payment declined", 1000, String.valueOf(paymentId)));
                } else {
                    callback.onPaidProcessed(new Receipt(status, paymentId, mask(card.number)));
                }
            }
        });
    }

    private static String mask(String number) {
        return number.substring(0, 6) + "XXXXXX" + number.substring(number.length() - 4);
    }
}
