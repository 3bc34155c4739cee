/*
 * One Jackson bean serves three kinds of chat-core events. Each event fills only the properties it
 * carries and the rest keep their defaults, so the caller must know which kind it parsed.
 */
package com.zalrebex.zangi.core.model.sms;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Instant event from the chat core: seen receipt {"msgId","from"}, typing {"from","alias"} or
 * presence {"from","status","lastActivity"} (status 1 online, 0 offline, 2 hidden).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstantMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String from;
    private String alias;
    private String msgId;
    /**
     * Primitive int, so a seen or typing event without a status reads as 0, the same value as
     * offline.
     */
    private int status;
    /**
     * Likewise 0 when the event carries no lastActivity.
     */
    private long lastActivity;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }
}
