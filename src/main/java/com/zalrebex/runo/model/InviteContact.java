package com.zalrebex.runo.model;

/**
 * One phone number of an address-book contact in the invite list; e164Number is null when the
 * number can't be written in E.164.
 */
public class InviteContact {

    private String name;
    private String number;
    private String e164Number;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
}
