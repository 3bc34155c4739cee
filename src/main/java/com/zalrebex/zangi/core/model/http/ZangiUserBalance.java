/*
 * Jackson bean for a balance reply. The mapper fills it through the default constructor and
 * setters, and skips properties it does not know.
 */
package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Reply body of the balance endpoints: amount and its currency code. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiUserBalance {

    /**
     * Boxed, so a reply without a balance leaves null rather than 0.
     */
    private Double balance;
    private String currencyCode;

    public Double getBalance() {
        return balance;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }
}
