/*
 * A Jackson and Serializable bean for one contact number: the number as given, its E.164 form, and
 * the app-user flag. ZangiContact.isZangi is true when any non-null number in its list has this
 * flag set.
 */
package com.zalrebex.zangi.core.model.contact;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** One phone number of a contact; isZangi() when the number belongs to an app user. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiNumber implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    /**
     * Stored beside number and not derived from it in this class; either may be null.
     */
    private String e164Number;
    private boolean zangi;

    public ZangiNumber() {
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getE164Number() {
        return e164Number;
    }

    public void setE164Number(String e164Number) {
        this.e164Number = e164Number;
    }

    public boolean isZangi() {
        return zangi;
    }

    public void setZangi(boolean zangi) {
        this.zangi = zangi;
    }
}
