package com.zalrebex.zangi.core.model.sms.info;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Payload of the system message "invite count friends within day days and get the gift code",
 * carried as JSON in the message info of a SYSTEM message.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SystemMessageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int day;
    private int count;
    private String code;

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
