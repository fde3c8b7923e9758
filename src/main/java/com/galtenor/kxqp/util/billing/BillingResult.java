/*
 * Pairs a response code with a log message. Only the code BillingHelper.RESULT_OK counts as
 * success, and every other code counts as failure.
 */
package com.galtenor.kxqp.util.billing;

/**
 * The outcome of a billing operation: the store's response code (0 = OK) or one of
 * BillingHelper's own negative codes, with a message for the log.
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        // The code is appended once, here. For example, (0, "Setup done") gives "Setup done
        // (response: 0)".
        this.message = message + " (response: " + response + ")";
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == BillingHelper.RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
