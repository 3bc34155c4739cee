package com.zalrebex.zangi.core.model.recent;

import java.io.Serializable;

/**
 * What the missed-call notification shows: a title ("Missed call" or "Missed calls(n)"), the
 * caller's number as "+number" (empty for a summary), a display name and the alias number.
 */
public class RecentNotification implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String number;
    private String name;
    private String alias;

    public RecentNotification() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** The number without its leading "+"; null when no number is set. */
    public String getE164Number() {
        if (number == null || number.length() == 0) {
            return null;
        }
        return number.startsWith("+") ? number.substring(1) : number;
    }

    public String getDisplayName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
