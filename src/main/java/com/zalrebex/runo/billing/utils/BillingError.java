package com.zalrebex.runo.billing.utils;

/**
 * A billing result code with the signature it came with.
 */
public class BillingError {

    private final int code;
    private final String signature;

    public BillingError(int code, String signature) {
        this.code = code;
        this.signature = signature;
    }

    public String getMessage() {
        return "Billing error " + code + (signature == null ? "" : " (" + signature + ")");
    }
}
