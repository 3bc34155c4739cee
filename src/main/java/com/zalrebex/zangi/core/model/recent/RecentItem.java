package com.zalrebex.zangi.core.model.recent;

import java.io.Serializable;

/** One entry of the recent-calls list, passed to the contact/recent details screen. */
public class RecentItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private long date;

    public RecentItem() {
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
