/*
 * Pairs a billing response code with a readable message that always names the code, and decides
 * success only by comparing the code with IabHelper's OK constant.
 */
package ru.zendavex.utill.vending;

/**
 * Outcome of a billing operation: the response code (0 or another Google Play code, or one of
 * IabHelper's own negative codes) and a message for people.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // A null or blank message yields only the code, e.g. code 7 gives "response 7"; otherwise
        // the code is appended, as in "Item owned (response 7)".
        if (message == null || message.trim().length() == 0) {
            mMessage = "response " + response;
        } else {
            mMessage = message + " (response " + response + ")";
        }
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
