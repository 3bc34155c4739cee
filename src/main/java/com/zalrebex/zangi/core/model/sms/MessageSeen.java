/*
 * Mutable Jackson bean for a seen receipt. The mapper uses the no-argument constructor and
 * setters, and a missing property stays null.
 */
package com.zalrebex.zangi.core.model.sms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Wire form of a seen receipt: {"from":…,"msgId":…}. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageSeen {

    private String from;
    private String msgId;

    public MessageSeen() {
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
}
