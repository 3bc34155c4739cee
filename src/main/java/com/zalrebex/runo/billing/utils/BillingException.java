/*
 * Checked exception that carries a BillingError; every constructor ends in the (BillingError,
 * Exception) one, which takes its message from the error and keeps an optional cause.
 */
package com.zalrebex.runo.billing.utils;

public class BillingException extends Exception {

    BillingError error;


    public BillingException(BillingError error) {
        this(error, null);
    }

    public BillingException(int error, String signature) {
        this(new BillingError(error, signature));
    }

    public BillingException(BillingError error, Exception ex) {
        // The error is dereferenced before it is stored, so a null error throws
        // NullPointerException here.
        super(error.getMessage(), ex);
        this.error = error;

    }

    public BillingException(int error, String signature, Exception inner) {
        this(new BillingError(error, signature),inner);
    }

    public BillingError getError() {
        return error;
    }

}
